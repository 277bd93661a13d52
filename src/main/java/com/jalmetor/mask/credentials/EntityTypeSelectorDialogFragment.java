/*
 * Shows a single-choice list of entity types in a custom untitled dialog and reports the outcome
 * to the host activity, which must implement OnEntityTypeSelectedListener. The list holds pairs of
 * a numeric type code and its display name, taken from the entity_types string array. It can leave
 * out the last two entries and is preselected from the arguments. Select reports the checked pair,
 * while the ex and negative buttons report that nothing was chosen; each then dismisses the
 * dialog.
 */
package com.jalmetor.mask.credentials;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmetor.library.core.widgets.ArrayAdapter;
import com.jalmetor.mask.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A {@link android.app.DialogFragment} modified to accommodate the user selecting which
 * type of {@link com.jalmetor.mask.database.objects.Entity} they are.
 */

public class EntityTypeSelectorDialogFragment extends DialogFragment {

    ListView mEntityList;
    ArrayAdapter<Pair<Integer, String>> mAdapter;
    private OnEntityTypeSelectedListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Casts at attach time so a host without the listener fails at once with a clear
            // message, not at the first click.
            mListener = (OnEntityTypeSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnEntityTypeSelectedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // When the activity is embedded in a parent activity, the dialog is built on the parent
        // instead.
        Activity activity = getActivity().getParent() != null ? getActivity().getParent() : getActivity();
        Dialog dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(createAndInitDialogView(activity));
        dialog.setCancelable(true);
        // Cancelling by back or an outside touch goes through the dialog's own cancel path, not
        // onCancelClicked.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    private View createAndInitDialogView(Context context) {
        final View dialogView = View.inflate(context, R.layout.dialog_entity_type_selector, null);

        mEntityList = (ListView) dialogView.findViewById(R.id.list);
        mEntityList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mEntityList.setAdapter(mAdapter = new ArrayAdapter<Pair<Integer, String>>(context, 0, new ArrayList<Pair<Integer, String>>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Each row is inflated and cast to a TextView below, so the row layout's root
                    // must be a TextView.
                    convertView = View.inflate(getContext(), R.layout.entity_type_list_item, null);
                }
                TextView textField = (TextView) convertView;
                textField.setText(getItem(position).second);

                return convertView;
            }
        });
        configureEntityListData();

        dialogView.findViewById(R.id.ex).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancelClicked(view);
            }
        });

        dialogView.findViewById(R.id.bttn_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSelectClicked(view);
            }
        });

        dialogView.findViewById(R.id.bttn_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancelClicked(view);
            }
        });


        return dialogView;
    }

    private void configureEntityListData() {
        Bundle args = getArguments();
        //by default, we'll have it always allow for businesses to be created
        boolean includeBusinesses = args == null || args.getBoolean("com.jalmetor.mask.INCLUDE_BUSINESSES", true);
        List<Pair<Integer, String>> types = new ArrayList<>(4);
        // Type codes are kept in ascending order for the binary search below. Index i pairs with
        // the i-th name in entity_types, so that array needs at least as many entries as size.
        final int[] entityTypes = new int[]{1, 2, 4, 5};

        String[] entityGroupNames = getResources().getStringArray(R.array.entity_types);
        // Excluding businesses keeps only the first two entries, codes 1 and 2.
        int size = includeBusinesses ? 4 : 2;

        for (int i = 0; i < size; i++) {
            types.add(Pair.create(entityTypes[i], entityGroupNames[i]));
        }

        mAdapter.refreshList(types);
        int position = -1;
        if(args != null) {
            //select an entity type, if present
            position = Arrays.binarySearch(entityTypes, getArguments().getInt("com.jalmetor.EXTRA_PREPOPULATED_DATA"));
        }
        mEntityList.setItemChecked(position > -1 && position < size ? position : 0, true);
    }

    public void onSelectClicked(View v) {
        // configureEntityListData always checks one row, so the position here is a valid index.
        Pair<Integer, String> entityGroup = mAdapter.getItem(mEntityList.getCheckedItemPosition());
        mListener.onEntityTypeSelected(entityGroup.first, entityGroup.second);
        dismiss();
    }

    public void onCancelClicked(View v) {
        mListener.onEntityTypeNotSelected();
        dismiss();
    }

    public interface OnEntityTypeSelectedListener {
        void onEntityTypeSelected(int entityType, String entityTypeTitle);

        void onEntityTypeNotSelected();
    }
}
