/*
 * Shows a join prompt for the channel selected in ChatroomChannelCoordinator. A join tap locks the
 * button, shows progress text and calls subscribeToChannel with that channel's id. Either result
 * restores the button and is passed to the optional SubscriptionListener. A separate button
 * forwards guideline requests to the same listener, and it is hidden when the "anywhere" place is
 * selected.
 */
package com.jalmetor.mask.chatroom.channels;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalmetor.library.core.views.UpdatableButton;
import com.jalmetor.mask.R;
import com.jalmetor.mask.database.objects.ChannelHelper;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.net.ChannelRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempChannel;

import org.json.JSONObject;

public class SubscribeFragment extends Fragment {
    public interface SubscriptionListener {
        void onSubscriptionSuccess(TempChannel channel);
        void onSubscriptionFailure(int failureCode, String message);
        void onViewGuidelinesClicked();
    }

    UpdatableButton mJoinButton;
    /**
     * Optional; every callback checks for null, so results are dropped when no listener is set.
     */
    SubscriptionListener mListener;

    public SubscribeFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.subscribe, container, false);
        mJoinButton = (UpdatableButton) root.findViewById(R.id.bttn_join);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView because configureButtons reads getView(), which is
        // set only after onCreateView returns.
        configureButtons();
    }

    private void configureButtons() {
        String displayName = ChannelHelper.getDisplayName(
                ChatroomChannelCoordinator.getInstance().getSelectedChannel());
        mJoinButton.setText(getString(R.string.join_channel_name,
                TextUtils.isEmpty(displayName) ? "" : displayName));
        mJoinButton.setOnClickListener(this::onJoinClicked);

        View viewGuidelinesButton = getView().findViewById(R.id.bttn_view_guidelines);
        viewGuidelinesButton.setVisibility(PlaceHelper.isAnywherePlaceSelected() ?
                View.GONE : View.VISIBLE);
        viewGuidelinesButton.setOnClickListener((view) -> {
            if (mListener != null) {
                mListener.onViewGuidelinesClicked();
            }
        });
    }

    public void setListener(SubscriptionListener listener) {
        mListener = listener;
    }

    public void onJoinClicked(View view) {
        // Disabling first stops repeated taps from sending several subscribe requests while one is
        // pending.
        mJoinButton.setEnabled(false);
        mJoinButton.startUpdatingText(getString(R.string.joining));

        ChannelRetrofitClient.getInstance()
                .subscribeToChannel(ChatroomChannelCoordinator.getInstance().getSelectedChannel().mId,
                        new RetrofitResponseHandlers.GenericResponseHandler<TempChannel>() {
                    @Override
                    public void onSuccess(TempChannel channel) {
                        // Success and failure both stop the progress text and re-enable the button
                        // before notifying the listener.
                        mJoinButton.stopUpdatingText();
                        mJoinButton.setEnabled(true);
                        
                        if (mListener != null) {
                            mListener.onSubscriptionSuccess(channel);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String message, JSONObject errorResult) {
                        mJoinButton.stopUpdatingText();
                        mJoinButton.setEnabled(true);

                        if (mListener != null) {
                            mListener.onSubscriptionFailure(statusCode, message);
                        }
                    }
                });
    }
}
