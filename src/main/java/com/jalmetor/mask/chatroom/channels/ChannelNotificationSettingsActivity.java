package com.jalmetor.mask.chatroom.channels;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.R;
import com.jalmetor.mask.ThemeManager;
import com.jalmetor.mask.activities.ChildActivity;
import com.jalmetor.mask.location.PlaceHelper;
import com.jalmetor.mask.net.ChannelRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempChannel;

import org.json.JSONObject;

/**
 * Lets the user choose the notifications of one channel or group chat: all messages, only messages
 * that mention them, or none. Started with the channel as the prepopulated data extra; saving sends
 * a changed setting to the server and closes the screen.
 */
public class ChannelNotificationSettingsActivity extends ChildActivity {

    private TempChannel mChannel;
    private RadioGroup mSettingGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChannel = getIntent().getParcelableExtra("com.jalmetor.EXTRA_PREPOPULATED_DATA");
        // Without a channel there is nothing to configure
        if (mChannel == null) {
            finish();
            return;
        }

        setContentView(R.layout.channel_notification_settings);
        setTitle(PlaceHelper.isAnywherePlaceIdentifier(mChannel.getPlaceIdentifier())
                ? R.string.group_chat_notification_settings_title : R.string.channel_notification_settings_title);

        ((RadioButton) findViewById(R.id.radio_all_notifications)).setText(R.string.all_messages_title);
        ((RadioButton) findViewById(R.id.radio_only_mentions)).setText(R.string.only_messages_that_mention_me_title);
        ((RadioButton) findViewById(R.id.radio_muted)).setText(R.string.mute_title);

        mSettingGroup = (RadioGroup) findViewById(R.id.notification_setting_group);
        // A restored activity keeps the user's unsaved choice through the group's own state
        if (savedInstanceState == null) {
            mSettingGroup.check(getButtonIdForSetting(mChannel.mNotificationSetting));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    /**
     * Called from the save menu item. Only a changed setting is sent; the screen closes without
     * waiting, so a failure is reported through the application context.
     */
    public void onSaveClicked(MenuItem item) {
        int notificationSetting = getSettingForButtonId(mSettingGroup.getCheckedRadioButtonId());
        if (notificationSetting != mChannel.mNotificationSetting) {
            ChannelRetrofitClient.getInstance().updateChannelNotificationSetting(mChannel.mId, notificationSetting,
                    new RetrofitResponseHandlers.GenericResponseHandler<TempChannel>() {
                        @Override
                        public void onFailure(int statusCode, String errorMessage, JSONObject rawResponse) {
                            Toast.makeText(Application.get(), R.string.error_changes_not_saved,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
        }
        finish();
    }

    private int getButtonIdForSetting(int notificationSetting) {
        switch (notificationSetting) {
            case Constants.ServerNotificationSettings.Value.OFF:
                return R.id.radio_muted;
            case Constants.ServerNotificationSettings.Value.SPECIAL_MENTIONING:
                return R.id.radio_only_mentions;
            case Constants.ServerNotificationSettings.Value.ON:
            default:
                return R.id.radio_all_notifications;
        }
    }

    private int getSettingForButtonId(int buttonId) {
        if (buttonId == R.id.radio_muted) {
            return Constants.ServerNotificationSettings.Value.OFF;
        } else if (buttonId == R.id.radio_only_mentions) {
            return Constants.ServerNotificationSettings.Value.SPECIAL_MENTIONING;
        }
        return Constants.ServerNotificationSettings.Value.ON;
    }

    @Override
    protected int getTheme(String appTheme) {
        return ThemeManager.getInstance().getTheme(appTheme, true);
    }

    @Override
    protected boolean isThemed() {
        return true;
    }
}
