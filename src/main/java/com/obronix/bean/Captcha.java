package com.obronix.bean;

import java.io.Serializable;

/**
 * 验证码 ;
 *
 */
public class Captcha implements Serializable {

    public static long serialVersionUID = 4532000L;
    /**
     * @Doc 消息内容
     */
    public String Message;
    /**
     * @Doc 是否直接短信验证 1=验证；2=彩信验证
     */
    public int SendCheck;
    /**
     * @Doc 返回结果 0.成功 1.没有数据 2.失败 3.其他异常
     */
    public int Result;
}
