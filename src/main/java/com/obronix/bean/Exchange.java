package com.obronix.bean;

import java.io.Serializable;

/**
 * 兑换返回参数 ;
 *
 */
public class Exchange implements Serializable {

    /**
     * Serialization version. Result below holds its codes as strings, so compare against "0", not
     * 0.
     */
    private static final long serialVersionUID = 137L;
    
    /**
     * @Doc 消息内容
     */
    public String Message;
    /**
     * @Doc 结果标示 0,成功,1,sessionID错误,2,没有商品,3,库存不足,4,兑换时间未到,5,兑换时间已过,6,积分不足,7未知原因, 8=超过限量;
     */
    public String Result;
}
