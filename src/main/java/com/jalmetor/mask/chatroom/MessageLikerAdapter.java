/*
 * Renders each liker of a chat message as one list row, reusing inflated rows through a ViewHolder
 * kept in the view tag. The signed-in user's row shows an initial and a localized "you" title,
 * while any other row loads a rounded avatar through Glide and shows the entity's user-friendly
 * name. Both kinds of row then get expertise and gender icons added to the name label by the
 * shared icon span generator.
 */
package com.jalmetor.mask.chatroom;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmetor.library.core.widgets.ArrayAdapter;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.objects.TempAnonymousEntity;
import com.jalmetor.mask.objects.TempExpertise;

import java.util.List;

public class MessageLikerAdapter extends ArrayAdapter<TempAnonymousEntity> {

  /**
   * Built once from the constructor's context and reused for every row's name spans.
   */
  ChatHelper.IconSpanGenerator mIconGenerator;

  public MessageLikerAdapter(Context context, List<TempAnonymousEntity> entities) {
    super(context, 0, entities);
    mIconGenerator = new ChatHelper.IconSpanGenerator(context);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Context context = getContext();
    View rootView;
    if (convertView == null) {
      // The row is inflated without a parent, and the holder caches the three view lookups so that
      // recycled rows skip findViewById.
      rootView = View.inflate(context, R.layout.message_liker_item, null);
      rootView.setTag(new ViewHolder(
          rootView.findViewById(R.id.image),
          rootView.findViewById(R.id.initial),
          rootView.findViewById(R.id.name)
      ));

    } else {
      rootView = convertView;
    }

    TempAnonymousEntity entity = getItem(position);
    ViewHolder holder = (ViewHolder) rootView.getTag();

    // The row is the user's own when the entity id equals the signed-in account's entity id, and
    // that result alone sets the visibility of the initial's container.
    boolean isMe = entity.mId == AccountManager.getInstance().getEntityId();

    ((View) holder.mInitial.getParent()).setVisibility(isMe ? View.VISIBLE : View.GONE);

    String name;
    // Reading the container's visibility back picks the same branch as isMe. This path needs a
    // full name with at least one non-blank character, because the first character after trimming
    // is taken and uppercased.
    if (((View) holder.mInitial.getParent()).getVisibility() == View.VISIBLE) {
      String firstInitial = entity.getFullName().trim().substring(0, 1).toUpperCase();
      holder.mInitial.setText(firstInitial);
      name = context.getString(R.string.you_title);
    } else {
      GlideApp.with(getContext()).asBitmap().load(Constants.mediaUrl("https://images.example/mask/") +
          entity.mImage).placeholder(R.drawable.mask_stock_photo).roundedCenterCrop(17.5f).into
          (holder.mImage);
      name = entity.getUserFriendlyName();
    }

    // The span length passed is the length of the shown name, for example 3 for "Sam".
    configureAndSetContentSpan(holder.mName, name, entity.mExpertise, entity.mGender, name.length
        ());

    return rootView;
  }

  protected void configureAndSetContentSpan(TextView targetView,
                                            String name,
                                            TempExpertise
                                                expertise, int gender, int spanLength) {
    Context context = getContext();
    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(name);
    // The expertise icon is added only for a non-null expertise with a non-empty name, and it is
    // drawn in the label's current text colour.
    if (expertise != null && !TextUtils.isEmpty(expertise.mName)) {
      mIconGenerator.addExpertise(spannableStringBuilder, context,
          expertise.mName, spanLength, targetView.getCurrentTextColor());
    }
    // The gender icon is added on every call, after any expertise icon.
    mIconGenerator.addGender(spannableStringBuilder, context, gender, spanLength);
    targetView.setText(spannableStringBuilder);
  }

  static class ViewHolder {
    ImageView mImage;
    TextView mInitial;
    TextView mName;

    ViewHolder(ImageView image, TextView initial, TextView name) {
      this.mImage = image;
      this.mInitial = initial;
      this.mName = name;
    }
  }
}
