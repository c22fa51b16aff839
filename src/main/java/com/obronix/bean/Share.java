/*
 * Serializable payload of user and service IDs, zhadui, nine image byte-array slots with
 * imagecount, content text, checkkey, and a Result/Message pair.
 */
package com.obronix.bean;

import java.io.Serializable;

public class Share implements Serializable{
	private static final long serialVersionUID = 4171L;
	public String userid;
	public String serviceid;
	public String zhadui;
	public byte[] image1;
	public byte[] image2;
	public byte[] image3;
	public byte[] image4;
	public byte[] image5;
	public byte[] image6;
	public byte[] image7;
	public byte[] image8;
	public byte[] image9;
	public int imagecount;
	public String content;
	public String checkkey;
	public int Result;
	public String Message;
}
