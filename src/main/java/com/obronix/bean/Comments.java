package com.obronix.bean;

import java.io.Serializable;

/**
 * 社区消息评论;
 *
 */
public class Comments implements Serializable {

	/**
	 * Serialization version; changing it breaks reading earlier serialized lists.
	 */
	public static final long serialVersionUID = 110451L;
	/**
	 * @Doc 数据
	 */
	public BbsComment[] Data;
	/**
	 * @Doc 消息
	 */
	public String Message;
	/**
	 * @Doc 返回结果 0.成功 1.没有数据 2.失败 3.其他异常
	 */
	public int Result;
}
