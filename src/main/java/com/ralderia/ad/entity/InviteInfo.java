/*
 * Invite data that Gson builds from the server response, holding the user's code, share count and
 * award amounts.
 */
package com.ralderia.ad.entity;

import com.ralderia.base.Placeholder;

public class InviteInfo extends Placeholder {
    public String code;
    public int shareNumber;

    // 以下奖励金额单位：分
    public int payAward;

    public int shareAward;
    public int addAward;
}
