/*
 * Stand-in for Firebase's FirebaseInstanceId: the Firebase host can't run here. The id and the
 * token are made locally, once per process. Called members only.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId ourInstance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return ourInstance;
    }

    private final String mId;
    private final String mToken;

    private FirebaseInstanceId() {
        mId = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
        mToken = mId + ":" + UUID.randomUUID().toString().replace("-", "");
    }

    public String getId() {
        return mId;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return mToken;
            }
        });
    }
}
