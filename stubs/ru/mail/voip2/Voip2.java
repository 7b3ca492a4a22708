// Stand-in for the ru.mail.voip2 native call engine (a device library that no registry serves).
// A plain engine without media: it is created and initialised, keeps the registered observers,
// takes signalling messages and commands and reports no devices, so the app's call code runs. An incoming invite
// (a signalling message of type "invite" from "user_id") is reported to the observer as an incoming audio call.
package ru.mail.voip2;

import android.content.Context;
import android.view.TextureView;

public class Voip2 {
    private static Voip2 instance;

    private Observer observer;
    private VoipConnection connection;
    private String account = "";

    public static Voip2 Create(Context context, String appName, String appVersion, String config, Object reserved)
            throws VoipException2.CreateError {
        instance = new Voip2();
        return instance;
    }

    public static void Destroy() {
        instance = null;
    }

    public static String[] GetCrashDumpFiles(Context context) {
        return new String[0];
    }

    public void Init() throws VoipException {}

    public void RegisterObservers(Observer observer, VoipConnection connection) {
        this.observer = observer;
        this.connection = connection;
    }

    public void DisableAutomaticSpeakerphoneModeChange() {}

    public void EnableRtpDump(boolean enable) {}

    public void DisableIceConfigurationRequest() {}

    public void WindowAdd(TextureView view, WindowSettings settings) {}

    public void WindowRemove(TextureView view) {}

    public void EnableOutgoingAudio(boolean enable) {}

    public void EnableOutgoingVideo(boolean enable) {}

    public void SetLoudspeakerMode(boolean enable) {}

    public void CallStart(String peerId) {}

    public void CallAccept(String peerId) {}

    public void CallDecline(String peerId, boolean busy) {}

    public void CallStop() {}

    public void ReadVoipMsg(Types.VoipIncomingMsg type, byte[] data, Object reserved) {
        try {
            org.json.JSONArray messages = new org.json.JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < messages.length(); i++) {
                org.json.JSONObject msg = messages.getJSONObject(i);
                if ("invite".equals(msg.optString("type")) && observer != null) {
                    observer.SessionEvent(account, msg.getString("user_id"), "", Types.SessionEvent.SE_INCOMING_INVITE_AUDIO);
                }
            }
        } catch (org.json.JSONException | java.io.UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String GetCipherSAS(String peerId) {
        return null;
    }

    public void SetSystemSound(Types.SoundEvent type, byte[] data, int size, long[] loopDurations, int loopCount) {}

    public void SetSystemSoundFileUri(Types.SoundEvent type, String uri, long[] loopDurations, int loopCount) {}

    /**
     * GetDevice answers a new DeviceInfo with empty uid and name for any type and index, including
     * indexes past the count of 0, where the engine describes one of the device's real
     * microphones, speakers or cameras.
     */
    public int GetDevicesNumber(Types.DeviceType type) {
        return 0;
    }

    public DeviceInfo GetDevice(Types.DeviceType type, int index) {
        return new DeviceInfo();
    }

    public void SetDevice(Types.DeviceType type, String uid) {}

    public void SetAccount(String account, Types.AccountType type) {
        this.account = account;
    }

    public static class VoipException extends Exception {
        public VoipException(String message) {
            super(message);
        }
    }

    public static class DeviceInfo {
        public String _devUid = "";
        public String _devName = "";
    }

    public static class VideoDeviceCapability {
        public boolean canFlash;
        public boolean flashOn;
        public boolean flashAuto;
    }

    public static class LayoutParams {
        public int _layoutType;
    }

    public static class WindowSettings {
        public boolean _previewDisable;
        public boolean _previewSolo;
        public LayoutParams[] _layoutParams = { new LayoutParams() };
    }

    /** Signalling messages the engine wants sent to the peer. */
    public interface VoipConnection {
        void SendVoipMsg(String account, Types.VoipOutgoingMsg type, byte[] data, int size);
    }

    /** Engine events. */
    public interface Observer {
        void SessionEvent(String account, String peerId, String param, Types.SessionEvent event);
        void VideoDeviceCapabilityChanged(String cameraId, VideoDeviceCapability capability);
        void MissedCall(String account, String peerId, String param, long callFlags);
        void RenderMouseTap(String event, Types.MouseTap tap, Types.ViewArea area);
        boolean InternalCrashOccurred(String reason);
        void DeviceListChange(Types.DeviceType type);
        void VideoStreamChanged(String account, boolean cameraOn);
        void DeviceStatusChanged(Types.DeviceType type, Types.DeviceStatus status);
        void MinimalBandwidthModeStateChanged(boolean enabled);
        void AudioDeviceSpeakerphoneChanged(boolean on);
        void FrameSizeChanged(float ratio);
        void SnapRecordingStatusChanged(String type, Types.SnapRecordingStatus status, int width, int height, byte[] data);
        void FirstFramePreviewForSnapReady(byte[] data, int width, int height);
        void StillImageReady(byte[] data, int width, int height);
        void AudioDeviceMuteChange(Types.DeviceType type, boolean mute);
        void AudioDeviceVolumeChange(Types.DeviceType type, float value);
        void InterruptByGsmCall(boolean started);
        void FaceDetectorResultChanged(int result);
        void MaskLoadStatusChanged(String mask, Types.MaskLoadStatus status);
        void MaskRenderInitStatusChanged(boolean success);
        void MaskModelInitStatusChanged(boolean success);
    }
}
