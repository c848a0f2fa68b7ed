// Stand-in for Firebase Instance ID's FirebaseInstanceId (needs the project's server keys,
// which are not made): getInstanceId() returns a completed Task, with no id from a server.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // Result has no getId or getToken.
        return Tasks.forResult(new InstanceIdResult());
    }
}
