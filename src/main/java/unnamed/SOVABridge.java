/*
 * Gives code outside the app's own packages static access to the application setup and a base
 * activity whose theme is fixed when it is constructed.
 */
package unnamed;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import sova.x.VKApplication;
import sova.x.mods.SOVA;

public class SOVABridge {

    public static void setInstance(final VKApplication instance) {
        SOVA.setInstance(instance);
    }

    /** An activity in the given theme (0: the manifest's). */
    public static class ThemedActivity extends AppCompatActivity {
        private final int theme;

        public ThemedActivity(int theme) {
            this.theme = theme;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // setTheme has to run before super.onCreate so that the theme is already in place when
            // any views are inflated.
            if (theme != 0) setTheme(theme);
            super.onCreate(savedInstanceState);
        }
    }
}
