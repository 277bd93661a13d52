/*
 * Wraps another JSON handler and, on success, looks for an entity object under a configurable
 * chain of keys. When the entity has a gender or a gender disclosure together with an expertise,
 * it sets a preference flag. Failures pass straight through with no check.
 */
package com.jalmetor.mask.net;

import android.content.SharedPreferences;

import com.jalmetor.mask.Application;

import org.json.JSONObject;

/**
 * Checks a response that might contain an entity object before it gets passed on,
 * and records whether the entity has gender and expertise set
 */
public class EntityTraitAwareCheckJSONResponseHandler implements RetrofitResponseHandlers.JSONResponseHandler {
    private RetrofitResponseHandlers.JSONResponseHandler mInternalResponseHandler;
    private String[] mPathToTraits;
    /**
     * With no path arguments, the varargs array is empty and the top-level response itself is
     * checked.
     */
    public EntityTraitAwareCheckJSONResponseHandler(RetrofitResponseHandlers.JSONResponseHandler internalResponseHandler, String... pathToTraits) {
        mInternalResponseHandler = internalResponseHandler;
        mPathToTraits = pathToTraits;
    }

    @Override
    public void onSuccess(JSONObject jsonResponse) {
        // The check runs before the wrapped handler, so the flag is already set when that handler
        // runs.
        checkIfEntityTraitAware(jsonResponse);

        if (mInternalResponseHandler != null) {
            mInternalResponseHandler.onSuccess(jsonResponse);
        }
    }

    @Override
    public void onFailure(int errorCode, String errorMessage, JSONObject jsonResponse) {
        if (mInternalResponseHandler != null) {
            mInternalResponseHandler.onFailure(errorCode, errorMessage, jsonResponse);
        }
    }

    private void checkIfEntityTraitAware(JSONObject response) {
        if (mPathToTraits != null) {
            // Steps into one nested object per key. For example, "user_profile" then "basic_info"
            // reads response.user_profile.basic_info. A missing key yields null and stops the
            // check.
            for(int i=0;i<mPathToTraits.length; i++) {
                if (response == null) {
                    return;
                }
                response = response.optJSONObject(mPathToTraits[i]);
            }
        }
        // Catches a null left by the last step of the loop.
        if (response == null) {
            return;
        }

        SharedPreferences preferences = Application.get().getPreferences();
        boolean shownGenderExpertise = preferences.getBoolean("include_gender_expertise_shown", false);
        // optInt returns 0 when "gender" is missing, so a missing gender counts as no gender.
        int gender = response.optInt("gender");
        boolean hasGenderCheckSelected = response.optInt("gender_disclosure", 0) == 1;
        long expertiseId = response.optLong("expertise_id", -1L);
        // The flag is only ever set to true, never cleared. For example, gender 0,
        // gender_disclosure 1 and expertise_id 7 set it, while expertise_id -1 does not.
        if (!shownGenderExpertise && (gender > 0 || hasGenderCheckSelected) && expertiseId > 0) {
            preferences.edit()
                    .putBoolean("include_gender_expertise_shown", true)
                    .apply();
        }
    }
}
