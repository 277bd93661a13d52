/*
 * Inflates or wraps the my_chatrooms_edit layout and exposes an address text view, an edit button,
 * an image and three editable fields for name, phone and website. The inflate overloads funnel
 * into bind. bind checks all six children in order and, only when every one exists, passes them
 * with the root to the private constructor. A missing child stops bind with a NullPointerException
 * that names the id, so no partly filled binding is ever returned.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.LinearLayout;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;
import com.jalmetor.mask.views.TypefacedEditText;

/**
 * The root type here is com.jalmetor.library.core.views.LinearLayout, not
 * android.widget.LinearLayout. Both getRoot and the cast in bind depend on that.
 */
public final class MyChatroomsEditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * address is a display-only TypefacedTextView, unlike the three TypefacedEditText fields below
   * it.
   */
  @NonNull
  public final TypefacedTextView address;

  @NonNull
  public final ImageView bttnEdit;

  /**
   * image is a plain ImageView here, although other layouts use the same id name for a
   * RoundedImageView. bind searches only under its own root, so the type is set by this layout.
   */
  @NonNull
  public final ImageView image;

  @NonNull
  public final TypefacedEditText name;

  @NonNull
  public final TypefacedEditText phone;

  @NonNull
  public final TypefacedEditText website;

  private MyChatroomsEditBinding(@NonNull LinearLayout rootView,
      @NonNull TypefacedTextView address, @NonNull ImageView bttnEdit, @NonNull ImageView image,
      @NonNull TypefacedEditText name, @NonNull TypefacedEditText phone,
      @NonNull TypefacedEditText website) {
    this.rootView = rootView;
    this.address = address;
    this.bttnEdit = bttnEdit;
    this.image = image;
    this.name = name;
    this.phone = phone;
    this.website = website;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MyChatroomsEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MyChatroomsEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater; addView handles it, and attachToParent true with a
    // null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.my_chatrooms_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MyChatroomsEditBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be reported by name.
    int id;
    // Lookups go address, bttn_edit, image, name, phone, website. For example, if phone is absent,
    // id is R.id.phone at the break and the four views already found are discarded.
    missingId: {
      id = R.id.address;
      TypefacedTextView address = rootView.findViewById(id);
      if (address == null) {
        break missingId;
      }

      id = R.id.bttn_edit;
      ImageView bttnEdit = rootView.findViewById(id);
      if (bttnEdit == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = rootView.findViewById(id);
      if (image == null) {
        break missingId;
      }

      id = R.id.name;
      TypefacedEditText name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.phone;
      TypefacedEditText phone = rootView.findViewById(id);
      if (phone == null) {
        break missingId;
      }

      id = R.id.website;
      TypefacedEditText website = rootView.findViewById(id);
      if (website == null) {
        break missingId;
      }

      // A framework LinearLayout at the root would fail this cast, because it targets the
      // com.jalmetor.library.core.views class.
      return new MyChatroomsEditBinding((LinearLayout) rootView, address, bttnEdit, image, name,
          phone, website);
    }
    // id always holds the last id tried, which is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
