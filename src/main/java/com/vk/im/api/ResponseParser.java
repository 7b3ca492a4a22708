/*
 * Turns a raw response string into a typed result and may throw VKApiException.
 */
package com.vk.im.api;

import com.vk.im.api.exceptions.VKApiException;

public interface ResponseParser<Result> {
    Result parse(String responseString) throws VKApiException;
}
