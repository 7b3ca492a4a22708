// Stand-in for ru.mail.libverify's VerificationApi (the phone verification SDK, not served on the registries here):
// only its reasons of failure, which the verification screens report to their pages.
package ru.mail.libverify.api;

public interface VerificationApi {

    enum FailReason {
        OK("ok"),
        GENERAL_ERROR("general error"),
        NETWORK_ERROR("network error"),
        INCORRECT_PHONE_NUMBER("incorrect phone number"),
        INCORRECT_SMS_CODE("incorrect sms code"),
        RATELIMIT("too many attempts");

        private final String description;

        FailReason(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }
}
