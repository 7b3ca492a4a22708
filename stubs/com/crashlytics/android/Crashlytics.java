// Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics, not served by any registry
// here): keeps the user's identifier and writes reported exceptions to the log instead of sending them.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static volatile String userIdentifier;

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "exception for user " + userIdentifier, throwable);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static void setUserName(String name) {
        // nothing reads the user's name here
    }
}
