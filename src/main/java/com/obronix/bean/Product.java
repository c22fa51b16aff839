package com.obronix.bean;

import android.graphics.Bitmap;

import com.obronix.common.DBHelper;

import java.io.Serializable;

/**
 * @Doc 产品
 */
public class Product implements Serializable {

    private static final long serialVersionUID = 55L;
    /**
     * @Doc 商品Id
     */
    public String ID;
    /**
     * @Doc 名称
     */
    public String Name;
    /**
     * @Doc 商品描述
     */
    public String Description;
    /**
     * @Doc 价格
     */
    public String Price;
    /**
     * @Doc 公司Id
     */
    public String CompanyID;
    /**
     * @Doc 展览Id
     */
    public String ExhibitionID;
    /**
     * @Doc 更新时间
     */
    public long UpdateOn;
    /**
     * @Doc 图片
     */
    public Bitmap Image;

    public void save() {
        // Inserts or overwrites the T_Product row. Image is not stored; CommentURL is, though it
        // is declared below this method.
        DBHelper.getDatabase().execSQL(
                "replace into T_Product (ID,Name,Description,Price,UpdateOn,CompanyID,ExhibitionID,CommentURL) values (?,?,?,?,?,?,?,?)",
                new Object[] { ID,Name,Description,Price,UpdateOn,CompanyID,ExhibitionID,CommentURL});
    }

    /**
     * @Doc 评论URL
     * 	商品评论URL，用于装载在webview
     */
    public String CommentURL;


}
