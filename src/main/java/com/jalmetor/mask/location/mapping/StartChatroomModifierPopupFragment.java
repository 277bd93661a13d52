/*
 * Popup fragment whose whole content area acts as one button: taps on the container are forwarded
 * to the host activity through OnCreateLocationClickedListener. The host sets the label text.
 * Given a chatroom position, the fragment shows or clears a "you are here" line by comparing that
 * position with LocationUpdater's current fix.
 */
package com.jalmetor.mask.location.mapping;

import android.app.Activity;
import android.app.Fragment;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.jalmetor.mask.R;
import com.jalmetor.mask.location.updater.LocationUpdater;

public class StartChatroomModifierPopupFragment extends Fragment {

    public interface OnCreateLocationClickedListener {
        void onContentClicked();
    }

    /**
     * The host activity, cast in onAttach.
     */
    private OnCreateLocationClickedListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.popup_start_chatroom_modifier, container, false);
        v.findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onContentClicked();
            }
        });
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host must implement the listener; otherwise attaching fails with a
            // ClassCastException naming the activity.
            mListener = (OnCreateLocationClickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                    " must implement OnCreateLocationClickedListener");
        }
    }

    /**
     * Needs the view created first, since getView() returns null before onCreateView has returned.
     */
    public void setLabel(CharSequence label){
        ((TextView) getView().findViewById(R.id.content)).setText(label);
    }

    public void showHereLabelWhenAppropriate(LatLng chatroomLatLng){
        // LatLng.equals compares exact coordinates, so the line appears only when the fix and the
        // chatroom point match exactly. Having no fix clears it.
        Location currentLoc = LocationUpdater.getInstance().getCurrentLocation();
        if (currentLoc == null){
            ((TextView) getView().findViewById(R.id.here)).setText("");
        }
        else if (new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude()).equals(chatroomLatLng)){
            ((TextView) getView().findViewById(R.id.here)).setText(getString(R.string.you_are_here));
        }
        else{
            ((TextView) getView().findViewById(R.id.here)).setText("");
        }
    }
}
