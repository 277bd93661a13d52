/*
 * Lets the signed-in user change their password: three text fields are checked locally, and a
 * valid form is sent to the server with the entity id held by AccountManager. A text watcher on
 * both new-password fields reruns the checks silently to toggle the lock icon's selected state,
 * while Save reruns them with toasts. While a request runs, the lock view is swapped for the key
 * view. A failed request swaps them back and may flag the old password as wrong.
 */
package com.jalmetor.mask.credentials;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalmetor.library.ErrorCodes;
import com.jalmetor.mask.Application;
import com.jalmetor.mask.R;
import com.jalmetor.mask.ThemeManager;
import com.jalmetor.mask.activities.ChildActivity;
import com.jalmetor.mask.net.EntityRetrofitClient;
import com.jalmetor.mask.net.RetrofitResponseHandlers;
import com.jalmetor.mask.util.ActivityUtil;

import org.json.JSONObject;

public class ChangePasswordActivity extends ChildActivity {

    private TextView mOldPassword;
    private TextView mNewPassword;
    private TextView mNewPasswordConfirm;

    /**
     * Marker shown only when the server rejects the old password; it is hidden again at the start
     * of each save attempt.
     */
    private View mIncorrectPassword;

    // The key and lock visule representations
    private View mLock;
    private View mKey;

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);

        setContentView(R.layout.change_password);
        init();
    }

    private void init() {
        mLock = findViewById(R.id.lock);
        mKey = findViewById(R.id.key);

        initPasswords();
    }

    private void initPasswords() {
        mOldPassword = (TextView) findViewById(R.id.old_password);
        mNewPassword = (TextView) findViewById(R.id.password);
        mNewPasswordConfirm = (TextView) findViewById(R.id.password_confirm);

        mIncorrectPassword = findViewById(R.id.incorrect_password);

        //toggling the icon of password security
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Runs the checks with informUser false, so typing never raises toasts. Only the
                // two new-password fields carry this watcher, so editing the old password alone
                // does not refresh the lock.
                mLock.setSelected(areCredentialsValid(false));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        mNewPassword.addTextChangedListener(watcher);
        mNewPasswordConfirm.addTextChangedListener(watcher);

    }

    public void onRevealPasswordsClicked(View v) {
        // A null transformation means the new passwords are currently shown as plain text. This
        // click then masks them and sets the label to reveal_passwords; otherwise it removes the
        // masking and sets hide_passwords. The old-password field is left as it is.
        boolean toReveal = mNewPassword.getTransformationMethod() == null;

        ((TextView) v).setText(toReveal ? R.string.reveal_passwords : R.string.hide_passwords);

        mNewPassword.setTransformationMethod(toReveal ? new PasswordTransformationMethod() : null);
        mNewPasswordConfirm.setTransformationMethod(toReveal ? new PasswordTransformationMethod() : null);
    }

    public void onSaveClicked(View v) {
        // Clears any earlier wrong-password marker so it reflects only the outcome of this
        // attempt.
        mIncorrectPassword.setVisibility(View.INVISIBLE);
        if (areCredentialsValid()) {
            showOrHideKey(true);
            performSave();
        }
    }

    private void showOrHideKey(boolean show) {
        mLock.setVisibility(show ? View.GONE : View.VISIBLE);
        mKey.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected boolean areCredentialsValid() {
        return areCredentialsValid(true);
    }

    /**
     * Rules run in order and only the first failure is reported: old password not blank, new
     * password at least six characters after trimming, confirmation equal character for character,
     * and new differing from old after trimming. For example "  abc  " fails the length rule
     * because its trimmed length is 3. Old "secret1" with new and confirmation " secret1 " passes
     * the first three rules but fails the last.
     */
    protected boolean areCredentialsValid(boolean informUser) {
        boolean isValid = false;

        if (mOldPassword.getText().toString().trim().isEmpty()) {
            //check if old password is properly typed
            if (informUser)
                Toast.makeText(this, R.string.error_empty_old_password, Toast.LENGTH_LONG).show();
        } else if (mNewPassword.getText().toString().trim().length() < 6) {
            //check the length of new password
            if (informUser)
                Toast.makeText(this, R.string.error_short_password, Toast.LENGTH_LONG).show();
        } else if (!mNewPassword.getText().toString().equals(mNewPasswordConfirm.getText().toString())) {
            //check if new password confirmed
            if (informUser)
                Toast.makeText(this, R.string.error_match_new_password, Toast.LENGTH_LONG).show();
        } else if (mNewPassword.getText().toString().trim().equals(mOldPassword.getText().toString().trim())) {
            //check if old password mathces the new password
            if (informUser)
                Toast.makeText(this, R.string.error_match_old_new_password, Toast.LENGTH_LONG).show();
        } else {
            isValid = true;
        }

        return isValid;
    }

    @Override
    protected int getTheme(String theme) {
        return ThemeManager.getInstance().getTheme(theme, true);
    }

    @Override
    protected boolean isThemed() {
        return true;
    }

    public void performSave() {
        Application.get().showProgress(this, null, getString(R.string.progress_change_password));
        // The fields are sent untrimmed, so spaces that passed validation reach the server as
        // typed.
        EntityRetrofitClient.getInstance().changePassword(AccountManager.getInstance().getEntityId(),
                mOldPassword.getText().toString(),
                mNewPassword.getText().toString(), new RetrofitResponseHandlers.JSONResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Progress is hidden before the presence check so the indicator is
                        // dismissed even when the activity has already gone away.
                        Application.get().hideProgress();
                        if(ActivityUtil.isActivityPresent(ChangePasswordActivity.this)) {
                            finish();
                            Toast.makeText(ChangePasswordActivity.this, R.string.password_changed, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage, JSONObject response) {
                        Application.get().hideProgress();
                        if(ActivityUtil.isActivityPresent(ChangePasswordActivity.this)) {
                            // Puts the lock back in place of the key shown by onSaveClicked so the
                            // form can be retried.
                            showOrHideKey(false);
                            // the old password was wrong
                            if (errorCode == ErrorCodes.INVALID_CRED) {
                                mIncorrectPassword.setVisibility(View.VISIBLE);
                            }
                            Toast.makeText(ChangePasswordActivity.this, R.string.error_password_not_changed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}
