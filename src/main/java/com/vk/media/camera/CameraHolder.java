/*
 * Process-wide owner of the open camera: it finds the first back and first front camera, caches
 * the open camera's parameters and can defer the real release. open goes through
 * openCameraInternal, which either reconnects the kept proxy, when the same id is asked for again,
 * or releases the kept proxy and opens a new one through CameraManager. release either stops the
 * preview and schedules a later release on its own handler thread, while the delayRelease deadline
 * is still ahead, or releases the camera at once. All changes to state are synchronized on the
 * instance.
 */
package com.vk.media.camera;

import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.List;

public class CameraHolder {
	private static final String TAG = CameraHolder.class.getSimpleName();

	private static CameraHolder instance = null;

	private CameraManager.CameraProxy cameraProxy;
	private Camera.Parameters parameters;

	/**
	 * -1 while no proxy is kept.
	 */
	private int cameraId = -1;
	private int backCameraId = -1, frontCameraId = -1;
	private final int numberOfCameras;

	private final Camera.CameraInfo[] cameraInfos;

	private final Handler handler;
	/**
	 * Wall-clock milliseconds before which release only stops the preview; set to 0 by every
	 * successful open.
	 */
	private long releaseTime;
	/**
	 * True from a successful open until release. A kept but stopped camera has a non-null proxy
	 * with opened false.
	 */
	private boolean opened;

	public class CameraHardwareException extends Exception {
		protected CameraHardwareException(Throwable e) {
			super(e);
		}
	}

	private final class ReleaseHandler extends Handler {
		ReleaseHandler(Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(Message msg) {
			// Locking the holder makes the deferred release wait for any open or release already
			// in progress.
			synchronized (CameraHolder.this) {
				switch (msg.what) {
					case 1:
						// Skipped when the camera was reopened after the release was scheduled.
						if (!opened)
							release();
						break;
				}
			}
		}
	}

	private CameraHolder() {
		final HandlerThread thread = new HandlerThread(TAG);
		thread.start();
		handler = new ReleaseHandler(thread.getLooper());

		numberOfCameras = Camera.getNumberOfCameras();
		cameraInfos = new Camera.CameraInfo[numberOfCameras];

		// A failed info query is ignored, and that entry stays a default CameraInfo.
		for (int i = 0; i < numberOfCameras; i++) {
			cameraInfos[i] = new Camera.CameraInfo();
			try {
				Camera.getCameraInfo(i, cameraInfos[i]);
			} catch (Exception e) {}
		}

		// Only the first back and first front camera are chosen. An id stays -1 when no camera
		// faces that way.
		for (int i = 0; i < numberOfCameras; i++)
			if (backCameraId == -1 && cameraInfos[i].facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				backCameraId = i;
			else if (frontCameraId == -1 && cameraInfos[i].facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				frontCameraId = i;
	}

	/**
	 * Created lazily under the class lock. The constructor starts a thread and queries the camera
	 * hardware.
	 */
	public static synchronized CameraHolder getInstance() {
		if (instance == null)
			instance = new CameraHolder();
		return instance;
	}

	public final boolean hasMultipleCameras() {
		return numberOfCameras > 1;
	}

	public final boolean hasCameras() {
		return numberOfCameras > 0;
	}

	private synchronized CameraManager.CameraProxy openCameraInternal(int id)
			throws CameraHardwareException {
		if (opened) {
			throw new RuntimeException("Camera is already opened");
		}

		// Asking for a different id releases the kept camera before opening the new one.
		if (cameraProxy != null && cameraId != id) {
			cameraProxy.release();
			cameraProxy = null;
			cameraId = -1;
		}

		if (cameraProxy == null) {
			try {
				cameraProxy = CameraManager.getInstance().open(id);
				cameraId = id;
			} catch (RuntimeException e) {
				Log.e(TAG, "fail to connect Camera", e);
				throw new CameraHardwareException(e);
			}
			// Parameters are cached from the freshly opened camera so a later reconnect can
			// reapply them.
			parameters = cameraProxy.getParameters();
		} else {
			try {
				// reconnect the kept camera on the camera handler thread
				final CameraManager manager = CameraManager.getInstance();
				// Closing before sending makes block wait for this reconnect to finish, not for an
				// earlier request. Any error the handler stores is rethrown, and the cached
				// parameters are applied again.
				manager.operationDone.close();
				manager.handler.sendEmptyMessage(2);
				manager.operationDone.block();
				if (manager.error != null)
					throw manager.error;
				cameraProxy.setParameters(parameters);
			} catch (Exception e) {
				Log.e(TAG, "reconnect failed.");
				throw new CameraHardwareException(e);
			}
		}

		opened = true;

		// Cancels any deferred release so the reused camera is not released under the new caller.
		handler.removeMessages(1);
		releaseTime = 0;

		return cameraProxy;
	}

	public final synchronized CameraManager.CameraProxy open(int id) {
		try {
			return !opened ? openCameraInternal(id) : null;
		} catch (CameraHardwareException e) {
			// Engineering builds rethrow the failure unchecked; other builds return null.
			if ("eng".equals(Build.TYPE))
				throw new RuntimeException(e);
			return null;
		}
	}

	public final synchronized void release() {
		if (cameraProxy == null)
			return;

		final long now = System.currentTimeMillis();
		// Example: delayRelease at t=1000 sets the deadline to 2500. A release at 1200 stops the
		// preview and posts message 1 for 1300 ms later. At 2500 the handler calls release again,
		// the deadline has passed, and the camera is released unless it was reopened.
		if (now < releaseTime) {
			if (opened) {
				opened = false;
				cameraProxy.stopPreview();
			}
			handler.sendEmptyMessageDelayed(1, releaseTime - now);
			return;
		}

		opened = false;
		cameraProxy.release();
		cameraProxy = null;
		parameters = null;
		cameraId = -1;
	}

	public final synchronized void delayRelease(int delay) {
		// The window is always 1500 ms from now.
		releaseTime = System.currentTimeMillis() + 1500;
	}

	public final int getBackCameraId() {
		return backCameraId;
	}

	public final int getFrontCameraId() {
		return frontCameraId;
	}

	public final Camera.Parameters getParameters() {
		return parameters;
	}

	public final boolean isFrontCameraOpened() {
		return cameraId == frontCameraId;
	}

	/**
	 * False when there are no cached parameters, no current flash mode, no supported list, or a
	 * list holding only off. Any throwable also gives false.
	 */
	public final boolean isFlashSupported() {
		try {
			if (parameters == null)
				return false;

			if (parameters.getFlashMode() == null)
				return false;

			final List<String> supportedFlash = parameters
					.getSupportedFlashModes();
			if (supportedFlash == null || supportedFlash.isEmpty())
				return false;

			if (supportedFlash.size() == 1
					&& supportedFlash.get(0).equals(
							Camera.Parameters.FLASH_MODE_OFF))
				return false;
		} catch (Throwable t) {
			return false;
		}

		return true;
	}
}
