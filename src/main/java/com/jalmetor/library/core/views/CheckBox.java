/*
 * Draws a box outline with a check mark image on top, inside a RelativeLayout configured from the
 * Milu styleable attributes. The checked state is just the check mark's visibility. A click
 * toggles it, then tells the CheckedGroup ancestor matched by the checkgroup id, so the group can
 * clear its previously checked box, and then calls this box's own listener. The group link is
 * resolved in onAttachedToWindow, so notifyParent does nothing until the box is attached inside
 * that group.
 */
package com.jalmetor.library.core.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalmetor.library.R;

public class CheckBox extends RelativeLayout {

  /**
   * Called after the group is notified on each click, so it sees the box's new state.
   */
  private CheckedGroup.OnCheckListener mCallback;
  // Outline view
  View mCheckBox;
  // Check mark view
  ImageView mCheckMark;
  // Parent (assigned using id)
  int mParentId = 0;
  // Parent
  CheckedGroup mParent;

  public CheckBox(Context context, AttributeSet attrs) {
    super(context, attrs);

    mCheckBox = new View(context);
    mCheckMark = new ImageView(context);
    mCheckMark.setScaleType(ImageView.ScaleType.FIT_CENTER);
    mCheckMark.setVisibility(View.INVISIBLE);

    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Milu);
    RelativeLayout.LayoutParams lp = null;

    final int n = typedArray.getIndexCount();
    int shift = 0;
    for (int i = 0; i < n; ++i) {
      int attr = typedArray.getIndex(i);
      if (attr == R.styleable.Milu_checkbox_width) {
        // The single checkbox_width value sets both width and height, so the outline is square.
        mCheckBox.setLayoutParams(new ViewGroup.LayoutParams(typedArray.getDimensionPixelSize(attr,
                LayoutParams.MATCH_PARENT), typedArray.getDimensionPixelSize(attr,
                LayoutParams.MATCH_PARENT)));
      } else if (attr == R.styleable.Milu_checkbox_background) {
        mCheckBox.setBackgroundResource(typedArray.getResourceId(attr, 0));
      } else if (attr == R.styleable.Milu_checkmark_width) {
        // The check mark is square too; these params are copied below so the shift margin can be
        // added.
        lp = new RelativeLayout.LayoutParams(typedArray.getDimensionPixelSize(attr,
                LayoutParams.MATCH_PARENT), typedArray.getDimensionPixelSize(attr,
                LayoutParams.MATCH_PARENT));
        mCheckMark.setLayoutParams(lp);
      } else if (attr == R.styleable.Milu_checkmark_drawable) {
        mCheckMark.setImageResource(typedArray.getResourceId(attr, 0));
      } else if (attr == R.styleable.Milu_checkmark_shift) {
        // Applied below as the check mark's left margin.
        shift = typedArray.getDimensionPixelSize(attr, LayoutParams.MATCH_PARENT);
      } else if (attr == R.styleable.Milu_checkgroup) {
        mParentId = typedArray.getResourceId(attr, 0);
      } else if (attr == R.styleable.Milu_checked) {
        boolean show = typedArray.getBoolean(attr, false);
        mCheckMark.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
      }
    }
    typedArray.recycle();

    addView(mCheckBox);

    // Copying into RelativeLayout params keeps the size from checkmark_width and allows a margin;
    // without that attribute the mark wraps its image.
    lp = mCheckMark.getLayoutParams() != null
            ? new RelativeLayout.LayoutParams(mCheckMark.getLayoutParams())
            : new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lp.leftMargin = shift;
    addView(mCheckMark, lp);

    // Toggle check mark visibility on click
    OnClickListener mClickListener = new OnClickListener() {

      @Override
      public void onClick(View v) {
        // The state is toggled before notifying, so both the group and the listener see the new
        // state.
        mCheckMark
                .setVisibility(mCheckMark.getVisibility() == View.INVISIBLE ? View.VISIBLE
                        : View.INVISIBLE);
        notifyParent();

        if (mCallback != null) {
          mCallback.onCheck(CheckBox.this);
        }
      }
    };
    setOnClickListener(mClickListener);
  }

  public boolean isChecked() {
    return mCheckMark.getVisibility() == View.VISIBLE;
  }

  /**
   * Shows or hides the check mark without notifying the group or the listener
   */
  public void check(boolean check) {
    mCheckMark.setVisibility(check ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Hide the check mark for this box
   */
  public void clearCheckMark() {
    mCheckMark.setVisibility(View.INVISIBLE);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // An id of 0 means no checkgroup attribute was given.
    if (mParentId != 0) {
      setParent();
    }
  }

  /**
   * Notifies the parent that this box was just clicked
   * 
   * @return {@code true} if the event was consumed by the parent,
   *         {@code false} otherwise
   */
  public boolean notifyParent() {
    if (mParent != null) {
      mParent.updateCheckMarkIfNecessary(this);
      return true;
    }
    return false;
  }

  /**
   * Find the parent of this CheckBox
   */
  public void setParent() {
    // Traverse up the ancestry, searching for the correct parent
    ViewParent parentView = getParent();
    // Walks up to the first CheckedGroup ancestor whose id matches, stopping at the first parent
    // that is not a View; if none matches, mParent stays null.
    while (parentView != null) {
      if (parentView instanceof View) {
        if (parentView instanceof CheckedGroup
                && ((View) parentView).getId() == mParentId) {
          mParent = (CheckedGroup) parentView;
          // A box checked in the layout is the group's current check from the start
          if (isChecked()) {
            mParent.mVisibleCheckMark = this;
          }
          break;
        }
      } else {
        break;
      }
      parentView = parentView.getParent();
    }
  }

  public CheckedGroup getCheckGroupParent() {
    return mParent;
  }

  public void setOnCheckListener(CheckedGroup.OnCheckListener callback) {
    mCallback = callback;
  }
}
