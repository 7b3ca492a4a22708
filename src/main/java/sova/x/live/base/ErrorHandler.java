/*
 * Turns any failure into a toast. An APIException whose error response has a description shows
 * that text. Every other case shows the generic error string, including an APIException with a
 * null response or a null description.
 */
package sova.x.live.base;

import com.vk.core.util.ToastUtils;

import sova.x.R;
import sova.x.VKApplication;
import sova.api.APIException;

public final class ErrorHandler {

    public static final void showError(Throwable e) {
        String message;
        if(e instanceof APIException) {
            APIException exception = (APIException) e;
            if (exception.errorResponse != null && exception.errorResponse.descr != null) {
                message = exception.errorResponse.descr;
            } else {
                message = VKApplication.appContext.getString(R.string.general_error_description);
            }
        } else {
            message = VKApplication.appContext.getString(R.string.general_error_description);
        }
        ToastUtils.showToast(message);
    }
}
