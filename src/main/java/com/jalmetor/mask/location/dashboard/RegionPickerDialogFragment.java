package com.jalmetor.mask.location.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.util.LogWriter;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Dialog for picking a country or a state.
 */
public class RegionPickerDialogFragment extends DialogFragment
{
	/**
	 * The title, list and confirm button are only assigned once createAndInitDialogView runs;
	 * before that they are null.
	 */
	TextView mTitle;
	TextView mDecline;
	TextView mConfirmButton;
	
	private final String INSTANCE_STATE_COUNTRIES = "countries";
	private final String INSTANCE_STATE_STATES = "states";
	private final String INSTANCE_STATE_REGION_TYPE = "region_type";
	private final String INSTANCE_STATE_REGION = "region";
	private final String INSTANCE_STATE_REGION_LIST = "region_list";

	WheelView mRegionListView;
	View mContentView;
	RegionAdapter mAdapter;
	String[] mRegions;
	private String[] mCountries;
	private String[] mStates;
	String mSelectedRegion;

	RegionType mRegionType;
	private OnRegionPickerListener mListener;
	private boolean mCountriesLoading;
	private DialogInterface.OnCancelListener mCancelListener;
	private DialogInterface.OnDismissListener mDismissListener;

	public enum RegionType
	{
		COUNTRY, STATE
	}

	/**
	 * Listener callbacks triggered when a region is selected on the picker.
	 */
	public interface OnRegionPickerListener
	{
		void onRegionSelected(DialogFragment fragment, RegionType regionType, String region);
		void onRegionLoadStarted(RegionType regionType);
		void onRegionLoadEnded(RegionType regionType);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// Fails fast when the host activity does not implement the listener, because every
			// confirm click and country load reports through it.
			mListener = (OnRegionPickerListener) activity;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(
					activity.toString() + " must implement OnRegionPickerListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState != null)
		{
			mCountries = savedInstanceState.getStringArray(INSTANCE_STATE_COUNTRIES);
			mStates = savedInstanceState.getStringArray(INSTANCE_STATE_STATES);
			mRegionType = (RegionType) savedInstanceState.getSerializable(INSTANCE_STATE_REGION_TYPE);
			mSelectedRegion = savedInstanceState.getString(INSTANCE_STATE_REGION);
			mRegions = savedInstanceState.getStringArray(INSTANCE_STATE_REGION_LIST);
		}
		// A country list restored from saved state skips the background load. The flag stops a
		// second load from starting while one is in flight.
		if(mCountries == null && !mCountriesLoading)
		{
			constructCountryArray();
		}
		if(mStates == null)
		{
			mStates = Application.get().getResources().getStringArray(R.array.american_states);
		}
		if(mRegionType == null)
		{
			mRegionType = RegionType.COUNTRY;
		}
		if(mSelectedRegion == null)
		{
			// An empty string means nothing is selected. setSelectedRegion then leaves the wheel
			// where it is.
			mSelectedRegion = "";
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LogWriter.writeLog(Log.DEBUG, "EditProfileTest", "Create View Called");

		Context context = inflater.getContext();
		return createAndInitDialogView(context);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putStringArray(INSTANCE_STATE_COUNTRIES, mCountries);
		outState.putStringArray(INSTANCE_STATE_STATES, mStates);
		outState.putSerializable(INSTANCE_STATE_REGION_TYPE, mRegionType);
		outState.putString(INSTANCE_STATE_REGION, mSelectedRegion);
		outState.putSerializable(INSTANCE_STATE_REGION_LIST, mRegions);
	}
	
	/**
	 * Build our Dialog
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstance)
	{
		final Dialog dialog = new Dialog(getActivity(), R.style.FullscreenDialogNoActionBar);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Stretch the dialog to take up the full screen.
		if(getDialog() != null)
		{
			getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * Inflates and initializes this dialog's view.
	 */
	private View createAndInitDialogView(Context context)
	{
		mContentView = View.inflate(context, R.layout.dialog_country_code_picker, null);

		mTitle = (TextView) mContentView.findViewById(R.id.title);

		// The close icon dismisses rather than cancels, so only the dismiss listener hears about
		// it.
		mContentView.findViewById(R.id.ex).setOnClickListener(view -> dismiss());

		mConfirmButton = mContentView.findViewById(R.id.bttn_positive);
		mConfirmButton.setOnClickListener(view -> {
			// This is null while no region list is assigned yet, for example while countries are
			// still loading. The confirm click then acts like decline.
			String region = mAdapter.getAdapterItem(mRegionListView.getCurrentItem());
			if(region == null)
			{
				// mDecline is assigned further down, but this runs on a click, after the whole
				// view is built.
				mDecline.performClick();
			}
			else
			{
				mListener.onRegionSelected(RegionPickerDialogFragment.this, mRegionType, region);
			}
		});

		mDecline = mContentView.findViewById(R.id.bttn_negative);
		mDecline.setOnClickListener(view -> {
			// Without a dialog (the fragment is shown embedded), the cancel is forwarded straight
			// to the listener with a null dialog.
			if(getDialog() == null)
			{
				if(mCancelListener != null)
				{
					mCancelListener.onCancel(getDialog());
				}
			}
			else
			{
				getDialog().cancel();
			}});

		updateTitleForRegionTypeChange();

		mContentView.findViewById(R.id.separator).setVisibility(View.GONE);

		mRegionListView = (WheelView) mContentView.findViewById(R.id.country_code_list);
		
		setupRegionList();
		return mContentView;
	}

	private void setupRegionList()
	{
		mRegionListView.setCyclic(true);
		mRegionListView.addChangingListener((wheel, oldItem, newItem) -> {
			// Toggle 'activated' state for new item.
			int first = wheel.getFirstItem();

			// Child indices are relative to the first built item, and an item that is not laid out
			// gives null.
			View oldLayout = wheel.getItemsLayoutChildAt(oldItem - first);
			if(oldLayout != null)
			{
				oldLayout.findViewById(R.id.name).setActivated(false);
			}

			View newLayout = wheel.getItemsLayoutChildAt(newItem - first);
			if(newLayout != null)
			{
				newLayout.findViewById(R.id.name).setActivated(true);
			}
		});

		// This must run before the adapter is built, because the adapter constructor takes the
		// current mRegions. A rebuilt view reuses the existing adapter and refreshes it instead.
		assignAppropriateRegionArray();
		
		if(mAdapter == null)
		{
			mAdapter = new RegionAdapter(getActivity());
		}
		else
		{
			mAdapter.refreshItems(mRegions);
		}
		
		mRegionListView.setViewAdapter(mAdapter);
		
		// Passing true positions the wheel now that it exists.
		setSelectedRegion(mSelectedRegion, true);
	}

	/**
	 * Asynchronously builds a sorted list of the display names of all supported countries.
	 */
	private void constructCountryArray()
	{
		// Set before execute so that onCreate does not start a second load.
		mCountriesLoading = true;
		new AsyncTask<Void, Void, String[]>()
		{
			@Override
			protected void onPreExecute()
			{
				mListener.onRegionLoadStarted(mRegionType);
			}

			@Override
			protected final String[] doInBackground(Void... params)
			{
				// Returns null when a non-empty list is already present, so onPostExecute keeps
				// the existing list.
				if(mCountries == null || mCountries.length == 0)
				{
					Set<String> supportedRegions = Application.get().getPhoneNumberUtil()
							.getSupportedRegions();
					String[] supportedRegionArray = new String[supportedRegions.size()];
					int counter = 0;
					for(String region : supportedRegions)
					{
						// Display names follow the default locale. They are sorted below because
						// findSelectedRegionPosition binary-searches them.
						supportedRegionArray[counter++] = new Locale("", region)
								.getDisplayCountry();
					}
					Arrays.sort(supportedRegionArray);
					return supportedRegionArray;
				}
				return null;
			}

			@Override
			protected void onPostExecute(final String[] supportedRegions)
			{
				mCountriesLoading = false;
				if(supportedRegions != null)
				{
					mCountries = supportedRegions;
					// The fragment may have been detached by the time the load finishes. The list
					// and listener are then left alone.
					if(getActivity() != null)
					{
						if(mRegionType == RegionType.COUNTRY)
						{
							assignAppropriateRegionArray();
							mAdapter.refreshItems(mRegions);
							setSelectedRegion(mSelectedRegion, true);
						}
						mListener.onRegionLoadEnded(mRegionType);
					}
				}
				else
				{
					// The error toast is shown only when no country list exists at all.
					if(mCountries == null)
					{
						Toast.makeText(Application.get(), R.string.error_could_not_load_countries,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}.execute();
	}

	/**
	 * Requires regions sorted in String order. A name that is missing gives a negative value,
	 * -(insertion point) - 1. For example, "Chile" in ["Canada", "France"] gives -2.
	 */
	private int findSelectedRegionPosition(String[] regions)
	{
		return Arrays.binarySearch(regions, mSelectedRegion);
	}
	
	/**
	 * Sets the region type to display.
	 *
	 * @param regionType the country/state
	 */
	public void setRegionType(RegionType regionType)
	{
		// Only records the type. The title and list pick it up when the view is next created.
		mRegionType = regionType;
	}
	
	/**
	 * Assigns either the countries or states list as mRegions
	 * based on the current region type.
	 */
	private void assignAppropriateRegionArray()
	{
		if(mRegionType == RegionType.STATE)
		{
			mRegions = mStates;
		}
		else if(mRegionType == RegionType.COUNTRY)
		{
			// While countries are still loading, mRegions keeps its previous value, which may be
			// null.
			if(mCountries != null)
			{
				mRegions = mCountries;
			}
		}
	}
	
	/**
	 * Updates the title to match the current region type.
	 */
	private void updateTitleForRegionTypeChange()
	{
		int title = (mRegionType == RegionType.STATE) ? R.string.select_state
				: R.string.select_country;
		mTitle.setText(title);
	}
	
	/**
	 * Set the selected region. This can be called early to configure
	 * what settings will be used should this dialog be displayed.
	 *
	 * @param region the target region
	 */
	public void setSelectedRegion(String region)
	{
		setSelectedRegion(region, false);
	}

	/**
	 * Set the selected region. This can be called early to configure
	 * what settings will be used should this dialog be displayed.
	 *
	 * @param region currently selected region
	 * @param animate whether or not to update the wheel
	 */
	public void setSelectedRegion(String region, boolean animate)
	{
		mSelectedRegion = region;
		// With animate false, only the value is stored, for use when the view is built.
		if(animate && mRegionListView != null)
		{
			if(mAdapter != null)
			{
				boolean mRegionsAvailable = mRegions != null;
				// Both operands are plain booleans, so the non-short-circuit & changes nothing
				// here.
				if(!mSelectedRegion.isEmpty() & mRegionsAvailable)
				{
					int position = findSelectedRegionPosition(mRegions);
					if(position >= 0)
					{
						mRegionListView.setCurrentItem(position);
					}
				}
			}
			// Redraws the items so that their selected and activated states match the new
			// position.
			mRegionListView.invalidateWheel(false);
		}
	}
	
	private class RegionAdapter extends ArrayWheelAdapter<String>
	{
		public RegionAdapter(Context context)
		{
			super(context, mRegions);
		}
	
		@Override
		public View getItem(int index, View convertView, ViewGroup parent)
		{
			// Indices outside the list produce no view.
			if(index >= 0 && index < getItemsCount())
			{
				if(convertView == null)
				{
					convertView = View.inflate(getActivity(), R.layout.dialog_region_list_item, null);
				}
	
				String regionItem = getAdapterItem(index);
				TextView nameView = (TextView) convertView.findViewById(R.id.name);
				
				if(regionItem != null)
				{
					nameView.setText(regionItem);
					// "Selected" marks the stored region, while "activated" marks the item the
					// wheel currently points at.
					nameView.setSelected(regionItem.equals(mSelectedRegion));
					nameView.setActivated(index == mRegionListView.getCurrentItem());
				}
	
				return convertView;
			}
			return null;
		}

		public String getAdapterItem(int index)
		{
			// Returns null when no list is assigned. The index must be within the array.
			return (mRegions == null ? null : mRegions[index]);
		}
	}

	/**
	 * Sets our cancel listener to forward the event along. This is helpful if the {@link
	 * RegionPickerDialogFragment} is being displayed as a dialog. It can be set early in the
	 * DialogFragment's life, avoiding timing issues with otherwise trying to access {@link
	 * #getDialog()} too early.
	 */
	public void setCancelListener(DialogInterface.OnCancelListener cancelListener)
	{
		mCancelListener = cancelListener;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		if(mCancelListener != null)
		{
			mCancelListener.onCancel(dialog);
		}
	}

	/**
	 * Sets our dismiss listener to forward the event along. This is helpful if the {@link
	 * RegionPickerDialogFragment} is being displayed as a dialog. It can be set early in the
	 * DialogFragment's life, avoiding timing issues with otherwise trying to access {@link
	 * #getDialog()} too early.
	 */
	public void setDismissListener(DialogInterface.OnDismissListener dismissListener)
	{
		mDismissListener = dismissListener;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		if(mDismissListener != null)
		{
			mDismissListener.onDismiss(dialog);
		}
	}

	@Override
	public void dismiss()
	{
		// With no dialog, super.dismiss() is skipped and the dismiss listener gets a null dialog.
		if(getDialog() == null)
		{
			if(mDismissListener != null)
			{
				mDismissListener.onDismiss(getDialog());
			}
		}
		else
		{
			super.dismiss();
		}
	}

}
