package com.tencent.open;

/**
 * Stand-in for the Tencent QQ SDK: a request answered with an HTTP error status.
 */
public class HttpStatusException extends Exception {
	public HttpStatusException(String message) {
		super(message);
	}
}
