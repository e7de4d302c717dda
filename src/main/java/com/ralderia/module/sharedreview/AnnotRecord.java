package com.ralderia.module.sharedreview;

import java.util.ArrayList;

/**
 * One annotation as string fields, as it is written to and read from the review XML
 * (attribute names in the comments). action is "add", "edit" or "del".
 */
public class AnnotRecord {
    public String action;
    public String type;             // element name: "text", "line", "freetext", ...
    public String userId;           // cUserID
    public String page;
    public String name;
    public String title;            // the author
    public String subject;
    public String color;
    public String opacity;
    public String flags;
    public String rect;
    public String modifiedDate;     // date
    public String creationDate;     // creationdate
    public String contents;
    public String richTextStyle;    // style of the contents-richtext span
    public String defaultAppearance;
    public String defaultStyle;
    public String parentName;       // inreplyto
    public String replyType;

    public String popupName;
    public String popupFlags;
    public String popupOpen;
    public String popupPage;
    public String popupRect;
    public String popupDate;
    public String popupColor;

    public String coords;
    public String icon;
    public String style;            // border style
    public String width;
    public String dashes;
    public ArrayList<String> inkList;
    public String start;
    public String end;
    public String head;
    public String tail;
    public String caption;
    public String intent;
    public String rotation;
    public String justification;
    public String callout;
    public String fringe;
    public String vertices;
    public String interiorColor;    // interior-color
    public String intensity;

    public String appearance;       // stamp appearance stream
    public String file;             // attached file name
    public String size;
    public String creation;
    public String modification;
    public String data;             // attached file bytes, hex

    public String serverTime;
    public String serverTimeMod;
    /** Cleared for records that are not to be reported or written to the last-sync list. */
    public boolean shouldNotify = true;
}
