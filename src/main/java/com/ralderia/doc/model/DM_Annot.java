/*
 * Holds the shared properties of one annotation on a page: bounds, an RGB color with opacity
 * packed into the same int, flags, text fields, a dash list and reply links. The public setters
 * turn a null string into an empty string and a null rectangle or dash list into an empty one, so
 * values set through them are never null. ndkSetGeneralInfo fills most fields at once without that
 * substitution. The two setProperties overloads apply partial updates, one driven by the bit mask
 * of an AnnotProperties and one by the old or new values of an undo item, and haveSameProperties
 * compares against the same bit mask.
 */
package com.ralderia.doc.model;

import com.ralderia.app.common.AppParams;
import com.ralderia.doc.AnnotHandler;

import java.util.ArrayList;

public class DM_Annot
{
  /**
   * Each flag is a distinct power of two, so flags combine with bitwise OR and are tested with
   * AND; for example FLAG_PRINT | FLAG_LOCKED is 132.
   */
  public static final int FLAG_HIDDEN = 2;
  public static final int FLAG_INVISIBLE = 1;
  public static final int FLAG_LOCKED = 128;
  public static final int FLAG_LOCKEDCONTENTS = 512;
  public static final int FLAG_NOROTATE = 16;
  public static final int FLAG_NOVIEW = 32;
  public static final int FLAG_NOZOOM = 8;
  public static final int FLAG_PRINT = 4;
  public static final int FLAG_READONLY = 64;
  public static final int FLAG_TOGGLENOVIEW = 256;
  /**
   * Stays null until setAnnotHandler is called, because the constructor never sets it.
   */
  protected AnnotHandler mAnnotHandler;
  protected DM_RectF mRect;
  protected String mModifiedDate;
  protected String mContents;
  protected String mBorderStyle;
  /**
   * Opacity sits in bits 24 to 31 and RGB in bits 0 to 23; the field starts at 0, so getOpacity
   * reports 0 until an opacity is set.
   */
  protected int mColor;
  protected String mCreationDate;
  protected String mCuserId;
  /**
   * Each instance gets its own AppParams, and getDatas hands out this same object, so callers
   * change it in place.
   */
  protected AppParams mDatas;
  protected ArrayList<Float> mDashes;
  protected int mFlags;
  protected float mLineWidth;
  protected DM_Page mPage;
  protected String mReplyTo;
  protected String mReplyType;
  protected String mServerTime;
  protected String mSubject;
  protected String mAuthor;
  protected String mIntent;
  protected String mNM;
  protected String mType;
  
  /**
   * Every string field starts empty except mBorderStyle, which starts as "S"; mType then takes
   * type as given, with no null check.
   */
  public DM_Annot(DM_Page page, String type)
  {
    this.mType = "";
    this.mNM = "";
    this.mRect = new DM_RectF();
    this.mSubject = "";
    this.mAuthor = "";
    this.mCreationDate = "";
    this.mModifiedDate = "";
    this.mContents = "";
    this.mIntent = "";
    this.mBorderStyle = "S";
    this.mDashes = new ArrayList<>();
    this.mReplyTo = "";
    this.mReplyType = "";
    this.mCuserId = "";
    this.mServerTime = "";
    this.mDatas = new AppParams();
    this.mPage = page;
    this.mType = type;
  }
  
  /**
   * bbox and dashes replace the current values only when non-null, otherwise the previous
   * rectangle and list stay. Strings, color, width and flags are stored as given, without the
   * empty-string substitution of the public setters, and color is stored with its alpha byte,
   * unlike setColor.
   */
  protected void ndkSetGeneralInfo(String type, DM_RectF bbox, int color, float lineWidth, int flags, String subject, String nm, String author, String creationDate, String modifiedDate, String contents, String intent, String borderStyle, ArrayList<Float> dashes, String replyTo, String replyType)
  {
    this.mType = type;
    if (bbox != null) {
      this.mRect = new DM_RectF(bbox);
    }
    this.mColor = color;
    this.mLineWidth = lineWidth;
    this.mFlags = flags;
    this.mSubject = subject;
    this.mNM = nm;
    this.mAuthor = author;
    this.mCreationDate = creationDate;
    this.mModifiedDate = modifiedDate;
    this.mContents = contents;
    this.mIntent = intent;
    this.mBorderStyle = borderStyle;
    if (dashes != null) {
      this.mDashes = new ArrayList<>(dashes);
    }
    this.mReplyTo = replyTo;
    this.mReplyType = replyType;
  }
  
  public AnnotHandler getAnnotHandler()
  {
    return this.mAnnotHandler;
  }
  
  public void setAnnotHandler(AnnotHandler annotHandler)
  {
    this.mAnnotHandler = annotHandler;
  }
  
  public DM_Page getPage()
  {
    return this.mPage;
  }
  
  public String getType()
  {
    return this.mType;
  }
  
  public AppParams getDatas()
  {
    return this.mDatas;
  }
  
  /**
   * Returns the stored rectangle itself, so changes made to it change this annotation; setBBox
   * instead stores a new DM_RectF built from its argument.
   */
  public DM_RectF getBBox()
  {
    return this.mRect;
  }
  
  public void setBBox(DM_RectF bbox)
  {
    if (bbox == null) {
      this.mRect = new DM_RectF();
    } else {
      this.mRect = new DM_RectF(bbox);
    }
  }
  
  public int getColor()
  {
    // Alpha is always reported as 0xFF: a stored 0x80FF0000 returns 0xFFFF0000.
    return this.mColor & 0xFFFFFF | 0xFF000000;
  }
  
  public void setColor(int color)
  {
    // Replaces only the RGB bits and keeps the current alpha byte: with mColor 0x80000000,
    // setColor(0x1200FF00) leaves 0x8000FF00.
    this.mColor = (color & 0xFFFFFF | this.mColor & 0xFF000000);
  }
  
  public int getOpacity()
  {
    // The >> is a sign-extending shift, so the & 0xFF is needed: 0x80000000 >> 24 gives
    // 0xFFFFFF80, which masks to 128.
    return (this.mColor & 0xFF000000) >> 24 & 0xFF;
  }
  
  public void setOpacity(int opacity)
  {
    // There is no range check, and bits above the low eight are shifted out of the int: 128 stores
    // 0x80 as opacity, while 256 stores 0.
    this.mColor = (opacity << 24 | this.mColor & 0xFFFFFF);
  }
  
  public float getLineWidth()
  {
    return this.mLineWidth;
  }
  
  public void setLineWidth(float lineWidth)
  {
    this.mLineWidth = lineWidth;
  }
  
  public int getFlags()
  {
    return this.mFlags;
  }
  
  /**
   * Replaces the whole flag mask rather than adding to it.
   */
  public void setFlags(int flags)
  {
    this.mFlags = flags;
  }
  
  public String getSubject()
  {
    return this.mSubject;
  }
  
  public void setSubject(String subject)
  {
    if (subject == null) {
      subject = "";
    }
    this.mSubject = subject;
  }
  
  public String getNM()
  {
    return this.mNM;
  }
  
  public void setNM(String nm)
  {
    if (nm == null) {
      nm = "";
    }
    this.mNM = nm;
  }
  
  public String getAuthor()
  {
    return this.mAuthor;
  }
  
  public void setAuthor(String author)
  {
    if (author == null) {
      author = "";
    }
    this.mAuthor = author;
  }
  
  public String getCreationDate()
  {
    return this.mCreationDate;
  }
  
  public void setCreationDate(String creationDate)
  {
    if (creationDate == null) {
      creationDate = "";
    }
    this.mCreationDate = creationDate;
  }
  
  public String getModifiedDate()
  {
    return this.mModifiedDate;
  }
  
  public void setModifiedDate(String modifiedDate)
  {
    if (modifiedDate == null) {
      modifiedDate = "";
    }
    this.mModifiedDate = modifiedDate;
  }
  
  public String getContents()
  {
    return this.mContents;
  }
  
  public void setContents(String contents)
  {
    if (contents == null) {
      contents = "";
    }
    this.mContents = contents;
  }
  
  public String getIntent()
  {
    return this.mIntent;
  }
  
  public void setIntent(String intent)
  {
    if (intent == null) {
      intent = "";
    }
    this.mIntent = intent;
  }
  
  public String getBorderStyle()
  {
    return this.mBorderStyle;
  }
  
  public void setBorderStyle(String borderStyle)
  {
    if (borderStyle == null) {
      borderStyle = "";
    }
    this.mBorderStyle = borderStyle;
  }
  
  /**
   * Returns the live list, so changes made by the caller affect this annotation.
   */
  public ArrayList<Float> getDashes()
  {
    return this.mDashes;
  }
  
  /**
   * The ArrayList copy constructor decouples the stored list from the caller's list.
   */
  public void setDashes(ArrayList<Float> dashes)
  {
    if (dashes == null) {
      this.mDashes = new ArrayList<>();
    } else {
      this.mDashes = new ArrayList<>(dashes);
    }
  }
  
  public String getReplyTo()
  {
    return this.mReplyTo;
  }
  
  public void setReplyTo(String replyTo)
  {
    if (replyTo == null) {
      replyTo = "";
    }
    this.mReplyTo = replyTo;
  }
  
  public String getReplyType()
  {
    return this.mReplyType;
  }
  
  public void setReplyType(String replyType)
  {
    if (replyType == null) {
      replyType = "";
    }
    this.mReplyType = replyType;
  }
  
  public String getCuserId()
  {
    return this.mCuserId;
  }
  
  public void setCuserId(String cuserId)
  {
    if (cuserId == null) {
      cuserId = "";
    }
    this.mCuserId = cuserId;
  }
  
  public String getServerTime()
  {
    return this.mServerTime;
  }
  
  public void setServerTime(String serverTime)
  {
    if (serverTime == null) {
      serverTime = "";
    }
    this.mServerTime = serverTime;
  }
  
  /**
   * Only properties whose bit is set in suppliedProperties are applied, and a null properties
   * argument throws. A selected property whose value is null still goes through its setter, so it
   * becomes an empty string, an empty rectangle or an empty dash list rather than keeping the old
   * value.
   */
  public void setProperties(AnnotProperties properties)
  {
    long suppliedProperties = properties.suppliedProperties();
    // NM is copied on every call, whatever the mask holds.
    setNM(properties.getNM());
    if ((suppliedProperties & 2L) != 0L) {
      setBBox(properties.getBBox());
    }
    if ((suppliedProperties & 4L) != 0L) {
      setColor(properties.getColor());
    }
    if ((suppliedProperties & 8L) != 0L) {
      setOpacity(properties.getOpacity());
    }
    if ((suppliedProperties & 0x10L) != 0L) {
      setLineWidth(properties.getLineWidth());
    }
    if ((suppliedProperties & 0x20L) != 0L) {
      setFlags(properties.getFlags());
    }
    if ((suppliedProperties & 0x40L) != 0L) {
      setSubject(properties.getSubject());
    }
    if ((suppliedProperties & 0x100L) != 0L) {
      setAuthor(properties.getAuthor());
    }
    if ((suppliedProperties & 0x200L) != 0L) {
      setCreationDate(properties.getCreationDate());
    }
    if ((suppliedProperties & 0x400L) != 0L) {
      setModifiedDate(properties.getModifiedDate());
    }
    if ((suppliedProperties & 0x1000L) != 0L) {
      setContents(properties.getContents());
    }
    if ((suppliedProperties & 0x2000L) != 0L) {
      setIntent(properties.getIntent());
    }
    if ((suppliedProperties & 0x4000L) != 0L) {
      setBorderStyle(properties.getBorderStyle());
    }
    if ((suppliedProperties & 0x8000L) != 0L) {
      setDashes(properties.getDashes());
    }
    if ((suppliedProperties & 0x10000L) != 0L) {
      setReplyTo(properties.getReplyTo());
    }
    if ((suppliedProperties & 0x20000L) != 0L) {
      setReplyType(properties.getReplyType());
    }
    // One bit covers both the user id and the server time.
    if ((suppliedProperties & 0x40000L) != 0L)
    {
      setCuserId(properties.getCuserId());
      setServerTime(properties.getServerTime());
    }
  }
  
  /**
   * undo reads the mOld fields and redo reads the new ones. A null field means that property was
   * not part of the change, so its current value stays. NM is applied in both directions, and
   * server time is not restored here.
   */
  public void setProperties(DM_UndoItem item, boolean undo)
  {
    setNM(item.mNM);
    if (undo)
    {
      if (item.mOldBBox != null) {
        setBBox(item.mOldBBox);
      }
      if (item.mOldColor != null) {
        setColor(item.mOldColor.intValue());
      }
      if (item.mOldOpacity != null) {
        setOpacity(item.mOldOpacity.intValue());
      }
      if (item.mOldLineWidth != null) {
        setLineWidth(item.mOldLineWidth.floatValue());
      }
      if (item.mOldFlags != null) {
        setFlags(item.mOldFlags.intValue());
      }
      if (item.mOldSubject != null) {
        setSubject(item.mOldSubject);
      }
      if (item.mOldAuthor != null) {
        setAuthor(item.mOldAuthor);
      }
      if (item.mOldCreationDate != null) {
        setCreationDate(item.mOldCreationDate);
      }
      if (item.mOldModifiedDate != null) {
        setModifiedDate(item.mOldModifiedDate);
      }
      if (item.mOldContents != null) {
        setContents(item.mOldContents);
      }
      if (item.mOldIntent != null) {
        setIntent(item.mOldIntent);
      }
      if (item.mOldBorderStyle != null) {
        setBorderStyle(item.mOldBorderStyle);
      }
      if (item.mOldDashes != null) {
        setDashes(item.mOldDashes);
      }
      if (item.mOldReplyTo != null) {
        setReplyTo(item.mOldReplyTo);
      }
      if (item.mOldReplyType != null) {
        setReplyType(item.mOldReplyType);
      }
      if (item.mOldCUserId != null) {
        setCuserId(item.mOldCUserId);
      }
    }
    else
    {
      if (item.mBBox != null) {
        setBBox(item.mBBox);
      }
      if (item.mColor != null) {
        setColor(item.mColor.intValue());
      }
      if (item.mOpacity != null) {
        setOpacity(item.mOpacity.intValue());
      }
      if (item.mLineWidth != null) {
        setLineWidth(item.mLineWidth.floatValue());
      }
      if (item.mFlags != null) {
        setFlags(item.mFlags.intValue());
      }
      if (item.mSubject != null) {
        setSubject(item.mSubject);
      }
      if (item.mAuthor != null) {
        setAuthor(item.mAuthor);
      }
      if (item.mCreationDate != null) {
        setCreationDate(item.mCreationDate);
      }
      if (item.mModifiedDate != null) {
        setModifiedDate(item.mModifiedDate);
      }
      if (item.mContents != null) {
        setContents(item.mContents);
      }
      if (item.mIntent != null) {
        setIntent(item.mIntent);
      }
      if (item.mBorderStyle != null) {
        setBorderStyle(item.mBorderStyle);
      }
      if (item.mDashes != null) {
        setDashes(item.mDashes);
      }
      if (item.mReplyTo != null) {
        setReplyTo(item.mReplyTo);
      }
      if (item.mReplyType != null) {
        setReplyType(item.mReplyType);
      }
      if (item.mCUserId != null) {
        setCuserId(item.mCUserId);
      }
    }
  }
  
  /**
   * Returns true when every property selected by the mask matches, and false for a null argument.
   * Unselected properties are ignored. A null supplied string counts as a match, because each
   * string test needs a non-null value before it can fail. NM and the bits that setProperties uses
   * for dashes and for user id are not compared.
   */
  public boolean haveSameProperties(AnnotProperties properties)
  {
    if (properties == null) {
      return false;
    }
    long suppliedProperties = properties.suppliedProperties();
    if (((suppliedProperties & 2L) != 0L) && (!properties.getBBox().equals(getBBox()))) {
      return false;
    }
    // The supplied alpha is forced to 0xFF to match getColor, so only RGB is compared: a supplied
    // 0x00112233 matches a stored 0x80112233.
    if (((suppliedProperties & 4L) != 0L) && ((properties.getColor() | 0xFF000000) != getColor())) {
      return false;
    }
    // Only the low byte of the supplied opacity counts: 0x180 matches a stored 0x80.
    if (((suppliedProperties & 8L) != 0L) && ((properties.getOpacity() & 0xFF) != getOpacity())) {
      return false;
    }
    // Line widths are compared with exact float equality.
    if (((suppliedProperties & 0x10L) != 0L) && (properties.getLineWidth() != getLineWidth())) {
      return false;
    }
    if (((suppliedProperties & 0x20L) != 0L) && (properties.getFlags() != getFlags())) {
      return false;
    }
    if (((suppliedProperties & 0x40L) != 0L) && (properties.getSubject() != null) && (!properties.getSubject().equals(getSubject()))) {
      return false;
    }
    if (((suppliedProperties & 0x100L) != 0L) && (properties.getAuthor() != null) && (!properties.getAuthor().equals(getAuthor()))) {
      return false;
    }
    if (((suppliedProperties & 0x200L) != 0L) && (properties.getCreationDate() != null) && (!properties.getCreationDate().equals(getCreationDate()))) {
      return false;
    }
    if (((suppliedProperties & 0x400L) != 0L) && (properties.getModifiedDate() != null) && (!properties.getModifiedDate().equals(getModifiedDate()))) {
      return false;
    }
    if (((suppliedProperties & 0x1000L) != 0L) && (properties.getContents() != null) && (!properties.getContents().equals(getContents()))) {
      return false;
    }
    if (((suppliedProperties & 0x2000L) != 0L) && (properties.getIntent() != null) && (!properties.getIntent().equals(getIntent()))) {
      return false;
    }
    if (((suppliedProperties & 0x4000L) != 0L) && (properties.getBorderStyle() != null) && (!properties.getBorderStyle().equals(getBorderStyle()))) {
      return false;
    }
    if (((suppliedProperties & 0x10000L) != 0L) && (properties.getReplyTo() != null) && (!properties.getReplyTo().equals(getReplyTo()))) {
      return false;
    }
    // The last check is written as the return value: the result is true unless reply type is
    // selected, non-null and different.
    return ((suppliedProperties & 0x20000L) == 0L) || (properties.getReplyType() == null) || (properties.getReplyType().equals(getReplyType()));
  }
  
  @Override
  public DM_Annot clone()
  {
    return null;
  }
}
