// Stand-in for the ru.mail.voip2 native call engine (a device library that no registry serves):
// the enums and value types that com.vk.voip passes to and gets from the engine.
package ru.mail.voip2;

public final class Types {
    private Types() {}

    public enum VoipOutgoingMsg { Native_Outgoing_msg }

    public enum VoipIncomingMsg { Native_Incoming_msg }

    public enum AccountType { AccountType_Native }

    public enum DeviceType { AudioRecording, AudioPlayback, VideoCapturing }

    public enum DeviceStatus {
        DeviceStatus_Started, DeviceStatus_Resumed, DeviceStatus_Paused, DeviceStatus_Stopped,
        DeviceStatus_Stopped_StartFail
    }

    public enum MouseTap { MouseTap_Single, MouseTap_Double, MouseTap_Long }

    public enum ViewArea { ViewArea_Default, ViewArea_Primary, ViewArea_Detail }

    public enum SnapRecordingStatus { SnapRecordingStatus_Started, SnapRecordingStatus_Finished, SnapRecordingStatus_Failed }

    public enum MaskLoadStatus { MaskLoadStatus_Loaded, MaskLoadStatus_Failed }

    public enum SoundEvent {
        SoundEvent_IncomingInvite, SoundEvent_HangupByError, SoundEvent_HangupLocal,
        SoundEvent_HangupHandledByAnotherInstance, SoundEvent_HangupRemote, SoundEvent_Hold,
        SoundEvent_HangupRemoteBusy, SoundEvent_WaitingForAccept, SoundEvent_WaitingForAccept_Confirmed,
        SoundEvent_Connected, SoundEvent_Connecting, SoundEvent_Reconnecting
    }

    /** Session events; the closed-by events form one numeric range (see get()). */
    public enum SessionEvent {
        SE_INCOMING_INVITE_AUDIO, SE_INCOMING_INVITE_VIDEO,
        SE_OUTGOING_STARTED_AUDIO, SE_OUTGOING_STARTED_VIDEO,
        SE_OUTGOING_ACCEPTED_AUDIO, SE_OUTGOING_ACCEPTED_VIDEO,
        SE_CONNECTED, SE_DISCONNECTED,
        SE_CONNECTED_EXT_AUDIO_RELAY, SE_CONNECTED_EXT_VIDEO_RELAY,
        SE_REMOTE_CAM_ON, SE_REMOTE_CAM_OFF, SE_CIPHER_ENABLED,
        SE_CLOSED_BY_REMOTE_DECLINE, SE_CLOSED_BY_REMOTE_BUSY, SE_CLOSED_BY_REMOTE_HANGUP,
        SE_CLOSED_BY_TIMEOUT_NO_ACCEPT_FROM_REMOTE, SE_CLOSED_BY_TIMEOUT_CONNECT, SE_CLOSED_BY_TIMEOUT_RECONNECT,
        SE_CLOSED_BY_ERROR, SE_CLOSED_BY_LOCAL_BUSY, SE_CLOSED_BY_LOCAL_HANGUP;

        public int get() {
            return ordinal();
        }
    }
}
