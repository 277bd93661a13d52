package com.jalmetor.library.core.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter over a list of objects. Every change made through it notifies its observers. By default
 * each row inflates the given layout and shows the item's toString() in its TextView (the view
 * with the given field id, or the whole row); subclasses usually override getView.
 */
public class ArrayAdapter<T> extends BaseAdapter {
    private final Context mContext;
    private final int mResource;
    private final int mFieldId;
    private List<T> mObjects;

    public ArrayAdapter(Context context, int resource) {
        this(context, resource, 0, new ArrayList<T>());
    }

    public ArrayAdapter(Context context, int resource, T[] objects) {
        // Copied into a growable list, so add and remove work.
        this(context, resource, 0, new ArrayList<T>(Arrays.asList(objects)));
    }

    /**
     * The list is used as is, not copied, until refreshList replaces it.
     */
    public ArrayAdapter(Context context, int resource, List<T> objects) {
        this(context, resource, 0, objects);
    }

    public ArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
        mContext = context;
        mResource = resource;
        mFieldId = textViewResourceId;
        mObjects = objects;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * @return the index of the first item equal to item, or -1
     */
    public int getPosition(T item) {
        return mObjects.indexOf(item);
    }

    public void add(T item) {
        mObjects.add(item);
        notifyDataSetChanged();
    }

    /**
     * Puts item in place of the one at position.
     */
    public void replace(T item, int position) {
        mObjects.set(position, item);
        notifyDataSetChanged();
    }

    /**
     * @return the item that was at position
     */
    public T remove(int position) {
        T removed = mObjects.remove(position);
        notifyDataSetChanged();
        return removed;
    }

    /**
     * Shows a copy of list in place of the current items. Later changes to list do not reach the
     * adapter, and changes through the adapter do not reach list.
     */
    public void refreshList(List<T> list) {
        mObjects = list == null ? new ArrayList<T>() : new ArrayList<T>(list);
        notifyDataSetChanged();
    }

    /**
     * @return the backing list itself; changes to it are seen on the next notifyDataSetChanged
     */
    public List<T> getAllItems() {
        return mObjects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(mResource, parent, false);
        TextView text = (TextView) (mFieldId == 0 ? view : view.findViewById(mFieldId));
        text.setText(String.valueOf(getItem(position)));
        return view;
    }
}
