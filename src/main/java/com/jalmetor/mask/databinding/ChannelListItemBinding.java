/*
 * Binds the views of one row in the channel list: inflate builds the row from its layout, and bind
 * looks up twelve child views by id and passes them with the root to a private constructor that
 * stores them as final fields. Callers use the fields to fill in a row, and the binding keeps no
 * other state. A missing view makes bind throw, so a returned binding holds no null view.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.RoundedImageView;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;
import com.jalmetor.mask.views.CircleIndicator;

public final class ChannelListItemBinding implements ViewBinding {
  /**
   * Here RelativeLayout is the platform android.widget class, both for the root and for
   * avatarContainer.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RoundedImageView avatar;

  @NonNull
  public final RelativeLayout avatarContainer;

  /**
   * Plain View with no cast, so any view type carrying this id is accepted.
   */
  @NonNull
  public final View bttnMute;

  @NonNull
  public final TypefacedTextView content;

  @NonNull
  public final FrameLayout counter;

  @NonNull
  public final TypefacedTextView date;

  @NonNull
  public final ImageView icnAmpersat;

  @NonNull
  public final ImageView icnMute;

  /**
   * Typed as the app's CircleIndicator, so the cast in bind needs that class or a subclass at this
   * id in the layout.
   */
  @NonNull
  public final CircleIndicator indicator;

  @NonNull
  public final TypefacedTextView messageCount;

  @NonNull
  public final RoundedImageView muteBackground;

  @NonNull
  public final TypefacedTextView title;

  /**
   * Private, so bind is the only way to build a binding; it stores references without checking
   * them.
   */
  private ChannelListItemBinding(@NonNull RelativeLayout rootView,
      @NonNull RoundedImageView avatar, @NonNull RelativeLayout avatarContainer,
      @NonNull View bttnMute, @NonNull TypefacedTextView content, @NonNull FrameLayout counter,
      @NonNull TypefacedTextView date, @NonNull ImageView icnAmpersat,
      @NonNull ImageView icnMute, @NonNull CircleIndicator indicator,
      @NonNull TypefacedTextView messageCount, @NonNull RoundedImageView muteBackground,
      @NonNull TypefacedTextView title) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.avatarContainer = avatarContainer;
    this.bttnMute = bttnMute;
    this.content = content;
    this.counter = counter;
    this.date = date;
    this.icnAmpersat = icnAmpersat;
    this.icnMute = icnMute;
    this.indicator = indicator;
    this.messageCount = messageCount;
    this.muteBackground = muteBackground;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the row gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only to resolve layout params; false keeps the inflater from attaching,
    // which is done below if asked for.
    View root = inflater.inflate(R.layout.channel_list_item, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelListItemBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so it still names the failed lookup after a break.
    int id;
    // Each of the twelve lookups breaks out on null; the return inside runs only when all are
    // found.
    missingId: {
      id = R.id.avatar;
      RoundedImageView avatar = (RoundedImageView) rootView.findViewById(id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.avatar_container;
      RelativeLayout avatarContainer = (RelativeLayout) rootView.findViewById(id);
      if (avatarContainer == null) {
        break missingId;
      }

      id = R.id.bttn_mute;
      View bttnMute = rootView.findViewById(id);
      if (bttnMute == null) {
        break missingId;
      }

      id = R.id.content;
      TypefacedTextView content = (TypefacedTextView) rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.counter;
      FrameLayout counter = (FrameLayout) rootView.findViewById(id);
      if (counter == null) {
        break missingId;
      }

      id = R.id.date;
      TypefacedTextView date = (TypefacedTextView) rootView.findViewById(id);
      if (date == null) {
        break missingId;
      }

      id = R.id.icn_ampersat;
      ImageView icnAmpersat = (ImageView) rootView.findViewById(id);
      if (icnAmpersat == null) {
        break missingId;
      }

      id = R.id.icn_mute;
      ImageView icnMute = (ImageView) rootView.findViewById(id);
      if (icnMute == null) {
        break missingId;
      }

      id = R.id.indicator;
      // Throws ClassCastException if the view at this id is not a CircleIndicator.
      CircleIndicator indicator = (CircleIndicator) rootView.findViewById(id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.message_count;
      TypefacedTextView messageCount = (TypefacedTextView) rootView.findViewById(id);
      if (messageCount == null) {
        break missingId;
      }

      id = R.id.mute_background;
      RoundedImageView muteBackground = (RoundedImageView) rootView.findViewById(id);
      if (muteBackground == null) {
        break missingId;
      }

      id = R.id.title;
      TypefacedTextView title = (TypefacedTextView) rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The root is cast to the platform RelativeLayout, so a row whose root is another type fails
      // here.
      return new ChannelListItemBinding((RelativeLayout) rootView, avatar, avatarContainer,
          bttnMute, content, counter, date, icnAmpersat, icnMute, indicator, messageCount,
          muteBackground, title);
    }
    // Example: if the layout lacks message_count but has every view before it, the break leaves id
    // at R.id.message_count and the exception names that entry; muteBackground and title are never
    // looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
