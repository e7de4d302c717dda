/*
 * Gson target for the withdrawal screen: the balance allowAward plus the selectable amount
 * options.
 */
package com.ralderia.userinfo.entity;

import com.ralderia.base.BaseEntity;

import java.util.List;

public class ExtractEntity extends BaseEntity {

    public long allowAward;
    public List<ExtractDetailEntity> withdrawPriceList;
}
