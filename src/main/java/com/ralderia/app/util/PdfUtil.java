/*
 * Static helpers for annotation code: PDF date strings to readable text, to Date and from the
 * clock, rectangle conversions, opacity percent and alpha, red/blue swapping and blending toward
 * white, point-to-line geometry, and whether a shared-review annotation belongs to another user.
 * The date formatter is the only shared state. The last group forwards to earlier methods under
 * other names.
 */
package com.ralderia.app.util;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.format.Time;

import com.ralderia.app.AppCore;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Document;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.doc.model.DM_UndoItem;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.module.sharedreview.ShareReviewModule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class PdfUtil {
	/**
	 * Expects 14 digits, a dot, three millisecond digits and a zone such as +0000, the shape that
	 * parsePdfDate builds.
	 */
	private static  SimpleDateFormat pdfDateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSSZ");
	/**
	 * Copies characters 2 to 15, past a prefix such as "D:", as YYYY-MM-DD HH:mm:SS and drops any
	 * zone part; input under 16 characters gives an empty string.
	 */
	public static String formatPdfDate(String date){
		String spdfDate = new String();
		if(date.length() < 16) return spdfDate;
		spdfDate += date.charAt(2);
		spdfDate += date.charAt(3);
		spdfDate += date.charAt(4);
		spdfDate += date.charAt(5);
		spdfDate += "-";
		spdfDate += date.charAt(6);
		spdfDate += date.charAt(7);
		spdfDate += "-";
		spdfDate += date.charAt(8);
		spdfDate += date.charAt(9);
		spdfDate += " ";
		spdfDate += date.charAt(10);
		spdfDate += date.charAt(11);
		spdfDate += ":";
		spdfDate += date.charAt(12);
		spdfDate += date.charAt(13);
		spdfDate += ":";
		spdfDate += date.charAt(14);
		spdfDate += date.charAt(15);
		return spdfDate;
	}
	
	/**
	 * Strips "D:", apostrophes and dots, turns Z into + and puts .000 before the zone sign, so
	 * Z00'00' ends as .000+0000 and a bare Z ends as .000+ with 0000 added. A date with no zone
	 * gets no .000 and fails to parse; any failure returns null.
	 */
	public static Date parsePdfDate(String date){
		Date pdfDate = null;
		String header = "D:";
		String nameDate = date.replace(header, "").replace("'", "").replace(".", "").replace("Z", "+")
				.replace("+", ".000+").replace("-", ".000-");
		if (nameDate.endsWith("+"))
			nameDate += "0000";
		try {
			pdfDate = pdfDateFormat.parse(nameDate);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		return pdfDate;
	}
	
	public static String currentPdfDate(){
		String st;
		Time time = new Time();
		time.setToNow();
		int y = time.year;
		int m = time.month + 1;
		int d = time.monthDay;
		int h = time.hour;
		int n = time.minute;
		int s = time.second;
		// Slots: 2-5 year, 6-7 month, 8-9 day, 10-11 hour, 12-13 minute, 14-15 second, 16 zone
		// sign, 17-18 zone hours, 20-21 zone minutes.
		StringBuffer sb = new StringBuffer("D:10000000000000Z00'00'");
		sb.replace(2, 6, "" + y);
		// One digit fills only the second slot and keeps the template's zero, so month 3 gives 03;
		// Time.month counts from zero, hence the +1.
		sb.replace((m <= 9 ? 7 : 6), 8, "" + m);
		sb.replace((d <= 9 ? 9 : 8), 10, "" + d);
		sb.replace((h <= 9 ? 11 : 10), 12, "" + h);
		sb.replace((n <= 9 ? 13 : 12), 14, "" + n);
		sb.replace((s <= 9 ? 15 : 14), 16, "" + s);
		// The raw offset leaves out daylight saving; a zero offset keeps Z00'00'.
		int zoneOffset = TimeZone.getTimeZone(time.timezone).getRawOffset();
		if (zoneOffset == 0)
			return sb.toString();
		if (zoneOffset > 0) {
			sb.replace(16, 17, "+");
		} else if (zoneOffset < 0) {
			sb.replace(16, 17, "-");
		}
		// Example: +5:30 is 19800000 ms, giving hour 5, written as 05, and minute 30; abs keeps
		// the fields positive because the sign is already written.
		int tzonehour = Math.abs(zoneOffset / 3600000);
		sb.replace((tzonehour <= 9 ? 18 : 17), 19, tzonehour + "");
		int tzonemin = Math.abs(zoneOffset % 3600000 / 60000);

		sb.replace((tzonemin > 9 ? 20 : 21), 22, tzonemin + "");
		st = sb.toString();
		return st;
	}
	
	public static RectF toRectF(DM_RectF r) {
		return r.toRectF();
	}

	public static DM_RectF toDmRectF(RectF r) {
		return new DM_RectF(r.left, r.top, r.right, r.bottom);
	}
	
	public static RectF rectToRectF(Rect r){
		return new RectF(r);
	}
	
	public static Rect rectFToRect(RectF r){
		// The casts truncate toward zero: 2.9 becomes 2 and -0.5 becomes 0.
		return new Rect((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
	}
	
	public static RectF expandedRectFromPoints(PageView pageView, PointF a, PointF b,
	        float deviceDistanceToExpand) {
	    float docDistToExpand = pageView.convertScale(deviceDistanceToExpand);
	    RectF rect = new RectF();		    
	    rect.set(a.x, a.y, a.x, a.y);
	    rect.union(b.x, b.y);
	    // A negative inset grows the two-point box by the margin on every side.
	    rect.inset(-docDistToExpand, -docDistToExpand);
	    return rect;
	}
	
	public static int percentToAlpha(int i) {
		int alpha = 255;
		// Only 0 to 99 are scaled, by 256/100 and truncated, so 50 gives 128; 100 and any value
		// outside the range give 255.
		if (i >= 0 && i < 100)
			alpha = Math.min(255, (int) ((i / 100.0f) * 256));	
		return alpha;
	}
	
	public static int blendColorWithAlpha(int color, int opacity){
		// Swapping first leaves red and blue reversed from the input. Each channel is then mixed
		// toward white: opacity 255 keeps it, opacity 0 gives 255.
		color = swapRedBlueChannels(color);
		color = color | (255 << 24);
		float a = opacity / 255.0f;
		float b = 1.0f - a;
		int newr = (int)(((color & 0x00FF0000) >> 16) * a + 255 * b);
		int newg = (int)(((color & 0x0000FF00) >> 8) * a + 255 * b);
		int newb = (int)((color & 0x000000FF) * a + 255 * b);
		color = (color & 0xFF000000) | (newr << 16) | (newg << 8) | (newb);
		return color;
	}
	
	public static float distance(PointF a, PointF b){
		return (float) Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y)  * (a.y - b.y));
	}
	
	public static float distanceToLine(float x, float y, float x1, float y1, float x2, float y2){
		float dist = -1;
		// Axis-parallel lines return early, so the slope never divides by zero, and equal points
		// fall in the vertical case. The distance is to the infinite line: through (0,0) and
		// (1,1), k is 1 and b is 0, and point (1,0) gives 1/sqrt(2).
		if(x1 == x2)
			return Math.abs(x - x1);
		if(y1 == y2)
			return Math.abs(y - y1);
		float k = (y2 - y1) / (x2 - x1);  
		float b = (y2 - k*x2);
		dist = (float) (Math.abs(k * x - y + b) / Math.sqrt(k * k + 1));
		return dist; 
	}
	
	public static float distanceToLinePoints(PointF p, PointF p1, PointF p2){
		return distanceToLine(p.x,
							  p.y, 
							  p1.x, 
							  p1.y, 
							  p2.x,
							  p2.y
							  );
	}
	
	public static boolean isProjectionOnSegment(float x, float y, float x1, float y1, float x2, float y2){
		double r;
		float dx = x2 - x1;
		float dy = y2 - y1;            
		// r is where the point projects along the segment, 0 at p1 and 1 at p2. The strict bounds
		// exclude the endpoints, and a zero-length segment gives 0/0, NaN, so false.
		r = (double) ((x - x1)*dx + (y - y1)*dy) / (double) (dx*dx + dy*dy);
		if(r > 0 && r < 1 )
			return true;
		return false;
	}
	
	public static boolean isProjectionOnSegmentPoints(PointF p, PointF p1, PointF p2){
		return isProjectionOnSegment(p.x,
				  					 p.y, 
				  					 p1.x, 
				  					 p1.y, 
				  					 p2.x,
				  					 p2.y
				  					 );
	}
	
	public static int alphaToPercent(int a) {		
		int val = 100;
		// Values 0 to 254 become a/256 percent, truncated, so 128 gives 50, matching
		// percentToAlpha; any other value gives 100.
		if (a >= 0 && a < 255)
			val = (int)((a / 256.0f) * 100);		
		return val;
	}

	public static String randomUuid(String replace) {
		String uid = java.util.UUID.randomUUID().toString();
		// A null replace keeps the hyphens; an empty string removes them.
		if(replace != null){
			uid = uid.replace("-", replace);
		}
		return uid;
	}

	public static int swapRedBlueChannels(int color){
		// Exchanges the lowest and third bytes, so 0xFF112233 becomes 0xFF332211; applying it
		// twice gives back the input.
		return (color & 0xFF00FF00) | ((color & 0x00FF0000) >> 16) | ((color & 0x000000FF) << 16);
	}
	
	public static boolean isAnnotNotOwnedByUser(DM_Document doc, DM_Annot annot){
		if(doc != null){			
			// Only shared reviews that are neither email reviews nor cloud reading can give true;
			// a null document gives false. An empty creator id in the first branch counts as the
			// user's own.
			if(doc.isShareReviewFile() && !doc.isEmailReviewFile() && !doc.isCloudReadingFile()){
				if(doc.isCpdfReviewType()){
					String currentUserId = ZalteroAccountModule.getInstance().getUserId();
					String cuserId = annot.getCuserId();
					if(!AppUtil.isEmpty(cuserId) && !AppUtil.isEqualText(currentUserId, cuserId)){		
						return true;
					}
				}else{
					if(!AppUtil.isEmpty(AppCore.getInstance().getSettings().getCommonState())){
						String cuserId = annot.getCuserId();
						// A missing creator id is looked up by NM in ShareReviewModule and stored
						// on the annotation, so this check can change it; the match ignores case.
						if (cuserId == null || AppUtil.isEmpty(cuserId)) {
							ShareReviewModule shareReviewModule = (ShareReviewModule)AppCore.getInstance().findModule("ShareReviewModule");
							cuserId = shareReviewModule.getUserName(annot.getNM());
							annot.setCuserId(cuserId);
						}
						if(!cuserId.equalsIgnoreCase(ZalteroAccountModule.getInstance().getUserId())){
							return true;
						}
					}else{
						// Compares the text in the last parentheses of the title and the author:
						// "Review (abc)" against "Reviewer (xyz)" gives true, while missing or
						// empty parentheses give false.
						String sharedTitle = doc.getShareReviewTitle();
						String author = annot.getAuthor();
						if (sharedTitle != null && author != null) {
							int titleOpen = sharedTitle.lastIndexOf('(');
							int titleClose = sharedTitle.lastIndexOf(')');
							int authorOpen = author.lastIndexOf('(');
							int authorClose = author.lastIndexOf(')');
							if(titleOpen>=0&&authorOpen>=0&&titleClose-titleOpen>1&&authorClose-authorOpen>1){
								String titleAlias = sharedTitle.substring(titleOpen+1, titleClose);
								String authorAlias = author.substring(authorOpen+1, authorClose);
								if(!titleAlias.equals(authorAlias))
									return true;
							}
						}
					}
				}
			}
		}	
		return false;
	}
	
	/**
	 * Same rules as isAnnotNotOwnedByUser on loose values; a creator id looked up by nm is used
	 * here and stored nowhere.
	 */
	public static boolean isAnnotFromOtherAuthor(DM_Document doc,String author, String cuserId, String nm){
		if(doc != null){			
			if(doc.isShareReviewFile() && !doc.isEmailReviewFile() && !doc.isCloudReadingFile()){
				if(doc.isCpdfReviewType()){
					String currentUserId = ZalteroAccountModule.getInstance().getUserId();
					if(!AppUtil.isEmpty(cuserId) && !AppUtil.isEqualText(currentUserId, cuserId)){		
						return true;
					}
				}else{
					if(!AppUtil.isEmpty(AppCore.getInstance().getSettings().getCommonState())){
						if (cuserId == null || AppUtil.isEmpty(cuserId)) {
							ShareReviewModule shareReviewModule = (ShareReviewModule)AppCore.getInstance().findModule("ShareReviewModule");
							cuserId = shareReviewModule.getUserName(nm);
						}
						if(!cuserId.equalsIgnoreCase(ZalteroAccountModule.getInstance().getUserId())){
							return true;
						}
					}else{
						String sharedTitle = doc.getShareReviewTitle();
						if (sharedTitle == null || author == null) {
							return false;
						}
						int titleOpen = sharedTitle.lastIndexOf('(');
						int titleClose = sharedTitle.lastIndexOf(')');
						int authorOpen = author.lastIndexOf('(');
						int authorClose = author.lastIndexOf(')');
						if(titleOpen>=0&&authorOpen>=0&&titleClose-titleOpen>1&&authorClose-authorOpen>1){
							String titleAlias = sharedTitle.substring(titleOpen+1, titleClose);
							String authorAlias = author.substring(authorOpen+1, authorClose);
							if(!titleAlias.equals(authorAlias))
								return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	public static void fillMissingCuserId(DM_Document doc, DM_Annot annot){
		if(doc != null){
			// Tests isCpdfReviewFile, not isCpdfReviewType; it never overwrites an existing id and
			// sets nothing without an account id.
			if(doc.isCpdfReviewFile()){
				if(AppUtil.isEmpty(annot.getCuserId()) && !AppUtil.isEmpty(ZalteroAccountModule.getInstance().getUserId())){
					annot.setCuserId(ZalteroAccountModule.getInstance().getUserId());
				}
			}
		}
	}
	
	public static void fillUndoCuserId(DM_Document doc, DM_UndoItem undoItem, boolean isOld){
		// isOld picks mOldCUserId, otherwise mCUserId, each filled under the rules of
		// fillMissingCuserId.
		if(isOld){
			if(doc != null){
				if(doc.isCpdfReviewFile()){
					if(AppUtil.isEmpty(undoItem.mOldCUserId) && !AppUtil.isEmpty(ZalteroAccountModule.getInstance().getUserId())){
						undoItem.mOldCUserId = ZalteroAccountModule.getInstance().getUserId();
					}
				}
			}
		}else{
			if(doc != null){
				if(doc.isCpdfReviewFile()){
					if(AppUtil.isEmpty(undoItem.mCUserId) && !AppUtil.isEmpty(ZalteroAccountModule.getInstance().getUserId())){
						undoItem.mCUserId = ZalteroAccountModule.getInstance().getUserId();
					}
				}
			}
		}
	}
	

	/* The same conversions and checks under the names the annotation tools use. */

	public static Rect toRect(RectF r) {
		return rectFToRect(r);
	}

	public static String getCurrentDate() {
		return currentPdfDate();
	}

	public static String currentDate() {
		return currentPdfDate();
	}

	/** Annotation colours are kept with red and blue swapped; this gives the colour to draw. */
	public static int getDisplayColor(int color) {
		return swapRedBlueChannels(color);
	}

	public static int convertColor(int color) {
		return swapRedBlueChannels(color);
	}

	/** A colour as the review files write it: hex text, or "" for none. */
	public static String formatColor(Integer color) {
		// Hex drops leading zeros: 0x000000FF swaps to 0x00FF0000 and gives ff0000.
		return color == null ? "" : Integer.toHexString(swapRedBlueChannels(color));
	}

	/** In a shared review, another reviewer's annotation may not be changed. */
	public static boolean isAnnotLocked(DM_Document doc, DM_Annot annot) {
		return isAnnotNotOwnedByUser(doc, annot);
	}

	public static boolean isAnnotReadOnly(DM_Document doc, DM_Annot annot) {
		// Like isAnnotLocked, it may store a looked-up creator id on the annotation.
		return isAnnotNotOwnedByUser(doc, annot);
	}
}
