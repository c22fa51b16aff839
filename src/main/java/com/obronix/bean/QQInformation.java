/*
 * Serializable holder of public fields for one account: profile data, login name, check key,
 * access token and open ID, plus a Result code and Message.
 */
package com.obronix.bean;

import java.io.Serializable;

public class QQInformation implements Serializable{
	public QQInformation(){}
	public static final long serialVersionUID = 35124500;
	public String ID;
	public int Result;
	public String Message;
	public String Name;
	public String CheckKey;
	public String MobilePhone;
	public String Gender;
	public String EMail;
	public String Signature;
	public String Company;
	public String Post;
	public String LoginName;
	public String AccessToken;
	public String OpenId;
}
