package com.tencent.open;

/**
 * Stand-in for the Tencent QQ SDK: a request made without a network.
 */
public class NetworkUnavailableException extends Exception {
	public NetworkUnavailableException(String message) {
		super(message);
	}
}
