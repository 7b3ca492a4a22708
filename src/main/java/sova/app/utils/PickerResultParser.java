package sova.app.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.speech.RecognizerIntent;

import java.util.ArrayList;

import com.vk.core.util.AppContextHolder;

/**
 * Voice search for the search bars: starts the system speech recognizer and reads the recognized query from its result.
 */
public final class PickerResultParser {

    private static final int REQUEST_VOICE_SEARCH = 1034;

    private PickerResultParser() {
    }

    private static Intent voiceIntent() {
        return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
    }

    /** A speech recognizer is installed. */
    public static boolean isVoiceSearchAvailable() {
        return !AppContextHolder.appContext.getPackageManager().queryIntentActivities(voiceIntent(), 0).isEmpty();
    }

    public static void startVoiceSearch(Fragment fragment) {
        fragment.startActivityForResult(voiceIntent(), REQUEST_VOICE_SEARCH);
    }

    /** The recognized query of a voice search result, or null for any other result. */
    public static String parseResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_VOICE_SEARCH || resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        return results == null || results.isEmpty() ? null : results.get(0);
    }
}
