/*
 * Shows channel search results for the selected place in a list, with the query highlighted in
 * each row's title and purpose. updateSearchQuery stores the query and place, restarts a cursor
 * loader that reads them when it runs, and also sends a server search whose failure may prompt
 * e-mail verification. The loader picks the popular-channels or matching-channels cursor from the
 * local database and hands it to the adapter, whose row binding highlights every word-start match
 * of the query. A click turns the row's Channel into a TempChannel for the registered listener.
 */
package com.jalmetor.mask.chatroom.channels;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.views.RoundedImageView;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.database.CursorLoader;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Channel;
import com.jalmetor.mask.database.objects.ChannelHelper;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.net.ChannelRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempChannel;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.util.ActivityUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ChannelSearchResultsListFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Upper bound on rows for a non-empty query; an empty query uses the top-ten cursor instead.
     */
    private static final int SEARCH_RESULTS_MAX_COUNT = 50;

    private TempCheckIn mTempCheckIn;

    private ListView mListView;
    private ChannelSearchResultsAdapter mAdapter;

    /**
     * Read by the loader on its background thread and by row binding, so it must be set before the
     * loader restarts.
     */
    private String mCurrentQuery;

    private ChannelSearchResultsListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list, container, false);

        mListView = (ListView) v.findViewById(android.R.id.list);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        configureListView();
    }

    public void configureListView() {
        // Looks up the theme's window background so the list draws on it; getResourceId falls back
        // to 0 when the attribute is missing, and the TypedArray has to be recycled after use.
        TypedArray styledAttributes = getActivity().getTheme()
                .obtainStyledAttributes(
                        new int[] {android.R.attr.windowBackground});
        mListView.setBackgroundResource(styledAttributes.getResourceId(0, 0));
        styledAttributes.recycle();

        mAdapter = new ChannelSearchResultsAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        // Row positions map straight to cursor positions through retrieveChannel; clicks are
        // dropped while no listener is registered.
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            if (mListener != null) {
                Channel channel = mAdapter.retrieveChannel(position);
                TempChannel tempChannel = new TempChannel(channel);

                mListener.onChannelSelected(tempChannel);
            }
        });
    }

    public void setChannelSearchResultsListener(ChannelSearchResultsListener listener) {
        mListener = listener;
    }

    public void updateSearchQuery(String searchQuery) {
        // Stored before the place check, so row highlighting uses the new query even when no place
        // is selected and nothing is reloaded.
        mCurrentQuery = searchQuery;

        TempCheckIn selectedPlace = PlaceHelper.getSelectedPlace();
        if (selectedPlace == null) {
            return;
        }

        // The place must be stored before restartLoader, since loadInBackground reads mTempCheckIn
        // rather than receiving it as an argument.
        updateTempCheckInIfNecessary(selectedPlace);

        // Restarting rather than initialising drops the old loader so the new query takes effect;
        // id 0 is the only loader this fragment uses.
        getLoaderManager().restartLoader(0, null, this);

        performSearch();
    }

    private void updateTempCheckInIfNecessary(TempCheckIn tempCheckIn) {
        if (mTempCheckIn == null || !mTempCheckIn.equals(tempCheckIn)) {
            mTempCheckIn = tempCheckIn;
        }
    }

    private void performSearch() {
        if (mTempCheckIn == null) {
            return;
        }

        // Server-side search for the same query and place; the success body is not read here, and
        // the list is filled only by the loader.
        ChannelRetrofitClient.getInstance().searchChannels(mCurrentQuery,
                true, null, mTempCheckIn, new RetrofitResponseHandlers.GenericResponseHandler<String>() {
                    @Override
                    public void onSuccess(String response) {}

                    @Override
                    public void onFailure(int statusCode, String errorString, JSONObject errorBody) {
                        // The callback can arrive after the fragment's activity is gone, when
                        // getFragmentManager could not show a dialog.
                        if (!ActivityUtil.isActivityPresent(getActivity())) {
                            return;
                        }

                        // 53: the account's e-mail address still needs verifying
                        if (statusCode == ErrorCodes.EMAIL_NOT_VERIFIED) {
                            AccountVerificationHelper.showSendEmailVerificationDialog(
                                    getFragmentManager(), null, null);
                        }
                    }
                });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), DatabaseManager.getInstance(),
                "channel") {
            @Override
            public Cursor loadInBackground() {
                // An empty or null query shows the ten most popular channels; otherwise up to
                // SEARCH_RESULTS_MAX_COUNT matching channels are loaded.
                if (TextUtils.isEmpty(mCurrentQuery)) {
                    return Channel.getTopTenMostPopularChannelsCursor(mTempCheckIn);
                } else {
                    return Channel.getAllMatchingChannelsCursor(
                            mCurrentQuery, mTempCheckIn, true, null,
                            SEARCH_RESULTS_MAX_COUNT);
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // onLoaderReset passes null instead, so the adapter stops using a cursor the loader is
        // releasing.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    private class ChannelSearchResultsAdapter extends BaseChannelAdapter {
        public ChannelSearchResultsAdapter(Context context) {
            super(context, R.layout.channel_search_list_item, null);
        }

        @Override
        protected ViewHolder createViewHolder(View view) {
            // Only avatar, title and content views are used by this row layout; the other holder
            // slots are null.
            ViewHolder holder = new ViewHolder(
                    (RoundedImageView) view.findViewById(R.id.avatar), null,
                    (TextView) view.findViewById(R.id.title),
                    (TextView) view.findViewById(R.id.content), null, null);
            return holder;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // populateTitle decorates whatever text the title view already holds, so it has to run
            // after super.bindView.
            super.bindView(view, context, cursor);

            Channel channel = retrieveChannel(cursor.getPosition());

            ViewHolder holder = (ViewHolder) view.getTag();
            populateTitle(context, holder, channel);
            populateContent(holder, channel);
        }

        /**
         * Highlights, case-insensitively and in yellow, each occurrence of the query that starts
         * at a word boundary in the display name. Matches are found in the display name but spans
         * are set on the title text, so offsets are shifted by the invited prefix length.
         */
        public void populateTitle(Context context, ViewHolder holder, Channel channel) {
            SpannableStringBuilder builder = new SpannableStringBuilder(
                    holder.mTitle.getText());

            // Invited channels carry a leading "Invited " prefix in the title
            int coordinate;
            if (channel.getSubscriptionState() == Constants.CHANNEL_SUBSCRIPTION_STATE_INVITED) {
                // Prefix length plus one for the separating space; e.g. if the invited string were
                // 7 characters, a match at 0–4 in the name is highlighted at 8–12 in the title.
                coordinate = context.getString(R.string.invited_capitalized).length() + 1;
            } else {
                coordinate = 0;
            }

            String title = ChannelHelper.getDisplayName(channel);
            // Pattern.quote makes the query literal, so characters such as "." or "*" match as
            // typed; \b requires the match to begin at a word start, so "cat" matches in "Cat
            // lovers" but not in "Bobcat".
            Pattern pattern = Pattern.compile("\\b" + Pattern.quote(String.valueOf(mCurrentQuery)),
                    Pattern.CASE_INSENSITIVE);

            Matcher matcher = pattern.matcher(title);

            while (matcher.find()) {
                int dStart = matcher.start() + coordinate;
                int dEnd = matcher.end() + coordinate;

                builder.setSpan(new BackgroundColorSpan(Color.parseColor("#eeee00")),
                        dStart, dEnd, 0);
            }

            holder.mTitle.setText(builder);
        }

        /**
         * Applies the same highlighting to the channel purpose, then scrolls the content view to
         * the line holding the first match.
         */
        private void populateContent(ViewHolder holder, Channel channel) {
            String purpose = channel.getPurpose();
            SpannableStringBuilder builder = new SpannableStringBuilder(purpose);
            Pattern pattern = Pattern.compile("\\b" + Pattern.quote(String.valueOf(mCurrentQuery)),
                    Pattern.CASE_INSENSITIVE);

            Matcher matcher = pattern.matcher(purpose);

            // Stays -1 until a match is found, then keeps the start offset of the earliest match.
            int firstMatchCoordinate = -1;
            while (matcher.find()) {
                int dStart = matcher.start();
                int dEnd = matcher.end();

                builder.setSpan(new BackgroundColorSpan(Color.parseColor("#eeee00")), dStart,
                        dEnd, 0);

                if (firstMatchCoordinate < 0) {
                    firstMatchCoordinate = dStart;
                }
            }

            holder.mContent.setText(builder);

            // getLayout is null until the view has been laid out, in which case the view is just
            // scrolled to the top.
            Layout layout = holder.mContent.getLayout();

            // Scroll so that the line holding the first match is visible
            if (firstMatchCoordinate > 0 && layout != null) {
                // Offset 0 and no match (-1) both take the else branch, since a match on the first
                // line needs no scroll.
                int line = layout.getLineForOffset(firstMatchCoordinate);
                int y = layout.getLineTop(line);
                holder.mContent.scrollTo(0, y);
            } else {
                // Resetting to the top also clears a scroll offset left on a reused row view.
                holder.mContent.scrollTo(0, 0);
            }
        }
    }

    /**
     * Receives the chosen search result, already wrapped as a TempChannel.
     */
    public interface ChannelSearchResultsListener {
        void onChannelSelected(TempChannel listing);
    }
}
