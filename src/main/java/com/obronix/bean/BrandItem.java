package com.obronix.bean;

import com.obronix.common.DBHelper;

import java.io.Serializable;

/**
 * 展商收藏品牌;
 *
 */
public class BrandItem implements Serializable {

    private static final long serialVersionUID = 145L;
    /**
     * @Doc 名称
     */
    public String Name;
    /**
     * @Doc 产品类别
     */
    public String CateName;
    /**
     * @Doc 展商id
     */
    public String CompanyID;
    /**
     * @Doc 未读数
     */
    public int UnReadCount;
    /**
     * @Doc 返回结果 0.成功 1.没有数据 2.失败 3.其他异常
     */
    public int Result;

    /**
     * Inserts or overwrites this brand in the local T_Collection table. The unread count is bound
     * as text.
     */
    public void save() {
        DBHelper.getDatabase().execSQL("replace into T_Collection (CompanyID, Name, CateName, UnReadCount) values(?, ?, ?, ?)",
                new String[] { CompanyID, Name, CateName, UnReadCount + "" });
    }
}
