// Stand-in for ru.mail.libverify's VerificationController (the phone verification SDK, not served on the registries
// here), a device service: it sends no SMS and calls no one. A started verification waits for the code the user
// types; a code of 4 to 6 digits completes it under a new session id, from the SMS source.
package ru.mail.libverify.controls;

import android.content.Context;

import java.util.UUID;

import ru.mail.libverify.api.VerificationApi;

public class VerificationController {

    public enum State {
        INITIAL, ENTER_PHONE, WAITING_FOR_SMS_CODE, SUCCEEDED, FAILED
    }

    public enum Source {
        SMS, CALL, PUSH
    }

    /** What the verification went through: its session and the source of its code. */
    public static final class Descriptor {
        public final String session;
        public final Source source;

        Descriptor(String session, Source source) {
            this.session = session;
            this.source = source;
        }
    }

    private VerificationListener listener;
    private String phone;
    private Descriptor descriptor;

    public VerificationController(Context context, String service) {
    }

    public void setListener(VerificationListener listener) {
        this.listener = listener;
    }

    public void onStart(String phone) {
        this.phone = phone;
        descriptor = null;
        if (listener != null) listener.onStateChanged(State.WAITING_FOR_SMS_CODE);
    }

    public boolean isValidSmsCode(String code) {
        return code != null && code.matches("\\d{4,6}");
    }

    public void onEnterSmsCode(String code) {
        if (listener == null) return;
        if (phone == null || !isValidSmsCode(code)) {
            listener.onError(VerificationApi.FailReason.INCORRECT_SMS_CODE);
            return;
        }
        descriptor = new Descriptor(UUID.randomUUID().toString(), Source.SMS);
        listener.onStateChanged(State.SUCCEEDED);
        listener.onCompleted(phone, descriptor.session, code);
    }

    public void onConfirmed() {
        phone = null;
    }

    public Descriptor getDescriptor() {
        return descriptor;
    }
}
