/*
 * Shows a swipeable carousel of nearby places, fetched from the server for the device's current
 * location, with a slider that checks the user in to or out of the selected place. When the
 * activity is created, the fragment wires up the buttons, slider and carousel, and seeds the
 * carousel with the first available place. It then requests potential places and registers for
 * application messages: a location change re-fetches the places, and a check-in status change
 * re-reads the current place. Server results replace the adapter's list, with the current place
 * moved to the front and a city-request page inserted when no site-granularity place is present.
 * After a page change, a dialog outcome or a data refresh, updateLockStatusAndLabels brings the
 * slider, labels and tap hint in line with the selected page, reading the shared mCurrentPlace and
 * the adapter's list.
 */
package com.jalmetor.mask.location.dashboard;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.TaskStackBuilder;
import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalmetor.library.ErrorCodes;
import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.library.core.views.Slider;
import com.jalmetor.library.interfaces.ApplicationMessageHandler;
import com.jalmetor.library.interfaces.Dumpable;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.ApplicationMessageCenter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.LeftPanelMenuFragment;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountVerificationHelper;
import com.jalmetor.mask.fragments.RefreshableFragment;
import com.jalmetor.mask.interfaces.BackButtonInterceptor;
import com.jalmetor.mask.location.MyChatroomsActivity;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.location.PlaceManager;
import com.jalmetor.mask.location.mapping.ChatroomFinderActivity;
import com.jalmetor.mask.location.updater.LocationUpdater;
import com.jalmetor.mask.net.LocationRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempCheckIn;
import com.jalmetor.mask.settings.SettingsListActivity;
import com.jalmetor.mask.util.ActivityUtil;
import com.jalmetor.mask.util.FragmentUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckInDashboardFragment extends Fragment implements ApplicationMessageHandler, BackButtonInterceptor
{
    /**
     * View references are bound in onCreateView and stay null until then, so every method that
     * touches them relies on the view already existing.
     */
    TextView mCheckInto;
    TextView mPlaceName;
    TextView mRequestName;
    Slider mSlider;
    ViewPager mChatroomCarousel;

    /**
     * Holds the check-in or check-out confirmation currently showing; its buttons and cancel
     * listener clear it, and a finished place fetch dismisses it.
     */
    SimpleDialogFragment mCurrentPlaceCentricDialog;
    /**
     * Place the user is checked into, or null, from PlaceHelper.getFirstAvailablePlace. Carousel
     * items are compared with it via equals() to choose the slider state, the page order and which
     * page opens the chatroom.
     */
    TempCheckIn mCurrentPlace;
    /**
     * Created in configureLocationCarousel and used by many methods without a null check, so init
     * must have run before any of them.
     */
    LocationCarouselAdapter mAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.checkin_dashboard, container, false);

        mCheckInto = v.findViewById(R.id.checked_into);
        mPlaceName = v.findViewById(R.id.place_name);
        mRequestName = v.findViewById(R.id.request_name);
        mSlider = v.findViewById(R.id.slider);
        mChatroomCarousel = v.findViewById(R.id.carousel);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null)
        {
            // Restore the title when the activity is recreated
            getActivity().setTitle(R.string.checkin_manager_title);
        }

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setHasOptionsMenu(true);
        // Order matters: init creates mAdapter, which showOrHideCheckInControls reads, and
        // getPotentialPlaces then starts the async fetch whose callback replaces the list.
        init();
        showOrHideCheckInControls();
        getPotentialPlaces();
        // From here on, location and check-in messages reach handleMessage; onDestroy removes the
        // handler again.
        ApplicationMessageCenter.getInstance().addHandlerAsync(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregisters so the message center stops calling handleMessage on a destroyed fragment.
        ApplicationMessageCenter.getInstance().removeHandlerAsync(this);
    }

    private void init()
    {
        configureChatroomButtons();

        configurePlaceName();

        configureSlider();

        // The carousel must be configured before the lines below, because that step assigns
        // mAdapter, which receives the seeded page.
        configureLocationCarousel();

        // mCurrentPlace may be null; the carousel gets its single seeded page only when
        // PlaceHelper judges the place suitable for location chat.
        mCurrentPlace = PlaceHelper.getFirstAvailablePlace();

        if (PlaceHelper.isLocationChatAppropriate(mCurrentPlace))
        {
            mAdapter.add(new TempCheckInCarouselItem(getActivity(), mCurrentPlace));
        }
    }

    private void configureChatroomButtons()
    {
        // Both request buttons open PlaceRequesterActivity with a type extra: 1 for the site
        // button and 2 for the city button. The carousel's city-request page also passes 2.
        getView().findViewById(R.id.bttn_site_request).setOnClickListener(v -> launchPlaceRequesterActivity(
                1
        ));
        getView().findViewById(R.id.bttn_city_request).setOnClickListener(v -> launchPlaceRequesterActivity(
                2
        ));

        getView().findViewById(R.id.check_app_settings).setOnClickListener(this::onCheckAppSettingsClicked);
    }

    private void configurePlaceName()
    {
        // setSelected is deferred with post() so it runs after the window's decor view has been
        // laid out.
        getActivity().getWindow().getDecorView().post(() -> mPlaceName.setSelected(true));
    }

    private void configureSlider()
    {
        mSlider.setOnSlideListener(new Slider.OnSlideListener()
        {
            @Override
            public void onSlide(Slider view, int mode, int stateOffset, int offset)
            {
                // The hint's alpha is the fraction of the slide covered: an offset of 30 with a
                // stateOffset of 60 gives 0.5.
                view.setInfoAlpha((float) offset / stateOffset);
            }

            @Override
            public void onLock(Slider view, int mode, int currentState, boolean lock)
            {
                view.setLockImageFromResource(
                        currentState == 1 ? R.drawable.lock_checkout : R.drawable.lock_checkin
                );
                view.setInfoText(currentState == 1 ? R.string.slide_to_checkout : R.string.slide_to_checkin);
                view.setInfoAlpha(1.f);
                if (lock)
                {
                    if (currentState == 0)
                    {
                        showCheckOutDialog();
                    }
                    else
                    {
                        // With no current place, the check-in request is sent straight away
                        // without a confirmation dialog.
                        if (mCurrentPlace == null)
                        {
                            updateCheckInStatus(true);
                        }
                        else
                        {
                            showCheckInDialog();
                        }
                    }
                }
            }
        });
    }

    private void configureLocationCarousel()
    {
        // The assignment inside the call sets mAdapter and attaches it to the pager in one step;
        // the adapter starts with an empty list.
        mChatroomCarousel.setAdapter(
                mAdapter = new LocationCarouselAdapter(
                        getFragmentManager(),
                        new ArrayList<>()
                )
        );

        // Negative page margin so neighbouring cards peek in from the sides
        int cardPaddingOnOneSide = (int) (
                CheckInDashboardMapFragment.PADDING_LEFT_RIGHT_RATIO
                        * Application.get().getResources().getDisplayMetrics().widthPixels
        );
        // The margin is 1.5 times one side's padding. For example, a ratio of 0.1 on a 1080 px
        // wide screen gives 108 px per side and 162 px in total, so setPageMargin(-162) overlaps
        // the pages by that much.
        int cardPaddingOnBothSides = (int) (cardPaddingOnOneSide * 1.5);

        mChatroomCarousel.setPageMargin(-cardPaddingOnBothSides);
        // Keeps two pages on either side of the current one instantiated, so neighbouring cards
        // stay built while they peek in.
        mChatroomCarousel.setOffscreenPageLimit(2);
        mChatroomCarousel.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // The refresh runs 275 ms after a page is selected. It reads getCurrentItem when
                // it runs, so each of several quick swipes schedules a refresh that uses whatever
                // page is current at that time.
                mChatroomCarousel.postDelayed(
                        CheckInDashboardFragment.this::updateLockStatusAndLabels,
                        275
                );
            }
        });
        mChatroomCarousel.requestTransparentRegion(mChatroomCarousel);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Update the lock page once the carousel is laid out
        mChatroomCarousel.post(() ->
        {
            // updateLockStatusAndLabels indexes the list with count - 1, so an empty adapter must
            // be skipped; every caller of it keeps the same guard.
            if (mAdapter.getCount() > 0)
            {
                updateLockStatusAndLabels();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.checkin_dashboard, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The refresh menu item runs the same location check as the in-page app-settings button.
        if (item.getItemId() == R.id.refresh_location)
        {
            onRefreshLocationClicked(item);
            return true;
        }
        if (item.getItemId() == R.id.find_chatroom || item.getItemId() == R.id.my_chatrooms)
        {
            // Find and my-chatrooms share one branch, and the item id picks which activity class
            // is started.
            startActivity(new Intent(getActivity(), item.getItemId() == R.id.find_chatroom ? ChatroomFinderActivity.class : MyChatroomsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showOrHideCheckInControls()
    {
        // The empty view and the check-in controls exclude each other: an empty adapter hides the
        // labels, the slider's parent row and the carousel, and shows the empty view.
        boolean shouldShowControls = mAdapter.getCount() != 0;
        getView().findViewById(R.id.empty).setVisibility(shouldShowControls ? View.GONE : View.VISIBLE);
        mCheckInto.setVisibility(shouldShowControls ? View.VISIBLE : View.GONE);
        mPlaceName.setVisibility(shouldShowControls ? View.VISIBLE : View.GONE);
        mRequestName.setVisibility(shouldShowControls ? View.VISIBLE : View.GONE);
        ((View) mSlider.getParent()).setVisibility(shouldShowControls ? View.VISIBLE : View.GONE);
        mChatroomCarousel.setVisibility(shouldShowControls ? View.VISIBLE : View.GONE);
    }

    public void updateLockStatusAndLabels()
    {
        // Clamps the pager position to the last page in case the pager still reports an index from
        // a longer list: index 4 with 3 items reads item 2. With an empty list the index becomes
        // -1 and get throws, hence the callers' count checks.
        int currentItem = Math.min(mChatroomCarousel.getCurrentItem(), mAdapter.getCount() - 1);
        CarouselDisplayable displayedItem = mAdapter.mLocations.get(currentItem);
        // On a place page, the slider locks to 1 (the check-out side) and the tap hint shows on
        // this page only when the place equals mCurrentPlace; otherwise the slider locks to 0 and
        // no page shows the hint.
        if (displayedItem instanceof TempCheckInCarouselItem)
        {
            TempCheckIn tempCheckIn = ((TempCheckInCarouselItem) displayedItem).getTempCheckIn();
            ((View) mSlider.getParent()).setVisibility(View.VISIBLE);
            mPlaceName.setVisibility(View.VISIBLE);
            mCheckInto.setVisibility(tempCheckIn.equals(mCurrentPlace) ? View.VISIBLE : View.INVISIBLE);
            mRequestName.setVisibility(View.GONE);
            mSlider.manualLock(tempCheckIn.equals(mCurrentPlace) ? 1 : 0);
            mAdapter.showTapInstructions(tempCheckIn.equals(mCurrentPlace) ? currentItem : -1);
        }
        else
        {
            ((View) mSlider.getParent()).setVisibility(View.INVISIBLE);
            // Any other page, such as the city-request item, hides the slider row and place labels
            // and shows the request name instead.
            mPlaceName.setVisibility(View.INVISIBLE);
            mCheckInto.setVisibility(View.INVISIBLE);
            mRequestName.setVisibility(View.VISIBLE);
            mAdapter.showTapInstructions(-1);
        }
        // Both labels get the page's display name, and the visibility set above decides which one
        // the user sees.
        mPlaceName.setText(displayedItem.getDisplayName());
        mRequestName.setText(displayedItem.getDisplayName());
    }

    public void onRefreshLocationClicked(MenuItem item)
    {
        checkLocationSettings();
    }

    public void onCheckAppSettingsClicked(View v)
    {
        checkLocationSettings();
    }

    private void checkLocationSettings()
    {
        // A false result means a precondition failed. Permission is checked before the location
        // provider, so a missing permission is reported first; if neither check explains the
        // failure, nothing is shown.
        boolean metaCheckPassed = LocationUpdater.getInstance().forceUploadMostRecentLocation();
        if (!metaCheckPassed)
        {
            if (!LocationUpdater.getInstance().isLocationPermissionGranted())
            {
                showLocationPermissionRequiredDialog();
            }
            else if (!LocationUpdater.getInstance().isLocationProviderOn())
            {
                showLocationServicesRequiredDialog();
            }
        }
        else
        {
            // After a successful upload, an empty carousel gets a no-problems dialog, while a
            // non-empty one gets a toast confirming the refresh.
            if (mAdapter.mLocations.isEmpty())
            {
                showNoLocationProblemsDialog();
            }
            else
            {
                Toast.makeText(getActivity(), R.string.weve_refreshed_your_location_for_chatrooms, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showLocationPermissionRequiredDialog()
    {
        SimpleDialogFragment dialog = new SimpleDialogFragment();
        dialog.setTitle(getString(R.string.location_permission_required_title));
        dialog.setMessage(getString(R.string.location_permission_required_desc));
        // Opens this app's details page in system settings, addressed by a package: URI built from
        // the app's own package name.
        dialog.setPositiveButton(R.string.go_to_app_settings_title, (dialogInterface, i) -> startActivity(
                new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getActivity().getPackageName(), null)
                )
        ));
        dialog.setNegativeButton(R.string.bttn_cancel, null);
        dialog.show(getFragmentManager(), "location_permission_required_dialog");
    }

    private void showLocationServicesRequiredDialog()
    {
        SimpleDialogFragment dialog = new SimpleDialogFragment();
        dialog.setTitle(getString(R.string.location_services_required_title));
        dialog.setMessage(getString(R.string.location_services_required_desc));
        dialog.setPositiveButton(R.string.go_to_settings_title, (dialogInterface, i) ->
        {
            try
            {
                // If no activity handles the location-source settings action, the
                // ActivityNotFoundException is caught and reported with a toast through the
                // application context, which does not depend on the fragment still being attached.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
            catch (ActivityNotFoundException e)
            {
                Toast.makeText(
                        Application.get(),
                        R.string.error_no_activity_to_change_location_mode,
                        Toast.LENGTH_LONG
                )
                        .show();
            }
        });
        dialog.setNegativeButton(R.string.bttn_cancel, null);
        dialog.show(getFragmentManager(), "location_logging_required_dialog");
    }

    private void launchInAppLocationSettings()
    {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getActivity());
        stackBuilder.addNextIntent(
                new Intent(getActivity(), MainActivity.class)
                        .putExtra(
                                "com.jalmetor.EXTRA_GENERIC_TYPE",
                                LeftPanelMenuFragment.LeftPanelItem.ITEM_CHATROOM
                        )
        );
        stackBuilder.addNextIntent(
                new Intent(getActivity(), SettingsListActivity.class)
                        .putExtra(
                                "com.jalmetor.EXTRA_TRIGGER_VIEW_ID",
                                SettingsListActivity.SettingsListDataType.LOCATION
                        )
                        .putExtra("com.jalmetor.EXTRA_TAG_TITLE", getString(R.string.location_title))
        );

        getActivity().startActivities(stackBuilder.getIntents());
    }

    private void showNoLocationProblemsDialog()
    {
        SimpleDialogFragment dialog = new SimpleDialogFragment();
        dialog.setTitle(getString(R.string.no_problems_detected_title));
        dialog.setMessage(getString(R.string.no_problems_detected_desc));
        dialog.setPositiveButton(R.string.bttn_ok, null);
        dialog.show(getFragmentManager(), "no_location_problems_dialog");
    }

    public void getPotentialPlaces()
    {
        // Nothing is fetched without a known location or while updates are disallowed; the
        // carousel keeps whatever it already holds.
        Location location = LocationUpdater.getInstance().getCurrentLocation();
        if (location == null || !LocationUpdater.getInstance().areUpdatesAllowed())
        {
            return;
        }

        LocationRetrofitClient.getInstance().fetchPotentialPlaces(
                location.getLatitude(),
                location.getLongitude(),
                location.getAccuracy(),
                new RetrofitResponseHandlers.JSONResponseHandler()
                {
                    @Override
                    public void onSuccess(JSONObject jsonObject)
                    {
                        // The response can arrive after the activity is gone, in which case all
                        // view work is skipped.
                        if (!ActivityUtil.isActivityPresent(getActivity()))
                        {
                            return;
                        }

                        // optJSONArray() returns null for a missing or non-array field; the loop
                        // then throws and the catch below keeps the old list, refreshes the
                        // controls and closes any open dialog.
                        JSONArray potentialPlacesArray = jsonObject.optJSONArray("potential_checkins");
                        try
                        {
                            // The new list is built on the side and only replaces the adapter's
                            // list once the whole array has parsed.
                            ArrayList<CarouselDisplayable> potentialCheckedInPlaces = new ArrayList<>();

                            // Insert index for the city-request page. It stays null until a
                            // city-granularity place (type 3) that is not the current place is
                            // seen, and it records that place's input index i.
                            Integer potentialCityRequestPosition = null;
                            // Set once any place of granularity type 2 appears; once true it stays
                            // true, and if it is still false after the loop the city-request page
                            // is added.
                            boolean containsCurrentPlaceSite = false;
                            for (int i = 0, count = potentialPlacesArray.length(); i < count; ++i)
                            {
                                TempCheckIn checkIn = new TempCheckIn(potentialPlacesArray.getJSONObject(i));
                                // A current place moved to the front after the city shifts the city one on.
                                if (potentialCityRequestPosition != null && checkIn.equals(mCurrentPlace))
                                {
                                    ++potentialCityRequestPosition;
                                }
                                // The current place is inserted at index 0 and every other place
                                // is appended, so the input [A, Cur, B] becomes [Cur, A, B].
                                potentialCheckedInPlaces.add(
                                        checkIn.equals(mCurrentPlace) ? 0 : potentialCheckedInPlaces.size(),
                                        new TempCheckInCarouselItem(
                                                getActivity(),
                                                checkIn
                                        )
                                );
                                if (!containsCurrentPlaceSite)
                                {
                                    containsCurrentPlaceSite = checkIn.mGranularityType == 2;
                                }

                                // Only the first qualifying city counts. For example, with input
                                // [City, Cur], the city gets position 0, Cur then bumps it to 1,
                                // and the list [Cur, City] later becomes [Cur, CityRequest, City],
                                // so the request sits just before the first city.
                                if (potentialCityRequestPosition == null
                                        && checkIn.mGranularityType == 3
                                        && !checkIn.equals(mCurrentPlace))
                                {
                                    // The first city is a good suggestion to put the request item there
                                    potentialCityRequestPosition = i;
                                }
                            }

                            if (!containsCurrentPlaceSite)
                            {
                                int position = potentialCityRequestPosition == null ?
                                        potentialCheckedInPlaces.size() :
                                        potentialCityRequestPosition;

                                // With no city found, the request page goes last: [Cur, A] becomes
                                // [Cur, A, CityRequest].
                                potentialCheckedInPlaces.add(position, new CityRequestCarouselItem());
                            }

                            refreshLocationCarousel(potentialCheckedInPlaces);

                            // Any pending check-in or check-out prompt is dismissed once the new
                            // list is in place.
                            dismissCurrentPlaceCentricDialog();
                        }
                        catch (Exception e)
                        {
                            // Performs the same resync as refreshLocationCarousel, but against the
                            // list the adapter already held.
                            showOrHideCheckInControls();
                            if (mAdapter.getCount() > 0)
                            {
                                updateLockStatusAndLabels();
                            }
                            dismissCurrentPlaceCentricDialog();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage, JSONObject failedJsonObject)
                    {
                        if (!ActivityUtil.isActivityPresent(getActivity()))
                        {
                            return;
                        }

                        // A failed fetch leaves the list unchanged and only resyncs the controls
                        // with it.
                        showOrHideCheckInControls();
                        if (mAdapter.getCount() > 0)
                        {
                            updateLockStatusAndLabels();
                        }
                    }
                }
        );
    }

    private void refreshLocationCarousel(ArrayList<CarouselDisplayable> potentialPlaces)
    {
        // refreshList swaps the list reference without notifying the pager; setting the adapter
        // again makes the pager rebuild its pages from the new list.
        mAdapter.refreshList(potentialPlaces);
        mChatroomCarousel.setAdapter(mAdapter);
        showOrHideCheckInControls();
        if (mAdapter.getCount() > 0)
        {
            updateLockStatusAndLabels();
        }
    }

    public void showCheckInDialog()
    {
        // The dialog is stored so that a finished place fetch can dismiss it, and each of yes, no
        // and cancel clears the field first. Yes sends the check-in, while no or cancel call
        // updateLockStatusAndLabels, which relocks the slider to the selected page's real state.
        mCurrentPlaceCentricDialog = new SimpleDialogFragment();
        mCurrentPlaceCentricDialog.setTitle(getString(R.string.checking_in_title));
        mCurrentPlaceCentricDialog.setMessage(getString(R.string.checking_in_content));
        mCurrentPlaceCentricDialog.setPositiveButton(R.string.bttn_yes, (dialogInterface, i) ->
        {
            mCurrentPlaceCentricDialog = null;
            dialogInterface.dismiss();
            updateCheckInStatus(true);
        });
        mCurrentPlaceCentricDialog.setNegativeButton(R.string.bttn_no, (dialogInterface, i) ->
        {
            mCurrentPlaceCentricDialog = null;
            dialogInterface.dismiss();
            updateLockStatusAndLabels();
        });
        mCurrentPlaceCentricDialog.setOnCancelListener(dialogInterface ->
        {
            mCurrentPlaceCentricDialog = null;
            dialogInterface.dismiss();
            updateLockStatusAndLabels();
        });
        mCurrentPlaceCentricDialog.show(getFragmentManager(), "CheckInDialog");
    }

    public void showCheckOutDialog()
    {
        // Mirrors showCheckInDialog: yes sends a check-out, while no or cancel return the slider
        // to the state that matches the selected page.
        mCurrentPlaceCentricDialog = new SimpleDialogFragment();
        mCurrentPlaceCentricDialog.setTitle(getString(R.string.checking_out_title));
        mCurrentPlaceCentricDialog.setMessage(getString(R.string.checking_out_content));
        mCurrentPlaceCentricDialog.setPositiveButton(R.string.bttn_yes, (dialogInterface, i) ->
        {
            mCurrentPlaceCentricDialog = null;
            dialogInterface.dismiss();
            updateCheckInStatus(false);
        });
        mCurrentPlaceCentricDialog.setNegativeButton(R.string.bttn_no, (dialogInterface, i) ->
        {
            mCurrentPlaceCentricDialog = null;
            dialogInterface.dismiss();
            updateLockStatusAndLabels();
        });
        mCurrentPlaceCentricDialog.setOnCancelListener(dialogInterface ->
        {
            mCurrentPlaceCentricDialog = null;
            dialogInterface.dismiss();
            updateLockStatusAndLabels();
        });
        mCurrentPlaceCentricDialog.show(getFragmentManager(), "CheckOutDialog");
    }

    private void dismissCurrentPlaceCentricDialog()
    {
        // Only dismisses the dialog; the field is cleared by the dialog's own handlers or by the
        // check-in response.
        if (mCurrentPlaceCentricDialog != null)
        {
            mCurrentPlaceCentricDialog.dismiss();
        }
    }

    private void updateCheckInStatus(boolean checkInValue)
    {
        // Acts only when the pager's index is inside the list and points at a place page; for a
        // city-request page or an out-of-range index, no request is sent and the slider stays
        // where it was.
        if (mAdapter.getCount() > mChatroomCarousel.getCurrentItem() &&
                mAdapter.mLocations.get(mChatroomCarousel.getCurrentItem()) instanceof TempCheckInCarouselItem)
        {
            TempCheckIn place = ((TempCheckInCarouselItem)
                    mAdapter.mLocations.get(mChatroomCarousel.getCurrentItem())
            ).getTempCheckIn();

            // The request is asynchronous; on success only the dialog field is cleared, and the
            // slider stays where the user left it.
            PlaceManager.getInstance().changeCheckInStatus(
                    getActivity(),
                    place.mPlaceId,
                    place.mPlaceType,
                    checkInValue,
                    new RetrofitResponseHandlers.JSONResponseHandler()
                    {
                        @Override
                        public void onSuccess(JSONObject jsonObject)
                        {
                            mCurrentPlaceCentricDialog = null;
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMessage, JSONObject failedJsonObject)
                        {
                            if (!ActivityUtil.isActivityPresent(getActivity()))
                            {
                                return;
                            }

                            // On failure, the slider and labels are reset from the unchanged
                            // mCurrentPlace. An unverified email then gets the verification
                            // dialog, and any other non-empty message is shown as a toast.
                            mCurrentPlaceCentricDialog = null;
                            updateLockStatusAndLabels();

                            if (ActivityUtil.isActivityPresent(getActivity()) && errorCode == ErrorCodes.EMAIL_NOT_VERIFIED)
                            {
                                AccountVerificationHelper.showSendEmailVerificationDialog(getFragmentManager(), null, null);
                            }
                            else if (!TextUtils.isEmpty(errorMessage))
                            {
                                Toast.makeText(
                                        getActivity(),
                                        errorMessage,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }

                    }
            );
        }
    }

    private void launchChatroomFragment()
    {
        startActivity(
                new Intent(getActivity(), MainActivity.class)
                        .putExtra(
                                "com.jalmetor.EXTRA_GENERIC_TYPE",
                                LeftPanelMenuFragment.LeftPanelItem.ITEM_CHATROOM
                        )
                        .putExtra(
                                "com.jalmetor.mask.EXTRA_IN_ANIMATION",
                                FragmentUtil.createBatterySaverCompatibleAnimation(
                                        R.animator.slide_in_top_to_bottom_500
                                )
                        )
                        .putExtra(
                                "com.jalmetor.mask_EXTRA_OUT_ANIMATION",
                                FragmentUtil.createBatterySaverCompatibleAnimation(
                                        R.animator.alpha_out_500
                                )
                        )
        );
    }

    /**
     * siteOrCity is 1 for a site request and 2 for a city request, matching the two buttons and
     * the city-request page.
     */
    private void launchPlaceRequesterActivity(int siteOrCity)
    {
        startActivity(new Intent(getActivity(), PlaceRequesterActivity.class)
                .putExtra("com.jalmetor.EXTRA_GENERIC_TYPE", siteOrCity)
        );
    }

    @Override
    public void handleMessage(Message message)
    {
        switch (message.what)
        {
            // A location change re-fetches nearby places. A check-in change re-reads the current
            // place and, if the carousel has pages, re-evaluates the selected one; otherwise only
            // the empty-state visibility is refreshed.
            case Constants.MSG_LOCATION_CHANGED:
                getPotentialPlaces();
                break;
            case Constants.ApplicationMessage.CHECKIN_STATUS_CHANGE:
                mCurrentPlace = PlaceHelper.getFirstAvailablePlace();
                if (mAdapter.getCount() > 0)
                {
                    updateLockStatusAndLabels();
                }
                else
                {
                    showOrHideCheckInControls();
                }
                break;
        }
    }

    @Override
    public boolean handleBackButtonPressed()
    {
        // Back opens MainActivity on the chatroom item every time and returns true to report the
        // press as consumed.
        startActivity(new Intent(getActivity(), MainActivity.class)
                .putExtra("com.jalmetor.EXTRA_GENERIC_TYPE", LeftPanelMenuFragment.LeftPanelItem.ITEM_CHATROOM)
        );
        return true;
    }

    /**
     * Supplies one CheckInDashboardMapFragment per CarouselDisplayable and tracks the live ones by
     * position, so tap hints and additions can reach pages that already exist.
     */
    private class LocationCarouselAdapter extends FragmentStatePagerAdapter implements Dumpable
    {
        List<CarouselDisplayable> mLocations;
        View.OnClickListener mPageOnClickListener;
        /**
         * Live pages keyed by position, maintained by instantiateItem and destroyItem, so it holds
         * only the pages the pager currently keeps.
         */
        SparseArray<RefreshableFragment> mActiveFragments = new SparseArray<>();

        LocationCarouselAdapter(FragmentManager fragmentManager, List<CarouselDisplayable> locations)
        {
            super(fragmentManager);
            mLocations = locations;
            // A tap acts on the tapped view's tag: the current place's page opens the chatroom,
            // the city-request page opens the city requester, and any other page does nothing.
            mPageOnClickListener = view ->
            {
                if (view.getTag() instanceof TempCheckInCarouselItem && ((TempCheckInCarouselItem) view.getTag()).getTempCheckIn().equals(mCurrentPlace))
                {
                    launchChatroomFragment();
                }
                else if (view.getTag() instanceof CityRequestCarouselItem)
                {
                    launchPlaceRequesterActivity(2);
                }
            };
        }

        @Override
        public int getCount()
        {
            return mLocations.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // The cast requires each page to be a CheckInDashboardMapFragment, which getItem
            // always creates.
            Object object = super.instantiateItem(container, position);
            mActiveFragments.put(position, (CheckInDashboardMapFragment) object);
            return object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);
            mActiveFragments.remove(position);
        }

        /**
         * Builds each page from the item at its position and gives it the shared tap listener.
         */
        @Override
        public Fragment getItem(int position)
        {
            CheckInDashboardMapFragment fragment = CheckInDashboardMapFragment.newInstance(
                    mLocations.get(position)
            );
            fragment.setOnClickListener(mPageOnClickListener);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // An empty list returns POSITION_NONE, so the notifyDataSetChanged in dump removes
            // every page; otherwise the base class result is used.
            if (mLocations.isEmpty())
                return POSITION_NONE;
            return super.getItemPosition(object);
        }

        public void add(CarouselDisplayable locationToAdd)
        {
            mLocations.add(locationToAdd);
            // If a page already exists at the new last index, it is updated in place with the new
            // item instead of waiting for the pager to rebuild it.
            if (mActiveFragments.get(mLocations.size() - 1) != null)
            {
                mActiveFragments.get(mLocations.size() - 1).updateAndRefreshView(locationToAdd);
            }
            notifyDataSetChanged();
        }

        public void refreshList(List<CarouselDisplayable> locations)
        {
            // Only replaces the reference; the pager must then be re-attached or notified, which
            // refreshLocationCarousel does through setAdapter.
            mLocations = locations;
        }

        /**
         * Shows the tap instructions only on the active fragment at the given position.
         *
         * @param positionWhereInstructionsShouldBeShown position to show them at, or -1 for none
         */
        void showTapInstructions(int positionWhereInstructionsShouldBeShown)
        {
            for (int i = 0; i < mActiveFragments.size(); ++i)
            {
                // SparseArray keys are the page positions, so each live page is told whether its
                // own position is the one that should show the hint.
                int position = mActiveFragments.keyAt(i);
                ((CheckInDashboardMapFragment) mActiveFragments.get(position)).updateTapInstructionsVisibility(positionWhereInstructionsShouldBeShown == position);
            }
        }

        @Override
        public void dump()
        {
            // Clears the current list in place, and notifyDataSetChanged then drops every page
            // through getItemPosition's POSITION_NONE.
            mLocations.clear();
            notifyDataSetChanged();
        }
    }


}
