/*
 * Holds one withdrawal amount option, parsed by Gson from withdrawPriceList. ExtractActivity shows
 * productPrice on a button and isHot as a badge.
 */
package com.ralderia.userinfo.entity;

import com.ralderia.base.BaseEntity;

public class ExtractDetailEntity extends BaseEntity {

    public String pic;
    public String productName;
    public double productPrice;
    public String categoryId;
    public String productDesc;
    public int productId;
    public int discount;
    public int isHot;
}
