package sova.x.audio;

/** What the user can do with the playback now (the full player enables its buttons by these). */
public enum PlayerAction {
    playPause,
    changeTrack,
    seek,
    skipAd,
    other
}
