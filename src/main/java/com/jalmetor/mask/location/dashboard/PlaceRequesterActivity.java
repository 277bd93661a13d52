/*
 * Collects a request for a new chatroom place, checks it and sends it to the server. onCreate
 * works out the type from the launch link or an extra, shows the address row only for a site, and
 * wires the country and state fields to one shared RegionPickerDialogFragment. Picks come back
 * through onRegionSelected, which clears the state when the country changes and calls
 * updateStateFieldForCountry to switch between the listed and the typed state field. The country
 * and the listed state survive recreation in the saved bundle, and the open picker is found again
 * by its tag. The send menu item runs sendRequest, which shows progress, posts the fields and
 * closes the screen on success.
 */
package com.jalmetor.mask.location.dashboard;

import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.ThemeManager;
import com.jalmetor.mask.activities.ChildActivity;
import com.jalmetor.mask.net.GeneratedLocationRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.util.ActivityUtil;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Form asking for a chatroom for a site (type 1, with its street address) or a city (type 2). The
 * country and, in the United States, the state are picked from a RegionPickerDialogFragment.
 */
public class PlaceRequesterActivity extends ChildActivity implements RegionPickerDialogFragment.OnRegionPickerListener {

    /**
     * Read only when the intent carries no data link; absent, it falls back to TYPE_CITY.
     */
    private static final String EXTRA_GENERIC_TYPE = "com.jalmetor.EXTRA_GENERIC_TYPE";
    private static final int TYPE_SITE = 1;
    private static final int TYPE_CITY = 2;

    /**
     * Keys for the saved bundle; only the country and the listed state field are stored under
     * them.
     */
    private final String INSTANCE_STATE_COUNTRY = "country";
    private final String INSTANCE_STATE_STATE = "state";
    private final String TAG_REGION_PICKER = "region_picker";

    /**
     * Display name of the one country whose state is picked from a list.
     */
    private final String UNITED_STATES = new Locale("", "US").getDisplayCountry();

    /**
     * Decides whether the address row shows, whether an address is required and which type
     * requestPlace receives.
     */
    private int mType;

    private TextView mAddress;
    private TextView mCity;
    private TextView mCountry;
    private TextView mStateRequired;
    private TextView mStateNonRequired;

    /**
     * One picker serves both the country and the state field; after recreation it is looked up by
     * TAG_REGION_PICKER so later taps reuse it.
     */
    private RegionPickerDialogFragment mRegionPickerFragment;

    /**
     * The link that opens this screen for the given type: 1 site, 2 city.
     */
    public static Uri createLaunchUri(int type) {
        // For example, createLaunchUri(1) gives the callback URL with type=1 appended, which
        // onCreate reads back as TYPE_SITE.
        return Uri.parse(Constants.CALLBACK_URL_CITY_REQUEST).buildUpon()
                .appendQueryParameter("type", String.valueOf(type))
                .build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.place_requester);

        // The type comes as an extra, or in the link's "type" parameter; a city by default.
        Uri data = getIntent().getData();
        if (data != null) {
            // Only the exact string "1" selects a site; a missing parameter or any other value,
            // such as "2" or "x", gives a city.
            mType = String.valueOf(TYPE_SITE).equals(data.getQueryParameter("type")) ? TYPE_SITE : TYPE_CITY;
        } else {
            mType = getIntent().getIntExtra(EXTRA_GENERIC_TYPE, TYPE_CITY);
        }

        mAddress = (TextView) findViewById(R.id.address);
        mCity = (TextView) findViewById(R.id.city);
        mCountry = (TextView) findViewById(R.id.country);
        mStateRequired = (TextView) findViewById(R.id.state_required);
        mStateNonRequired = (TextView) findViewById(R.id.state_non_required);

        // Only a site has a street address.
        findViewById(R.id.address_container).setVisibility(mType == TYPE_SITE ? View.VISIBLE : View.GONE);

        // Each field passes its current text so the picker can open on the value already chosen.
        mCountry.setOnClickListener(v -> showRegionPicker(RegionPickerDialogFragment.RegionType.COUNTRY,
                mCountry.getText().toString()));
        mStateRequired.setOnClickListener(v -> showRegionPicker(RegionPickerDialogFragment.RegionType.STATE,
                mStateRequired.getText().toString()));

        // The text is restored before updateStateFieldForCountry runs, so the saved country
        // decides which state field shows.
        if (savedInstanceState != null) {
            mCountry.setText(savedInstanceState.getString(INSTANCE_STATE_COUNTRY));
            mStateRequired.setText(savedInstanceState.getString(INSTANCE_STATE_STATE));
            // The dialog may still be showing; holding it again lets the isAdded check in
            // showRegionPicker stop a second copy.
            mRegionPickerFragment = (RegionPickerDialogFragment) getFragmentManager().findFragmentByTag(TAG_REGION_PICKER);
        }
        // Runs on every create, so a fresh form with an empty country shows the typed, optional
        // state field.
        updateStateFieldForCountry();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(INSTANCE_STATE_COUNTRY, mCountry.getText().toString());
        outState.putString(INSTANCE_STATE_STATE, mStateRequired.getText().toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.place_requester, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send) {
            sendRequest();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A state from the list in the United States; anywhere else a typed, optional one.
     */
    private void updateStateFieldForCountry() {
        // An exact match against the display name that the picker puts in the field.
        boolean isUnitedStates = UNITED_STATES.equals(mCountry.getText().toString());
        mStateRequired.setVisibility(isUnitedStates ? View.VISIBLE : View.GONE);
        mStateNonRequired.setVisibility(isUnitedStates ? View.GONE : View.VISIBLE);
    }

    private void showRegionPicker(RegionPickerDialogFragment.RegionType regionType, String selectedRegion) {
        if (mRegionPickerFragment == null) {
            mRegionPickerFragment = new RegionPickerDialogFragment();
        }
        // While the dialog is already showing, further taps on either field are ignored.
        if (mRegionPickerFragment.isAdded()) {
            return;
        }
        mRegionPickerFragment.setRegionType(regionType);
        mRegionPickerFragment.setSelectedRegion(selectedRegion);
        mRegionPickerFragment.show(getFragmentManager(), TAG_REGION_PICKER);
    }

    @Override
    public void onRegionSelected(DialogFragment fragment, RegionPickerDialogFragment.RegionType regionType, String region) {
        if (regionType == RegionPickerDialogFragment.RegionType.COUNTRY) {
            // A new country clears a state picked for the old one.
            if (!region.equals(mCountry.getText().toString())) {
                mStateRequired.setText("");
            }
            mCountry.setText(region);
            updateStateFieldForCountry();
        } else {
            mStateRequired.setText(region);
        }
        // The activity dismisses the dialog itself after each pick, for both region types.
        fragment.dismiss();
    }

    @Override
    public void onRegionLoadStarted(RegionPickerDialogFragment.RegionType regionType) {
    }

    @Override
    public void onRegionLoadEnded(RegionPickerDialogFragment.RegionType regionType) {
        // The country list arrives after the wheel was built: turn it to the chosen country.
        if (mRegionPickerFragment != null && regionType == RegionPickerDialogFragment.RegionType.COUNTRY) {
            mRegionPickerFragment.setSelectedRegion(mCountry.getText().toString(), true);
        }
    }

    /**
     * The city, the country, a site's address and a state in the United States are required.
     */
    private void sendRequest() {
        // Null for a city, so requestPlace gets no address for type 2.
        final String address = mType == TYPE_SITE ? mAddress.getText().toString().trim() : null;
        final String city = mCity.getText().toString().trim();
        final String country = mCountry.getText().toString().trim();
        final boolean isUnitedStates = UNITED_STATES.equals(country);
        // Read from whichever state field is visible for this country; outside the United States
        // it may be empty and is still sent.
        final String state = (isUnitedStates ? mStateRequired : mStateNonRequired).getText().toString().trim();

        // For example, a city request for a non-US country with no state passes; the same request
        // with the United States as country and an empty state shows the toast and sends nothing.
        if ((mType == TYPE_SITE && TextUtils.isEmpty(address)) || TextUtils.isEmpty(city)
                || TextUtils.isEmpty(country) || (isUnitedStates && TextUtils.isEmpty(state))) {
            Toast.makeText(this, R.string.error_empty_fields, Toast.LENGTH_LONG).show();
            return;
        }

        Application.get().showProgress(this, null, getString(R.string.sending));
        GeneratedLocationRetrofitClient.getInstance().requestPlace(mType, address, city, state, country,
                new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The callback can arrive after the screen is gone, so the toast uses the
                        // application context and finish runs only while the activity is still
                        // present.
                        Application.get().hideProgress();
                        Toast.makeText(Application.get(), R.string.request_sent, Toast.LENGTH_LONG).show();
                        if (ActivityUtil.isActivityPresent(PlaceRequesterActivity.this)) {
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message, JSONObject response) {
                        Application.get().hideProgress();
                        // Falls back to a generic message when the server gives none; the form
                        // stays open so the user can send again.
                        Toast.makeText(Application.get(), TextUtils.isEmpty(message) ?
                                getString(R.string.error_something_went_wrong_try_again_later) : message,
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    protected int getTheme(String theme) {
        return ThemeManager.getInstance().getTheme(theme, true);
    }

    @Override
    protected boolean isThemed() {
        return true;
    }
}
