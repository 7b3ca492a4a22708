package sova.media;

/** A media file could not be converted. */
public class MediaConverterException extends Exception {
    public MediaConverterException(String message) {
        super(message);
    }
}
