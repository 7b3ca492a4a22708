/*
 * Common type with no methods, implemented by the file and text multipart entries.
 */
package com.vk.im.api.multipart;

public interface MultipartEntry {
}
