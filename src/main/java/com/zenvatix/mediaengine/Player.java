/*
 * Player drives a native media library, loaded in the static block, that opens, plays, pauses,
 * seeks and closes a source, and it takes decoded data through addAudioData and addRawData. Audio
 * chunks go into a capped queue that an AudioThread drains into an AudioTrack. The playback
 * position is the time of the audio received since the last seek plus the seek offset. Video bytes
 * go to an H.264 MediaCodec that is created on the first frame and renders to the surface or
 * copies frames into a queue. play, pause and stop do nothing until open succeeds; release tears
 * everything down once.
 */
package com.zenvatix.mediaengine;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Player {
	public interface EventCallback {
		public void onEvent(int event);
	}

	private static final String TAG = Player.class.getSimpleName();

	/**
	 * Read without locks by addAudioData and addRawData, which drop incoming data while it is
	 * false.
	 */
	public volatile boolean playing = false;

	private AudioThread audioThread;

	private Surface surface;

	private int videoWidth;

	private int videoHeight;

	/**
	 * Carries PCM chunks from addAudioData to the AudioThread; the queue object is also the
	 * monitor for their wait/notify handshake.
	 */
	private BlockingQueue<byte[]> audioQueue = new LinkedBlockingQueue<byte[]>();
	private int decodedFrames;

	private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

	private BlockingQueue<byte[]> videoQueue = new LinkedBlockingQueue<byte[]>();

	/**
	 * addRawData sets this when the frame size changes; nothing in this class resets it.
	 */
	public volatile boolean sizeChanged = false;

	/** Audio samples received since the last seek */
	private long audioSamples = 0;

	/** Playback time of the audio samples received since the last seek */
	private volatile float playbackBase = 0.0f;

	/** Position of the last seek */
	private float seekOffset = 0.0f;

	private boolean opened;

	private volatile boolean released = false;

	private EventCallback lateCallback;

	private boolean audioEnabled = true;

	/**
	 * Queue size seen by the last addAudioData call, taken before its chunk was added.
	 */
	private volatile int bufferedCount;

	private boolean renderToSurface = true;
	private ByteBuffer[] inputBuffers;
	private MediaCodec codec;

	public Player() {
		super();
		audioSamples = 0;
		audioEnabled = true;
		renderToSurface = true;
	}

	@SuppressLint("NewApi")
	public void setSurface(Surface surface) {
		this.surface = surface;
	}

	public void setLateCallback(EventCallback lateCallbacl) {
		this.lateCallback = lateCallbacl;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	/**
	 * Example: after seek(10) and 44100 samples at 44100 Hz, playbackBase is 1.0 and the result is
	 * 11.0.
	 */
	public float getPlaybackPosition() {
		return playbackBase + seekOffset;
	}

	public float getDuration() {
		return ffGetDuration();
	}

	public void setVolume(float volume) {
		ffSetVolume(volume);
	}

	static {
		System.loadLibrary("ffmpeg_small");
	}

	public native int ffGetJBPackets();

	public native int ffOpen(String path, boolean audio);

	public native void ffClose();

	public native void ffSeek(float seconds);

	public native void ffStop();

	public native boolean ffGetStopped();

	/**
	 * Reports stopped whenever no source is open, without calling into the native side.
	 */
	public boolean isStopped() {
		if (opened)
			return ffGetStopped();
		else
			return true;
	}

	public native void ffPlay();

	public native void ffPause();

	public native void ffSetVolume(float volume);

	public native float ffGetDuration();

	public void open(String filename) {
		released = false;
		// opened is true only when ffOpen returns 0, and the audioEnabled flag is passed along.
		opened = (ffOpen(filename, audioEnabled) == 0);
	}

	/**
	 * Starts playback. Returns false unless open(String) succeeded before.
	 */
	public boolean play() {
		if (!opened)
			return false;

		playing = true;

		ffPlay();

		return true;
	}

	public void pause() {
		if (!opened)
			return;

		playing = false;

		ffPause();
	}

	public void stop() {
		if (!opened)
			return;

		playing = false;
		ffStop();
	}

	public void seek(float target) {
		// Resetting the sample count and base makes the position restart exactly at the target.
		this.seekOffset = target;
		audioSamples = 0;
		playbackBase = 0.0f;

		ffSeek(target);
	}

	public void release() {
		// The released flag makes repeated calls no-ops. Native playback is closed first, then the
		// audio thread is joined, then the decoder is stopped; release runs in finally so it
		// happens even if stop throws.
		if (released)
			return;

		released = true;
		opened = false;
		playing = false;

		ffClose();

		if (audioThread != null) {
			audioThread.requestStop();
			audioThread = null;
		}

		if (codec != null) {
			try {
				codec.stop();
			} catch (IllegalStateException e) {
				Log.e(TAG, "can't stop decoder " + e);
			} finally {
				codec.release();
			}
			codec = null;
		}
	}

	/**
	 * Audio writer thread.
	 */
	private class AudioThread implements Runnable {
		private final String threadName = AudioThread.class.getSimpleName();
		private final Thread thread = new Thread(this, threadName);
		volatile boolean stopRequested = false;
		int channels, sampleRate;

		public AudioThread(int channels, int samplerate) {
			this.channels = channels;
			this.sampleRate = samplerate;
			thread.start();
		}

		/**
		 * Notifying under the queue monitor wakes a waiting run loop so it sees stopRequested;
		 * join blocks the caller until the loop ends, and the queue is cleared afterwards so old
		 * chunks never reach a later thread.
		 */
		public final void requestStop() {
			if (thread.isInterrupted()) {
				return;
			}
			stopRequested = true;

			// wake the audio thread if it waits for data
			synchronized (audioQueue) {
				audioQueue.notify();
			}

			// wait for the thread to stop
			try {
				thread.join();
			} catch (InterruptedException e) {
			}

			audioQueue.clear();
		}

		@Override
		public void run() {
			final AudioTrack audioTrack;
			try {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

				final int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO
						: AudioFormat.CHANNEL_OUT_STEREO;
				// The minimum size is rounded up to a 4096-byte multiple, e.g. 3528 becomes 4096
				// and 4097 becomes 8192.
				final int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
						channelConfig, AudioFormat.ENCODING_PCM_16BIT);
				// round up to a multiple of 4096 bytes
				int minFrom16K = 4096 * ((bufferSize + 4095) / 4096);
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						sampleRate, channelConfig,
						AudioFormat.ENCODING_PCM_16BIT, minFrom16K,
						AudioTrack.MODE_STREAM);

				try {
					// If play fails, the track is released and the thread ends before entering the
					// write loop.
					audioTrack.play();
				} catch (Exception e) {
					audioTrack.release();
					return;
				}
			} catch (Exception e) {
				return;
			}

			try {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			} catch (Exception e) {
				// ignore
			}

			// An empty queue makes the loop wait for a notify from addAudioData or requestStop,
			// then poll again; a spurious wakeup just polls again.
			while (!stopRequested) {
				// read from the queue
				byte[] data = audioQueue.poll();

				if (data == null) {
					synchronized (audioQueue) {
						try {
							audioQueue.wait();
						} catch (InterruptedException e) {
						}
					}

					continue;
				}

				int left = data.length;
				int slice = 0;

				// write the whole buffer
				while (left > 0) {
					int written;

					try {
						// write may accept fewer bytes than asked, so slice and left move forward
						// until the whole chunk is written.
						written = audioTrack.write(data, slice, left);
					} catch (Exception e) {
						// retry the same slice
						continue;
					}

					// write failed
					if (written <= 0)
						break;

					slice += written;
					left -= written;
				}
			}

			// Reached only after a stop request; the track is stopped, flushed and released by
			// this thread.
			audioTrack.stop();
			audioTrack.flush();
			audioTrack.release();
		}
	}

	/**
	 * Treats data as 16-bit PCM, so bytes / (2 * channels) is the frame count: 4096 stereo bytes
	 * add 1024 samples, about 0.023 s at 44100 Hz. The audio thread takes channels and rate from
	 * the first chunk only. Returns the queue size before this chunk.
	 */
	public int addAudioData(byte[] data, int channels, int samplerate) {
		if (!playing || released)
			return 0;

		// save playback position
		audioSamples += (data.length / (2 * channels));
		playbackBase = (float) ((double) audioSamples / (double) samplerate);

		if (audioThread == null)
			audioThread = new AudioThread(channels, samplerate);

		int left = 0;
		synchronized (audioQueue) {
			left = audioQueue.size();

			this.bufferedCount = left;

			// dont' grow the queue too big
			if (left > 16) {
				// When more than 16 chunks are queued the oldest is dropped, so the queue holds at
				// most 17 after the offer.
				audioQueue.poll();
			}

			if (audioQueue.offer(data)) {
				// notify if we really added an item that should be
				// read
				audioQueue.notify();
			}
		}

		return left;
	}

	public void addRawData(byte[] data, final int width, final int height,
			final long timestampUs) {
		if (!playing || data == null || released)
			return;

		// Also true on the first frame, since both sizes start at 0.
		boolean resize = videoWidth != width || videoHeight != height;
		videoWidth = width;
		videoHeight = height;

		if (resize) {
			// 3: video size changed
			if (lateCallback != null)
				lateCallback.onEvent(3);

			sizeChanged = true;
		}

		// The decoder is configured once with the first frame's size; later size changes do not
		// reconfigure it.
		if (codec == null) {
			try {
				codec = MediaCodec.createDecoderByType("video/avc");
				MediaFormat format = MediaFormat.createVideoFormat("video/avc",
						width, height);
				format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
						renderToSurface ? MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
								: MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

				codec.configure(format, renderToSurface ? surface : null, null,
						0);

				codec.start();

				inputBuffers = codec.getInputBuffers();
			} catch (Exception e) {
				// no decoder, the frame is dropped below
				if (codec != null) {
					codec.release();
					codec = null;
				}
			}
		}
		if (codec == null)
			return;
		try {
			// Waits up to 100 ms for an input buffer; if none is free the frame is skipped but
			// output is still polled.
			int inIndex = codec.dequeueInputBuffer(100000);
			if (inIndex >= 0) {
				ByteBuffer buffer = inputBuffers[inIndex];
				if (buffer == null)
					return;

				((Buffer) buffer).clear();
				buffer.put(data);
				codec.queueInputBuffer(inIndex, 0, data.length,
						timestampUs, 0);
			}
			// With a zero timeout, at most one ready output buffer is handled per call.
			int outIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
			switch (outIndex) {
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				break;
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				break;
			default:
				if (outIndex < 0)
					return;

				decodedFrames++;

				if (renderToSurface)
					codec.releaseOutputBuffer(outIndex, true);
				else {
					ByteBuffer buffer = codec.getOutputBuffers()[outIndex];
					((Buffer) buffer).rewind();
					byte[] dst = new byte[bufferInfo.size];
					buffer.get(dst);
					codec.releaseOutputBuffer(outIndex, false);
					synchronized (videoQueue) {

						// The copy queue holds at most one frame: if one is still waiting, the new
						// frame is dropped and the reader is only woken.
						if (videoQueue.size() > 0) {
							videoQueue.notify();
						} else if (videoQueue.offer(dst)) {
							// if we really put it in the
							// queue
							videoQueue.notify();
						}
					}
				}
			}

		} catch (Exception e) {
			// decoding errors drop the frame
		}
	}

	public native static void setPlayerAudioFilter(String filterDesc);

	/**
	 * Only the event code is forwarded; param is not used.
	 */
	public void pmeEvent(int eventCode, int param) {
		if (this.lateCallback != null) {
			lateCallback.onEvent(eventCode);
		}
	}
}
