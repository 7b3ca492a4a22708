// Stand-in for the story camera's recorder engine (com.vk.media.recorder: GL/MediaCodec recorders on a
// device; the engine's base class is not in this tree): only the recording kinds its callers name.
package com.vk.media.recorder;

public abstract class RecorderBase {

    /** How a clip is recorded: as it is, as a loop, reversed, or streamed live. */
    public enum RecordingType {
        ORIGINAL,
        LOOP,
        REWIND,
        LIVE
    }
}
