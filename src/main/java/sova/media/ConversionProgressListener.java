package sova.media;

/** Progress of a MediaConverter's conversion. */
public interface ConversionProgressListener {
    void onProgress(int progress, int progressMax);
}
