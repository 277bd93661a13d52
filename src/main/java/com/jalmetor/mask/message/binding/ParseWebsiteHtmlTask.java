/*
 * Parses OpenGraph data from the first string argument on a background thread, then, on the main
 * thread, hands the result to the MessageBinder to fill a message's website preview views and
 * reports it to an optional listener. The caller builds it with the message id, binder and views,
 * and can set the previous OpenGraph object and the listener before executing it. The binder and
 * every view are held through weak references, so a pending task does not keep them alive.
 */
package com.jalmetor.mask.message.binding;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalmetor.mask.R;
import com.jalmetor.mask.net.OpenGraphParser;
import com.jalmetor.mask.objects.OpenGraphObject;

import java.lang.ref.WeakReference;

/** Parse the OpenGraph out of the HTML from a website as a background task.
 */
public class ParseWebsiteHtmlTask extends AsyncTask<String, Void, OpenGraphObject> {

    private WeakReference<MessageBinder> mBinder;
    private WeakReference<View> mWebsiteContentContainer;
    private WeakReference<ImageView> mImage;
    private WeakReference<View> mPlayButton;
    private WeakReference<TextView> mTitle;
    private WeakReference<TextView> mDescription;
    private WeakReference<ImageView> mFavIcon;
    private WeakReference<TextView> mUrl;
    private long mMessageId;
    /**
     * The earlier result, if any: it is passed to the parser and, when set, makes a result with a
     * recoverable error leave the views and listener untouched.
     */
    private OpenGraphObject mCurrentOpenGraphObject;
    /**
     * Stays null until setListener is called, which is why onPostExecute checks the reference
     * itself before calling get().
     */
    private WeakReference<ParseWebsiteHtmlListener> mListener;

    ParseWebsiteHtmlTask(long messageId, MessageBinder binder, View websiteContentContainer,
                  ImageView image, View playButton, TextView title, TextView description,
                  ImageView favIcon, TextView url) {
        mMessageId = messageId;
        mBinder = new WeakReference<>(binder);
        mWebsiteContentContainer = new WeakReference<>(websiteContentContainer);
        mImage = new WeakReference<>(image);
        mPlayButton = new WeakReference<>(playButton);
        mTitle = new WeakReference<>(title);
        mDescription = new WeakReference<>(description);
        mFavIcon = new WeakReference<>(favIcon);
        mUrl = new WeakReference<>(url);
    }

    /**
     * Must be called before execute, because doInBackground reads this field on the worker thread.
     */
    void setCurrentOpenGraphObject(OpenGraphObject currentOpenGraphObject) {
        mCurrentOpenGraphObject = currentOpenGraphObject;
    }

    void setListener(ParseWebsiteHtmlListener listener) {
        mListener = new WeakReference<>(listener);
    }

    @Override
    protected OpenGraphObject doInBackground(String... strings) {
        // Only the first argument is used, so executing with no arguments throws
        // ArrayIndexOutOfBoundsException.
        return OpenGraphParser.getInstance().getOpenGraphObject(strings[0], mCurrentOpenGraphObject);
    }

    @Override
    protected void onPostExecute(OpenGraphObject openGraphObject) {
        // if it contains a recoverable error, and we already have an OG object,
        // then just use the old one - no changes
        boolean shouldPopulate = !(mCurrentOpenGraphObject != null && openGraphObject.containsRecoverableError());

        // The tag check skips populating when the container has since been tagged with another
        // task, so an older result cannot overwrite a newer one.
        if(shouldPopulate && mBinder.get() != null && mWebsiteContentContainer.get() != null &&
                mWebsiteContentContainer.get().getTag(R.id.view_to_async_task) == this) {
            mBinder.get().populateWebsiteContentContainer(openGraphObject,
                    mWebsiteContentContainer.get(), mImage.get(), mPlayButton.get(), mTitle.get(),
                    mDescription.get(), mFavIcon.get(), mUrl.get());
        }

        // Send the parsed result back to the listener, if one is set
        if (shouldPopulate && mListener != null && mListener.get() != null) {
            mListener.get().onHtmlParsed(mMessageId, openGraphObject);
        }

    }

    public interface ParseWebsiteHtmlListener {
        void onHtmlParsed(long messageId, OpenGraphObject ogObject);
    }
}
