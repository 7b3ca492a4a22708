/*
 * Hands out typefaces for the picker: three come from the shared Font set and six are loaded from
 * bundled asset files. Each asset font is wrapped in a LazyTypeface, so a file is read only when
 * its getter is first called, and the same Typeface object is returned after that.
 */
package com.vk.attachpicker.util;

import android.graphics.Typeface;

import com.vk.attachpicker.UiThread2;
import com.vk.core.ui.Font;

/**
 * Утилитарный класс, который позволяет использовать несколько кастомных шрифтов
 * которые в системе не установлены.
 */
public final class PickerFonts
{
  /**
   * Paths are relative to the app's assets folder; nothing is loaded when the class initialises.
   */
  private static final LazyTypeface pacificoFile = new LazyTypeface("fonts/Pacifico-Regular.ttf");
  private static final LazyTypeface amaticFile = new LazyTypeface("fonts/AmaticSC-Bold.ttf");
  private static final LazyTypeface ttCommonsFile = new LazyTypeface("fonts/TT_Commons_Black_Italic.ttf");
  private static final LazyTypeface goraFile = new LazyTypeface("fonts/Gora-Bold.ttf");
  private static final LazyTypeface dinFile = new LazyTypeface("fonts/DIN-Condensed-Bold-2.ttf");
  private static final LazyTypeface rodchenkoFile = new LazyTypeface("fonts/Rodchenko_Condensed_Bold.ttf");

  /**
   * The three weight getters are not cached here; each call goes straight to Font.
   */
  public static Typeface getRegular()
  {
    return Font.Regular.getTypeface();
  }

  public static Typeface getMedium()
  {
    return Font.Medium.getTypeface();
  }

  public static Typeface getBold()
  {
    return Font.Bold.getTypeface();
  }

  public static Typeface getPacifico()
  {
    return pacificoFile.getTypeface();
  }

  public static Typeface getAmatic()
  {
    return amaticFile.getTypeface();
  }

  public static Typeface getTtCommons()
  {
    return ttCommonsFile.getTypeface();
  }

  public static Typeface getGora()
  {
    return goraFile.getTypeface();
  }

  public static Typeface getDin()
  {
    return dinFile.getTypeface();
  }

  public static Typeface getRodchenko()
  {
    return rodchenkoFile.getTypeface();
  }

  private static final class LazyTypeface
  {
    private final String assetPath;
    private Typeface typeface;

    LazyTypeface(String assetPath)
    {
      this.assetPath = assetPath;
    }

    final Typeface getTypeface()
    {
      // Loaded on first call with the context from UiThread2, which must be available by then;
      // createFromAsset throws if the file is missing, and nothing is cached in that case.
      if (typeface == null)
      {
        typeface = Typeface.createFromAsset(UiThread2.getContext().getAssets(), this.assetPath);
      }

      return typeface;
    }
  }
}
