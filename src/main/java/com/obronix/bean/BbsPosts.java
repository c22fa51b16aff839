package com.obronix.bean;

import java.io.Serializable;

/**
 * 社区消息列表 ;
 *
 */
public class BbsPosts implements Serializable {

    /**
     * Serialization version; changing it breaks reading earlier serialized lists.
     */
    private static final long serialVersionUID = 560113L;
    /**
     * @Doc 数据
     */
    public BbsPost[] Data;
    /**
     * @Doc 消息
     */
    public String Message;
    /**
     * @Doc 返回结果 0.成功 1.没有数据 2.失败 3.其他异常
     */
    public int Result;
}
