/*
 * Wraps the inflated channel_message_list_item_options layout so callers reach its views through
 * typed final fields instead of repeated findViewById calls. Both inflate overloads create the
 * tree detached, add it to the parent only when asked, and pass the root to bind. bind looks up
 * all 27 child views in a fixed order and builds the instance only when every one is found. The
 * fields then hold the views found at bind time and never change, and getRoot returns the
 * LinearLayout the layout was inflated into.
 */
package com.jalmetor.mask.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalmetor.mask.R;

/**
 * Instances come only from bind because the constructor is private; the ViewBinding interface
 * supplies the getRoot contract.
 */
public final class ChannelMessageListItemOptionsBinding implements ViewBinding {
  /**
   * Root of the inflated tree; bind casts the incoming view to LinearLayout, so a layout whose
   * root is another type fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The six LinearLayout bttn fields (add, copy, expand, link, reply, reveal) have no icn or
   * progress field sharing their suffix.
   */
  @NonNull
  public final LinearLayout bttnAdd;

  /**
   * Each of the seven RelativeLayout bttn fields shares its suffix with exactly one icn ImageView
   * and one progress ProgressBar field, for example bttnBlock, icnBlock and progressBlock.
   */
  @NonNull
  public final RelativeLayout bttnBlock;

  @NonNull
  public final RelativeLayout bttnChat;

  @NonNull
  public final LinearLayout bttnCopy;

  @NonNull
  public final RelativeLayout bttnDelete;

  @NonNull
  public final LinearLayout bttnExpand;

  @NonNull
  public final RelativeLayout bttnHide;

  @NonNull
  public final LinearLayout bttnLink;

  @NonNull
  public final LinearLayout bttnReply;

  @NonNull
  public final RelativeLayout bttnReport;

  @NonNull
  public final RelativeLayout bttnRetry;

  @NonNull
  public final LinearLayout bttnReveal;

  @NonNull
  public final RelativeLayout bttnShare;

  /**
   * Non-null once constructed, because bind throws before reaching the constructor if any lookup
   * returns null.
   */
  @NonNull
  public final ImageView icnBlock;

  @NonNull
  public final ImageView icnChat;

  @NonNull
  public final ImageView icnDelete;

  @NonNull
  public final ImageView icnHide;

  @NonNull
  public final ImageView icnReport;

  @NonNull
  public final ImageView icnRetry;

  @NonNull
  public final ImageView icnShare;

  @NonNull
  public final ProgressBar progressBlock;

  @NonNull
  public final ProgressBar progressChat;

  @NonNull
  public final ProgressBar progressDelete;

  @NonNull
  public final ProgressBar progressHide;

  @NonNull
  public final ProgressBar progressReport;

  @NonNull
  public final ProgressBar progressRetry;

  @NonNull
  public final ProgressBar progressShare;

  /**
   * Stores the views as given without checking them, relying on bind to pass non-null views in
   * this exact parameter order; swapping two same-typed arguments would compile and silently
   * mis-wire fields.
   */
  private ChannelMessageListItemOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout bttnAdd, @NonNull RelativeLayout bttnBlock,
      @NonNull RelativeLayout bttnChat, @NonNull LinearLayout bttnCopy,
      @NonNull RelativeLayout bttnDelete, @NonNull LinearLayout bttnExpand,
      @NonNull RelativeLayout bttnHide, @NonNull LinearLayout bttnLink,
      @NonNull LinearLayout bttnReply, @NonNull RelativeLayout bttnReport,
      @NonNull RelativeLayout bttnRetry, @NonNull LinearLayout bttnReveal,
      @NonNull RelativeLayout bttnShare, @NonNull ImageView icnBlock, @NonNull ImageView icnChat,
      @NonNull ImageView icnDelete, @NonNull ImageView icnHide, @NonNull ImageView icnReport,
      @NonNull ImageView icnRetry, @NonNull ImageView icnShare, @NonNull ProgressBar progressBlock,
      @NonNull ProgressBar progressChat, @NonNull ProgressBar progressDelete,
      @NonNull ProgressBar progressHide, @NonNull ProgressBar progressReport,
      @NonNull ProgressBar progressRetry, @NonNull ProgressBar progressShare) {
    this.rootView = rootView;
    this.bttnAdd = bttnAdd;
    this.bttnBlock = bttnBlock;
    this.bttnChat = bttnChat;
    this.bttnCopy = bttnCopy;
    this.bttnDelete = bttnDelete;
    this.bttnExpand = bttnExpand;
    this.bttnHide = bttnHide;
    this.bttnLink = bttnLink;
    this.bttnReply = bttnReply;
    this.bttnReport = bttnReport;
    this.bttnRetry = bttnRetry;
    this.bttnReveal = bttnReveal;
    this.bttnShare = bttnShare;
    this.icnBlock = icnBlock;
    this.icnChat = icnChat;
    this.icnDelete = icnDelete;
    this.icnHide = icnHide;
    this.icnReport = icnReport;
    this.icnRetry = icnRetry;
    this.icnShare = icnShare;
    this.progressBlock = progressBlock;
    this.progressChat = progressChat;
    this.progressDelete = progressDelete;
    this.progressHide = progressHide;
    this.progressReport = progressReport;
    this.progressRetry = progressRetry;
    this.progressShare = progressShare;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same root instance on every call.
    return rootView;
  }

  @NonNull
  public static ChannelMessageListItemOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater cannot build layout params for the root, so the caller must
    // supply them when attaching the view elsewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelMessageListItemOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater create layout params suited to the
    // parent's type while still returning the layout's own root; with true it would return the
    // parent, and bind would search and cast the wrong view.
    View root = inflater.inflate(R.layout.channel_message_list_item_options, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent; a null one throws NullPointerException
      // here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelMessageListItemOptionsBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then holds that view's id for the error.
    int id;
    // Any break jumps past the constructor call to the throw below, so no partially filled binding
    // can be returned.
    missingId: {
      id = R.id.bttn_add;
      // findViewById searches rootView and its descendants, and the generic result is cast to the
      // declared type on assignment, so an id matched by a view of another class fails with
      // ClassCastException instead of the missing-view error.
      LinearLayout bttnAdd = rootView.findViewById(id);
      if (bttnAdd == null) {
        break missingId;
      }

      id = R.id.bttn_block;
      RelativeLayout bttnBlock = rootView.findViewById(id);
      if (bttnBlock == null) {
        break missingId;
      }

      id = R.id.bttn_chat;
      RelativeLayout bttnChat = rootView.findViewById(id);
      if (bttnChat == null) {
        break missingId;
      }

      id = R.id.bttn_copy;
      LinearLayout bttnCopy = rootView.findViewById(id);
      if (bttnCopy == null) {
        break missingId;
      }

      id = R.id.bttn_delete;
      RelativeLayout bttnDelete = rootView.findViewById(id);
      if (bttnDelete == null) {
        break missingId;
      }

      id = R.id.bttn_expand;
      LinearLayout bttnExpand = rootView.findViewById(id);
      if (bttnExpand == null) {
        break missingId;
      }

      id = R.id.bttn_hide;
      RelativeLayout bttnHide = rootView.findViewById(id);
      if (bttnHide == null) {
        break missingId;
      }

      id = R.id.bttn_link;
      LinearLayout bttnLink = rootView.findViewById(id);
      if (bttnLink == null) {
        break missingId;
      }

      id = R.id.bttn_reply;
      LinearLayout bttnReply = rootView.findViewById(id);
      if (bttnReply == null) {
        break missingId;
      }

      id = R.id.bttn_report;
      RelativeLayout bttnReport = rootView.findViewById(id);
      if (bttnReport == null) {
        break missingId;
      }

      id = R.id.bttn_retry;
      RelativeLayout bttnRetry = rootView.findViewById(id);
      if (bttnRetry == null) {
        break missingId;
      }

      id = R.id.bttn_reveal;
      LinearLayout bttnReveal = rootView.findViewById(id);
      if (bttnReveal == null) {
        break missingId;
      }

      id = R.id.bttn_share;
      RelativeLayout bttnShare = rootView.findViewById(id);
      if (bttnShare == null) {
        break missingId;
      }

      id = R.id.icn_block;
      ImageView icnBlock = rootView.findViewById(id);
      if (icnBlock == null) {
        break missingId;
      }

      id = R.id.icn_chat;
      ImageView icnChat = rootView.findViewById(id);
      if (icnChat == null) {
        break missingId;
      }

      id = R.id.icn_delete;
      ImageView icnDelete = rootView.findViewById(id);
      if (icnDelete == null) {
        break missingId;
      }

      id = R.id.icn_hide;
      ImageView icnHide = rootView.findViewById(id);
      if (icnHide == null) {
        break missingId;
      }

      id = R.id.icn_report;
      ImageView icnReport = rootView.findViewById(id);
      if (icnReport == null) {
        break missingId;
      }

      id = R.id.icn_retry;
      ImageView icnRetry = rootView.findViewById(id);
      if (icnRetry == null) {
        break missingId;
      }

      id = R.id.icn_share;
      ImageView icnShare = rootView.findViewById(id);
      if (icnShare == null) {
        break missingId;
      }

      // Example: if only progress_block were absent, the twenty lookups above succeed, id is set
      // here, the null check breaks out, and the error names progress_block.
      id = R.id.progress_block;
      ProgressBar progressBlock = rootView.findViewById(id);
      if (progressBlock == null) {
        break missingId;
      }

      id = R.id.progress_chat;
      ProgressBar progressChat = rootView.findViewById(id);
      if (progressChat == null) {
        break missingId;
      }

      id = R.id.progress_delete;
      ProgressBar progressDelete = rootView.findViewById(id);
      if (progressDelete == null) {
        break missingId;
      }

      id = R.id.progress_hide;
      ProgressBar progressHide = rootView.findViewById(id);
      if (progressHide == null) {
        break missingId;
      }

      id = R.id.progress_report;
      ProgressBar progressReport = rootView.findViewById(id);
      if (progressReport == null) {
        break missingId;
      }

      id = R.id.progress_retry;
      ProgressBar progressRetry = rootView.findViewById(id);
      if (progressRetry == null) {
        break missingId;
      }

      id = R.id.progress_share;
      ProgressBar progressShare = rootView.findViewById(id);
      if (progressShare == null) {
        break missingId;
      }

      // The root is cast only after all lookups succeed, so a wrong root type is reported only
      // when every child view was found.
      return new ChannelMessageListItemOptionsBinding((LinearLayout) rootView, bttnAdd, bttnBlock,
          bttnChat, bttnCopy, bttnDelete, bttnExpand, bttnHide, bttnLink, bttnReply, bttnReport,
          bttnRetry, bttnReveal, bttnShare, icnBlock, icnChat, icnDelete, icnHide, icnReport,
          icnRetry, icnShare, progressBlock, progressChat, progressDelete, progressHide,
          progressReport, progressRetry, progressShare);
    }
    // getResourceName turns the numeric id into its full resource name in package:type/entry form,
    // which makes the message readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing is caught here, so the caller's inflate or bind call fails with this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
