/*
 * Executes an API call through a given ApiExecutor; subclasses supply the work in doExecute, and
 * execute passes their result and exceptions straight through.
 */
package com.vk.im.api;

import android.support.annotation.NonNull;

import com.vk.im.api.exceptions.VKApiException;

import java.io.IOException;

/**
 * Api request
 */
public abstract class ApiRequest<Response> {

    public final Response execute(@NonNull ApiExecutor executor) throws InterruptedException, IOException, VKApiException {
        return doExecute(executor);
    }

    protected abstract Response doExecute(@NonNull ApiExecutor executor) throws InterruptedException, IOException, VKApiException;
}
