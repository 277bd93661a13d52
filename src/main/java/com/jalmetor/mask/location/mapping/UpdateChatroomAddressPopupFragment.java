/*
 * Popup fragment for editing a chatroom geofence; it shows the current radius and a close button.
 * The host activity must implement OnUpdateChatroomAddressCompletedListener, which receives the
 * close tap. Once the activity is created, the button is wired, the radius text is reset to the
 * default, and the view is set to 320 dp wide. updateRadius formats a meter value through MapUtil
 * and colors its first character.
 */
package com.jalmetor.mask.location.mapping;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalmetor.library.utils.Util;
import com.jalmetor.mask.R;
import com.jalmetor.mask.location.MapUtil;

public class UpdateChatroomAddressPopupFragment extends Fragment {

    public interface OnUpdateChatroomAddressCompletedListener {
        void onExitClicked();
    }

    /**
     * Radius in meters that reset shows, including on first display.
     */
    public static double DEFAULT_GEOFENCE_RADIUS_IN_METERS = 30.48;

    OnUpdateChatroomAddressCompletedListener mListener;
    /**
     * Set in onCreateView; updateRadius and reset need it, so they work only once the view exists.
     */
    TextView mRadius;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.popup_edit_chatroom_geofence, container, false);
        mRadius = (TextView) v.findViewById(R.id.radius);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (OnUpdateChatroomAddressCompletedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                    " must implement OnUpdateChatroomAddressCompletedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done here rather than in onCreateView because these steps use getView(), which is set
        // only after onCreateView returns.
        setupButtons();
        reset();

        // Fix view dimensions
        ViewGroup.LayoutParams params = getView().getLayoutParams();
        // 320 dp converted to pixels for this screen; the height follows the content.
        params.width = (int) Util.dpToPixel(getActivity(), 320);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    private void setupButtons() {
        // set up buttons
        getView().findViewById(R.id.bttn_x).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onXClicked(view);
            }
        });
    }

    public void onXClicked(View v) {
        mListener.onExitClicked();
    }

    public void updateRadius(double radiusInMeters){
        // Converts meters into English-unit text, passing 0 as the second argument. The span then
        // colors only the first character (index 0 to 1) blue.
        String radiusText = MapUtil.getRadiusStringForMetricToEnglish(radiusInMeters, 0);
        SpannableString radiusSpanText = new SpannableString(radiusText);
        radiusSpanText.setSpan(new ForegroundColorSpan(Color.parseColor("#3399ff")), 0, 1, 0);

        mRadius.setText(radiusSpanText);
    }

    public void reset(){
        updateRadius(DEFAULT_GEOFENCE_RADIUS_IN_METERS);
    }
}
