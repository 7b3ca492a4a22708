// Stand-in for the ru.mail.voip2 native call engine (a device library that no registry serves).
package ru.mail.voip2;

public class VoipException2 extends Exception {
    public VoipException2(String message) {
        super(message);
    }

    /** Thrown when the engine cannot be created. */
    public static class CreateError extends VoipException2 {
        public CreateError(String message) {
            super(message);
        }
    }
}
