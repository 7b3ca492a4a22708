// Stand-in for com.crashlytics.android.answers.Answers (Fabric Answers, not served by any registry
// here): writes events to the log instead of sending them.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", event.toString());
    }
}
