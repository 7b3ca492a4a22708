/*
 * Package-private byte helpers: hex encoding of a byte range, an MD5 hex digest of an ASCII string
 * built on that encoder, and a check that moves a ByteBuffer past an expected prefix only when it
 * matches.
 */
package com.dorsara.libstream;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class ByteUtils {

    static String toHex(byte[] data, int offset, int length) {
        // An offset at or past the end gives an empty string instead of an index error.
        if (offset >= data.length) {
            return "";
        }
        // Clamps the length to the bytes available, e.g. 10 bytes, offset 8, length 5 encodes 2
        // bytes as 4 hex characters.
        if (length > data.length - offset) {
            length = data.length - offset;
        }
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            sb.append(String.format("%02x", data[i]));
        }
        return sb.toString();
    }

    static String md5Hex(String data) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(data.getBytes("US-ASCII"));
        byte[] digest = md.digest();
        return toHex(digest, 0, digest.length);
    }

    static boolean consumePrefix(ByteBuffer buffer, byte[] prefix) {
        if ((buffer.limit() - buffer.position()) < prefix.length) {
            return false;
        }
        boolean matches = true;
        for (int i = 0; i < prefix.length; i++) {
            // Absolute get reads ahead without moving the position, so a mismatch leaves the
            // buffer as it was.
            if (buffer.get(buffer.position() + i) != prefix[i]) {
                matches = false;
                break;
            }
        }
        if (matches) {
            ((Buffer) buffer).position(buffer.position() + prefix.length);
        }
        return matches;
    }
}
