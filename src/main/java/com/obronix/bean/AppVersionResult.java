/*
 * Serializable result of an app-version check, made of a result code, a message text and a
 * download address, with no behavior.
 */
package com.obronix.bean;

import java.io.Serializable;

/**
 * 应用更新
 *
 */
public class AppVersionResult implements Serializable {

    private static final long serialVersionUID = 5284L;
    // 0=最新版本，1=可更新版本
    public int Result;
    // 更新消息内容
    public String Message;
    // 下载更新地址
    public String DownLoadURL;
}
