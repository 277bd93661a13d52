/*
 * Fills chat-row views from message data: name lines, content text with a small grey time stamp,
 * attachment thumbnails, link previews, quoted reference messages and like counters. Images are
 * loaded through GlideApp, and loading a null model is used to clear an image a reused view still
 * shows. Reference messages are read from the local database when allowed, otherwise fetched over
 * the network once per id, with every row waiting on that id queued in a shared map. Each
 * reference container is tagged with the id it currently shows, and late results touch only rows
 * whose tag still matches. Link previews use parsed OpenGraph data when ready, otherwise start a
 * parse task kept on the container's tag.
 */
package com.jalmetor.mask.message.binding;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.jalmetor.library.core.views.TypefacedTextView;
import com.jalmetor.library.utils.TextUtil;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.chatroom.ChatHelper;
import com.jalmetor.mask.credentials.AccountManager;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.AnonymousPostItem;
import com.jalmetor.mask.database.parsers.AnonymousPostItemParser;
import com.jalmetor.mask.database.writers.AnonymousPostItemQueries;
import com.jalmetor.mask.database.writers.QueryTask;
import com.jalmetor.mask.glide.GlideApp;
import com.jalmetor.mask.helper.FlagHelper;
import com.jalmetor.mask.helper.TimeHelper;
import com.jalmetor.mask.net.CommunicationRetrofitClient;
import com.jalmetor.mask.net.OpenGraphParser;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.AttachmentResource;
import com.jalmetor.mask.objects.OpenGraphObject;
import com.jalmetor.mask.objects.TempAnonymousPostItem;
import com.jalmetor.mask.util.ViewUtil;
import com.jalmetor.mask.widgets.RequestListenerAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageBinder {

	/**
	 * Bundle keys shared by configureContentForTypedMessage, which fills the bundle, and
	 * getPlainTextMessageContent, which reads it back.
	 */
	public static String ADDITIONAL_CONTENT_INFO_KEY_EMAIL = "email";
	public static String ADDITIONAL_CONTENT_INFO_KEY_PHONE = "phone_number";

	private Context mContext;

	/**
	 * Adds expertise and gender icons to the name line built in configureName.
	 */
	private ChatHelper.IconSpanGenerator mIconGenerator;

	/**
	 * When false and mIncludePlaceWhenCheckedOut is true, configureName appends the author's place
	 * after the name.
	 */
	private boolean mCheckedIn;
	private boolean mIncludePlaceWhenCheckedOut;
	/**
	 * Both colours come from the theme in initForegroundSpanColors and are set to the same grey.
	 */
	private int mPlaceColor;
	private int mDateColor;

	// reference message ids currently being fetched, mapped to the views waiting for them
	private Map<Long, List<DeferredFetchMessageViewReference>> mLoadingReferenceMessageIdsToViewsMap;

	public MessageBinder(Context context, boolean checkedIn) {
		mContext = context;

		mCheckedIn = checkedIn;
		// Place display starts enabled; callers can turn it off with
		// setIncludePlaceWhenCheckedOut.
		mIncludePlaceWhenCheckedOut = true;

		mLoadingReferenceMessageIdsToViewsMap = new HashMap<>();

		// The theme colours must be read here, before any configure method builds spans with
		// mPlaceColor or mDateColor.
		mIconGenerator = new ChatHelper.IconSpanGenerator(mContext);

		initForegroundSpanColors();
	}

	private void initForegroundSpanColors() {
		// Index into the attribute array below, which has a single entry, so the only valid index
		// is 0.
		final int TEXT_COLOR_MIDDLE_DARK = 0;

		TypedArray attributes = mContext.getTheme().obtainStyledAttributes(new int[] { R.attr.textColorMiddleDark });

		// Falls back to 0 if the theme doesn't define the attribute.
		int grayColor = attributes.getColor(TEXT_COLOR_MIDDLE_DARK, 0);

		mPlaceColor = mDateColor = grayColor;

		// A TypedArray must be recycled once its values are read.
		attributes.recycle();
	}

	public void setCheckedIn(boolean checkedIn) {
		mCheckedIn = checkedIn;
	}

	public void setIncludePlaceWhenCheckedOut(boolean include) {
		mIncludePlaceWhenCheckedOut = include;
	}

	/**
	 * Returns the capitalized "today" or "yesterday" string for those days, otherwise the date in
	 * the device's long date format for the binder's context.
	 */
	public String createDateHeaderFromDate(long date) {
		String dateHeader;
		if (DateUtils.isToday(date)) {
			dateHeader = mContext.getString(R.string.today_capitalized);
		} else if (TimeHelper.isYesterday(date)) {
			dateHeader = mContext.getString(R.string.yesterday_capitalized);
		} else {
			java.text.DateFormat longFormat = DateFormat.getLongDateFormat(mContext);
			dateHeader = longFormat.format(new Date(date));
		}

		return dateHeader;
	}

	/**
	 * Other people's rows always show the loaded photo and hide the letter's parent. The local
	 * account holder's own rows show the photo only when the "display_profile_picture_in_chat"
	 * preference is true, which defaults to false, and otherwise show the first letter of the
	 * name.
	 */
	public void configureImageArea(long authorEntityId, String senderName, String authorPhotoId, TextView letterView, ImageView imageView) {
		//show the image, or the leftmost letter of the name
		// but always show image for other people (not the local account holder)
		if(authorEntityId != AccountManager.getInstance().getEntityId() || Application.get().getPreferences().getBoolean("display_profile_picture_in_chat", false)) {
			((View) letterView.getParent()).setVisibility(View.GONE);

			// The photo URL is the media base from Constants with the author's photo id appended
			// directly.
			String imageUrl = Constants.mediaUrl("https://media.example/content/") + authorPhotoId;

			GlideApp.with(mContext)
				.asBitmap()
				.load(imageUrl)
				.placeholder(R.drawable.mask_stock_photo)
				.roundedCenterCrop(17.5f)
				.into(imageView);
		}
		else {
			((View) letterView.getParent()).setVisibility(View.VISIBLE);

			// The name must be non-null and contain a non-blank character, because the first
			// character after trimming is taken as the letter.
			senderName = senderName.trim();
			// For a name such as "  maya" the trimmed value gives "M".
			String firstLetter = senderName.substring(0, 1).toUpperCase();
			letterView.setText(firstLetter);
		}
	}

	/**
	 * Builds one spannable line: the name in a fixed colour, an optional place, expertise and
	 * gender icons placed after the name, and an optional smaller time at the end.
	 */
	public void configureName(String authorHandler, String authorExpertise, int authorGender, String place,
	                          Long messageDate, TypefacedTextView nameTextView) {
		String senderName = authorHandler;
		// An empty handler is shown as the two-dashes placeholder, so the colour span below always
		// covers at least that text.
		if (senderName.isEmpty()) senderName = mContext.getString(R.string.two_dashes);

		SpannableStringBuilder nameLine = new SpannableStringBuilder(senderName);
		nameLine.setSpan(new ForegroundColorSpan(Color.parseColor("#3399ff")), 0, senderName.length(), 0);

		String placeString = "";
		if (!mCheckedIn && mIncludePlaceWhenCheckedOut)
			placeString = mContext.getString(R.string.parentheses_at_place, place);

		// The place span starts one character after the name to skip the space. For a name of 3
		// characters and a place string of 10, it covers indexes 4 to 14.
		if (!placeString.isEmpty()) {
			nameLine.append(" ").append(placeString);
			nameLine.setSpan(new ForegroundColorSpan(mPlaceColor), senderName.length() + 1,
				senderName.length() + 1 + placeString.length(), 0);
		}

		if (!TextUtils.isEmpty(authorExpertise))
			mIconGenerator.addExpertise(nameLine, mContext, authorExpertise, senderName.length(), nameTextView.getCurrentTextColor());

		mIconGenerator.addGender(nameLine, mContext, authorGender, senderName.length());

		// A null date leaves the time off the line entirely.
		if (messageDate != null) {
			String dateString = getTimeStringFromDate(messageDate);

			nameLine.append(" ").append(dateString);
			// The span is measured from the end of the line, so it stays on the time even when
			// icons were inserted earlier.
			nameLine.setSpan(new ForegroundColorSpan(mDateColor), nameLine.length() - dateString.length(), nameLine.length(), 0);
			// Shrinks the time to 80% of the surrounding text size.
			nameLine.setSpan(new RelativeSizeSpan(0.8f), nameLine.length() - dateString.length(), nameLine.length(), 0);
		}

		nameTextView.setText(nameLine);
	}

	/**
	 * Appends the time after the text only when no image is shown and the content is non-empty.
	 * Image rows and empty text get no time stamp here.
	 */
	public void configureContentForRegularMessage(boolean displayImageView, String content, long messageDate,
	                                              TypefacedTextView contentTextView, List<TextUtil.Linkify.Linkable> linksToColor) {
		SpannableStringBuilder messageLine = new SpannableStringBuilder(content);

		String dateString = getTimeStringFromDate(messageDate);

		if(!displayImageView && !content.isEmpty()) {
			messageLine.append(" ").append(dateString);
			messageLine.setSpan(new ForegroundColorSpan(mDateColor), messageLine.length() - dateString.length(),
				messageLine.length(), 0);
			messageLine.setSpan(new RelativeSizeSpan(0.8f), messageLine.length() - dateString.length(),
				messageLine.length(), 0);
		}

		// The colour and size spans on the time are set before setText, so they are part of what
		// the view receives along with linksToColor.
		contentTextView.setText(messageLine, true, linksToColor);
	}

	/**
	 * Sets the icon and the text for system messages about members joining, leaving or changing
	 * the hashtag.
	 */
	public void configureChannelGeneratedMessageContent(boolean isDirectMessage, int messageType, String authorHandler,
	                                                    String authorService, long messageDate, ImageView imageView,
	                                                    TextView contentTextView) {
		// 0x8000 = joined, 0x10000 = left, 0x20000 = hashtag changed
		switch (messageType) {
			case 0x10000:
			case 0x8000:
				// Joined gets the check-in icon and left gets the check-out icon.
				int iconResource = messageType == 0x8000 ?
					R.drawable.checkin_manager_icon_check_in : R.drawable.checkin_manager_icon_check_out;

				imageView.setImageResource(iconResource);
				// SRC_IN tints the whole icon with the text colour so both match.
				imageView.setColorFilter(contentTextView.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
				break;
			case 0x20000:
				imageView.setImageResource(R.drawable.icn_edit_pencil_dark_on);
				imageView.setColorFilter(contentTextView.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
				break;
			default:
				// Resource 0 clears any icon a reused view still holds for unknown types.
				imageView.setImageResource(0);
				imageView.setColorFilter(contentTextView.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
				break;
		}

		String dateString = getTimeStringFromDate(messageDate);
		// Passes a null info bundle; the joined, left and rename cases in
		// getPlainTextMessageContent return before reading it.
		String senderName = getPlainTextMessageContent(isDirectMessage, messageType, authorHandler, authorService, null);

		SpannableString messageLine = new SpannableString(senderName + " " + dateString);
		messageLine.setSpan(new ForegroundColorSpan(mDateColor), messageLine.length() - dateString.length(), messageLine.length(), 0);
		messageLine.setSpan(new RelativeSizeSpan(0.8f), messageLine.length() - dateString.length(), messageLine.length(), 0);

		contentTextView.setText(messageLine);
	}

	/**
	 * Shows the "revealed contact details" message and, for non-friends, wraps it in a prompt to
	 * add the author as a friend.
	 */
	public void configureContentForTypedMessage(int messageType, String authorHandler, String authorEmail, String authorPhone,
	                                            boolean isFriend, long messageDate, TypefacedTextView messageTextView) {
		String dateString = getTimeStringFromDate(messageDate);

		// 0x8 = phone number revealed, 0x10 = email revealed
		boolean hasText = (messageType & 0x8) > 0;
		// An email counts only when its flag bit is set and the address isn't blank after
		// trimming. A flag without a value adds no friend prompt.
		boolean hasEmail = (messageType & 0x10) > 0
			&& authorEmail != null && !TextUtils.isEmpty(authorEmail.trim());
		boolean hasPhone = hasText && authorPhone != null && !TextUtils.isEmpty(authorPhone.trim());

		Bundle additionalContentInfo = new Bundle();
		additionalContentInfo.putString(ADDITIONAL_CONTENT_INFO_KEY_EMAIL, authorEmail);
		additionalContentInfo.putString(ADDITIONAL_CONTENT_INFO_KEY_PHONE, authorPhone);

		// An empty service string is passed because the reveal case in getPlainTextMessageContent
		// doesn't use it.
		String plainTextMessageLine = getPlainTextMessageContent(false, messageType,
			authorHandler, "", additionalContentInfo);

		//if the message is the email or phone type, add on the prompt for adding to friends contacts
		//only do this if the author is not already a friend of mine
		if((hasEmail || hasPhone) && !isFriend) {
			// The format string takes the reveal text as its argument, so the prompt is built
			// around it.
			String entireMessage = mContext.getString(R.string.space_tap_to_add_them_as_a_friend, plainTextMessageLine);

			plainTextMessageLine = entireMessage;
		}

		// The time is appended last, and both spans count back from the end, as in the other
		// builders.
		SpannableString messageLine = new SpannableString(plainTextMessageLine + " " + dateString);
		messageLine.setSpan(new ForegroundColorSpan(mDateColor), messageLine.length() - dateString.length(), messageLine.length(), 0);
		messageLine.setSpan(new RelativeSizeSpan(0.8f), messageLine.length() - dateString.length(), messageLine.length(), 0);

		// An empty list is passed, so this text gets no link colours.
		messageTextView.setText(messageLine, true, new ArrayList<>());
	}

	/**
	 * Formats a millisecond time in the device's 12 or 24 hour setting.
	 */
	private String getTimeStringFromDate(long time) {
		java.text.DateFormat timeFormat = DateFormat.getTimeFormat(mContext);
		return timeFormat.format(time);
	}

	/**
	 * Shows a thumbnail for a valid attachment, with a play icon, a GIF badge and a duration added
	 * when they apply. An invalid attachment clears the image and hides the whole layout.
	 */
	public void configureAttachment(AttachmentResource attachment, View attachmentLayout, ImageView attachmentImageView,
	                                TextView durationTextView, View imageGifIcon, View videoPlayIcon,
	                                boolean isLatestMessageImage, RequestListener<Drawable> mImageHandler) {

		if(AttachmentResource.isValid(attachment)) {
			durationTextView.setVisibility(View.GONE);
			imageGifIcon.setVisibility(View.GONE);
			// The play and GIF overlays appear only on the row flagged as the latest message
			// image. Every other row gets a plain thumbnail.
			videoPlayIcon.setVisibility(attachment.isVideo() && isLatestMessageImage ? View.VISIBLE : View.GONE);

			// Loads a copy whose path has the media base prepended, leaving the caller's
			// attachment unchanged.
			final AttachmentResource fetchItem = attachment.copyByPrepending(Constants.mediaUrl("https://media.example/content/"));
			final RequestListener<Drawable> listener = mImageHandler;
			final ImageView imageView = attachmentImageView;

			GlideApp.with(mContext)
				.load(fetchItem)
				.roundedCenterCrop(5.0f)
				.placeholder(R.drawable.color_cccccc_5dp_cornered)
				.addListener(new RequestListenerAdapter<Drawable>() {
					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
					                               DataSource dataSource, boolean isFirstResource) {
						// Under Glide's contract, returning true means Glide won't set the
						// resource on the target, so the drawable is set here by hand.
						final boolean isGif = resource instanceof GifDrawable;

						// Stopping the GIF shows a still first frame. The badge below tells the
						// user it is animated.
						if (isGif) ((GifDrawable) resource).stop();

						imageView.setImageDrawable(resource);

						imageGifIcon.setVisibility(isGif && isLatestMessageImage ? View.VISIBLE : View.GONE);

						return true;
					}
				})
				.addListener(listener)
				.into(attachmentImageView);

			attachmentLayout.setVisibility(View.VISIBLE);

			//display duration for video
			if(attachment.isVideo()) {
				durationTextView.setVisibility(View.VISIBLE);

				// A duration of zero or less leaves the text empty instead of formatting it.
				long duration = attachment.getAdjustedDuration();

				String durationString = "";
				if(duration > 0) durationString = TimeHelper.formattedMediaDurationString(duration);

				ChatHelper.populateTextViewWithDurationString(durationTextView, durationString);
			}
		}
		else {
			GlideApp.with(mContext)
				.load((String) null)
				.into(attachmentImageView);

			attachmentLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses already parsed OpenGraph data for the URL when the parser has it ready. Otherwise it
	 * shows the given object, which may be null and then hides the preview, and starts a parse
	 * task.
	 */
	public void configureWebsiteContent(long messageId, String websiteURL, OpenGraphObject ogObject, View populationContainer,
	                                    ImageView websiteImage, View websiteVideoIcon, TextView websiteTitle, TextView websiteSummary,
	                                    ImageView websiteFavIcon, TextView websiteURI, ParseWebsiteHtmlTask.ParseWebsiteHtmlListener htmlParseListener) {

		OpenGraphObject parsedObject = OpenGraphParser.getInstance().getOpenGraphObjectIfReady(websiteURL);

		if(parsedObject == null) {
			populateWebsiteContentContainer(ogObject, populationContainer, websiteImage, websiteVideoIcon, websiteTitle,
				websiteSummary, websiteFavIcon, websiteURI);

			//create task to check website for meta tags of relevant info and parse it
			ParseWebsiteHtmlTask parseWebsiteHtmlTask = new ParseWebsiteHtmlTask(messageId, this, populationContainer, websiteImage,
				websiteVideoIcon, websiteTitle, websiteSummary, websiteFavIcon, websiteURI);

			// Stores the task on the container's tag so it can be found later.
			// populateWebsiteContentContainer clears the tag through removeHtmlParserTask.
			populationContainer.setTag(R.id.view_to_async_task, parseWebsiteHtmlTask);

			// The task is handed this binder, the preview views and the object shown so far.
			parseWebsiteHtmlTask.setCurrentOpenGraphObject(ogObject);
			parseWebsiteHtmlTask.setListener(htmlParseListener);

			parseWebsiteHtmlTask.execute(websiteURL);
		}
		else {
			populateWebsiteContentContainer(parsedObject, populationContainer, websiteImage, websiteVideoIcon, websiteTitle,
				websiteSummary, websiteFavIcon, websiteURI);
		}
	}

	/**
	 * Hides the preview and clears both images when the object is null, has an error or lacks the
	 * minimum fields. Otherwise it fills the image, video icon, title, summary, favicon and base
	 * URI.
	 */
	void populateWebsiteContentContainer(OpenGraphObject ogObject, View populationContainer, ImageView websiteImage,
	                                           View websiteVideoIcon, TextView websiteTitle, TextView websiteSummary,
	                                           ImageView websiteFavIcon, TextView websiteURI) {

		//if website didn't have enough to be shown or couldn't be loaded, just don't show the website preview.
		if(ogObject == null || ogObject.containsError() || !ogObject.meetsBareMinimum()) {
			populationContainer.setVisibility(View.GONE);

			GlideApp.with(mContext)
				.load((String) null)
				.centerCrop()
				.into(websiteImage);

			GlideApp.with(mContext)
				.load((String) null)
				.centerCrop()
				.into(websiteFavIcon);
		}
		else {
			populationContainer.setVisibility(View.VISIBLE);

			int imageVisibility = !TextUtils.isEmpty(ogObject.getImage()) ? View.VISIBLE : View.GONE;

			websiteImage.setVisibility(imageVisibility);
			GlideApp.with(mContext)
				.asBitmap()
				.load(websiteImage.getVisibility() == View.VISIBLE ? ogObject.getImage() : null)
				.placeholder(R.drawable.color_cccccc_5dp_cornered)
				.roundedCenterCrop(5.0f)
				.into(websiteImage);

			// The video icon follows the image's visibility, so it never shows without an image.
			websiteVideoIcon.setVisibility(ogObject.isVideo() ? imageVisibility : View.GONE);

			websiteTitle.setText(ogObject.getTitle());

			//if the website title is 1 line long, let the description field be 3 lines,
			//otherwise reduce it to 2 lines
			websiteTitle.post(() -> websiteSummary.setMaxLines(websiteTitle.getLineCount() > 1 ? 2 : 3));

			websiteSummary.setText(ogObject.getDescription());

			int visibility = !TextUtils.isEmpty(websiteSummary.getText()) ? View.VISIBLE : View.GONE;
			websiteSummary.setVisibility(visibility);

			boolean summaryHidden = (visibility == View.GONE);
			View websiteURIContainer = (View) websiteURI.getParent();
			RelativeLayout.LayoutParams websiteURIContainerParams = (RelativeLayout.LayoutParams)
				websiteURIContainer.getLayoutParams();

			// A value of 0 removes a rule. With a summary, the URI container is pinned to the
			// bottom. Without one, it sits directly below the title.
			websiteURIContainerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
				summaryHidden ? 0 : RelativeLayout.TRUE);
			websiteURIContainerParams.addRule(RelativeLayout.BELOW,
				summaryHidden ? R.id.website_title : 0);
			// Setting the params back makes the view request a new layout with the changed rules.
			websiteURIContainer.setLayoutParams(websiteURIContainerParams);

			visibility = !TextUtils.isEmpty(ogObject.getFavIcon()) ? View.VISIBLE : View.GONE;
			websiteFavIcon.setVisibility(visibility);
			GlideApp.with(mContext)
				.load(websiteFavIcon.getVisibility() == View.VISIBLE ?
					ogObject.getFavIcon() : null)
				.centerInside()
				.into(websiteFavIcon);

			websiteURI.setText(ogObject.getBaseUri());
		}

		// Runs in both branches, so the container no longer refers to a parse task once any result
		// has been shown.
		removeHtmlParserTask(populationContainer);
	}

	public void removeHtmlParserTask(View populationContainer) {
		populationContainer.setTag(R.id.view_to_async_task, null);
	}

	/**
	 * Returns only the first match of the platform URL pattern, or null when the text has none.
	 */
	public String getFirstWebsiteUrl(String messageContent) {
		Matcher matcher = Patterns.WEB_URL.matcher(messageContent);

		String website = null;

		if (matcher.find())
			website = matcher.group(0);

		return website;
	}

	/**
	 * Shows a loading state and tags the container with the reference id. It then uses the local
	 * database copy when allowed and found; otherwise it starts or joins a network fetch.
	 */
	public void configureLoadingReferenceMessage(long messageId, long referenceMessageId, boolean useLocalCache,
	                                             View referenceMessageContainer, ImageView referenceMessageAttachment,
	                                             View referenceMessageAttachmentVideoIcon, TextView referenceMessageSender,
	                                             View referenceMessageContentContainer, TextView referenceMessageContent,
	                                             ProgressBar referenceMessageSpinner, MessageFetchListener fetchListener) {

		// The tag must be set before any async work, because fetch callbacks compare it to decide
		// whether this row still wants the result.
		referenceMessageContainer.setTag(R.id.view_to_reference_message_id, referenceMessageId);

		displayReferenceMessageStatus(R.string.loading_message, true, referenceMessageContainer, referenceMessageAttachment,
			referenceMessageAttachmentVideoIcon, referenceMessageSender, referenceMessageContentContainer,
			referenceMessageContent, referenceMessageSpinner);

		if(useLocalCache) {
			AnonymousPostItem referencedMessage = AnonymousPostItem.findOneByGlobalId(DatabaseManager.getInstance(), referenceMessageId);
			if (referencedMessage != null) {
				configureReferenceMessage(referenceMessageId, referencedMessage.getUserFriendlySenderName(), referencedMessage.getUserFriendlyContent(),
					referencedMessage.getAttachmentResource(), referenceMessageContainer, referenceMessageAttachment,
					referenceMessageAttachmentVideoIcon, referenceMessageSender, referenceMessageContentContainer,
					referenceMessageContent, referenceMessageSpinner);

				// A cached hit reports the message as not hidden and returns without any network
				// request.
				if(fetchListener != null) fetchListener.onMessageFetched(new TempAnonymousPostItem(referencedMessage), false);

				return;
			}
		}

		fetchReferenceMessage(messageId, referenceMessageId, referenceMessageContainer, referenceMessageAttachment,
			referenceMessageAttachmentVideoIcon, referenceMessageSender, referenceMessageContentContainer,
			referenceMessageContent, referenceMessageSpinner, fetchListener);
	}

	/**
	 * Only one request runs per reference id at a time. Later rows asking for an id already in
	 * flight are queued in the map and return without a request. Only the first caller's
	 * fetchListener is given the result.
	 */
	private void fetchReferenceMessage(long messageId, long referenceMessageId, View referenceMessageContainer,
	                                   ImageView referenceMessageAttachment, View referenceMessageAttachmentVideoIcon,
	                                   TextView referenceMessageSender, View referenceMessageContentContainer,
	                                   TextView referenceMessageContent, ProgressBar referenceMessageSpinner,
	                                   MessageFetchListener fetchListener) {

		if(mLoadingReferenceMessageIdsToViewsMap.containsKey(referenceMessageId)) {
			mLoadingReferenceMessageIdsToViewsMap.get(referenceMessageId).add(new DeferredFetchMessageViewReference(
				referenceMessageContainer, referenceMessageAttachment, referenceMessageAttachmentVideoIcon, referenceMessageSender,
				referenceMessageContentContainer, referenceMessageContent, referenceMessageSpinner));

			return;
		}

		List<DeferredFetchMessageViewReference> loadingViewsList = new ArrayList<>();
		loadingViewsList.add(new DeferredFetchMessageViewReference(referenceMessageContainer, referenceMessageAttachment,
			referenceMessageAttachmentVideoIcon, referenceMessageSender, referenceMessageContentContainer,
			referenceMessageContent, referenceMessageSpinner));

		// Adding the entry before the request starts is what lets later calls for the same id join
		// this fetch instead of sending another.
		mLoadingReferenceMessageIdsToViewsMap.put(referenceMessageId, loadingViewsList);

		CommunicationRetrofitClient.getInstance().fetchMessage(referenceMessageId, false, new RetrofitResponseHandlers.JSONResponseHandler() {

			private TempAnonymousPostItem mFetchedMessage;
			private List<DeferredFetchMessageViewReference> mDeferredViews;

			@Override
			public void onSuccess(JSONObject response) {
				// check if we're still looking for this message - it's possible it could be replaced,
				// since we're using the tag on the view as an identifier.
				Long messageIdForCurrentView = (Long) referenceMessageContainer.getTag(R.id.view_to_reference_message_id);

				// The result is shown on this container only when its tag still holds this
				// reference id. A reused row tagged with another id, or with null, is left alone.
				final boolean updateViews = messageIdForCurrentView != null && messageIdForCurrentView.equals(referenceMessageId);

				// The waiting list is read before configureReferenceMessage or
				// configureHiddenReferenceMessage runs below, because both remove the map entry
				// for this id.
				mDeferredViews = mLoadingReferenceMessageIdsToViewsMap.get(referenceMessageId);

				TempAnonymousPostItem fetchedMessage = null;
				boolean hiddenMessage = true;

				if (response != null) {
					// A null "message" object in the response still produces an item, and the
					// message is then treated as found.
					fetchedMessage = new TempAnonymousPostItem(response.optJSONObject("message"), true);
					mFetchedMessage = fetchedMessage;
					hiddenMessage = false;

					if (updateViews) {
						configureReferenceMessage(referenceMessageId, fetchedMessage.getUserFriendlySenderName(),
							fetchedMessage.mContent, fetchedMessage.mAttachment, referenceMessageContainer,
							referenceMessageAttachment, referenceMessageAttachmentVideoIcon, referenceMessageSender,
							referenceMessageContentContainer, referenceMessageContent, referenceMessageSpinner);
					}

					JSONArray messageArray = new JSONArray();
					messageArray.put(response.optJSONObject("message"));

					// Stores the fetched message in the database in the background. When the write
					// completes, onDeferredFetchComplete updates every queued row.
					QueryTask.build(() -> AnonymousPostItemQueries.Update.updateMessages(new AnonymousPostItemParser(messageArray, null, true)))
						.async(true)
						.notifyTables(true)
						.writeCompletionListener(this::onDeferredFetchComplete)
						.run();
				} else {
					if (updateViews) {
						configureHiddenReferenceMessage(referenceMessageId, referenceMessageContainer, referenceMessageAttachment,
							referenceMessageAttachmentVideoIcon, referenceMessageSender, referenceMessageContentContainer,
							referenceMessageContent, referenceMessageSpinner);
					}

					// With no response, the referring message is marked in the database as having
					// a hidden reference, and queued rows then show "not available".
					QueryTask.build(() -> AnonymousPostItemQueries.Update.hideReferenceMessage(messageId))
						.async(true)
						.notifyTables(true)
						.writeCompletionListener(this::onDeferredFetchComplete)
						.run();
				}

				// Runs right after the database task is started, without waiting for the write to
				// finish.
				if (fetchListener != null)
					fetchListener.onMessageFetched(fetchedMessage, hiddenMessage);
			}

			@Override
			public void onFailure(int responseCode, String message, JSONObject errorResponse) {
				// check if we're still looking for this message - it's possible it could be replaced,
				// since we're using the tag on the view as an identifier.
				if (mLoadingReferenceMessageIdsToViewsMap.containsKey(referenceMessageId)) {
					List<DeferredFetchMessageViewReference> deferredViews = mLoadingReferenceMessageIdsToViewsMap.remove(referenceMessageId);

					for (DeferredFetchMessageViewReference view : deferredViews) {
						Long messageIdForCurrentView = (Long) view.mReferenceMessageContainer.getTag(R.id.view_to_reference_message_id);

						if (messageIdForCurrentView != null && messageIdForCurrentView.equals(referenceMessageId)) {
							// The error state has no spinner, and the container stays disabled as
							// set by displayReferenceMessageStatus.
							displayReferenceMessageStatus(R.string.error_loading_message_please_try_again, false,
								view.mReferenceMessageContainer, view.mAttachmentView, view.mAttachmentVideoIcon,
								view.mMessageSenderView, view.mContentContainer, view.mMessageContentView, view.mProgressBar);
						}
					}
				}

				if (fetchListener != null)
					fetchListener.onMessageFetched(null, true);
			}

			// Clears the entry for this id, then updates each queued row whose container still
			// shows the id. A row gets the fetched message, or the unavailable state when nothing
			// was fetched.
			private void onDeferredFetchComplete(Set<String> invalidatedTables) {
				mLoadingReferenceMessageIdsToViewsMap.remove(referenceMessageId);

				// Null when onSuccess found no entry for this id, for example after another path
				// removed it.
				if (mDeferredViews == null) return;

				for (DeferredFetchMessageViewReference view : mDeferredViews) {
					Long messageIdForCurrentView = (Long) view.mReferenceMessageContainer.getTag(R.id.view_to_reference_message_id);

					if (messageIdForCurrentView == null || !messageIdForCurrentView.equals(referenceMessageId)) continue;

					if (mFetchedMessage != null) {
						configureReferenceMessage(referenceMessageId, mFetchedMessage.getUserFriendlySenderName(),
							mFetchedMessage.mContent, mFetchedMessage.mAttachment, view.mReferenceMessageContainer,
							view.mAttachmentView, view.mAttachmentVideoIcon, view.mMessageSenderView,
							view.mContentContainer, view.mMessageContentView, view.mProgressBar);
					} else {
						configureHiddenReferenceMessage(referenceMessageId, view.mReferenceMessageContainer, view.mAttachmentView,
							view.mAttachmentVideoIcon, view.mMessageSenderView, view.mContentContainer,
							view.mMessageContentView, view.mProgressBar);
					}
				}
			}
		});
	}

	/**
	 * Tags the container with the id, ends any pending wait for that id in the map, and shows the
	 * "not available" text with no spinner.
	 */
	public void configureHiddenReferenceMessage(long messageId, View referenceMessageContainer, ImageView referenceMessageAttachment,
	                                            View referenceMessageAttachmentVideoIcon, TextView referenceMessageSender,
	                                            View referenceMessageContentContainer, TextView referenceMessageContent,
	                                            ProgressBar referenceMessageSpinner) {

		referenceMessageContainer.setTag(R.id.view_to_reference_message_id, messageId);

		// Removing the entry means a pending fetch callback for this id finds nothing queued
		// afterwards.
		mLoadingReferenceMessageIdsToViewsMap.remove(messageId);

		displayReferenceMessageStatus(R.string.message_not_available, false, referenceMessageContainer, referenceMessageAttachment,
			referenceMessageAttachmentVideoIcon, referenceMessageSender, referenceMessageContentContainer,
			referenceMessageContent, referenceMessageSpinner);
	}

	/**
	 * Shared by the loading, error and unavailable states. It shows only the status text and an
	 * optional spinner, and disables the container so it can't be tapped.
	 */
	private void displayReferenceMessageStatus(int message, boolean progressIndicatorVisible, View referenceMessageContainer,
	                                           ImageView referenceMessageAttachment, View referenceMessageAttachmentVideoIcon,
	                                           TextView referenceMessageSender, View referenceMessageContentContainer,
	                                           TextView referenceMessageContent, ProgressBar referenceMessageSpinner) {

		referenceMessageContainer.setVisibility(View.VISIBLE);
		referenceMessageContainer.setEnabled(false);
		referenceMessageAttachment.setVisibility(View.GONE);
		referenceMessageAttachmentVideoIcon.setVisibility(View.GONE);
		referenceMessageSender.setVisibility(View.GONE);
		referenceMessageContent.setText(message);
		referenceMessageSpinner.setVisibility(progressIndicatorVisible ? View.VISIBLE : View.GONE);

		if(progressIndicatorVisible)
			ViewUtil.ensureIndeterminateProgressBarAnimates(referenceMessageSpinner);

		//center text
		((RelativeLayout.LayoutParams) referenceMessageContentContainer.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
	}

	/**
	 * Shows a resolved reference message: it enables the container, shows an optional thumbnail
	 * and video icon, the sender (dashes when empty) and the content, and hides the spinner.
	 */
	public void configureReferenceMessage(long messageId, String messageAuthorHandler, String messageContent,
	                                      AttachmentResource messageAttachment, View referenceMessageContainer,
	                                      ImageView referenceMessageAttachment, View referenceMessageAttachmentVideoIcon,
	                                      TextView referenceMessageSender, View referenceMessageContentContainer,
	                                      TextView referenceMessageContent, ProgressBar referenceMessageSpinner) {

		referenceMessageContainer.setTag(R.id.view_to_reference_message_id, messageId);

		// Showing the result for an id ends the wait for it, so a later request for the same id
		// starts a new fetch.
		mLoadingReferenceMessageIdsToViewsMap.remove(messageId);

		referenceMessageContainer.setVisibility(View.VISIBLE);
		referenceMessageContainer.setEnabled(true);

		// The thumbnail loads only when it is visible. For an invalid attachment it is just
		// hidden, and the old bitmap is not cleared.
		referenceMessageAttachment.setVisibility(AttachmentResource.isValid(messageAttachment) ? View.VISIBLE : View.GONE);

		if(referenceMessageAttachment.getVisibility() == View.VISIBLE) {
			final AttachmentResource attachment = messageAttachment.copyByPrepending(Constants.mediaUrl("https://media.example/content/"));

			GlideApp.with(mContext)
				.asBitmap()
				.load(attachment)
				.placeholder(R.drawable.color_cccccc_5dp_cornered)
				.roundedCenterCrop(5.0f)
				.into(referenceMessageAttachment);
		}

		referenceMessageAttachmentVideoIcon.setVisibility(AttachmentResource.isValid(messageAttachment) && messageAttachment.isVideo() ? View.VISIBLE : View.GONE);

		referenceMessageSender.setVisibility(View.VISIBLE);
		referenceMessageSender.setText(TextUtils.isEmpty(messageAuthorHandler) ? mContext.getString(R.string.two_dashes) : messageAuthorHandler);

		referenceMessageContent.setText(messageContent);

		referenceMessageSpinner.setVisibility(View.GONE);

		//remove text centering
		((RelativeLayout.LayoutParams) referenceMessageContentContainer.getLayoutParams()).removeRule(RelativeLayout.CENTER_IN_PARENT);
	}

	/**
	 * With the tag cleared, pending fetch callbacks skip this container, because they require a
	 * non-null tag equal to their id.
	 */
	public void removeSavedReferenceMessageId(View referenceMessageContainer) {
		referenceMessageContainer.setTag(R.id.view_to_reference_message_id, null);
	}

	/**
	 * Counts above 9 show the "nine plus" text. For example, 12 likes shows that text and 4 likes
	 * shows "4". The heart is activated when the user liked the message and selected when anyone
	 * did.
	 */
	public void configureHeartForLikes(int likedByMeCount, int numberOfLikes, View heartImage, TextView likedByHowMany) {
		String numberText = numberOfLikes > 9 ? mContext.getString(R.string.nine_plus) : String.valueOf(numberOfLikes);
		likedByHowMany.setText(numberText);

		heartImage.setActivated(likedByMeCount > 0);
		heartImage.setSelected(numberOfLikes > 0);
	}


	/**
	 * Builds the plain text for a message from its type bits. Joined and left come first, then the
	 * hashtag change, then any other positive type as a contact reveal. Zero or negative types
	 * return authorService as is.
	 */
	public String getPlainTextMessageContent(boolean isDirectChat, int messageType, String authorHandler,
	                                         String authorService, Bundle additionalContentInfo) {
		if (authorHandler.isEmpty()) authorHandler = mContext.getString(R.string.two_dashes);
		// The text names a group chat for direct chats and a channel otherwise.
		String whatVisitorJoined = mContext.getString(isDirectChat ? R.string.group_chat : R.string.channel);

		boolean joined = (messageType & 0x8000) > 0;
		boolean left = (messageType & 0x10000) > 0;

		if (joined || left) {
			// If both the joined and left bits are set, joined wins.
			return mContext.getString(joined ? R.string.visitor_joined_this : R.string.visitor_left_this,
				authorHandler, whatVisitorJoined);
		}
		else if ((messageType & 0x20000) > 0) {
			// Direct chats use authorService as the name without the hashtag prefix; channels
			// format it with the prefix.
			String hashtag = isDirectChat ? authorService: mContext.getString(R.string.hashtag_prefix, authorService);
			return mContext.getString(R.string.visitor_renamed_channel, authorHandler, whatVisitorJoined, hashtag);
		}
		else if (messageType > 0) {
			// This branch reads the bundle, so callers reaching it must pass a non-null one.
			String email = additionalContentInfo.getString(ADDITIONAL_CONTENT_INFO_KEY_EMAIL);
			String phoneNumber = additionalContentInfo.getString(ADDITIONAL_CONTENT_INFO_KEY_PHONE);

			boolean hasEmail = (messageType & 0x10) > 0;
			boolean hasPhone = (messageType & 0x8) > 0;

			// Each value is passed only when its bit is set. For type 0x18 both the email and the
			// phone are passed; for 0x10 only the email.
			return mContext.getString(R.string.visitor_reveal_something, authorHandler,
				FlagHelper.getRevealedInformationFromFlag(mContext, messageType, hasEmail ? email : null,
					hasPhone ? phoneNumber : null));
		}
		return authorService;
	}

	/**
	 * Receives the message and true for hidden, or null and true when the fetch finds nothing or
	 * fails. A local cache hit gives the message with false.
	 */
	public interface MessageFetchListener {
		void onMessageFetched(TempAnonymousPostItem message, boolean messageHidden);
	}

	/**
	 * Holds the views of one row waiting on a shared reference-message fetch. They are updated only
	 * if the container's tag still matches.
	 */
	private static class DeferredFetchMessageViewReference {

		/**
		 * These views are compared by container tag and filled later by the fetch callbacks in
		 * fetchReferenceMessage.
		 */
		View mReferenceMessageContainer;
		ImageView mAttachmentView;
		View mAttachmentVideoIcon;
		TextView mMessageSenderView;
		View mContentContainer;
		TextView mMessageContentView;
		ProgressBar mProgressBar;

		private DeferredFetchMessageViewReference(View referenceMessageContainer, ImageView attachmentView,
		                                          View attachmentVideoIcon, TextView messageSenderView,
		                                          View contentContainer, TextView messageContentView, ProgressBar progressBar) {

			mReferenceMessageContainer = referenceMessageContainer;
			mAttachmentView = attachmentView;
			mAttachmentVideoIcon = attachmentVideoIcon;
			mMessageSenderView = messageSenderView;
			mContentContainer = contentContainer;
			mMessageContentView = messageContentView;
			mProgressBar = progressBar;
		}
	}
}
