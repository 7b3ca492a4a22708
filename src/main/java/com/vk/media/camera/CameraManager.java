/*
 * Runs every android.hardware.Camera call except open on one handler thread, and exposes them
 * through CameraProxy. Each proxy method posts a numbered message, or for takePicture a runnable,
 * to CameraHandler. Most close operationDone, send the request and block until the handler opens
 * it, which makes them synchronous. Preview texture, preview display and start preview requests
 * are not awaited. Results cross threads through shared fields: error for reconnect, parameter and
 * picture requests, and parameters for reads. A RuntimeException while handling a request releases
 * the camera and is rethrown on the handler thread.
 */
package com.vk.media.camera;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraManager {
	private static final String TAG = "c";

	/**
	 * Created eagerly, so the handler thread starts when the class loads.
	 */
	private static CameraManager instance = new CameraManager();

	public static CameraManager getInstance() {
		return instance;
	}

	Handler handler;
	/**
	 * Each blocking request closes it before sending and waits until the handler opens it after
	 * that message is handled.
	 */
	ConditionVariable operationDone = new ConditionVariable();
	Camera camera;
	/**
	 * Written by the reconnect (2), takePicture and setParameters (19) requests and read by the
	 * caller after block() returns.
	 */
	Exception error;
	private CameraProxy proxy;
	/**
	 * Handoff slot for message 20: written on the handler thread, then read and cleared by
	 * getParameters.
	 */
	private Camera.Parameters parameters;

	public final class CameraProxy {
		private int cameraId;

		private CameraProxy(int cameraId) {
			this.cameraId = cameraId;
			if (camera == null) {
				throw new RuntimeException("Camera is null");
			}
		}

		public final Camera getCamera() {
			return camera;
		}

		public final int getId() {
			return cameraId;
		}

		public final void release() {
			// The proxy's id becomes -1 before the release request is queued.
			cameraId = -1;
			operationDone.close();
			handler.sendEmptyMessage(1);
			operationDone.block();
		}

		public final void unlock() {
			operationDone.close();
			handler.sendEmptyMessage(3);
			operationDone.block();
		}

		public final void lock() {
			operationDone.close();
			handler.sendEmptyMessage(4);
			operationDone.block();
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public final void setPreviewTexture(SurfaceTexture surfaceTexture) {
			// Not awaited, and failures are swallowed on the handler thread. Later blocking
			// requests still run after it because the looper handles messages in order.
			handler.obtainMessage(5, surfaceTexture).sendToTarget();
		}

		public final void setPreviewDisplay(SurfaceHolder surfaceHolder) {
			handler.obtainMessage(23, surfaceHolder).sendToTarget();
		}

		public final void startPreview() {
			handler.sendEmptyMessage(6);
		}

		public final void stopPreview() {
			operationDone.close();
			handler.sendEmptyMessage(7);
			operationDone.block();
		}

		public final void setPreviewCallback(
				final Camera.PreviewCallback callback) {
			operationDone.close();
			handler.obtainMessage(8, callback).sendToTarget();
			operationDone.block();
		}

		public final void addCallbackBuffer(byte[] buffer) {
			operationDone.close();
			handler.obtainMessage(9, buffer).sendToTarget();
			operationDone.block();
		}

		public final void autoFocus(Camera.AutoFocusCallback callback) {
			operationDone.close();
			handler.obtainMessage(10, callback).sendToTarget();
			operationDone.block();
		}

		public final void cancelAutoFocus() {
			operationDone.close();
			handler.sendEmptyMessage(11);
			operationDone.block();
		}

		public final void takePicture(Camera.ShutterCallback shutterCallback,
				Camera.PictureCallback rawCallback,
				Camera.PictureCallback postviewCallback, final Camera.PictureCallback jpegCallback) {
			operationDone.close();

			// Only the JPEG callback reaches the camera; the other three arguments are not passed
			// on.
			handler.post(new Runnable() {

				@Override
				public void run() {
					error = null;
					try {
						camera.takePicture(null, null, null, jpegCallback);
					} catch (Exception e) {
						error = e;
					}

					operationDone.open();
				}
			});

			// A failure on the handler thread comes back here as a RuntimeException wrapping it.
			operationDone.block();
			if (error != null) {
				throw new RuntimeException(error);
			}
		}

		public final void setDisplayOrientation(int degrees) {
			operationDone.close();
			handler.obtainMessage(13, degrees, 0).sendToTarget();
			operationDone.block();
		}

		public final void setParameters(Camera.Parameters parameters) {
			operationDone.close();
			handler.obtainMessage(19, parameters).sendToTarget();
			operationDone.block();
			if (error != null) {
				throw new RuntimeException(error);
			}
		}

		public final Camera.Parameters getParameters() {
			// If camera.getParameters throws, the slot stays null and null is returned. Clearing
			// the slot after reading it stops a later call from getting a stale object.
			operationDone.close();
			handler.sendEmptyMessage(20);
			operationDone.block();
			final Camera.Parameters ret = parameters;
			parameters = null;
			return ret;
		}
	}

	private final class CameraHandler extends Handler {
		CameraHandler(Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case 1:
						try {
							camera.release();
						} catch (Exception e) {
							Log.e(TAG, "Fail to release the camera.");
						}
						camera = null;
						proxy = null;
						break;
					case 13:
						try {
							camera.setDisplayOrientation(msg.arg1);
						} catch (Exception e) {
						}
						break;
					case 3:
						try {
							camera.unlock();
						} catch (Exception e) {
						}
						break;
					case 4:
						try {
							camera.lock();
						} catch (Exception e) {
						}
						break;
					case 14:
						camera.setZoomChangeListener((Camera.OnZoomChangeListener) msg.obj);
						break;
					case 15:
						camera.setFaceDetectionListener((Camera.FaceDetectionListener) msg.obj);
						break;
					case 16:
						camera.startFaceDetection();
						break;
					case 17:
						camera.stopFaceDetection();
						break;
					case 18:
						camera.setErrorCallback((Camera.ErrorCallback) msg.obj);
						break;
					// The stored error is read by CameraHolder after block returns.
					case 2:
						error = null;
						try {
							camera.reconnect();
						} catch (Exception e) {
							error = e;
						}
						break;
					case 5:
						try {
							Object obj = msg.obj;
							try {
								camera.setPreviewTexture((SurfaceTexture) (obj));
							} catch (IOException ex) {
								throw new RuntimeException(ex);
							}
						} catch (Exception e) {
						}
						// nobody waits for this request, so the condition is left as is
						return;
					case 6:
						try {
							camera.startPreview();
						} catch (Exception e) {
						}
						// nobody waits for this request, so the condition is left as is
						return;
					case 7:
						try {
							camera.stopPreview();
						} catch (Exception e) {
						}
						break;
					// The buffer variant delivers preview frames only into buffers queued with
					// message 9.
					case 8:
						if (camera != null)
							camera.setPreviewCallbackWithBuffer((Camera.PreviewCallback) msg.obj);
						break;
					case 9:
						if (camera != null)
							camera.addCallbackBuffer((byte[]) msg.obj);
						break;
					case 10:
						try {
							camera.autoFocus((Camera.AutoFocusCallback) msg.obj);
						} catch (Exception e) {
						}
						break;
					case 11:
						try {
							camera.cancelAutoFocus();
						} catch (Exception e) {
						}
						break;
					case 12:
						camera.setAutoFocusMoveCallback((Camera.AutoFocusMoveCallback) msg.obj);
						break;

					case 19:
						error = null;
						try {
							camera.setParameters((Camera.Parameters) msg.obj);
						} catch (Exception e) {
							error = e;
						}
						break;
					case 20:
						try {
							parameters = camera.getParameters();
						} catch (Exception e) {
						}
						break;
					case 23:
						try {
							camera.setPreviewDisplay((SurfaceHolder) msg.obj);
						} catch (Exception e) {
						}
						// nobody waits for this request, so the condition is left as is
						return;
					case 24:
						camera.setPreviewCallback((Camera.PreviewCallback) msg.obj);
						break;
					case 25:
						// arg1 of 1 enables the shutter sound; any other value disables it.
						boolean enable = (msg.arg1 == 1);
						camera.enableShutterSound(enable);
						break;
					case 21:
						try {
							camera.setParameters((Camera.Parameters) (msg.obj));
						} catch (Exception e) {
						}
						// nobody waits for this request, so the condition is left as is
						return;
					case 22:
						break;
					// An unknown request throws and so reaches the release logic below.
					default:
						throw new RuntimeException("Invalid CameraProxy message="
								+ msg.what);
				}
			} catch (RuntimeException e) {
				// A failure in any request other than release drops the camera and the proxy
				// before the exception is rethrown.
				if (msg.what != 1 && camera != null) {
					try {
						camera.release();
					} catch (Exception ex) {
						Log.e(TAG, "Fail to release the camera.");
					}
					camera = null;
					proxy = null;
				}
				throw e;
			}
			// Wakes the blocked caller; requests that return early above never reach this.
			operationDone.open();
		}
	}

	private CameraManager() {
		final HandlerThread handlerThread = new HandlerThread(
				"Camera Handler Thread");
		handlerThread.start();
		handler = new CameraHandler(handlerThread.getLooper());
	}

	final CameraProxy open(int cameraId) {
		// Runs on the caller's thread, not the handler thread. A RuntimeException thrown here is
		// turned into CameraHardwareException by CameraHolder.
		camera = android.hardware.Camera.open(cameraId);
		if (camera != null) {
			proxy = new CameraProxy(cameraId);
			return proxy;
		}

		return null;
	}
}
