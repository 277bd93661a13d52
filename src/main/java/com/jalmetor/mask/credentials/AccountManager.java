package com.jalmetor.mask.credentials;

import com.jalmetor.mask.Application;
import com.jalmetor.mask.database.DatabaseManager;
import com.jalmetor.mask.database.objects.Entity;

import org.json.JSONObject;

public class AccountManager {

    private static final AccountManager ourInstance = new AccountManager();

    public static AccountManager getInstance() {
        return ourInstance;
    }

    private Long mEntityId;
    private int mAccountStatus;
    private String mJsonWebToken;

    private AccountManager() {
    }

    /**
     * Creates the {@link com.jalmetor.mask.database.objects.Entity} from the given json data. If an
     * {@link com.jalmetor.mask.database.objects.Entity} with a matching global
     * id is already present, that entity will be updated.
     * <p/>
     * Account status is also updated from the data passed.
     *
     * @param object {@link org.json.JSONObject}
     * @return {@link com.jalmetor.mask.database.objects.Entity}
     */

    public Entity storeEntity(JSONObject object) {
        final long id = object.optLong("id");
        Entity entity = Entity.findOneByGlobalId(DatabaseManager.getInstance(), id);
        if (entity == null) {
            entity = Entity.createNewEntity(DatabaseManager.getInstance(), object);
        } else {
            entity.update(object);
        }
        setAccountStatus(entity.getAccountStatus());
        return entity;
    }

    /**
     * Sets user id for current client of this app.
     *
     * @param verifiedId long
     */

    public void setEntityId(long verifiedId) {
        Application.get().getPreferences()
                .edit()
                .putLong("user_id", verifiedId)
                .commit();
        mEntityId = null; //reset it for a lazy load next time it's fetched.
    }

    public long getEntityId() {
        if (mEntityId == null) {
            mEntityId = Application.get().getPreferences()
                    .getLong("user_id", 0);

        }
        return mEntityId;
    }

    private void setAccountStatus(int accountStatus) {
        mAccountStatus = accountStatus;
    }

    /** @return int, the account status code. */
    public int getAccountStatus() {
        return mAccountStatus;
    }

    /**
     * Sets the Json Web Token. Calling this method will clear the session token.
     *
     * @param jsonWebToken The token to set.
     */

    public void setJsonWebToken(String jsonWebToken) {
        Application.get().getPreferences().edit()
                .putString("json_web_token", jsonWebToken)
                .remove("session_token")
                .commit();
        mJsonWebToken = null; //reset it for a lazy load next time it's fetched.
    }

    public String getJsonWebToken() {
        if (mJsonWebToken == null) {
            mJsonWebToken = Application.get().getPreferences()
                    .getString("json_web_token", null);
        }
        return mJsonWebToken;
    }

    public void clearJsonWebToken() {
        Application.get()
                .getPreferences().edit()
                .remove("session_token")
                .remove("json_web_token")
                .commit();
        mJsonWebToken = null;
    }

    public boolean hasJsonWebToken() {
        return getJsonWebToken() != null;
    }

    public boolean isLoggedIn() {
        return isLoggedIn(false);
    }

    public boolean isLoggedIn(boolean checkCurrentEntity) {
        boolean isLoggedIn = (hasJsonWebToken()
                || Application.get().getPreferences()
                .getString("session_token", null) != null)
                && getEntityId() != 0;

        if (isLoggedIn && checkCurrentEntity) {
            Entity entity = Entity.findOneByGlobalId(DatabaseManager.getInstance(),
                    getEntityId());

            isLoggedIn = entity != null;
        }

        return isLoggedIn;
    }

    public void clearCredentials() {
        mEntityId = null;
        mAccountStatus = 0;
        mJsonWebToken = null;
    }
}
