/*
 * Serializable list response carrying a result code, a message and an array of news items, with no
 * behavior.
 */
package com.obronix.bean;

import java.io.Serializable;

/**
 * 展会资讯列表
 *
 *
 */
public class ExpositionMessageResult implements Serializable {

    private static final long serialVersionUID = 232131120L;
    //1000 没有数据，1001 请求时间内没有数据
    public int Result;
    public String Message;
    public ExpositionMessage[] Data;
}
