/*
 * Inflates or wraps the my_chatrooms layout and exposes nine typed child views: a container,
 * negative and positive text buttons, an ImageView named bttnX, a label, a search field with its
 * icon, and two separators. Callers reach the views through inflate or bind. Both paths go through
 * bind, which checks every child before the private constructor runs. A returned binding therefore
 * holds all nine views, and a layout missing any of them fails at bind time rather than at first
 * use.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;
import com.jalmetor.mask.views.TypefacedEditText;

public final class MyChatroomsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout bttnContainer;

  @NonNull
  public final TypefacedTextView bttnNegative;

  @NonNull
  public final TypefacedTextView bttnPositive;

  @NonNull
  public final ImageView bttnX;

  @NonNull
  public final TypefacedTextView label;

  /**
   * search is an editable TypefacedEditText from the app's own views package, while label and the
   * buttons are library TypefacedTextViews.
   */
  @NonNull
  public final TypefacedEditText search;

  @NonNull
  public final ImageView searchIcon;

  /**
   * separator and separatorBottom are typed as plain View, so only View methods are reachable
   * without a cast.
   */
  @NonNull
  public final View separator;

  @NonNull
  public final View separatorBottom;

  private MyChatroomsBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout bttnContainer, @NonNull TypefacedTextView bttnNegative,
      @NonNull TypefacedTextView bttnPositive, @NonNull ImageView bttnX,
      @NonNull TypefacedTextView label, @NonNull TypefacedEditText search,
      @NonNull ImageView searchIcon, @NonNull View separator, @NonNull View separatorBottom) {
    this.rootView = rootView;
    this.bttnContainer = bttnContainer;
    this.bttnNegative = bttnNegative;
    this.bttnPositive = bttnPositive;
    this.bttnX = bttnX;
    this.label = label;
    this.search = search;
    this.searchIcon = searchIcon;
    this.separator = separator;
    this.separatorBottom = separatorBottom;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MyChatroomsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MyChatroomsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; with attachToParent true, addView below does it, and a null parent
    // then throws NullPointerException.
    View root = inflater.inflate(R.layout.my_chatrooms, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MyChatroomsBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    // The nine lookups run in a fixed order and stop at the first miss. If bttn_container through
    // bttn_positive are found but bttn_x is not, id still holds R.id.bttn_x when the break
    // happens, and the message names bttn_x. Each assignment also casts implicitly, so a view with
    // the right id but another class throws ClassCastException instead.
    missingId: {
      id = R.id.bttn_container;
      LinearLayout bttnContainer = rootView.findViewById(id);
      if (bttnContainer == null) {
        break missingId;
      }

      id = R.id.bttn_negative;
      TypefacedTextView bttnNegative = rootView.findViewById(id);
      if (bttnNegative == null) {
        break missingId;
      }

      id = R.id.bttn_positive;
      TypefacedTextView bttnPositive = rootView.findViewById(id);
      if (bttnPositive == null) {
        break missingId;
      }

      id = R.id.bttn_x;
      ImageView bttnX = rootView.findViewById(id);
      if (bttnX == null) {
        break missingId;
      }

      id = R.id.label;
      TypefacedTextView label = rootView.findViewById(id);
      if (label == null) {
        break missingId;
      }

      id = R.id.search;
      TypefacedEditText search = rootView.findViewById(id);
      if (search == null) {
        break missingId;
      }

      id = R.id.search_icon;
      ImageView searchIcon = rootView.findViewById(id);
      if (searchIcon == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = rootView.findViewById(id);
      if (separator == null) {
        break missingId;
      }

      id = R.id.separator_bottom;
      View separatorBottom = rootView.findViewById(id);
      if (separatorBottom == null) {
        break missingId;
      }

      // rootView must itself be a RelativeLayout; any other root type fails this cast after all
      // lookups succeed.
      return new MyChatroomsBinding((RelativeLayout) rootView, bttnContainer, bttnNegative,
          bttnPositive, bttnX, label, search, searchIcon, separator, separatorBottom);
    }
    // getResourceName gives the full package:type/entry name, so the message identifies the id
    // without a numeric lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
