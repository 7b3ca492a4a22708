/*
 * Callback interface for reporting upload progress as done and total counts with a status flag.
 */
package sova.x.upload;

public interface ProgressListener {
    void onProgress(int done, int total, boolean status);
}
