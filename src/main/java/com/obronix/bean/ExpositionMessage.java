package com.obronix.bean;

import android.graphics.Bitmap;

import com.obronix.common.DBHelper;

import java.io.Serializable;

public class ExpositionMessage implements Serializable {

	/**
	 * 	展会资讯获取对象 @IB 资讯部分;
	 */
	public static final long serialVersionUID = 37L;
	/**
	 * @Doc 展会资讯ID
	 */
	public String ID;
	/**
	 * @Doc 展会资讯标题
	 */
	public String Title;
	/**
	 * @Doc 展会资讯内容
	 */
	public String Content;
	/**
	 * @Doc 图片
	 */
	public Bitmap Image;
	/**
	 * @Doc 更新时间
	 */
	public long UpdateOn;
	/**
	 * @Doc 原始URL
	 */
	public String URL;
	/**
	 * 展会ID
	 */
	public String ExhibitionID;
	/**
	 * 自定排序
	 */
	public int DisplayOrder;
	/**
	 * 发布时间
	 */
	public long PublishTime;
	/**
	 * 展商ID
	 */
	public String CompanyID;
	
	/**
	 *1：新闻动态
	 *2：观展资讯
	 *3：精彩活动
	 *4：特色专区
	 */
	public int Type;


    /**
     * Type and Image are not written to T_Information; only the nine listed columns are stored.
     */
    public void save() {
        DBHelper.getDatabase().execSQL(
                "Replace into T_Information(ID,Title,Content,UpdateOn,URL,ExhibitionID,DisplayOrder,PublishTime,CompanyID) values(?,?,?,?,?,?,?,?,?)",
                new Object[]{ID, Title, Content,UpdateOn, URL, ExhibitionID, DisplayOrder, PublishTime, CompanyID});
    }


}
