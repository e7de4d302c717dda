/*
 * Gson target for the record screen: the total addUpPrice and the withdrawRecord rows, handed to
 * the adapter.
 */
package com.ralderia.userinfo.entity;

import com.ralderia.base.BaseEntity;

import java.util.List;

public class ExtractRecordEntity extends BaseEntity {

    public double addUpPrice;

    public List<ExtractRecordDetailEntity> withdrawRecord;

}
