/*
 * Writes diagnostic text lines to voip.log and PCM dumps to timestamped files through one lazily
 * created shared instance behind static methods. Nothing is recorded until setLogDir gets a
 * directory that exists or can be created; before that it clears the directory's contents once
 * they reach 30 MiB. log copies every message to logcat, opens the log file in append mode on
 * first use and writes a header line, and stops writing to the file for good once opening fails.
 * The PCM methods pass data to one PcmWriter made by startPcmDump.
 */
package org.dalromex.log;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.Printer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VoipLogger implements Printer {
    private static boolean enabled;
    private OutputStreamWriter writer;
    private FileOutputStream fileStream;
    private String logDir;
    private PcmWriter pcmWriter;
    private static String TAG = "voip@logger";
    private boolean closed;
    private static volatile VoipLogger instance;

    /**
     * Double-checked locking; instance is volatile so other threads see a fully built object.
     */
    private static VoipLogger getInstance() {
        if (instance == null) {
            synchronized (VoipLogger.class) {
                if (instance == null) {
                    instance = new VoipLogger();
                }
            }
        }
        return instance;
    }

    /**
     * Any exception or failure to create the directory leaves dir null, which disables logging; a
     * later call with a usable directory enables it again.
     */
    public static void setLogDir(String dirName) {
        String dir = null;
        try {
            File logDir = new File(dirName);
            if (logDir.exists()) {
                long dirSize = dirSize(logDir);
                // if folder size if GEQ than 30 MiB, it's time to clear it
                if (dirSize >= 30 * 1024 * 1024) {
                    // Only the contents are deleted, so the directory itself still exists for the
                    // check below.
                    deleteRecursive(logDir);
                }
            }
            if (logDir.exists() || logDir.mkdirs()) {
                dir = dirName;
            }
        } catch (Throwable ignored) {}
        getInstance().logDir = dir;
        enabled = dir != null;
    }

    private static String timestamp() {
        return new SimpleDateFormat("yyyy.MM.dd_HH.mm.ss").format(new Date());
    }

    /**
     * listFiles returns null for a missing or unreadable directory, which counts as 0 bytes.
     */
    private static long dirSize(File dir) {
        long result = 0;
        File[] fileList = dir.listFiles();
        // list files and compute size recursively
        if (fileList != null) {
            for (File current : fileList) {
                result += current.isFile() ? current.length() : dirSize(current);
            }
        }
        return result;
    }

    private static void deleteRecursive(File fileOrDirectory) {
        File[] files = fileOrDirectory.listFiles();
        if (files != null) {
            for (File child : files) {
                if (child.isDirectory()) {
                    deleteRecursive(child);
                }
                // Runs after the recursive call, so a subdirectory is already empty when it is
                // deleted.
                child.delete();
            }
        }
    }

    /**
     * Called only inside synchronized(callLogger) from log; true means writer is ready.
     */
    private boolean openFile() {
        if (!enabled || closed) {
            return false;
        }
        if (fileStream != null) {
            return true;
        }
        String logName = logDir + "/voip.log";
        try {
            fileStream = new FileOutputStream(new File(logName), true);
            writer = new OutputStreamWriter(fileStream);

            writer.append("created for: ")
                  .append(Build.MODEL)
                  .append("\n")
                  .append(timestamp())
                  .append("\n");
        } catch (Throwable th) {
            if (enabled) {
                Log.e(TAG, "failed to open file: logName=" + logName);
            }
            // With closed set, later log calls return after the logcat line, before taking the
            // lock.
            closed = true;
            writer = null;
            fileStream = null;
            return false;
        }
        return true;
    }

    public static void startPcmDump() {
        if (!enabled) {
            return;
        }

        // Names have one-second resolution, so two dumps started in the same second get the same
        // file name.
        String fileName = getInstance().logDir + "/" + timestamp() + ".pcm";
        getInstance().pcmWriter = new PcmWriter(fileName);
    }

    public static void writePcm(byte[] data, int dataBytesAmount) {
        if (!enabled) {
            return;
        }
        if (getInstance().pcmWriter == null) {
            return;
        }
        // The result of write is not checked, so a refused chunk is dropped without notice.
        getInstance().pcmWriter.write(data, dataBytesAmount);
    }

    public static void stopPcmDump() {
        if (!enabled) {
            return;
        }
        if (getInstance().pcmWriter == null) {
            return;
        }
        // Blocks until the writer thread has written its queued chunks and ended.
        getInstance().pcmWriter.stop();
    }

    public static void log(String context, String msg) {
        if (!enabled) {
            return;
        }
        Log.e(TAG, context + ": " + msg);
        VoipLogger callLogger = getInstance();
        if (callLogger.closed) {
            return;
        }
        synchronized (callLogger) {
            if (callLogger.openFile()) {
                try {
                    // Example line: "pcm_writer (123456) dumped 1000 bytes", where the number is
                    // elapsed realtime in milliseconds.
                    callLogger.writer.append(context)
                                     .append(" (")
                                     .append(String.valueOf(SystemClock.elapsedRealtime()))
                                     .append(") ")
                                     .append(msg)
                                     .append("\n");
                    callLogger.writer.flush();
                } catch (Throwable ignored) {
                    if (enabled) {
                        Log.e(TAG, "failed to write data!");
                    }
                }
            }
        }
    }

    @Override
    public void println(String x) {
        // println messages are logged under the context "printer".
        log("printer", x);
    }
}
