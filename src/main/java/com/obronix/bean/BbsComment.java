package com.obronix.bean;

import java.io.Serializable;

/**
 * 社区消息评论;
 *
 */
public class BbsComment implements Serializable {

    /**
     * Serialization version, equal to City's value; each class checks its own, so the match has no
     * effect.
     */
    public static final long serialVersionUID = 110111L;
    /**
     * @Doc id
     */
    public String ID;
    /**
     * @Doc 消息id
     */
    public String WeiboID;
    /**
     * @Doc 创建时间 yyyy-mm-dd hh:mi:ss
     */
    public long CreateTime;
   
    /**
     * @Doc 用户id
     */
    public String UserID;
    /**
     * @Doc 用户名
     */
    public String UserName;
    /**
     * @Doc 评论
     */
    public String Content;
}
