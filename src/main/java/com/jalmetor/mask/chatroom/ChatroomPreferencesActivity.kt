/*
 * Shows three per-chatroom options as a checkbox list and sends only the ones the user changed to
 * the server when they save. onCreate reads the stored values into the initial fields and then
 * builds one ChatroomPreference row for each option from them. Tapping a row flips both its
 * checkbox and the row's value. On save, the mapping getter compares rows 0, 1 and 2 with the
 * initial fields by position, so the row order in configureRecyclerView must match it. The
 * activity closes right after the request is started, without waiting for a reply.
 */
package com.jalmetor.mask.chatroom

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.jalmetor.mask.Application
import com.jalmetor.mask.Constants
import com.jalmetor.mask.R
import com.jalmetor.mask.ThemeManager
import com.jalmetor.mask.activities.ChildActivity
import com.jalmetor.mask.net.EntitySettingRetrofitClient
import com.jalmetor.mask.net.RetrofitResponseHandlers
import com.jalmetor.mask.settings.ServerSettingsConverter
import org.json.JSONObject

/**
 * Allows the user to modify their per-chatroom preferences.
 * Contains three options: display chatroom notifications, show message read receipts, and display profile pictures in chat.
 */
class ChatroomPreferencesActivity : ChildActivity() {

    // original values of each preference (before any modification by the user)
    private var initialNotificationSetting = true
    private var initialDisplayReadReceiptSetting = true
    private var initialDisplayProfilePictureInChat = false

    private lateinit var adapter: ChatroomPreferencesAdapter
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setting_recycleview_selector)
        // This must run before configureRecyclerView, which reads the initial fields to seed each
        // row's value.
        loadInitialPreferences()
        configureRecyclerView()
    }

    private fun loadInitialPreferences() {
        val app = Application.get()
        // The stored string, which defaults to "all_notifications", is converted to the server's
        // numeric form. Any result other than ON, not just an explicit off, leaves notifications
        // counted as disabled.
        val preferenceValue = ServerSettingsConverter.convertToServerSettingsValue(
            app.preferences.getString(
                "chatroom_notification_settings",
                "all_notifications"
            )
        )
        // server value 2 means all notifications are enabled
        initialNotificationSetting = preferenceValue == Constants.ServerNotificationSettings.Value.ON
        initialDisplayReadReceiptSetting = app.preferences.getBoolean("display_read_receipt", true)
        initialDisplayProfilePictureInChat =
            app.preferences.getBoolean("display_profile_picture_in_chat", false)
    }

    /**
     * Configure the RecyclerView to display the list of chatroom preferences.
     * Displays a title and description for each option as well as a checkbox which indicates its current state.
     */
    private fun configureRecyclerView() {
        recyclerView = findViewById(R.id.recyclerview)
        val preferences = listOf(
            ChatroomPreference(
                getString(R.string.chatroom_notifications_title),
                getString(R.string.turning_chatroom_notifications_off_will_disable_notifications_for_every_channel),
                initialNotificationSetting
            ),
            ChatroomPreference(
                getString(R.string.enable_read_receipts_title),
                getString(R.string.enable_read_receipts_desc),
                initialDisplayReadReceiptSetting
            ),
            ChatroomPreference(
                getString(R.string.display_profile_picture_in_chat_title),
                getString(R.string.display_profile_picture_in_chat_desc),
                initialDisplayProfilePictureInChat
            )
        )
        // toggle the checkbox when the user taps anywhere on the preference's row
        val preferenceClicked = View.OnClickListener {
            // The listener is attached to each row's itemView, so the clicked view is the child
            // view itself and maps straight to its holder.
            val holder =
                recyclerView.getChildViewHolder(it) as ChatroomPreferencesAdapter.ChatroomPreferencesViewHolder
            // toggle the checkbox state
            holder.checkbox.toggle()
            // update the value in the list which backs the RecyclerView
            adapter.getItem(holder.adapterPosition).value = !adapter.getItem(holder.adapterPosition).value
        }
        adapter = ChatroomPreferencesAdapter(preferences, preferenceClicked)
        recyclerView.adapter = adapter
    }

    /**
     * The adapter holds the same ChatroomPreference objects that mapping later reads, so values
     * flipped by row taps are seen there directly.
     */
    private inner class ChatroomPreferencesAdapter(
        val preferences: List<ChatroomPreference>,
        val clickListener: View.OnClickListener
    ) : RecyclerView.Adapter<ChatroomPreferencesAdapter.ChatroomPreferencesViewHolder>() {

        override fun getItemCount() = preferences.size

        fun getItem(position: Int): ChatroomPreference {
            return preferences[position]
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ChatroomPreferencesViewHolder {
            // Inflating with a null parent means the layout params declared on the row's root in
            // XML are not applied.
            @SuppressLint("InflateParams") val root =
                View.inflate(this@ChatroomPreferencesActivity, R.layout.settings_list_item, null)
            val holder = ChatroomPreferencesViewHolder(root)
            holder.itemView.setOnClickListener(clickListener)
            holder.checkbox.visibility = View.VISIBLE
            // The checkbox does not handle taps on its own. This leaves the row listener as the
            // one place that changes both the checkbox and the backing value, so the two cannot
            // drift apart.
            holder.checkbox.isClickable = false
            return holder
        }

        override fun onBindViewHolder(holder: ChatroomPreferencesViewHolder, position: Int) {
            val chatroomPreference = getItem(position)
            holder.title.text = chatroomPreference.title
            holder.checkbox.isChecked = chatroomPreference.value
            val description = chatroomPreference.description
            // Both branches set the visibility because holders are recycled. A row without a
            // description must hide a subtitle that an earlier binding left visible.
            if (description != null) {
                holder.subtitle.text = description
                holder.subtitle.visibility = View.VISIBLE
            } else {
                holder.subtitle.visibility = View.GONE
            }
        }

        inner class ChatroomPreferencesViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

            val title: TextView = itemView.findViewById(R.id.text)
            val checkbox: CheckBox = itemView.findViewById(R.id.checkbox)
            val subtitle: TextView = itemView.findViewById(R.id.fine_print)
        }
    }

    private data class ChatroomPreference(
        val title: String,
        val description: String?,
        var value: Boolean
    )

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.save, menu)
        return true
    }

    fun onSaveClicked(item: MenuItem) {
        // The mapping is built fresh from the current row values. It is empty when every row still
        // matches its initial value, and then no request is sent.
        val changesMapping = mapping
        if (changesMapping.isNotEmpty()) {
            EntitySettingRetrofitClient.getInstance().updateSettings(
                changesMapping,
                object : RetrofitResponseHandlers.JSONResponseHandler {
                    override fun onFailure(
                        statusCode: Int,
                        error: String?,
                        errorResponse: JSONObject?
                    ) {
                        // finish() below runs without waiting for this callback, so the toast uses
                        // the application context rather than this activity.
                        Toast.makeText(Application.get(), R.string.error_changes_not_saved, Toast.LENGTH_LONG)
                            .show()
                    }
                })
        }
        // This runs whether or not a request was sent, and the outcome of any request is not
        // awaited.
        finish()
    }

    /**
     * Build and return a settings mapping
     *
     * @return Settings to change and their new values
     */
    private val mapping: Map<String, Any?>
        get() {
            val mapping = HashMap<String, Any?>()
            // Rows are read by position: 0 is notifications, 1 is read receipts and 2 is profile
            // pictures, matching the list order in configureRecyclerView. For example, if
            // notifications start on and the user unchecks only row 0, the result is
            // {chatroom_notification_setting=1}.
            if (adapter.getItem(0).value != initialNotificationSetting) {
                // 2 enables all notifications, 1 turns them off
                mapping["chatroom_notification_setting"] =
                    if (adapter.getItem(0).value) 2 else 1
            }
            if (adapter.getItem(1).value != initialDisplayReadReceiptSetting) {
                // The boolean settings are sent as their new value unchanged, and only when they
                // differ from the value loaded at start.
                mapping["display_read_receipt"] = adapter.getItem(1).value
            }
            if (adapter.getItem(2).value != initialDisplayProfilePictureInChat) {
                mapping["display_profile_picture_in_chat"] = adapter.getItem(2).value
            }
            return mapping
        }

    override fun getTheme(themePreference: String?) =
        ThemeManager.getInstance().getTheme(themePreference, true)

    override fun isThemed() = true
}
