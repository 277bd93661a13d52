package com.jalmetor.mask.credentials;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.Constants;
import com.jalmetor.mask.MainActivity;
import com.jalmetor.mask.R;
import com.jalmetor.mask.SplashActivity;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.net.EntityRetrofitClient;

/**
 * This activity's sole purpose is to handle the email callback uri, and redirect to another
 * activity within our package.
 */

public class EmailUriRoutingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start by handling any email verification data uri that was
        // sent into this activity. If there were none sent, the activity
        // is finished.
        handleEmailDataUri();
    }

    /**
     * The callback to pass the data uri from this activity's intent to this package's
     * activities
     */
    public void handleEmailDataUri() {
        Uri uri = getIntent().getData();

        if (uri == null) {
            finish();
        } else {
            if (uri.toString().startsWith(Constants.CALLBACK_URL_VERIFIED)) {
                handleEmailVerfiication(uri);
            } else {
                finish();
            }
        }
    }

    private void handleEmailVerfiication(Uri uri) {
        Class activity;
        if(AccountManager.getInstance().isLoggedIn()) {
            final String email = uri.getQueryParameter("email");
            Entity entity = Entity.findOneByGlobalId(DatabaseManager.getInstance(),
                    AccountManager.getInstance().getEntityId());

            // Only allow this to proceed if the email provided with the query parameter matches the
            // one associated with the signed-in entity. Otherwise, this stays unverified.
            if(!TextUtils.isEmpty(email) && email.equals(entity.getEmail())) {
                Application.get().getPreferences()
                        .edit()
                        .putBoolean("new_registrant", false)
                        .apply();
                // The server marks the address verified when its mailed link is opened, before it
                // hands on to this uri. The uri alone proves nothing, so the status comes from the
                // server.
                EntityRetrofitClient.getInstance().fetchMe();

                Toast.makeText(Application.get(), R.string.email_verified, Toast.LENGTH_LONG).show();
            }
            activity = MainActivity.class;
        } else {
            activity = SplashActivity.class;
        }

        Intent intent = new Intent(this, activity)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }
}
