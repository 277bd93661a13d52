/*
 * Shows IdentifiableObject items as views of a fixed size, filling in each item's full name only
 * when bit 0 of its bind flags is set. Each row id comes from the item's own getId.
 */
package com.jalmetor.library.core.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalmetor.library.R;
import com.jalmetor.library.interfaces.IdentifiableObject;
import com.jalmetor.library.utils.Util;

import java.util.List;

/**
 * This adapter is for displaying entities as a collection of their photo and
 * their name
 * 
 * @param <T>
 */
public class EntityPhotoAdapter<T extends IdentifiableObject> extends
		ArrayAdapter<T> {
	private Context mContext;
	int mViewId;
	private int mViewWidth;
	private int mViewHeight;
	boolean mAlterDefaultImages;

	public static final int DEFAULT_DIMENSION = 80;

	public EntityPhotoAdapter(Context c, List<T> objects) {
		this(c, R.layout.entity_photo_item, objects);
	}

	public EntityPhotoAdapter(Context c, int viewId, List objects) {
		super(c, viewId, objects);
		mContext = c;
		mViewId = viewId;
		// Both dimensions default to 80 dp, converted to pixels for the current display.
		setImageDimensions(
				(int) Util.dpToPixel(mContext, DEFAULT_DIMENSION),
				(int) Util.dpToPixel(mContext, DEFAULT_DIMENSION));
		mAlterDefaultImages = true;
	}

	public void setImageDimensions(int width, int height) {
		mViewWidth = width;
		mViewHeight = height;
	}

	public void setAlterDefaultImages(boolean b) {
		mAlterDefaultImages = b;
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null) {
			v = View.inflate(mContext, mViewId, null);
			// Layout params are applied only when a view is newly inflated. Recycled views keep
			// their first size, so setImageDimensions affects only views created after it is
			// called.
			initView(position, v);
		}
		T object = getItem(position);
		int bindFlags = object.getBindFlags();
		// bit 0 of the bind flags controls whether the name is shown
		v.findViewById(R.id.name).setVisibility(
				(bindFlags & 1) > 0 ? View.VISIBLE
						: View.GONE);
		// The text is written only when the name is visible, because a GONE name view needs no
		// content.
		if ((bindFlags & 1) > 0) {
			((TextView) v.findViewById(R.id.name)).setText(object
					.getFullName());
		}

		return v;
	}

	protected void initView(int position, View v) {
		v.setLayoutParams(new ViewGroup.LayoutParams(mViewWidth, mViewHeight));
	}
}
