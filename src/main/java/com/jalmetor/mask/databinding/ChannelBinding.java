/*
 * Binds the views of the channel layout: inflate turns that layout into a view tree, then bind
 * looks up seventeen child views by id under the root and hands them, with the root, to a private
 * constructor. Callers then reach each view as a final field instead of searching the tree
 * themselves. The binding keeps no other state, and each field is set once in the constructor. If
 * any required view is absent, bind throws before a binding exists, so a returned binding never
 * holds a null view.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.library.core.views.RelativeLayout;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.mask.R;

public final class ChannelBinding implements ViewBinding {
  /**
   * Kept private and read through getRoot; bind casts the root to the library RelativeLayout, not
   * the platform RelativeLayout used for header and the hint bubble.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout connectionMonitorContainer;

  @NonNull
  public final android.widget.RelativeLayout contentScrollHintBubble;

  @NonNull
  public final ImageView contentScrollHintBubbleBackground;

  @NonNull
  public final TypefacedTextView contentScrollHintBubbleText;

  @NonNull
  public final LinearLayout empty;

  @NonNull
  public final android.widget.RelativeLayout header;

  @NonNull
  public final TypefacedTextView headerText;

  @NonNull
  public final ImageView icon;

  /**
   * Bound as a plain View with no cast, so any view type with this id is accepted; the same holds
   * for right and listDisabler.
   */
  @NonNull
  public final View left;

  /**
   * Found under the platform id android.R.id.list rather than an id from this app's R class.
   */
  @NonNull
  public final ListView list;

  @NonNull
  public final View listDisabler;

  @NonNull
  public final FrameLayout messageContainer;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final View right;

  @NonNull
  public final FrameLayout subscribeContainer;

  @NonNull
  public final TypefacedTextView subtitle1;

  @NonNull
  public final TypefacedTextView typingIndicator;

  /**
   * Private, so bind is the only way to build a binding; it only stores the references and checks
   * nothing itself.
   */
  private ChannelBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout connectionMonitorContainer,
      @NonNull android.widget.RelativeLayout contentScrollHintBubble,
      @NonNull ImageView contentScrollHintBubbleBackground,
      @NonNull TypefacedTextView contentScrollHintBubbleText, @NonNull LinearLayout empty,
      @NonNull android.widget.RelativeLayout header, @NonNull TypefacedTextView headerText,
      @NonNull ImageView icon, @NonNull View left, @NonNull ListView list,
      @NonNull View listDisabler, @NonNull FrameLayout messageContainer,
      @NonNull ProgressBar progress, @NonNull View right,
      @NonNull FrameLayout subscribeContainer, @NonNull TypefacedTextView subtitle1,
      @NonNull TypefacedTextView typingIndicator) {
    this.rootView = rootView;
    this.connectionMonitorContainer = connectionMonitorContainer;
    this.contentScrollHintBubble = contentScrollHintBubble;
    this.contentScrollHintBubbleBackground = contentScrollHintBubbleBackground;
    this.contentScrollHintBubbleText = contentScrollHintBubbleText;
    this.empty = empty;
    this.header = header;
    this.headerText = headerText;
    this.icon = icon;
    this.left = left;
    this.list = list;
    this.listDisabler = listDisabler;
    this.messageContainer = messageContainer;
    this.progress = progress;
    this.right = right;
    this.subscribeContainer = subscribeContainer;
    this.subtitle1 = subtitle1;
    this.typingIndicator = typingIndicator;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the root gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root's layout attributes are resolved against it, but false
    // keeps the inflater from attaching; attaching, if asked for, happens on the next lines.
    View root = inflater.inflate(R.layout.channel, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // A missing child view makes bind throw, so inflate fails the same way.
    return bind(root);
  }

  @NonNull
  public static ChannelBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the id whose
    // lookup failed.
    int id;
    // Each lookup sets id and breaks out of this block on null; the return inside runs only when
    // all seventeen views are found, and the code after the block runs only on a miss.
    missingId: {
      id = R.id.connection_monitor_container;
      // findViewById searches the root and its descendants; the cast throws ClassCastException if
      // the view with this id has a different type.
      FrameLayout connectionMonitorContainer = (FrameLayout) rootView.findViewById(id);
      if (connectionMonitorContainer == null) {
        break missingId;
      }

      id = R.id.content_scroll_hint_bubble;
      android.widget.RelativeLayout contentScrollHintBubble = (android.widget.RelativeLayout) rootView.findViewById(id);
      if (contentScrollHintBubble == null) {
        break missingId;
      }

      id = R.id.content_scroll_hint_bubble_background;
      ImageView contentScrollHintBubbleBackground = (ImageView) rootView.findViewById(id);
      if (contentScrollHintBubbleBackground == null) {
        break missingId;
      }

      id = R.id.content_scroll_hint_bubble_text;
      TypefacedTextView contentScrollHintBubbleText = (TypefacedTextView) rootView.findViewById(id);
      if (contentScrollHintBubbleText == null) {
        break missingId;
      }

      id = R.id.empty;
      LinearLayout empty = (LinearLayout) rootView.findViewById(id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.header;
      android.widget.RelativeLayout header = (android.widget.RelativeLayout) rootView.findViewById(id);
      if (header == null) {
        break missingId;
      }

      id = R.id.header_text;
      TypefacedTextView headerText = (TypefacedTextView) rootView.findViewById(id);
      if (headerText == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = (ImageView) rootView.findViewById(id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.left;
      View left = rootView.findViewById(id);
      if (left == null) {
        break missingId;
      }

      id = android.R.id.list;
      ListView list = (ListView) rootView.findViewById(id);
      if (list == null) {
        break missingId;
      }

      id = R.id.list_disabler;
      View listDisabler = rootView.findViewById(id);
      if (listDisabler == null) {
        break missingId;
      }

      id = R.id.message_container;
      FrameLayout messageContainer = (FrameLayout) rootView.findViewById(id);
      if (messageContainer == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = (ProgressBar) rootView.findViewById(id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.right;
      View right = rootView.findViewById(id);
      if (right == null) {
        break missingId;
      }

      id = R.id.subscribe_container;
      FrameLayout subscribeContainer = (FrameLayout) rootView.findViewById(id);
      if (subscribeContainer == null) {
        break missingId;
      }

      id = R.id.subtitle_1;
      TypefacedTextView subtitle1 = (TypefacedTextView) rootView.findViewById(id);
      if (subtitle1 == null) {
        break missingId;
      }

      id = R.id.typing_indicator;
      TypefacedTextView typingIndicator = (TypefacedTextView) rootView.findViewById(id);
      if (typingIndicator == null) {
        break missingId;
      }

      // The root itself is cast to the library RelativeLayout, so a tree whose root is any other
      // type fails here even when every child was found.
      return new ChannelBinding((RelativeLayout) rootView, connectionMonitorContainer,
          contentScrollHintBubble, contentScrollHintBubbleBackground, contentScrollHintBubbleText,
          empty, header, headerText, icon, left, list, listDisabler, messageContainer, progress,
          right, subscribeContainer, subtitle1, typingIndicator);
    }
    // Example: if header_text is absent, the block breaks with id set to R.id.header_text,
    // getResourceName gives a name of the form package:id/header_text, and the message ends with
    // it; lookups after the first miss are never tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
