/*
 * Serializable record holding a title string and a URL string.
 */
package com.obronix.bean;

import java.io.Serializable;

public class SystemMessage implements Serializable{
	public SystemMessage(){}
	public static final long serialVersionUID = 101111L;
	public String title;
	public String URL;
}
