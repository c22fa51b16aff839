package com.obronix.bean;

/**
 * 展商活动 ;
 *
 */
public class CompanyEvent extends Exhibition {

    /**
     * Serialization version of this subclass, checked apart from Exhibition's own.
     */
    public static final long serialVersionUID = 123111L;

    /**
     * @Doc 公司ID
     */
    public String CompanyId;
    /**
     * @Doc 位置信息
     */
    public int MapId;
}
