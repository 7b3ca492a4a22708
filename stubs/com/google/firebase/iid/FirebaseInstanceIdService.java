// Stand-in for firebase-iid's FirebaseInstanceIdService (no registry here serves the version that has it):
// a plain service that the token-refresh handler extends; nothing calls onTokenRefresh without a push backend.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
