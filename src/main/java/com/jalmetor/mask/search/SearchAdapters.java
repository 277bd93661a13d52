/*
 * Provides two list adapters for suggestion drop-downs: one for Mentionable items built on
 * BaseAdapter, and one for IdentifiableAddress items built on the library ArrayAdapter. Each
 * recycles row views, loads the item's image through Glide from Constants.mediaUrl plus the item's
 * image path, and writes the item's name into the row. The address adapter also bolds the current
 * query inside the name and the address. It can also keep its items unique when they are added.
 * Both adapters clear their backing list when dump is called.
 */
package com.jalmetor.mask.search;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.jalmetor.library.core.widgets.ArrayAdapter;
import com.jalmetor.library.interfaces.Dumpable;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.location.IdentifiableAddress;
import com.jalmetor.mask.message.searcher.Mentionable;

import java.util.List;

public class SearchAdapters {

    /**
     * Subclasses supply the placeholder drawable shown while an image loads.
     */
    public static abstract class NameSuggestionAdapter<T extends Mentionable> extends BaseAdapter implements Dumpable {
        Context mContext;
        int mLayoutId;
        boolean mHighlightMatches;
        List<T> mIdentifiableObjects;
        String mCurrentQuery;

        public NameSuggestionAdapter(Context context, List<T> idObjects) {
            this(context, false, idObjects);
        }

        public NameSuggestionAdapter(Context context, boolean highlightMatches, List<T> idObjects) {
            this(context, R.layout.auto_complete_item, highlightMatches, idObjects);
        }

        public NameSuggestionAdapter(Context context, int layoutId, boolean highlightMatches,
                                     List<T> idObjects) {
            mContext = context;
            mLayoutId = layoutId;
            // Stores the caller's list by reference, so refreshList and dump act on whatever list
            // is current.
            mIdentifiableObjects = idObjects;
            mHighlightMatches = highlightMatches;
        }

        @Override
        public int getCount() {
            return mIdentifiableObjects.size();
        }

        @Override
        public T getItem(int position) {
            return mIdentifiableObjects.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the item's own getId, not its position.
            return mIdentifiableObjects.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflates only when no recycled view is given. A reused row is overwritten by the
                // loads below.
                convertView = View.inflate(mContext, mLayoutId, null);
            }

            Mentionable mentionable = mIdentifiableObjects.get(position);

            GlideApp.with(getContext())
                    .load(Constants.mediaUrl("https://images.example/media/") + mentionable.getImage())
                    .placeholder(getPlaceholderImage())
                    .centerCrop()
                    .into(( ImageView ) convertView.findViewById(R.id.image));

            ((TextView) convertView.findViewById(R.id.suggestible)).setText(mentionable.getMentionedName());

            return convertView;
        }

        public void refreshList(List<T> identifiableObjects) {
            mIdentifiableObjects = identifiableObjects;

            // Replaces the backing list, then tells attached views to redraw from it.
            notifyDataSetChanged();
        }

        public abstract int getPlaceholderImage();

        public Context getContext() {
            return mContext;
        }

        public void setCurrentQuery(String query) {
            mCurrentQuery = query;
        }

        @Override
        public void dump() {
            // Clears the list object itself, which the caller may still hold.
            mIdentifiableObjects.clear();
        }
    }


    /**
     * Defaults to allowing no duplicates, because a boolean field starts false.
     */
    public static class SearchAdapter<T extends IdentifiableAddress> extends ArrayAdapter<T>
            implements Dumpable {
        Context mContext;
        int mLayoutId;
        String mCurrentQuery;
        boolean mHighlightMatches;
        boolean mAllowDuplicates;

        public SearchAdapter(Context context, List<T> list) {
            this(context, false, list);
        }

        public SearchAdapter(Context context, boolean highlightMatches, List<T> list) {
            this(context, R.layout.auto_complete_item, highlightMatches, list);
        }

        public SearchAdapter(Context context, int layoutId, boolean highlightMatches,
                             List<T> autoCompleteResults) {
            super(context, layoutId, 0, autoCompleteResults);
            mContext = context;
            mLayoutId = layoutId;

            mHighlightMatches = highlightMatches;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(mContext, mLayoutId, null);

                // Sets the location view as selected only once, when a row is first inflated.
                // Recycled rows keep that state.
                convertView.findViewById(R.id.location).setSelected(true);
            }

            T suggestible = getItem(position);

            DrawableCrossFadeFactory crossFadeBuilder = new DrawableCrossFadeFactory.Builder()
                    .setCrossFadeEnabled(true)
                    .build();

            GlideApp.with(getContext())
                    .load(Constants.mediaUrl("https://images.example/media/") + suggestible.getImage())
                    .placeholder(R.drawable.mask_stock_photo)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade(crossFadeBuilder))
                    .into(( ImageView ) convertView.findViewById(R.id.image));

            SpannableStringBuilder span1 = new SpannableStringBuilder(suggestible.getFullName());
            // A null address is shown as empty text.
            SpannableStringBuilder span2 = new SpannableStringBuilder(suggestible.getAddress() != null ? suggestible.getAddress() : "");
            // Starting at -1 makes the first indexOf search begin at 0. Example: for the name
            // "Banana" and the query "an", the first search from 0 finds 1, so 1–3 is bolded. The
            // next search from 2 finds 3, so 3–5 is bolded. The search from 4 returns -1 and
            // stops.
            int indexOfName = -1;
            int indexOfLocation = -1;
            // Bold every case-insensitive occurrence of the query in the name and the address
            if (mHighlightMatches && mCurrentQuery != null && !mCurrentQuery.trim().isEmpty()) {
                while ((indexOfName = span1.toString()
                        .toLowerCase()
                        .indexOf(mCurrentQuery.toLowerCase(), indexOfName + 1)) != -1) {
                    span1.setSpan(new StyleSpan(Typeface.BOLD), indexOfName,
                            indexOfName + mCurrentQuery.length(), 0);
                }

                while ((indexOfLocation = span2.toString()
                        .toLowerCase()
                        .indexOf(mCurrentQuery.toLowerCase(), indexOfLocation + 1)) != -1) {
                    span2.setSpan(new StyleSpan(Typeface.BOLD), indexOfLocation,
                            indexOfLocation + mCurrentQuery.length(), 0);
                }
            }

            ((TextView) convertView.findViewById(R.id.suggestible)).setText(span1);
            ((TextView) convertView.findViewById(R.id.location)).setText(span2);

            return convertView;
        }

        public void addItem(T destination) {
            if (mAllowDuplicates) {
                add(destination);
            } else {
                // When duplicates are not allowed, an item not found by getPosition is appended.
                // Otherwise replace puts it at the position that was found, so the list does not
                // grow.
                int position = getPosition(destination);
                if (position == -1) {
                    add(destination);
                } else {
                    replace(destination, position);
                }
            }
        }

        public void setAllowDuplicates(boolean allowsDuplicates) {
            mAllowDuplicates = allowsDuplicates;
        }

        public void setCurrentQuery(String query) {
            mCurrentQuery = query;
        }

        @Override
        public void dump() {
            // Clears the list that the base adapter returns through getAllItems.
            getAllItems().clear();
        }
    }
}
