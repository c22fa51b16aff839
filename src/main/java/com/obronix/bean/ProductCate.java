package com.obronix.bean;

import java.io.Serializable;

/**
 * 产品大秀中产品的产品类别;
 * ProductCate
 *
 *
 */
public class ProductCate implements Serializable {

    /**
     * Serialization version; changing it breaks reading earlier serialized instances.
     */
    public static final long serialVersionUID = 34004300l;

    /**
     *  @Doc id
     */
    public String ID;
    /**
     *  @Doc name
     */
    public String Name;
}
