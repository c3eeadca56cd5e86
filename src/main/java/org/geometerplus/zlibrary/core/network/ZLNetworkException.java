package org.geometerplus.zlibrary.core.network;

import java.util.logging.Level;

import org.geometerplus.android.util.AppLog;
import org.geometerplus.zlibrary.core.resources.ZLResource;

/**
 * A network failure: the code is a key under "networkError" in the resources, whose text
 * (with "%s" replaced by the argument, if any) is the message.
 */
public class ZLNetworkException extends Exception {
	private final String myCode;

	public ZLNetworkException(String code) {
		this(code, null);
	}

	public ZLNetworkException(String code, String argument) {
		super(formatMessage(code, argument));
		myCode = code;
	}

	public String getCode() {
		return myCode;
	}

	public static String errorMessage(String code) {
		return ZLResource.resource("networkError").getResource(code).getValue();
	}

	public static String formatMessage(String code, String argument) {
		final String message = errorMessage(code);
		return argument != null ? message.replace("%s", argument) : message;
	}

	public void log() {
		AppLog.getLogger().warning(myCode + ": " + getMessage());
	}

	public void report() {
		AppLog.getLogger().log(Level.WARNING, myCode + ": " + getMessage(), this);
	}
}
