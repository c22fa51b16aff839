/*
 * Serializable pair of a numeric Result code and a Message.
 */
package com.obronix.bean;

import java.io.Serializable;

public class Result implements Serializable{
	private static final long serialVersionUID = 9300L;
	public int Result;
	public String Message;
}
