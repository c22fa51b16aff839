package com.obronix.bean;

import java.io.Serializable;

/**
 * 停车场His
 * 
 * 
 */
public class ParkingPoint implements Serializable {
	/**
	 * Serialization version. LocationX and LocationY below are boxed and may be null.
	 */
	public static final long serialVersionUID = 1L;
	
	public String ID;
	/**
	 *@Doc 'T005', 'T004'...（网页写死）
	 */
	public String Name;
	/**
	 * 经度（高德）
	 */
	public Float LocationX;
	/**
	 * 纬度（高德）
	 */
	public Float LocationY;
	/**
	 * 地址（有就写，没有就不提供）
	 */
	public String Address;
	/**
	 * 是否为免费停车场 0.否 1.是
	 */
	public int Carparking;
	
}
