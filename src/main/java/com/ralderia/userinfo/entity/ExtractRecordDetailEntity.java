/*
 * Gson target for one withdrawal record row, with the account, name, times, amount, serviceCharge
 * and state the server sends.
 */
package com.ralderia.userinfo.entity;

import com.ralderia.base.BaseEntity;

public class ExtractRecordDetailEntity extends BaseEntity {

    public int id;
    public String userId;
    public String alipayAccount;
    public String nickName;
    public String createTime;
    public String estimateTime;
    public double withdrawPrice;

    public String updateTime;
    public double serviceCharge;
    public int state;
}
