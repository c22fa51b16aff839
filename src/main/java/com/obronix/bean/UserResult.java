package com.obronix.bean;

import java.io.Serializable;

public class UserResult implements Serializable {
	private static final long serialVersionUID = 2120101120;
	public int Result;
	public String Message;
	public User[] Data;
}
