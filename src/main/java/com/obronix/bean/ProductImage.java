/*
 * Serializable product image record whose save stores ID, update time and related ID in T_Photo
 * with replace into, leaving the Bitmap unstored. The values are bound without a column list, so
 * they must follow T_Photo's declared column order.
 */
package com.obronix.bean;

import android.graphics.Bitmap;

import com.obronix.common.DBHelper;

import java.io.Serializable;

/**
 * 产品图片

 *
 */
public class ProductImage implements Serializable {

    private static final long serialVersionUID = 78055l;

    /**
     * @Doc 图片ID
     */
    public String ID;
    /**
     * @Doc 图片
     */
    public Bitmap Image;
    /**
     * @Doc 更新时间
     */
    public long UpdateOn;
    /**
     * @Doc RelateID
     */
    public String RelateID;



    public void save() {
        DBHelper.getDatabase().execSQL("Replace into T_Photo values(?,?,?)",new Object[]{ID,UpdateOn,RelateID});
    }
}
