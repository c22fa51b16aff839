package com.obronix.bean;

import java.io.Serializable;

/**
 * 展商活动列表 ;
 * 
 */
public class CompanyEvents implements Serializable {

	/**
	 * Serialization version; changing it breaks reading earlier serialized lists.
	 */
	public static final long serialVersionUID = 123411L;
	/**
	 * @Doc 活动列表
	 */
	public CompanyEvent[] Data;
	/**
	 * @Doc 消息
	 */
	public String Message;
	/**
	 * @Doc 返回结果 0.成功 1.没有数据 2.失败 3.其他异常
	 */
	public int Result;
}
