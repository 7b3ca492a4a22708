package com.vk.attachpicker.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.support.v4.util.Pair;

import com.vk.attachpicker.UiThread2;
import com.vk.core.files.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import sova.x.VKApplication;

/**
 * Вспомогательный класс для взаимодействия с динамически создаваемыми файлами
 * фото и видео.
 */
public final class MediaFiles
{
  /**
   * Ids start at 100 and grow by one per capture, so each id in this process is distinct.
   */
  private static final AtomicInteger requestCounter = new AtomicInteger(100);

  private static final HashMap<Integer, File> fileById = new HashMap<Integer, File>();

  private static final HashMap<Integer, Boolean> videoFlags = new HashMap<Integer, Boolean>();

  /**
   * Registers a new temp file under a fresh request id. The same id later gives back the file and
   * whether it is a video.
   */
  public static Pair<Integer, File> createCaptureFile(boolean video)
  {
    final int requestId = requestCounter.getAndIncrement();

    final File temp = video ? FileUtils.createVideoFile() : FileUtils.createPhotoFile();

    fileById.put(requestId, temp);

    videoFlags.put(requestId, video);

    return new Pair<Integer, File>(requestId, temp);
  }

  /**
   * The device has a camera to take a photo or video with (the gallery's camera tile).
   */
  public static boolean isCameraAvailable()
  {
    return com.vk.media.camera.CameraRender.isSupported();
  }

  public static File getFile(int requestId)
  {
    return fileById.get(requestId);
  }

  public static boolean isVideo(int requestId)
  {
    Boolean value = videoFlags.get(requestId);

    // Unknown ids count as photo.
    return value == null ? false : value;
  }

  public static boolean hasFile(int requestId)
  {
    // True only for ids registered by createCaptureFile, which fills both maps.
    return fileById.containsKey(requestId) &&
      videoFlags.containsKey(requestId);
  }

  /**
   * Добавляет файл в медиатеку через MediaScannerConnection.
   *
   * @param context UI context.
   * @param file Локальный файл.
   * @param listener Уведомитель о завершении.
   */
  public static void scanFile(Context context, File file, MediaScannerConnection.OnScanCompletedListener listener)
  {
    // Scanner failures are swallowed, so callers cannot tell a failed scan from a pending one.
    try
    {
      MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, listener);
    }
    catch (Exception ex)
    {
    }
  }

  public static boolean hasCamera()
  {
    final PackageManager pm = UiThread2.getContext().getPackageManager();

    // Either a back camera or any camera counts.
    return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature("android.hardware.camera.any");
  }

  public static void copyToPrivateInBackground(final File file)
  {
    new AsyncTask<Void, Void, Void>()
    {
      @Override
      protected final Void doInBackground(Void[] params)
      {
        // The returned copy or null is dropped; only the side effect matters here.
        MediaFiles.copyToPrivateFile(file);
        return null;
      }
    }.execute();
  }

  /***
   * Копирует медиафайл в новый файл и добавляет копию в медиатеку.
   *
   * @param file Исходный файл.
   * @return Копия или null при ошибке.
   */
  public static File copyToPrivateFile(File file)
  {
    final File temp = FileUtils.createPhotoFile();

    try
    {
      FileUtils.copy(file, temp);

      scanFile(VKApplication.appContext, temp, null);

      return temp;
    }
    catch (Exception ex)
    {
      // Removes the partial copy so a failed copy leaves no stray file.
      FileUtils.delete(temp);
    }

    return null;
  }

  /***
   * Копирует медиафайл в новый файл и добавляет копию в медиатеку.
   *
   * @param file Исходный файл.
   * @return Копия или null при ошибке.
   */
  public static File copyToPublicFile(File file)
  {
    final File temp = FileUtils.createVideoFile();

    try
    {
      FileUtils.copy(file, temp);

      scanFile(VKApplication.appContext, temp, null);

      return temp;
    }
    catch (Exception ex)
    {
      FileUtils.delete(temp);
    }

    return null;
  }

}
