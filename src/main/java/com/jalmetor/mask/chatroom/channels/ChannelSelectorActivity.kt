/*
 * Turns an incoming share of text, an image, a video or several streams into an intent for
 * MainActivity, then lets the user choose the channel that receives it. A toolbar dropdown picks
 * the place, and a cursor loader lists that place's channels, filtered by the search query.
 * Tapping a channel puts it into the forward intent and launches it, but only after every shared
 * video has had its duration read asynchronously. The handlers share intentToLaunch,
 * pendingProcessingVideos, selectedCheckIn and currentQuery. onCreate must build the toolbar popup
 * and the list adapter before the first loader restart.
 */
package com.jalmetor.mask.chatroom.channels

import android.app.LoaderManager
import android.content.Intent
import android.content.Loader
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView.OnItemClickListener
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar

import com.jalmetor.mask.MainActivity
import com.jalmetor.mask.R
import com.jalmetor.mask.ThemeManager
import com.jalmetor.mask.activities.ChildActivity
import com.jalmetor.mask.chatroom.SubtitleModifier
import com.jalmetor.mask.database.CursorLoader
import com.jalmetor.mask.database.DatabaseManager
import com.jalmetor.mask.database.objects.Channel
import com.jalmetor.mask.guide.WalkthroughManager
import com.jalmetor.mask.location.PlaceHelper
import com.jalmetor.mask.location.PlaceManager
import com.jalmetor.mask.location.PlacePopupWindow
import com.jalmetor.mask.objects.AttachmentResource
import com.jalmetor.mask.objects.TempChannel
import com.jalmetor.mask.objects.TempCheckIn
import com.jalmetor.mask.util.ActivityUtil
import com.jalmetor.mask.util.media.MediaUtilKt.getMediaDuration
import com.jalmetor.mask.widgets.DropdownSubtitlePresenter

import java.io.Serializable

/**
 * The activity is its own callback for loader id 0, the only loader it uses. Each restart re-runs
 * the query with the current selectedCheckIn and currentQuery.
 */
class ChannelSelectorActivity : ChildActivity(), SubtitleModifier, LoaderManager.LoaderCallbacks<Cursor> {
    private val dbManager = DatabaseManager.getInstance()

    /**
     * Null when the incoming intent cannot be shared, in which case onCreate finishes. When a row
     * is tapped it gains the channel extra, and the video callbacks check for that extra to decide
     * whether to launch on their own.
     */
    internal var intentToLaunch: Intent? = null
    /**
     * Counts videos whose duration lookup is still running. It goes up before each async call and
     * down in that call's callback, and sharing is only allowed at zero.
     */
    internal var pendingProcessingVideos = 0

    private val subtitlePresenter : DropdownSubtitlePresenter
    private var adapter : ChannelSelectorAdapter? = null
    /**
     * Set only by a place change and cleared by the next finished load, so typing a search query
     * never moves the list back to the top.
     */
    private var shouldScrollToTopAfterLoad = false

    private lateinit var placePopupWindow : PlacePopupWindow

    /**
     * Falls back to the anywhere place when no place is selected. It can still be null, and then
     * the subtitle shows the no-chatrooms title and the loader returns no cursor.
     */
    private var selectedCheckIn : TempCheckIn? =
            PlaceHelper.getSelectedPlace() ?: PlaceManager.getInstance().anywherePlace

    private lateinit var listView : ListView
    private lateinit var emptyViewSubtitleOne : TextView
    private lateinit var toolbar : Toolbar

    private var searchView : SearchView? = null
    /**
     * Volatile because the query listener writes it on the main thread while loadInBackground
     * reads it on the loader's thread.
     */
    @Volatile private var currentQuery = ""

    init {
        subtitlePresenter = DropdownSubtitlePresenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Checked before setContentView, so an intent that cannot be shared finishes the activity
        // without inflating the layout.
        if (!canShare()) {
            finish()
            return
        }

        setContentView(R.layout.channel_selector)
        listView = findViewById(android.R.id.list)

        // Order matters: configureToolbar creates placePopupWindow, which
        // updateListForCheckInSelectionChange uses, and configureListView sets the adapter and the
        // empty-view subtitle that onLoadFinished touches.
        configureToolbar()
        configureActionBar()
        configureListView()

        updateListForCheckInSelectionChange(selectedCheckIn)

        startProcessingSharedVideosIfNecessary()
    }

    private fun canShare() : Boolean {
        // Side effect: stores the forward intent that the rest of the activity reads and extends.
        intentToLaunch = createIntentToLaunchIfPossible()

        if (intentToLaunch == null) {
            Toast.makeText(this, R.string.error_content_cannot_be_shared_through_mask,
                    Toast.LENGTH_LONG).show()
            return false
        } else if (WalkthroughManager.getInstance().isWalkthroughActive(
                WalkthroughManager.MAIN_TOOLTIP, true)) {
            Toast.makeText(this, R.string.error_content_cannot_be_shared_while_tour_is_open,
                    Toast.LENGTH_LONG).show()
            return false
        }

        return true
    }

    private fun configureToolbar() {
        toolbar = findViewById(R.id.toolbar)
        toolbar.setOnClickListener {
            // searchView stays null until the delayed menu setup runs, so before that a tap always
            // opens the dropdown. After that, it opens only while the search box is collapsed.
            if ((null == searchView || searchView!!.isIconified) && !placePopupWindow.isShowing) {
                placePopupWindow.showDropDown()
            }
        }

        // The click lambda above reads placePopupWindow only when it runs, so assigning the window
        // after registering the listener is fine.
        placePopupWindow = object : PlacePopupWindow(this, toolbar,
                2) {
            override fun shouldDisplayCheckmark(tempPlace : TempCheckIn?) : Boolean {
                // Marks the row that matches the current selection, so the checkmark follows each
                // later selection change.
                return PlaceHelper.areTempPlacesEqual(tempPlace, selectedCheckIn)
            }
        }

        placePopupWindow.setOnItemClickListener(OnItemClickListener {
            _, _, position, _ ->
            updateInterfaceForCheckInSelectionChange(placePopupWindow.getTempPlace(position))
        })

        placePopupWindow.setFooterClickListener(object : PlacePopupWindow.FooterClickListener {
            override fun onAnywhereClicked() {
                updateInterfaceForCheckInSelectionChange(
                        PlaceManager.getInstance().anywherePlace)
            }
        })
    }

    private fun configureActionBar() {
        setTitle(R.string.share_with_ellipses_title)
    }

    private fun configureListView() {
        listView.emptyView = configureAndReturnEmptyView()

        adapter = ChannelSelectorAdapter(this)
        listView.adapter = adapter

        listView.setOnItemClickListener(OnItemClickListener {
            _, _, position, _ ->

            val channel = adapter?.retrieveChannel(position) ?: return@OnItemClickListener

            // Finally, launch the activity to share
            intentToLaunch?.putExtra("com.jalmetor.mask.EXTRA_CHANNEL", TempChannel(channel))
            // The channel extra is already set, so if videos are still pending, the last video
            // callback can launch without another tap.
            launchChannelForSharing()
        })
    }

    internal fun launchChannelForSharing() {
        // With pending videos only a toast appears. The activity stays open and the video callback
        // launches once the count reaches zero.
        if (pendingProcessingVideos == 0) {
            // All videos are processed, we can share the channel
            startActivity(intentToLaunch)
            finish()
        } else {
            Toast.makeText(this, R.string.still_processing_videos,
                    Toast.LENGTH_LONG).show()
        }
    }

    private fun configureAndReturnEmptyView() : View {
        // The getResourceId and getColor indexes below follow the order of this attribute array.
        val attributes = theme.obtainStyledAttributes(intArrayOf(R.attr.channelsEmptyIcon,
                R.attr.textColorTierThree, R.attr.textColorTierFour))
        val emptyView = findViewById<View>(R.id.empty)
        (emptyView.findViewById<View>(R.id.icon) as ImageView).setImageResource(attributes
                .getResourceId(0, 0))
        emptyViewSubtitleOne = emptyView.findViewById<View>(R.id.subtitle_1) as TextView
        emptyViewSubtitleOne.setTextColor(attributes.getColor(1, 0))
        updateEmptyViewSubtitlesIfNeeded()
        // Recycled only after both values have been read from the typed array.
        attributes.recycle()

        return emptyView
    }

    private fun updateEmptyViewSubtitlesIfNeeded() {
        // A null selection passes a null identifier, and the result decides between conversation
        // and channel wording.
        val isAnywhereSelected = PlaceHelper.isAnywherePlaceIdentifier(selectedCheckIn?.
                identifier)

        emptyViewSubtitleOne.setText(if (isAnywhereSelected)
            R.string.no_conversations_to_display else R.string.no_channels_to_display)
    }

    private fun initSearch(item : MenuItem) {
        searchView = item.actionView as SearchView
        searchView?.queryHint = appropriateSearchQueryHint()

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query : String?) : Boolean {
                // Returning false leaves submit handling to SearchView's default behaviour.
                return false
            }

            override fun onQueryTextChange(newText : String?) : Boolean {
                // Every keystroke restarts the loader. A null text becomes empty, which
                // loadInBackground treats as no filter.
                currentQuery = newText ?: ""
                loaderManager.restartLoader(0, null, this@ChannelSelectorActivity)
                return true
            }
        })
    }

    private fun appropriateSearchQueryHint() : String {
        return getString(if (PlaceHelper.isAnywherePlaceIdentifier(selectedCheckIn?.identifier))
            R.string.find_conversations else R.string.find_channels)
    }

    private fun scrollListViewToTopIfNeeded() {
        if (shouldScrollToTopAfterLoad) {
            // Cleared before posting, so each place change scrolls at most once.
            shouldScrollToTopAfterLoad = false

            // Posted so the selection is applied after the list has been laid out
            listView.post(object : Runnable {
                override fun run() {
                    listView.setSelection(0)
                }
            })
        }
    }

    private fun updateInterfaceForCheckInSelectionChange(tempCheckIn : TempCheckIn?) {
        // Set before the loader restart, so the onLoadFinished that follows scrolls the list to
        // the top.
        shouldScrollToTopAfterLoad = true
        selectedCheckIn = tempCheckIn

        updateListForCheckInSelectionChange(tempCheckIn)

        // The hint wording depends on whether the anywhere place is selected, so it is refreshed
        // with every selection.
        searchView?.queryHint = appropriateSearchQueryHint()
    }

    private fun updateListForCheckInSelectionChange(selectedCheckIn : TempCheckIn?) {
        // A null selection shows a plain subtitle with no dropdown marker, but the loader still
        // restarts.
        if (selectedCheckIn != null) {
            updateSubtitle(PlaceHelper.getPlaceNameForChat(selectedCheckIn), true)
        } else {
            updateSubtitle(getString(R.string.no_chatrooms_available_title), false)
        }

        // Refresh the places offered by the placePopupWindow
        placePopupWindow.updateAvailablePlaces(PlaceHelper.getAllCurrentPlaces(true))

        // Reload the channel list
        loaderManager.restartLoader(0, null, this)
    }

    private fun createIntentToLaunchIfPossible() : Intent? {
        val intentToLaunch = Intent(this, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // Any action other than a single or multiple send falls through and returns null.
        when (intent?.action) {
            Intent.ACTION_SEND -> {
                // Plain text copies only EXTRA_TEXT, so a text share with no text yields no extras
                // and returns null.
                if ("text/plain" == intent.type) {
                    intent.getStringExtra(Intent.EXTRA_TEXT)?.let {
                        intentToLaunch.putExtra(Intent.EXTRA_TEXT, it)
                    }
                } else if (intent.type?.startsWith("image/") == true) {
                    populateIntentWithAttachmentResource(intent, intentToLaunch, 1)
                } else if (intent.type?.startsWith("video/") == true) {
                    populateIntentWithAttachmentResource(intent, intentToLaunch, 2)
                }

                // For example, an image share with a caption but a stream that is not a Uri still
                // returns the intent, because the caption alone counts.
                return if (intentToLaunch.hasExtra(Intent.EXTRA_TEXT) ||
                        intentToLaunch.hasExtra(Intent.EXTRA_STREAM))
                    intentToLaunch
                else
                    null
            }

            Intent.ACTION_SEND_MULTIPLE -> {
                // Only the first text entry is forwarded.
                intent.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT)?.let {
                    if (it.isNotEmpty())
                        intentToLaunch.putExtra(Intent.EXTRA_TEXT, it[0])
                }

                intent.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)?.let {
                    // Each stream is cast to Uri and wrapped with the single-argument
                    // AttachmentResource constructor, which passes no type value.
                    intentToLaunch.putExtra(Intent.EXTRA_STREAM,
                            ArrayList(it.map {
                                AttachmentResource(it as Uri)
                            }) as Serializable)
                }

                // Unlike a single send, text alone is not enough here: without streams the share
                // is refused.
                return if (intentToLaunch.hasExtra(Intent.EXTRA_STREAM))
                    intentToLaunch
                else
                    null
            }
        }

        return null
    }

    private fun populateIntentWithAttachmentResource(currentIntent : Intent,
                                                     intentToLaunch : Intent, type : Int) {
        // A caption sent with the media is forwarded alongside it.
        currentIntent.getStringExtra(Intent.EXTRA_TEXT)?.let {
            intentToLaunch.putExtra(Intent.EXTRA_TEXT, it)
        }

        (currentIntent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)?.let {
            // Wrapped in a one-element list, so later code reads EXTRA_STREAM as a list whether
            // the share was single or multiple.
            intentToLaunch.putExtra(Intent.EXTRA_STREAM, arrayListOf(AttachmentResource(it, type)) as Serializable)
        }
    }

    private fun startProcessingSharedVideosIfNecessary() {
        // Works on the list stored in intentToLaunch, so replacing element i changes what gets
        // forwarded.
        intentToLaunch?.getParcelableArrayListExtra<Parcelable>(Intent.EXTRA_STREAM)?.let {
            for ((i, resource) in (it as ArrayList<AttachmentResource>).withIndex()) {
                if (resource.isVideo) {
                    // Incremented before the async call, so a quick callback cannot drop the count
                    // to zero while later videos are still unqueued.
                    pendingProcessingVideos++

                    getMediaDuration(resource.uri, { duration, newUri ->
                        val newAttachmentResource = newUri?.let { resource.copy(newUri) } ?: resource
                        newAttachmentResource.addDurationMetadata(duration)

                        if (newUri != null) {
                            // Only a copy needs writing back, because the original resource was
                            // already changed in place.
                            it[i] = newAttachmentResource
                        }

                        pendingProcessingVideos--

                        if (pendingProcessingVideos == 0 &&
                                intentToLaunch?.hasExtra("com.jalmetor.mask.EXTRA_CHANNEL") == true) {
                            launchChannelForSharing()
                        }
                    })
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu : Menu?) : Boolean {
        menuInflater.inflate(R.menu.search, menu)

        // Search setup waits 250 ms and is skipped if the activity is gone by then.
        window.decorView.postDelayed({
            if (ActivityUtil.isActivityPresent(this@ChannelSelectorActivity)) {
                menu?.findItem(R.id.search)?.let { initSearch(it) }
            }
        }, 250)

        return true
    }

    override fun onPrepareOptionsMenu(menu : Menu) : Boolean {
        // Re-applies the dropdown marker after the same delay, for the current selection.
        window.decorView.postDelayed({ markAsDropdown(selectedCheckIn != null) }, 250)

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onBackPressed() {
        // Back closes an open place dropdown before it leaves the activity.
        if (placePopupWindow.isShowing) {
            placePopupWindow.dismissDropDown()
        } else {
            super.onBackPressed()
        }
    }

    override fun updateSubtitle(subtitle : String?, dropdown : Boolean) {
        subtitlePresenter.subtitle = subtitle
        markAsDropdown(dropdown)
    }

    override fun markAsDropdown(dropdown : Boolean) {
        // Draws the subtitle stored in the presenter onto the toolbar.
        subtitlePresenter.presentSubtitle(toolbar, dropdown)
    }

    override fun onCreateLoader(id : Int, args : Bundle?) : Loader<Cursor> {
        return object : CursorLoader(this@ChannelSelectorActivity, dbManager, "channel") {
            override fun loadInBackground() : Cursor? {
                // A null selection gives a null cursor. An empty query lists the channels of
                // interest, and any other query switches to matching.
                return selectedCheckIn?.let {
                    if (TextUtils.isEmpty(currentQuery))
                        Channel.getAllChatroomChannelsOfInterestCursor(it,
                                false)
                    else
                        Channel.getAllMatchingChannelsCursor(currentQuery,
                                it, false, listOf(2), null)
                }
            }
        }
    }

    override fun onLoadFinished(loader : Loader<Cursor>?, data : Cursor?) {
        // The ListView shows the empty view on its own when the new cursor has no rows.
        adapter?.swapCursor(data)
        updateEmptyViewSubtitlesIfNeeded()
        scrollListViewToTopIfNeeded()
    }

    override fun onLoaderReset(loader : Loader<Cursor>?) {
        // Drops the adapter's cursor when the loader resets.
        adapter?.swapCursor(null)
        updateEmptyViewSubtitlesIfNeeded()
    }

    override fun getTheme(themeName : String?) : Int {
        return ThemeManager.getInstance().getTheme(themeName, true)
    }

    override fun isThemed() : Boolean {
        return true
    }
}
