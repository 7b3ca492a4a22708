package com.vk.attachpicker.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import java.io.OutputStream;
import java.lang.reflect.Field;

import sova.x.R;

/**
 * Вспомогательный класс для вычисления значений цвета и работы с вью.
 * A set of helper methods for blending colors and interpolating between values.
 */
public final class ViewUtils
{
  /**
   * One reusable two-int buffer per thread for getLocationOnScreen, which avoids an allocation per
   * call. The value is read right after the buffer is filled.
   */
  private static final ThreadLocal<int[]> locationCache;

  static
  {
    locationCache = new ThreadLocal<int[]>()
    {
      @Override
      protected final int[] initialValue()
      {
        return new int[2];
      }
    };
  }

  /**
   * Blend between two colors.
   * <p>
   * Blends between two colors by a blend amount. 0.0 is the first color, 1.0 is the
   * second, 0.5 is equal parts of each color.
   * </p>
   *
   * @param color1 One color.
   * @param color2 Second color.
   * @param amount The blend amount.
   * @return The color that was blended.
   */
  public static int blendColors(int color1, int color2, float amount)
  {
    final int r = interpolate(Color.red(color1), Color.red(color2), amount);
    final int g = interpolate(Color.green(color1), Color.green(color2), amount);
    final int b = interpolate(Color.blue(color1), Color.blue(color2), amount);
    final int a = interpolate(Color.alpha(color1), Color.alpha(color2), amount);

    return Color.argb(a, r, g, b);
  }

  /**
   * Interpolate a value between two values base on an interpolateAmount.
   *
   * @param start The start value.
   * @param end The end value.
   * @param interpolateAmount The amount to interpolate. 0.0 will equal a value of "start", 1.0 will equal a value of "end", anything
   * between will be an interpolation of the range between "start" and "end".
   * @return The interpolated value.
   */
  public static int interpolate(int start, int end, float interpolateAmount)
  {
    // Not clamped, so amounts outside 0..1 extrapolate. Example: 0 to 255 at 0.5 gives 0 +
    // round(127.5) = 128.
    return start + Math.round(interpolateAmount * (end - start));
  }

  @SuppressWarnings("ResourceType")
  public static int getAccentColor(Context context)
  {
    final TypedValue typedValue = new TypedValue();
    // With resolveRefs true, references are followed, so data holds the color value itself.
    context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
    return typedValue.data;
  }

  /**
   * @return Абсолютная позиция X ко вью на экране.
   */
  public static int getScreenX(View view)
  {
    final int[] pt = locationCache.get();
    view.getLocationOnScreen(pt);
    return pt[0];
  }

  /**
   * @return Абсолютная позиция Y ко вью на экране.
   */
  public static int getScreenY(View view)
  {
    final int[] pt = locationCache.get();
    view.getLocationOnScreen(pt);
    return pt[1];
  }

  /**
   * Вспомогательный метод для проставления цвета статус бара.
   * В случае если версия релиза меньше 20, ничего не происходит.
   *
   * @param window Окно по которому выполняется смена.
   */
  @SuppressLint("NewApi")
  @SuppressWarnings({"UnusedDeclaration", "deprecation"})
  public static void applyStatusBarStyle(Window window, int color)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
    {
      return;
    }

    try
    {
      // разрешаем окну рисовать фон системных баров
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

      // собственно устанавливаем значение
      window.setStatusBarColor(color);
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Выполняет действие один раз перед ближайшей отрисовкой вью.
   *
   * @param view Вью, перед отрисовкой которой выполняется действие.
   * @param action Действие которое нужно выполнить после.
   */
  public static void runWhenPreDraw(final View view, final Runnable action)
  {
    view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
    {
      @Override
      public final boolean onPreDraw()
      {
        // Removed before running the action, so the action runs once even if it causes another
        // draw.
        view.getViewTreeObserver().removeOnPreDrawListener(this);

        action.run();

        // Returning true lets the current frame draw.
        return true;
      }
    });
  }

  /**
   * Утилитарный метод для закрытия стрима без обработки ошибок ввода-вывода.
   *
   * @param stream Стрим.
   */
  public static void closeQuietly(OutputStream stream)
  {
    try
    {
      // A null stream is also swallowed, since the NullPointerException is caught.
      stream.close();
    } catch (Exception ignored) {
    }
  }

  /**
   * Cached reflective handle to ViewPager.LayoutParams.position, the page index the pager keeps on
   * each child.
   */
  private static Field positionField = null;
  /**
   * Вспомогательный метод для поиска текущей вью в ViewPager.
   *
   * @param viewPager Пейджер, в котором выполняется поиск.
   * @return Текущая вью или нулл.
   */
  public static View findCurrentPageView(ViewPager viewPager)
  {
    final PagerAdapter adapter = viewPager.getAdapter();

    if ((adapter == null) || (adapter.getCount() == 0))
    {
      return null;
    }

    if (viewPager.getChildCount() == 0)
    {
      return null;
    }

    if (positionField == null)
    {
      try
      {
        Class<ViewPager.LayoutParams> lp = ViewPager.LayoutParams.class;

        // position is private in the support library, hence the reflection. If the field is
        // absent, every call throws instead of returning null.
        positionField = lp.getDeclaredField("position");

        positionField.setAccessible(true);
      }

      catch (Exception ex)
      {
        throw new RuntimeException("position field not found");
      }
    }

    // Children are not ordered by page, so each one is checked.
    final int currentItem = viewPager.getCurrentItem();

    // обычный перебор не декоративных элементов, ничего интересного
    for (int i=0; i<viewPager.getChildCount(); i++)
    {
      final View child = viewPager.getChildAt(i);
      final ViewPager.LayoutParams lp = (ViewPager.LayoutParams) child.getLayoutParams();

      // Decor views are not pages and carry no meaningful position.
      if (lp.isDecor)
      {
        continue;
      }

      try
      {
        int position = positionField.getInt(lp);

        if (position == currentItem)
        {
          return child;
        }
      }

      catch (Exception ex)
      {
        // A failed read gives null rather than a wrong page.
        return null;
      }
    }

    return null;
  }
}
