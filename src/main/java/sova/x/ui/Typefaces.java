/*
 * Creates the light sans-serif typeface on first request and returns that cached instance
 * afterwards.
 */
package sova.x.ui;

import android.graphics.Typeface;

public final class Typefaces
  {
    private static Typeface lightTypeface = null;
    
    public static Typeface getLightTypeface()
      {
        if (lightTypeface != null)
          return lightTypeface;
        lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        return lightTypeface;
      }
  }
