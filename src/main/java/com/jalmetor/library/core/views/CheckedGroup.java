package com.jalmetor.library.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Container for a set of CheckBoxes implemented as a linear layout
 */
public class CheckedGroup extends LinearLayout {

  /**
   * Each click is assumed to have toggled the clicked box. Changes made through CheckBox.check or
   * clearCheckMark bypass this group, so mVisibleCheckMark can disagree with what is shown.
   */
  public CheckedGroup(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private OnCheckListener mCallback;
  CheckBox mVisibleCheckMark;

  /**
   * <p> If no {@link CheckBox} is checked in the group, the given one becomes the current check</p>
   * <p> If another one is checked, clear it and make the given one current</p>
   * <p> Else (the same one again): the group has no current check</p>
   * Also notify the client with the given box
   * 
   * @param lastChecked the box that was just clicked
   */
  public void updateCheckMarkIfNecessary(CheckBox lastChecked) {

    // Nothing checked yet, take the new one
    if (mVisibleCheckMark == null) {
      mVisibleCheckMark = lastChecked;
    } else if (lastChecked != mVisibleCheckMark) {
      // Else, if new, clear the other
      mVisibleCheckMark.clearCheckMark();
      mVisibleCheckMark = lastChecked;
    } else {
      // Same box clicked again, nothing is checked now
      mVisibleCheckMark = null;
    }

    if (mCallback != null) {
      // Receives the clicked box even when the click just unchecked it; isChecked tells the two
      // apart.
      mCallback.onCheck(lastChecked);
    }
  }

  /**
   * There will be only 1 at any given time
   * 
   * @return the currently checked box, or {@code null} if none
   */
  public View getCurrentCheck() {
    // Returned as a View; cast to CheckBox for its state.
    return mVisibleCheckMark;
  }

  /**
   * @return {@code true} if any of the children is checked,
   *         {@code false} otherwise
   */
  public boolean isValueChecked() {
    return mVisibleCheckMark != null;
  }

  public void setOnCheckListener(OnCheckListener callback) {
    mCallback = callback;
  }

  /**
   * When a {@link CheckBox} is checked, notify the group
   */
  public interface OnCheckListener {

    void onCheck(CheckBox checked);
  }
}
