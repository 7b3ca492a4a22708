/*
 * Multipart entry that holds a text value, which the constructor requires to be non-null.
 * Equality, hashCode and toString are all based on that text.
 */
package com.vk.im.api.multipart;

public final class MultipartEntryText implements MultipartEntry {
    public String text;

    public MultipartEntryText(String textValue) {
        if (textValue == null) {
            throw new IllegalArgumentException("textValue is null");
        }
        this.text = textValue;
    }

    /**
     * Because text is checked for null only in the constructor, a later null assignment to the
     * public field would make this method fail.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MultipartEntryText)) return false;

        MultipartEntryText that = (MultipartEntryText) o;

        return text.equals(that.text);

    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return "HttpMultipartEntryText{" +
                "textValue='" + text + '\'' +
                '}';
    }
}
