/*
 * Shows a splash layout and checks whether a push topic message started the app, then after 200 ms
 * starts LoginActivity and finishes itself, so Back does not return to the splash.
 */
package com.jalmetor.mask;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalmetor.mask.credentials.LoginActivity;
import com.jalmetor.mask.notifications.FCMRegistrar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        handleLaunchThroughTopic();

        // Posting on the decor view runs the hand-off on the UI thread after the delay.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                finish();
            }
        }, 200);
    }

    private void handleLaunchThroughTopic() {
        // First get the topic from the push it launched
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("from")) {
            // The pattern matches only a "from" value that is exactly "/topics/" followed by 1 to
            // 900 of the listed characters. "/topics/news" passes "news" to the registrar, and
            // other values are ignored.
            Pattern pattern = Pattern.compile("/topics/([a-zA-Z0-9-_.~%]{1,900})");
            Matcher matcher = pattern.matcher(extras.getString("from"));
            if (matcher.matches()) {
                FCMRegistrar.verifyTopicSubscription(matcher.group(1));
            }
        }
    }
}
