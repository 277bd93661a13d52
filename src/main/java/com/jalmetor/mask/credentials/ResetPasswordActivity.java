/*
 * Lets a user replace a temporary password with a new one: the username and temporary password
 * arrive as intent extras, two text fields collect the new password and its confirmation, and a
 * reset request is sent to the server. While the user types, a watcher re-runs validation silently
 * and marks the lock view selected once the input passes. Pressing reset validates again with
 * toasts, swaps the lock view for the key view and sends the request. On success the returned
 * entity is stored and handed back to the caller as the activity result; on failure the lock view
 * returns and an error toast is shown.
 */
package com.jalmetor.mask.credentials;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.ThemeManager;
import com.jalmetor.mask.activities.ThemedActivity;
import com.jalmetor.mask.database.objects.Entity;
import com.jalmetor.mask.net.EntityRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.objects.TempEntity;
import com.jalmetor.mask.util.ActivityUtil;

import org.json.JSONObject;

public class ResetPasswordActivity extends ThemedActivity {
    TextView mNewPassword;
    TextView mNewPasswordConfirm;
    View mLock;
    View mKey;

    String mUsername;
    String mTempPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password);

        // getStringExtra returns null when an extra is absent, and such a null is passed unchanged
        // into the reset request.
        mUsername = getIntent().getStringExtra("com.jalmetor.EXTRA_ENTITY");
        mTempPassword = getIntent().getStringExtra("com.jalmetor.EXTRA_TEMP_PASSWORD");

        mNewPassword = findViewById(R.id.password);
        mNewPasswordConfirm = findViewById(R.id.password_confirm);
        mLock = findViewById(R.id.lock);
        mKey = findViewById(R.id.key);
        // The views must be looked up first, because the watcher attached here reads both fields
        // and the lock view.
        initPasswords();
    }

    private void initPasswords() {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit with toasts off, so the lock is selected only while the
                // password has at least 6 characters and both fields match; for example, 'secret1'
                // against 'secret' leaves it unselected.
                mLock.setSelected(areCredentialsValid(false));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        // One watcher instance serves both fields, so an edit to the confirmation field re-checks
        // the pair too.
        mNewPassword.addTextChangedListener(watcher);
        mNewPasswordConfirm.addTextChangedListener(watcher);
    }

    public void onRevealPasswordsClicked(View view) {
        // A null transformation means the text is currently plain, and the label is set to the
        // action the next click will perform.
        boolean showPassword = mNewPassword.getTransformationMethod() == null;
        ((TextView) view).setText(showPassword ? R.string.reveal_passwords : R.string.hide_passwords);
        //mask the passwords if they are shown in plain text, otherwise remove the mask to show them
        mNewPassword.setTransformationMethod(showPassword? new PasswordTransformationMethod() :null);
        mNewPasswordConfirm.setTransformationMethod(showPassword? new PasswordTransformationMethod() :null);
    }

    public void onResetClicked(View view) {
        // The no-argument overload shows a toast naming the first rule that fails.
        if(areCredentialsValid()) {
            // The key replaces the lock while the request is in flight, and both failure paths
            // below swap them back.
            showOrHideKey(true);
            resetPassword();
        }
    }

    public void resetPassword() {
        Application.get().showProgress(this, null, getString(R.string.progress_save_new_password));
        // The new password is sent exactly as typed, without trimming.
        EntityRetrofitClient.getInstance().resetPassword(mUsername, mNewPassword.getText().toString(), mTempPassword, new RetrofitResponseHandlers.JSONResponseHandler(){
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                Application.get().hideProgress();
                try {
                    // getJSONObject throws when the response has no 'entity' object, and the catch
                    // below then treats this like a server failure.
                    Entity entity = AccountManager.getInstance().storeEntity(jsonResponse.getJSONObject("entity"));
                    // The callback can arrive after the screen is gone. The entity is stored
                    // either way, but a result is set and the activity finished only if it is
                    // still present.
                    if (ActivityUtil.isActivityPresent(ResetPasswordActivity.this)) {
                        // The caller gets its own intent back, with EXTRA_ENTITY now holding a
                        // TempEntity that wraps the stored entity in place of the username string.
                        setResult(Activity.RESULT_OK, getIntent().putExtra("com.jalmetor.EXTRA_ENTITY", new TempEntity(entity)));
                        finish();
                    }
                } catch(Exception e){
                    showOrHideKey(false);
                    // The application context lets the toast show even if this activity no longer
                    // exists.
                    Toast.makeText(Application.get(), R.string.error_reset_password, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int status, String message, JSONObject response) {
                Application.get().hideProgress();
                showOrHideKey(false);
                Toast.makeText(Application.get(), R.string.error_reset_password, Toast.LENGTH_LONG).show();
            }
        });
    }

    boolean areCredentialsValid() {
        return areCredentialsValid(true);
    }

    /**
     * @return  Returns true if password is at least 6 characters long and new password matches the confirmation password
     * */
    boolean areCredentialsValid(boolean showToast) {
        //check length
        if (mNewPassword.length() < 6) {
            // For example, a 5-character password stops here, so the match check never runs and
            // only the length toast appears.
            if(showToast)
                Toast.makeText(this, R.string.error_short_password, Toast.LENGTH_LONG).show();
            return false;
        }
        //check that new password matches confirmation password
        else if(!mNewPassword.getText().toString().equals(mNewPasswordConfirm.getText().toString())) {
            // Both sides are compared as typed, like the length check above and the password
            // sent to the server, so any surrounding whitespace must match too.
            if(showToast)
                Toast.makeText(this, R.string.error_match_new_password, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    protected int getTheme(String theme) {
        return ThemeManager.getInstance().getTheme(theme, false);
    }

    @Override
    protected boolean isThemed() {
        return true;
    }

    private void showOrHideKey(boolean showKey) {
        // Lock and key always have opposite visibility: exactly one of them is shown.
        mLock.setVisibility(showKey ? View.GONE : View.VISIBLE);
        mKey.setVisibility(showKey ? View.VISIBLE : View.GONE);
    }
}
