/*
 * Plain public-field data holder for one ad entry; it extends Placeholder and has no behaviour of
 * its own.
 */
package com.ralderia.ad;

import com.ralderia.base.Placeholder;

public class AdInfoEntity extends Placeholder {
    public String title;
    public String ftitle;

    public String downloadUrl;
    public String jumpUrl;

    public int jumpType;

    public String type;

    public int isOff;

    public int id;
}
