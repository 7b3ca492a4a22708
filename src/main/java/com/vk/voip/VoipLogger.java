/*
 * Static logging calls for the call engine that look up the VoipCallbacks held in one static field
 * each time. error goes to onError, info to onWarning and debug to onDebugLog. dumpAndDelete reads
 * files completely and reports each one as a single error.
 */
package com.vk.voip;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Call engine logging: forwards to the callbacks given to setAppBinding (until then every call is a
 * no-op), and dumps the engine's crash files.
 */
public class VoipLogger {
	
	private final static String TAG = "q";

	public static void dumpAndDelete(String[] paths) {
		if(paths == null || paths.length == 0) {
			return;
		}
		
		// Each file is handled on its own: read whole, logged, then deleted in finally even if
		// reading failed. Exceptions are swallowed, so one bad path does not stop the rest.
		for(String path : paths) {
			FileInputStream fileInputStream = null;
			try {
				fileInputStream = new FileInputStream(path);
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
				byte[] data = new byte[4096];
				int length;
				while( (length = fileInputStream.read(data)) != -1) {
					buffer.write(data, 0, length);
				}
				byte[] bytes = buffer.toByteArray();	    
				// The bytes are turned into text with the platform's default charset.
				VoipLogger.error(TAG, "Dump:"+new String(bytes), null);    
			} catch (Exception e) {}
			finally {
				if(fileInputStream != null) {
					try { fileInputStream.close(); } catch (Exception e){}
				}
				new File(path).delete();
			}
		}
	}

	
	/**
	 * Returns null when the conversion throws, after logging the error.
	 */
	public static String toUtf8String(byte[] s) {
		String result = null;
		try {
			result = new String(s, "UTF-8");
		} catch (Exception e) {
			VoipLogger.error(TAG, "convert error: "+e, e);   
		}
		return result;
	}
	
	
	
	
	/**
	 * Passing null turns forwarding off again, since each log method checks the field first.
	 */
	public static void setAppBinding(VoipCallbacks logger) {
		VoipLogger.logger = logger;
	}

	public static void error(String tag, String message,
			Throwable throwable)
	{
		if(logger != null) {
			logger.getOnError().invoke(tag, message, throwable);
		}
	}

	public static void info(String tag, String message)
	{
		if(logger != null) {
			logger.getOnWarning().invoke(tag, message);
		}
	}

	public static void debug(String tag, String message)
	{
		if(logger != null) {
			logger.getOnDebugLog().invoke(tag, message);
		}
	}

	private static VoipCallbacks logger;
}
