/*
 * Unchecked exception that carries an API error code and description, built either from an
 * ApiRequest2.ApiError or from a raw code and text; both public constructors format the message as
 * "#code: text".
 */
package sova.api;

import android.support.annotation.Nullable;

public class APIException extends RuntimeException {
	
    public int code = 0;
    public String descr;
    public ApiRequest2.ApiError errorResponse;
    
    private APIException (String detailMessage, @Nullable Exception cause) {
    	super (detailMessage, null);
    }
    
    public APIException (ApiRequest2.ApiError error) {
    	super(new StringBuilder()
    		.append('#').append(error.code)
    		.append(": ")
    		.append(ApiRequest2.errorMessage(error.code))
    		.toString(),
    		error.cause);
    	code = error.code;
    	descr = error.descr;
    	errorResponse = error;
    }
    
    public APIException (int _code, String _descr){
        this (new StringBuilder()
        	.append('#').append(_code)
        	.append(": ")
        	.append(_descr)
        	.toString(),
        	null);
        code = _code;
        descr = _descr;
    }
    
    /**
     * Codes 200, 201 and 203 count as success; every other code, including the default 0, does
     * not.
     */
    public final boolean isSuccess(){
        return code == 200 || code == 201 || code == 203;
    }
}
