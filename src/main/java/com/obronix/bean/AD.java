/*
 * Serializable holder of a URL and an integer display value, with no behavior.
 */
package com.obronix.bean;

import java.io.Serializable;

/**
 * 登陆广告
 */
public class AD implements Serializable {

    public static long serialVersionUID = 4169L;
    public String URL;
    public int Display;
}
