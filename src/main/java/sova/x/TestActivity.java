/*
 * Finishes immediately upon creation without setting any layout, so it shows nothing.
 */
package sova.x;

import android.app.Activity;
import android.os.Bundle;

public class TestActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
