/*
 * Backs a settings list in which each row shows a label and optional fine print, and checkbox-type
 * items also show a checkbox whose changes are recorded as altered values. getView binds items to
 * recycled rows, toggleCheckBox lets the row container flip the checkbox, and onCheckedChanged
 * applies dependency rules before recording a change through alterValue or passing chained
 * violation bundles to the DialogPrompter. updateAndClearValues turns the pending changes into the
 * new defaults, and refreshList swaps in new items and drops pending changes.
 */
package com.jalmetor.mask.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.jalmetor.mask.R;
import com.jalmetor.mask.interfaces.DialogPrompter;
import com.jalmetor.mask.settings.SettingsListMetaData.SettingDependency;
import com.jalmetor.mask.settings.SettingsListMetaData.SimpleSettingFieldInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class SettingsListAdapter extends BaseAdapter implements OnCheckedChangeListener {
	List<SimpleSettingFieldInfo> mObjects = null;
	Context mContext = null;
	DialogPrompter mPrompter = null;
	
	/**
	 * Maps tag to new value only for items whose current value differs from their default, so
	 * toggling back to the default removes the entry.
	 */
	private HashMap<String, Object> mAlteredValues = new HashMap<String, Object>();
	public SettingsListAdapter(Context context, DialogPrompter prompter, List<SimpleSettingFieldInfo> listItems) {
		mContext = context;
		mPrompter = prompter;
		mObjects = listItems;
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public Object getItem(int position) {
		return mObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public HashMap<String,Object> getAlteredValues() {
		return mAlteredValues;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (convertView == null) {
			view = View.inflate(mContext, R.layout.settings_list_item, null);
		}
		SimpleSettingFieldInfo listItem = mObjects.get(position);
		
		TextView text = (TextView)view.findViewById(R.id.text);
		text.setText(listItem.mLabel);
		switch (listItem.mType) {
			case SimpleSettingFieldInfo.TYPE_CHECKBOX: {
				// Checkbox item
				CheckBox cb_lock = (CheckBox)view.findViewById(R.id.checkbox);
				cb_lock.setVisibility(View.VISIBLE);
				// Detaching the listener before setChecked stops the rebinding of a recycled row
				// from firing onCheckedChanged and recording a change nobody made.
				cb_lock.setOnCheckedChangeListener(null);
				boolean isChecked = (Boolean)listItem.mCurrentValue;
				// An item whose isEnabled() is false shows unchecked even when its current value
				// is true.
				cb_lock.setChecked(isChecked && listItem.isEnabled());
				cb_lock.setClickable(false); // click will be handled by the container
				// The item rides on the tag so onCheckedChanged can tell which setting changed.
				cb_lock.setTag(listItem);
				cb_lock.setOnCheckedChangeListener(this);
				break;
			}
			case SimpleSettingFieldInfo.TYPE_EMPTY: {
				// Plain text item
				view.findViewById(R.id.checkbox).setVisibility(View.GONE);
				break;
			}
		}
		TextView ft = (TextView)view.findViewById(R.id.fine_print);
		ft.setText(listItem.mSubLabel);
		// Empty or null fine print is hidden so it takes no space.
		ft.setVisibility(TextUtils.isEmpty(ft.getText()) ? View.GONE : View.VISIBLE);
		
		return view;
	}

	public void toggleCheckBox(View view) {
		CheckBox cb = (CheckBox)view.findViewById(R.id.checkbox);
		// toggle() fires onCheckedChanged through the listener set in getView, which is how a row
		// click becomes a recorded change.
		if (cb != null) {
			cb.toggle();
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SimpleSettingFieldInfo data = ((SimpleSettingFieldInfo)buttonView.getTag());
		if (data.mDependencies == null) {
			alterValue(data, isChecked);
		} else {
			Bundle updateBundle = null;
			Set<String> keys = data.mDependencies.keySet();
			for (String tag: keys) {
				List<SettingDependency> dependencies = data.mDependencies.get(tag);
				// A key equal to this item's own tag lists the items depending on it, while any
				// other key names a parent item to check.
				boolean isDependent = TextUtils.equals(data.mTag, tag);
				if (isDependent) {
					alterValue(data, isChecked);
					// Unchecking a parent forces each of its dependents to false.
					if (!isChecked) {
						// Reset the values to false for all dependencies
						for (SettingDependency dependency : dependencies) {
							alterValue(findItemByTag(dependency.mDependentTag), false);
						}
					}
					notifyDataSetChanged();
				} else {
					SimpleSettingFieldInfo tagData = findItemByTag(tag);
					// With the parent on, the change is always allowed.
					if (tagData.mCurrentValue.equals(true)) {
						alterValue(data, isChecked);
					} else {
						SettingDependency violator = null;
						for (SettingDependency dep : dependencies) {
							if (dep.mDependentTag.equals(data.mTag)) {
								violator = dep;
								break;
							}
						}
						// The parent is off, so the change is blocked only when this item is
						// listed as a dependent of that parent.
						if (violator == null) {
							alterValue(data, isChecked);
						} else {
							// Collect the violation for the dialog prompter, chaining earlier ones
							Bundle violationBundle = new Bundle();
							violationBundle.putString("com.jalmetor.EXTRA_TAG_TITLE", violator.mViolationTitle);
							violationBundle.putString("com.jalmetor.EXTRA_CONTENT", violator.mViolationMessage);
							violationBundle.putParcelable("com.jalmetor.EXTRA_TRIGGER_VIEW_ID", data);
							violationBundle.putParcelable("com.jalmetor.EXTRA_LIST_DATA", tagData);
							// Each new violation wraps the previous bundle, so with violations
							// under keys A then B the prompter gets B's bundle holding A's.
							if (updateBundle != null)
								violationBundle.putBundle("com.jalmetor.mask.EXTRA_BUNDLE_DATA", updateBundle);
							updateBundle = violationBundle;
						}
					}
				}
			}
			if (updateBundle != null && mPrompter != null) {
				// The dialog is shown once, after every key has been checked, and the blocked
				// value is not recorded.
				mPrompter.displayDialog(2, updateBundle);
			}
		}
	}

	/**
	 * Linear scan returning the first item with a matching tag, or null when none matches.
	 */
	SimpleSettingFieldInfo findItemByTag(String tag) {
		SimpleSettingFieldInfo targetItem = null;
		int count = mObjects.size();
		
		for (int i = 0; i < count; i++) {
			if (mObjects.get(i).mTag.equals(tag)) {
				targetItem = mObjects.get(i);
				break;
			}
		}
		
		return targetItem;
	}

	void alterValue(SimpleSettingFieldInfo data, boolean value) {
		data.setAlteredValue(value);
		// With default false, toggling to true stores the tag, and toggling back to false removes
		// it.
		if (!data.mDefaultValue.equals(data.mCurrentValue)) {
			mAlteredValues.put(data.mTag, value);
		} else {
			mAlteredValues.remove(data.mTag);
		}
	}
	
	void updateAndClearValues() {
		Set<String> keys = mAlteredValues.keySet();
		// Each key is the tag of an item passed to alterValue, so the matching item is looked up
		// in mObjects.
		for (String key : keys) {
			SimpleSettingFieldInfo data = findItemByTag(key);
			data.mDefaultValue = data.mCurrentValue;
		}
		mAlteredValues.clear();
	}

	void refreshList(List<SimpleSettingFieldInfo> list) {
		mObjects = list;
		// Pending changes refer to the old items, so they are discarded with them.
		mAlteredValues.clear();
		notifyDataSetChanged();
	}
}
