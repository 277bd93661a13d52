/*
 * Shows recent device images and videos in a grid, loaded by a CursorLoader into
 * MediaSelectorAdapter, and reports each selection change to a MediaSelectorActionHandler, whose
 * count of selected attachments drives the limit checks. The handler must be set before use
 * because clicks, exit animations and selection all call it. Taps on the two action tiles start
 * camera or gallery flows whose results return through onActivityResult and reach the same
 * handleMediaSelection path as grid taps. Media added from outside before the adapter exists are
 * queued and replayed in configureGridView. The media query restarts whenever the fragment is
 * shown, after a storage permission check.
 */
package com.jalmetor.mask.message;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.jalmetor.library.core.fragments.SimpleDialogFragment;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.activities.BaseActivity;
import com.jalmetor.mask.helper.PermissionHelper;
import com.jalmetor.mask.objects.AttachmentResource;
import com.jalmetor.mask.util.FragmentUtil;
import com.jalmetor.mask.util.media.MediaUtil;
import com.jalmetor.mask.util.media.MediaUtilKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MediaSelectorFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Compared with the handler's count, not with the adapter's map.
     */
    public static final int MAX_SELECTED_MEDIA = 10;

    /**
     * Records whether the fragment was visible, so a restored instance reloads media.
     */
    private final String INSTANCE_SELECTOR_VISIBLE = "selector_visible";

    private GridView                   mGridView;
    private MediaSelectorAdapter       mMediaSelectorAdapter;
    private MediaSelectorActionHandler mMediaSelectorActionHandler;
    /**
     * Animator resource ids; 0 means the transition runs without animation.
     */
    private int mEnterAnimator;
    private int mExitAnimator;
    /**
     * True during long-press multi-select; while set, the first pick does not close the selector.
     */
    private boolean mMultiSelectionActive;

    private View mDismissalButton;

    /**
     * forceAddSelectedMedia calls that arrive before the adapter exists, each with its starting
     * size.
     */
    private List<Pair<AttachmentResource, Integer>> mDeferredForciblyAddedAttachments = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v     = inflater.inflate(R.layout.media_selector, container, false);
        mGridView = (GridView) v.findViewById(R.id.grid);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        configureViews(savedInstanceState);
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        int animator = enter ? mEnterAnimator : mExitAnimator;
        if (animator == 0) {
            // With no exit animator no animation end will fire, so onDismissed is called at once.
            if (!enter) mMediaSelectorActionHandler.onDismissed();
            return null;
        }

        Animator anim = AnimatorInflater.loadAnimator(getActivity(), animator);

        // On exit, onDismissed waits until the animation has finished.
        if (anim != null && !enter) {
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mMediaSelectorActionHandler.onDismissed();
                }
            });
        }

        return anim;
    }

    private void configureViews(Bundle bundle) {
        mDismissalButton = getView().findViewById(R.id.ex);
        mDismissalButton.setOnClickListener(v -> {
            mMediaSelectorActionHandler.onXButtonPressed();
            // Closing the selector ends multi-select mode.
            mMultiSelectionActive = false;
        });

        configureGridView();

        // Reloads only if the fragment was visible; a hidden one reloads later through
        // onHiddenChanged.
        if (bundle != null && bundle.getBoolean(INSTANCE_SELECTOR_VISIBLE)) {
            refreshCursor(true);
        }
    }

    private void configureGridView() {
        // Starts with a null cursor, showing just the two action tiles until onLoadFinished
        // supplies data.
        mMediaSelectorAdapter = new MediaSelectorAdapter(getActivity(), null, 0);
        mGridView.setAdapter(mMediaSelectorAdapter);

        // Replays queued adds now that the adapter exists; clearing afterwards stops them being
        // applied again.
        for (Pair<AttachmentResource, Integer> forceAddedAttachment : mDeferredForciblyAddedAttachments) {
            forceAddSelectedMedia(forceAddedAttachment.first, forceAddedAttachment.second);
        }
        mDeferredForciblyAddedAttachments.clear();

        mGridView.setOnItemClickListener((parent, view, position, id) -> {
            int count = mMediaSelectorActionHandler.getSelectedMediaCount();
            // At the limit only the action tiles are blocked here; media tiles go on to
            // selectMedia, which still lets selected items be removed.
            if (count == MAX_SELECTED_MEDIA && (position == 0 || position == 1)) {
                Toast.makeText(getActivity(), R.string.you_can_only_select_a_maximum_of_ten_attachments, Toast.LENGTH_LONG).show();
            } else if (position == 0) {
                showOpenCameraDialog();
            } else if (position == 1) {
                MediaUtil.launchMediaIntentIfPermissable((BaseActivity)getActivity(), this, 1006);
                // Closes the selector through the X button's listener, which also resets
                // multi-select.
                mDismissalButton.performClick();
            }else {
                selectMedia(position);
            }
        });
        mGridView.setOnItemLongClickListener((parent, view, position, id) -> {
            // Returning false leaves long presses on the action tiles unconsumed.
            if (position == 0 || position == 1) return false;
            // Set before selectMedia so handleMediaSelection does not close the selector on this
            // first pick.
            mMultiSelectionActive = true;
            selectMedia(position);
            return true;
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshCursor(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(INSTANCE_SELECTOR_VISIBLE, !isHidden());
    }

    private void showOpenCameraDialog() {
        SimpleDialogFragment dialogFragment = new SimpleDialogFragment();
        // Dialog item 0 and item 1 each launch with their own request code.
        dialogFragment.setItems(R.array.open_camera, (DialogInterface.OnClickListener) (dialog, which) -> {
            switch (which) {
                case 0:
                    MediaUtil.launchMediaIntentIfPermissable((BaseActivity)getActivity(), this, 1002);
                    break;
                case 1:
                    MediaUtil.launchMediaIntentIfPermissable((BaseActivity)getActivity(), this, 1003);
                    break;
            }
        });
        dialogFragment.show(getFragmentManager(), "dialog_open_camera");
    }

    /**
     * Takes a grid position; the adapter methods apply the -2 offset.
     */
    private void selectMedia(int position) {
        int count                 = mMediaSelectorActionHandler.getSelectedMediaCount();
        Uri uri                   = mMediaSelectorAdapter.getUri(position);
        boolean isVideo           = mMediaSelectorAdapter.getMediaType(position) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        final AttachmentResource attachmentResource = new AttachmentResource(uri, isVideo ? 2 : 1);
        if (attachmentResource.isVideo()) {
            attachmentResource.addDurationMetadata(mMediaSelectorAdapter.getMediaDuration(position));
        }

        // Example: with 10 selected, tapping an unselected tile shows the toast, while tapping a
        // selected one goes through and deselects it.
        if (count == MAX_SELECTED_MEDIA && !mMediaSelectorAdapter.isSelected(uri)) {
            Toast.makeText(getActivity(), R.string.you_can_only_select_a_maximum_of_ten_attachments, Toast.LENGTH_LONG).show();
        } else {
           handleMediaSelection(attachmentResource);
        }
    }

    private void handleMediaSelection(final AttachmentResource attachmentResource) {
        int count    = mMediaSelectorActionHandler.getSelectedMediaCount();
        // The handler's count is the starting size, so a new item is numbered count + 1.
        boolean add = mMediaSelectorAdapter.updateSelectedMedia(attachmentResource.getUri(), count);
        mMediaSelectorActionHandler.onMediaSelectionChange(attachmentResource, add, mMultiSelectionActive);
        // Read after the handler has processed the change, so it reflects the add or removal.
        int newCount  = mMediaSelectorActionHandler.getSelectedMediaCount();

        // In single-select mode the first pick closes the selector; in multi-select, dropping to
        // zero selected leaves that mode.
        if (!mMultiSelectionActive && count == 0 && newCount == 1) {
            mMediaSelectorActionHandler.onXButtonPressed();
        } else if (newCount == 0 && mMultiSelectionActive) {
            mMultiSelectionActive = false;
        }
    }

    private void refreshCursor(boolean checkPermissions) {
        // May be reached from a permission callback after the fragment has detached.
        if (getActivity() == null) return;
        // With checkPermissions the load is deferred to the permission callback, which re-enters
        // with false to restart the loader.
        if (checkPermissions) {
            ((BaseActivity)getActivity()).checkForPermission(new PermissionHelper.PermissionRequestObject(Manifest.permission.READ_EXTERNAL_STORAGE, null, granted -> refreshCursor(false)));
        } else {
            // Restarting rather than reusing the loader queries again, so newly added media
            // appear.
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    public void setMediaSelectorActionHandler(MediaSelectorActionHandler mediaSelectorActionHandler) {
        mMediaSelectorActionHandler = mediaSelectorActionHandler;
    }

    /**
     * Already selected URIs are left alone, because updateSelectedMedia would otherwise toggle
     * them off.
     */
    public void forceAddSelectedMedia(AttachmentResource attachmentResource, int startingSize) {
        if (mMediaSelectorAdapter == null) {
            mDeferredForciblyAddedAttachments.add(Pair.create(attachmentResource, startingSize));
        } else {
            Uri uri = attachmentResource.getUri();
            if (!mMediaSelectorAdapter.isSelected(uri)) {
                mMediaSelectorAdapter.updateSelectedMedia(uri, startingSize);
            }
        }
    }

    /**
     * Needs the adapter, so configureGridView must have run first.
     */
    public void removeSelectedMedia(AttachmentResource attachmentResource) {
        mMediaSelectorAdapter.removeSelectedMedia(attachmentResource.getUri());
    }

    public void clearSelectedMedia() {
        // Does nothing before configureGridView has created the adapter.
        if (mMediaSelectorAdapter != null) {
            mMediaSelectorAdapter.removeAllSelectedMedia();
        }
    }

    public void setEnterAndExitAnimators(int enterResId, int exitResId) {
        // onCreateAnimator loads these values; a result of 0 makes that transition unanimated.
        mEnterAnimator = FragmentUtil.createBatterySaverCompatibleAnimation(enterResId);
        mExitAnimator  = FragmentUtil.createBatterySaverCompatibleAnimation(exitResId);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Builds a selection matching image or video media types; Locale.US keeps the formatted
        // numbers in ASCII digits.
        String mimeTypeSelection = String.format(Locale.US, "%s = %s OR %s = %s",
                MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);

        // The projection supplies the columns bindView and the adapter read; newest first by
        // DATE_ADDED, so the 22 tiles are the latest additions.
        return new CursorLoader(getActivity(),
                                MediaStore.Files.getContentUri("external"),
                                new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DURATION},
                                mimeTypeSelection, null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves closing the old cursor to the loader.
        mMediaSelectorAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        mMediaSelectorAdapter.swapCursor(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results are ignored.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case Constants.REQ_CODE_RECORD_VIDEO:
            case Constants.REQ_CODE_SNAP_PICTURE:
                retrieveCreateMediaUri(intent);
                break;
            case Constants.REQ_CODE_GALLERY_CHOOSE:
                // Null when the picked item cannot be resolved to a usable media path.
                Uri galleryUri = MediaUtil.getMediaPath(getActivity(), intent.getData(), true);
                if (galleryUri == null) {
                    Toast.makeText(getActivity(), R.string.error_invalid_file_format, Toast.LENGTH_LONG).show();
                    return;
                }
                final AttachmentResource attachmentResource = new AttachmentResource(galleryUri);
                if (attachmentResource.isVideo()) {
                    // Video duration is read asynchronously; when the callback supplies a URI, a
                    // copy with that URI replaces the resource. Returning null satisfies the
                    // Kotlin function type.
                    MediaUtilKt.getMediaDuration(galleryUri, (mediaDuration, uri) -> {
                        AttachmentResource resource;

                        if (uri != null) {
                            resource = attachmentResource.copy(uri, attachmentResource.getAttachmentType());
                        } else {
                            resource = attachmentResource;
                        }

                        resource.addDurationMetadata(mediaDuration);
                        handleGallerySelectionIfNotSelected(resource);
                        return null;
                    });
                } else {
                    handleGallerySelectionIfNotSelected(attachmentResource);
                }
                break;
        }
    }

    private void handleGallerySelectionIfNotSelected(final AttachmentResource attachmentResource) {
        // Posting to the decor view runs the selection on the UI thread; the check stops a repeat
        // gallery pick from toggling an item off.
        getActivity().getWindow().getDecorView().post(() -> {
            if (!mMediaSelectorAdapter.isSelected(attachmentResource.getUri())) {
                handleMediaSelection(attachmentResource);
            }
        });
    }

    private void retrieveCreateMediaUri(Intent intent) {
        MediaUtil.retrieveAttachmentResourceFromIntent(intent, true, attachmentResource -> {
            if (attachmentResource != null) {
                // Camera results are posted to the UI thread the same way, but without the
                // already-selected check.
                getActivity().getWindow().getDecorView().post(() -> handleMediaSelection(attachmentResource));
            }
        });
    }

    /**
     * Implemented by the host, which owns the selected-attachment count and reacts to selection, X
     * presses and dismissal.
     */
    public interface MediaSelectorActionHandler {
        void onMediaSelectionChange(AttachmentResource uri, boolean added, boolean multiselect);
        void onXButtonPressed();
        void onDismissed();
        int getSelectedMediaCount();
    }
}
