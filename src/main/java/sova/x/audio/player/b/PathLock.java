package sova.x.audio.player.b;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide exclusion keyed by absolute path. acquire() blocks while another holder has the
 * same path (an interrupt ends the wait with null); every acquire needs a matching release(), or
 * waiters on that path keep waiting.
 */
public class PathLock {
    private static final Set<String> lockedPaths = new HashSet<String>();
    private final String path;

    private PathLock(File file) {
        this.path = file.getAbsolutePath();
    }

    public static PathLock acquire(File file) {
        PathLock ret = new PathLock(file);
        synchronized (PathLock.class) {
            while (lockedPaths.contains(ret.path)) {
                try {
                    PathLock.class.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            lockedPaths.add(ret.path);
        }
        return ret;
    }

    public final void release() {
        synchronized (PathLock.class) {
            lockedPaths.remove(path);
            PathLock.class.notifyAll();
        }
    }
}
