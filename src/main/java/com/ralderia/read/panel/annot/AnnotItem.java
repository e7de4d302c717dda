/*
 * Represents one node of the annotation list tree, either a per-page root node or an annotation
 * identified by page and name with an optional reply target. Nodes link to a parent and keep a
 * child list that is re-sorted with compareWith after each insertion. Depth is worked out from the
 * parent chain and feeds both ordering and visibility. Equality uses the root flag, the page and
 * the annotation name, so separate instances for the same annotation count as duplicates. Most
 * string getters turn null into an empty string.
 */
package com.ralderia.read.panel.annot;

import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * compareTo casts its argument to AnnotItem, so sorting a collection that holds any other type
 * throws ClassCastException.
 */
public class AnnotItem implements Comparable{

	/**
	 * True only for items built with the page-only constructor; such items have depth -1, ignore
	 * setChecked and never equal a non-root item.
	 */
	private final boolean 				root;
	private final int 					pageIndex;
	private final String 				annotName;
	private final String 				replyTo;
	private String 						replyType;
	private String 						type;
	private String 						author;
	private CharSequence 				contents;
	private String 						reviewerName = "";
	protected String 					userId="";
	private String 						displayDate;
	private String 						modifiedDate;
	private String 						creationDate;
	/**
	 * While this is true, shouldDisplay returns true at every depth; when it is false, only items
	 * at depth 1 that have a parent are hidden.
	 */
	private boolean 					alwaysVisible = true;
	
	private boolean 					deletable;
	private boolean 					editable;
	private boolean 					checked;
	
	/**
	 * The panel sets this for items the review tracker reports as new and clears it when the item
	 * is selected or clicked.
	 */
	private boolean 					pendingNotify;
	
	// 记录对象之间的树状关系
	private AnnotItem 					parent;
	private List<AnnotItem> 			children;
	private boolean 					expanded;
	
	private String 						intent;
	
	int sortKey;

	@Override
	public int compareTo(Object another) {
		return compareWith((AnnotItem) another);
	}	
	
	public AnnotItem(int pageIndex) {
		this.pageIndex = pageIndex;
		this.annotName = null;
		this.replyTo = null;
		
		this.root = true;
	}
	
	public AnnotItem(int pageIndex, String annotName, String replyTo) {
		this.pageIndex = pageIndex;
		this.annotName = annotName;
		this.replyTo = replyTo;
		
		this.root = false;
	}
	
	public boolean isRootItem() {
		return root;
	}
	
	public int getPageIndex() {
		return pageIndex;
	}

	public String getAnnotName() {
		return annotName==null? "" : annotName;
	}
	
	public String getReplyTo() {
		return replyTo==null? "" : replyTo;
	}
	public String getReplyType() {
		return replyType==null? "" : replyType;
	}
	public void setReplyType(String s) {
		this.replyType = s;
	}

	/**
	 * Unlike most getters here, this one can return null when no type was set.
	 */
	public String getType() {
		return type;
	}

	public void setType(String aFullType) {
			type =aFullType;
	}

	public String getAuthor() {
		return author==null?"":author;
	}
	public void setAuthor(String s) {
		this.author = s;
	}

	public void setContents(CharSequence contents) {
		this.contents = contents;
	}
	
	public CharSequence getContents() {
		return contents==null ? "" : contents;
	}
	
	public void setReviewerName(String reviewerName) {
		this.reviewerName = reviewerName;
	}

	public String getReviewerName() {
		return reviewerName==null? "" : reviewerName;
	}
	
	public void setDisplayDate(String displayDate) {
		this.displayDate = displayDate;
	}

	public String getDisplayDate() {
		return displayDate==null? "" : displayDate;
	}

	public void setModifiedDate(String modifiedDate) {
		this.modifiedDate = modifiedDate;
	}
	
	public String getModifiedDate() {
		return modifiedDate==null? "" : modifiedDate;
	}
	
	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}
	
	public String getCreationDate() {
		return creationDate==null? "" :  creationDate;
	}
	/**
	 * Never null, because the field starts as an empty string and the setter maps null to an empty
	 * string.
	 */
	public String getUserId() {
		return userId;
	}
	
	public void setUserId(String s) {
		this.userId = s==null? "":s;
	}

	public void setParent(AnnotItem parent) {
		this.parent = parent;
	}
	
	public AnnotItem getParent() {
		return parent;
	}
	
	public boolean shouldDisplay() {
		return alwaysVisible || parent==null || getDepth() != 1;
	}
	
	public boolean isTopLevel() {
		return parent == null;
	}
	
	public boolean isLeaf() {
		if (children == null || children.size() == 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Duplicates are found through equals (page plus name), so a second instance for the same
	 * annotation is ignored. The whole list is sorted again after each insertion, which keeps
	 * children in compareWith order.
	 */
	public void addChild(AnnotItem child) {
		if (children == null) {
			children = new ArrayList<AnnotItem>();
		}
		
		if (children.contains(child)) {
			return;
		}
		
		children.add(child);
		Collections.sort(children);
	}
	
	public void clearChildren() {
		if (children != null) {
			children.clear();
		}
	}
	
	public void removeChild(AnnotItem child) {
		if (children != null) {
			children.remove(child);
		}
	}
	
	/**
	 * Returns the live list, or null when no child was ever added.
	 */
	public List<AnnotItem> getChildren() {
		return children;
	}
	
	/**
	 * 深度 首级标注为0 二级为1 以此类推
	 * @return - (int)深度级别
	 */
	public int getDepth() {
		// Worked through the parent chain: a top-level item is 0, its reply is 1, and a reply to
		// that reply is 2.
		if (root) {
			return -1;
		}
		else {
			return parent == null ? 0 : parent.getDepth() + 1;
		}
	}
	
	public void setChecked(boolean checked) {
		if (root) {
			return;
		}
		else {
			this.checked = checked;
		}
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	/**
	 * A null name counts as an empty string here, so two unnamed non-root items on the same page
	 * are equal.
	 */
	@Override
	public boolean equals(Object another) {
		if (this == another) {
			return true;
		}
		
		if (another == null || !(another instanceof AnnotItem)) {
			return false;
		}
		
		AnnotItem ci = (AnnotItem) another;
		
		if (root != ci.root) {
			return false;
		}
		
		return pageIndex == ci.pageIndex
			&& getAnnotName().equals(ci.getAnnotName());
	}
	
	/**
	 * Orders by page, then depth, then date; a null argument compares as equal. Two items
	 * with the same timestamp compare as equal.
	 */
	public int compareWith(AnnotItem another) {
		if (another == null) {
			return 0;
		}
		
		int pageDiff = getPageIndex() - another.getPageIndex();
		
		if (pageDiff != 0) {
			return pageDiff;
		}
		
		int depthDiff = getDepth() - another.getDepth();
		
		if (depthDiff != 0) {
			return depthDiff;
		}
		
		int diff;
		
		try{
			
			// 没有replyTo的按创建时间比较
			if (getReplyTo() == null || "".equals(getReplyTo()) == true) {
				String myDate = getCreationDate();
				
				if (myDate == null || "".equals(myDate)) {
					myDate = getModifiedDate();
				}
				
				String anotherDate = another.getCreationDate();
				
				if (anotherDate == null || "".equals(anotherDate)) {
					anotherDate = another.getModifiedDate();
				}
				
				diff = AppUtil.getDateFormat().parse(myDate).compareTo(AppUtil.getDateFormat().parse(anotherDate));
				return diff;
				
			}
			else if ("".equals(getReviewerName()) == true
					&& "".equals(another.getReviewerName()) == false) {
				return 1;
			}
			else if ("".equals(getReviewerName()) == false
					&& "".equals(another.getReviewerName()) == true) {
				return -1;
			}
			else if ("".equals(getReviewerName()) == false
				&& "".equals(another.getReviewerName()) == false) {
				
				diff = AppUtil.getDateFormat().parse(getReviewerName()).compareTo(AppUtil.getDateFormat().parse(another.getReviewerName()));
				
			}
			else {
				
				String myDate = getCreationDate();
				
				if (myDate == null || "".equals(myDate)) {
					myDate = getModifiedDate();
				}
				
				String anotherDate = another.getCreationDate();
				
				if (anotherDate == null || "".equals(anotherDate)) {
					anotherDate = another.getModifiedDate();
				}
				
				diff = AppUtil.getDateFormat().parse(myDate).compareTo(AppUtil.getDateFormat().parse(anotherDate));
			}
			return diff;
			
		} catch(Exception e) {
			LogUtil.log("Exception", "报错啦1！！！"+this.getClass()+e.getMessage());
		}
		return 0;
	}
	
	/**
	 * Returns true only when this item and every ancestor up to the top have a non-empty reply
	 * target. For example, a reply whose top-level parent has no reply target gives false.
	 */
	public boolean isChainVisible() {
		if(getReplyTo().equals("")){
			return false;
		}else {
			return parent==null || parent.isChainVisible();
		}
	}
	
	public boolean isPendingNotify() {
		return pendingNotify;
	}
	
	public void setPendingNotify(boolean pendingNotify) {
		this.pendingNotify = pendingNotify;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public String getIntent() {
		return intent==null? "" : intent;
	}

	public void setIntent(String intent) {
		// Null is stored as an empty string, matching what getIntent returns.
		this.intent = intent==null ? "" : intent;
	}
	
}
