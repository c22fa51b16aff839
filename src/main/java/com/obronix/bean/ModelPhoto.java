package com.obronix.bean;

/**
 * 产品大秀中的图片; <br>
 * ModelPhoto
 * 
 * 
 */
public class ModelPhoto {

	public static long serialVersionUID = 9L;

	/**
	 * @Doc 图片ID
	 */
	public String ID;
	/**
	 * @Doc 更新日期
	 */
	public long UpdateOn;

}
