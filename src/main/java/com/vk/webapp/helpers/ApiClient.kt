/*
 * Sends API method calls as form POSTs over the shared Network client, and turns the JSON reply
 * into the raw body string or an APIException. requestAsync builds the request with buildRequest
 * and runs it through executeCall. checkResponse picks the error out of the reply, and buildError
 * turns it, or a missing body, into an ApiRequest2.ApiError.
 */
package com.vk.webapp.helpers

import com.vk.core.network.Network
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.util.concurrent.Callable
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject
import sova.api.APIConfig
import sova.api.APIException
import sova.api.ApiRequest2

object ApiClient {
    @JvmStatic
    fun requestAsync(method: String, params: Map<String, String>?): Observable<String> {
        // fromCallable delays the call until subscription, so each subscriber sends its own
        // request on the io scheduler and gets the result or exception on the Android main thread.
        return Observable.fromCallable(Callable {
            executeCall(method, buildRequest(method, params))
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    @Throws(APIException::class)
    private fun executeCall(method: String, request: Request): String {
        try {
            val response = Network.getClient().newCall(request).execute()
            val body = response.body()?.string()
            val errorObject = checkResponse(method, body, null)
            if (errorObject != null) throw errorObject
            // Reaching here means checkResponse returned null, which it does only for a non-null
            // body.
            return body!!
        } catch(e: APIException) {
            // Caught first so API errors raised above leave unchanged instead of reaching the
            // IOException clause.
            throw e
        } catch (e: IOException) {
            // With a null body checkResponse always yields an I/O ApiError with code -1 that keeps
            // e as its cause.
            val errorObject = checkResponse(method, null, e)
            throw errorObject!!
        }
    }

    private fun checkResponse(method: String, body: String?, cause: Throwable?): Throwable? {
        if (body != null) {
            val wrapper = JSONObject(body)
            // A reply with a response key counts as success even if it also holds error or
            // execute_errors.
            if (wrapper.has("response")) return null
            val errorObject = wrapper.optJSONObject("error")
            if (errorObject != null) return APIException(buildError(method, errorObject, cause))
            val executeErrorsArray = wrapper.optJSONArray("execute_errors")
            // Only the first entry of execute_errors is reported.
            if (executeErrorsArray != null) return APIException(buildError(method, executeErrorsArray.getJSONObject(0), cause))
            return null
        }
        return APIException(buildError(method, null, cause))
    }

    private fun buildError(method: String, errorObject: JSONObject?, cause: Throwable?): ApiRequest2.ApiError {
        if (errorObject == null) return ApiRequest2.ApiError(-1, method, "I/O error", "", cause)
        val code: Int
        var message: String
        val options = 0x4 shl 28
        // Codes from objects without error_text get the options bits ORed in, so the two error
        // shapes yield codes that are marked apart.
        code = if (errorObject.has("error_text")) {
            errorObject.getInt("error_code")
        } else {
            errorObject.getInt("error_code") or options
        }
        message = if (errorObject.has("error_text")) {
            errorObject.optString("error_text")
        }else{
            errorObject.optString("error_msg")
        }
        val params = errorObject.optJSONArray("request_params")?.let { array ->
            (0 until array.length()).map { array.getJSONObject(it) }.associate { it.optString("key") to it.optString("value") }
        }
        // message fills both message fields; params maps each request_params key to its value,
        // keeps the last value for a repeated key, and stays null without the array.
        return ApiRequest2.ApiError(code, method, message, message, cause, params)
    }

    private fun buildRequest(method: String, params: Map<String, String>?): Request {
        val builder = FormBody.Builder()
        params?.entries?.forEach { param ->
            if ("method" != param.key) {
                builder.add(param.key, param.value)
            }
        }
        builder.add("v", "5.83")
        builder.add("lang", APIConfig.callback.getLang())
        builder.add("https", "1")
        builder.add("device_id", APIConfig.userAgent)
        val url = ApiRequest2.baseUrl() + "/method/" + method
        return Request.Builder().apply {
            url(url)
            header("User-Agent", Network.getInstance().getConfig().getUserAgent())
            post(builder.build())
        }.build()
    }
}
