/*
 * Converts document-model annotations into flat string records for shared review, and parses those
 * strings back into numbers, points and rectangles. createAnnotRecord fills the fields common to
 * every annotation, then branches on the annotation's type name to cast it and add the fields for
 * that type. It builds each field with the string encoders lower in the class. Each encoder has a
 * matching parser that reads the same layout back, and a few extractors pull single values out of
 * the CSS-like style strings that the free-text branches build. The class holds no state, so its
 * methods can be called in any order.
 */
package com.ralderia.module.sharedreview;

import android.graphics.PointF;

import com.ralderia.annot.circle.CIR_CIRAnnot;
import com.ralderia.annot.circle.CIR_SQAnnot;
import com.ralderia.annot.fileattachment.FAT_Annot;
import com.ralderia.annot.ft.callout.CO_Annot;
import com.ralderia.annot.ft.typewriter.TW_Annot;
import com.ralderia.annot.ink.IA_Annot;
import com.ralderia.annot.inserttext.IST_Annot;
import com.ralderia.annot.line.LINE_Annot;
import com.ralderia.annot.stamp.STP_Annot;
import com.ralderia.annot.text.TextIconHelper;
import com.ralderia.annot.text.TA_Annot;
import com.ralderia.annot.tm.highlight.HLT_Annot;
import com.ralderia.annot.textmarkup.squiggly.SQG_Annot;
import com.ralderia.annot.tm.strikeout.STO_Annot;
import com.ralderia.annot.tm.underline.UNL_Annot;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_PointF;
import com.ralderia.doc.model.DM_RectF;
import org.bouncycastle.util.encoders.Hex;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class AnnotSerializer {
    /**
     * Returns null for any type name not handled below, so callers must check the result; type
     * only matters for the two free-text branches, where 1 adds a rich-text style.
     */
    public AnnotRecord createAnnotRecord(final DM_Annot annot, int type)
    {
    	AnnotRecord annotRecord = new AnnotRecord();
		annotRecord.subject = annot.getSubject();
		// The record keeps the lowercased name, but the branches below compare the name as
		// returned, with its original case, so "Underline" must match exactly.
		annotRecord.type = annot.getType().toLowerCase();
		annotRecord.name = annot.getNM();
		annotRecord.modifiedDate = annot.getModifiedDate();
		annotRecord.creationDate = annot.getCreationDate();
		annotRecord.flags = flagsToString(annot.getFlags());
		annotRecord.page = Integer.toString(annot.getPage().getPageIndex());
		// After the red/blue swap, an eight-digit hex string has a leading byte that is dropped
		// here, for example "ff3366cc" becomes "3366cc".
		String strColor = Integer.toHexString(PdfUtil.swapRedBlueChannels(annot.getColor()));
		if (strColor.length() > 6)
			strColor = strColor.substring(2);
		annotRecord.color = "#" + strColor;
		// Opacity runs from 0 to 255 and is scaled to 0..1; a long result is cut to four
		// characters, so 128 gives about 0.5019608 and is stored as "0.50", while 0.25 is kept as
		// it is.
		String strO = Float.toString(annot.getOpacity() / 255.0f);
		if (strO.length() > 5)
		{
			annotRecord.opacity = strO.substring(0, 4);
		}
		else
		{
			annotRecord.opacity = strO;
		}
		annotRecord.title = annot.getAuthor();
		annotRecord.rect = rectToString(annot.getBBox());
		annotRecord.contents = annot.getContents();
		annotRecord.parentName = annot.getReplyTo();
		annotRecord.replyType=annot.getReplyType().toLowerCase();
		annotRecord.popupDate = annot.getModifiedDate();
		// The popup mirrors the parent's flags, modified date and page rather than having its own.
		annotRecord.popupFlags = annotRecord.flags;
		annotRecord.popupColor = PdfUtil.formatColor(null);
		annotRecord.popupOpen = "false";
		annotRecord.popupPage=annotRecord.page;

		annotRecord.userId= annot.getCuserId();

		DM_RectF bbox = annot.getBBox();
		// The popup box sits at the annotation's left and top edges, with offsets of 120 and 180,
		// and it is written in the same left,bottom,right,top order as rect.
		annotRecord.popupRect = rectToString(new DM_RectF(bbox.left, bbox.top + 120, bbox.left + 180, bbox.top));
	
		if(annot.getType().equals("Underline"))
		{
			UNL_Annot annotUnderline = (UNL_Annot) (annot);
			// The raw List cast lets pointsToString take the returned coordinate list, giving a
			// flat x,y,x,y string.
			annotRecord.coords = pointsToString((List) annotUnderline.getCoords());
		}
		else if(annot.getType().equals("Highlight"))
		{
			HLT_Annot annotHighLight = (HLT_Annot) (annot);
			annotRecord.coords = pointsToString((List) annotHighLight.getQuadPoints());
		}
		else if(annot.getType().equals("Squiggly"))
		{
			SQG_Annot annotSquiggly = (SQG_Annot) (annot);
			annotRecord.coords = pointsToString((List) annotSquiggly.getCoords());
		}
		else if(annot.getType().equals("StrikeOut"))
		{
			STO_Annot annotStrikeOut = (STO_Annot) (annot);
			annotRecord.coords = pointsToString((List) annotStrikeOut.getCoords());
			// The intent is written only when it is present and non-empty, so the record field
			// otherwise keeps its default.
			if (annotStrikeOut.getIntent() != null && annotStrikeOut.getIntent().length() > 0)
				annotRecord.intent = annotStrikeOut.getIntent();	
		}
		else if(annot.getType().equals("Text"))
		{
			TA_Annot annotNote = (TA_Annot) (annot);
			annotRecord.subject = annot.getSubject();
			annotRecord.icon = TextIconHelper.getIconName(annotNote.getIconType());
		}
		else if(annot.getType().equals("Line"))
		{
			LINE_Annot annotLine = (LINE_Annot)annot;
			annotRecord.intent = annotLine.getIntent();
			annotRecord.style = toBorderStyleName(annotLine.getBorderStyle());
			annotRecord.width = String.valueOf(annotLine.getLineWidth());
			annotRecord.dashes = floatsToString(annotLine.getDashes());
			// Index 0 of the ending points and styles is the start or head, and index 1 is the end
			// or tail; each point is written as "x,y".
			PointF point = annotLine.getEndingPoints().get(0);
			annotRecord.start = String.valueOf(point.x)+","+String.valueOf(point.y);
			point = annotLine.getEndingPoints().get(1);
			annotRecord.end =String.valueOf(point.x)+","+String.valueOf(point.y);
			annotRecord.head = annotLine.getEndingStyles().get(0);
			annotRecord.tail = annotLine.getEndingStyles().get(1);
			if(annotLine.isCaption()==true)
				annotRecord.caption = "yes";
			else
				annotRecord.caption = "no";
		}
		else if(annot.getType().equals("Ink"))
		{
			IA_Annot annotInk = (IA_Annot) annot;
			annotRecord.style = toBorderStyleName(annotInk.getBorderStyle());
			annotRecord.width = String.valueOf(annotInk.getLineWidth());
			annotRecord.dashes = floatsToString(annotInk.getDashes());
			// Each stroke becomes its own "x,y;x,y;" string, so the ink list keeps its strokes
			// apart.
			annotRecord.inkList = pointListsToStrings(annotInk.getInkList());
		}
		else if(annot.getType().equals("FreeTextCallout"))
		{
			// Both free-text variants are written with the one type name "freetext"; the original
			// type name has already been used to pick this branch.
			annotRecord.type = "freetext";
			CO_Annot annotFreeTextCallout = (CO_Annot) (annot);
			annotRecord.intent = annotFreeTextCallout.getIntent();
			annotRecord.width = String.valueOf(annotFreeTextCallout.getLineWidth());
			annotRecord.head = annotFreeTextCallout.getHeadStyle();
			annotRecord.tail = annotFreeTextCallout.getTailStyle();
			annotRecord.dashes = floatsToString(annotFreeTextCallout.getDashes());
			annotRecord.rotation="0";//文本的方向 默认为0
			annotRecord.fringe=rectToString(annotFreeTextCallout.getRdRect());
			annotRecord.justification="left"; //默认为左对齐
			String strFontFamily=annotFreeTextCallout.getFont();
			// The size is cut to an int here, so 12.5 shows as "12" in the style strings, while
			// defaultAppearance below keeps the float text, for example "/Arial 12.5 Tf".
			String strFontSize=String.valueOf((int)annotFreeTextCallout.getFontSize());//标准字号
			annotRecord.defaultAppearance="/"+annotFreeTextCallout.getFont()+" "+annotFreeTextCallout.getFontSize()+" Tf";
			if(type==1)
				annotRecord.richTextStyle=String.format("font: %s %spt;color:%s", strFontFamily,strFontSize,annotRecord.color);
			String strTextColor=Integer.toHexString(PdfUtil.swapRedBlueChannels(annotFreeTextCallout.getTextColor()));
			// This keeps the low six hex digits, padding with zeros when the swapped color has
			// fewer digits.
			strTextColor=String.format("%06x", Long.parseLong(strTextColor, 16) & 0xFFFFFF);
			if(AppUtil.isEmpty(strTextColor)==true)
				strTextColor="000000";
			annotRecord.defaultStyle=String.format(
					"text-align:left;font-size:%spt;font-style:normal;font-weight:normal;color:#%s;font-family:%s",
					strFontSize, strTextColor, strFontFamily);
			// Gives six comma-separated numbers: start x,y, then knee x,y, then end x,y.
			annotRecord.callout=joinCalloutPoints(annotFreeTextCallout.getStartingPt(), annotFreeTextCallout.getKneePt(), annotFreeTextCallout.getEndingPt());
			// Clearing the color leaves the text color in defaultStyle as the only color for free
			// text.
			annotRecord.color=null;
		}
		else if(annot.getType().equals("FreeTextTypewriter"))
		{
			annotRecord.type = "freetext";
			TW_Annot annotFreeTextTypewriter = (TW_Annot) annot;
			annotRecord.intent = annotFreeTextTypewriter.getIntent();
			annotRecord.width = String.valueOf(annotFreeTextTypewriter.getLineWidth());
			annotRecord.dashes = floatsToString(annotFreeTextTypewriter.getDashes());
			
			annotRecord.rotation="0";//文本的方向
			annotRecord.justification="left"; //默认为左对齐
			String strFontFamily=annotFreeTextTypewriter.getFont();
			// Unlike the callout branch, the size keeps its float text here, so 12 shows as
			// "12.0pt" in the style strings.
			String strFontSize=String.valueOf(annotFreeTextTypewriter.getFontSize());
			
			annotRecord.defaultAppearance="/"+annotFreeTextTypewriter.getFont()+" "+annotFreeTextTypewriter.getFontSize()+" Tf";
			if(type==1)
				annotRecord.richTextStyle=String.format("font: %s %spt;color:%s", strFontFamily,strFontSize,annotRecord.color);
			String strTextColor=Integer.toHexString(PdfUtil.swapRedBlueChannels(annotFreeTextTypewriter.getTextColor()));
			strTextColor=String.format("%06x", Long.parseLong(strTextColor, 16) & 0xFFFFFF);
			if(AppUtil.isEmpty(strTextColor)==true)
				strTextColor="000000";
			annotRecord.defaultStyle=String.format(
					"text-align:left;font-size:%spt;font-style:normal;font-weight:normal;color:#%s;font-family:%s",
					strFontSize, strTextColor, strFontFamily);
			annotRecord.color=null;
		}
		else if(annot.getType().equals("Circle"))
		{
			CIR_CIRAnnot annotCircle = (CIR_CIRAnnot) annot;
			annotRecord.style = toBorderStyleName( annotCircle.getBorderStyle());
			annotRecord.width = String.valueOf(annotCircle.getLineWidth());
			annotRecord.dashes = floatsToString(annotCircle.getDashes());
			annotRecord.fringe = rectToString(annotCircle.getRdRect());
		}
		else if(annot.getType().equals("Square"))
		{
			CIR_SQAnnot annotSquare = (CIR_SQAnnot) annot;
			annotRecord.style = toBorderStyleName(annotSquare.getBorderStyle());
			annotRecord.width = String.valueOf(annotSquare.getLineWidth());
			annotRecord.dashes = floatsToString(annotSquare.getDashes());
			annotRecord.fringe = rectToString(annotSquare.getRdRect());
		}
		else if(annot.getType().equals("Caret"))
		{
			IST_Annot annotInserttext = (IST_Annot) annot;
			annotRecord.intent = annotInserttext.getIntent();
			annotRecord.fringe = rectToString(annotInserttext.getRDRect());
		}
		else if(annot.getType().equals("Stamp"))
		{
			STP_Annot annotStamp = (STP_Annot) annot;
			annotRecord.defaultStyle ="font-size:12pt;font-style:normal;font-weight:normal;color:#000000;font-family:Arial";
			// The stamp's appearance travels as its stream, with a fixed default style beside it.
			annotRecord.appearance = annotStamp.getStampStream();
		}
		else if(annot.getType().equals("FileAttachment"))
		{
			FAT_Annot annotFileAttachment = (FAT_Annot) (annot);
			annotRecord.icon = annotFileAttachment.getTypeValueByIconId(annotFileAttachment.getIconType());
			// readFileBytes returns null on failure; the record then carries no data.
			byte [] fileData=readFileBytes(annotFileAttachment.getPath());//读到一个数组中
			if (fileData != null)
				annotRecord.data = new String(Hex.encode(fileData)).toUpperCase();//转为hex格式
			
			// Only the bare file name is stored; the folder part of the path is not sent.
			annotRecord.file = (new File(annotFileAttachment.getPath())).getName();//获取路径中的文件名称，不包含路径
			
			annotRecord.creation = annotFileAttachment.getCreation();
			annotRecord.modification = annotFileAttachment.getModification();
			annotRecord.defaultStyle ="font-size:12pt;font-style:normal;font-weight:normal;color:#000000;font-family:Arial";
			// File attachments carry no popup color, which overrides the default set above.
			annotRecord.popupColor = null;
		}else{
			return null;
		}
		return annotRecord;
    }
    
	private String joinCalloutPoints(DM_PointF startingPt,
			DM_PointF kneePt, DM_PointF endingPt) {
		// Points are joined with commas and no spaces, in start, knee, end order.
		String strPoints=Float.toString(startingPt.x)+","+Float.toString(startingPt.y)+","+Float.toString(kneePt.x)+","+Float.toString(kneePt.y)+","+Float.toString(endingPt.x)+","+Float.toString(endingPt.y);
		return strPoints;
	}

	/**
	 * Zero gives an empty string; otherwise each set bit from 0x1 up to 0x200 adds its name in bit
	 * order, comma-separated, for example 0x44 gives "print,readonly"; bits above 0x200 are
	 * ignored.
	 */
	public String flagsToString(int flags)
    {
    	StringBuffer sb=new StringBuffer("");
    	if(flags==0)
    		return "";
    	if((flags&0x1)!=0)
    	{
    		sb.append("invisible");
    	}
    	if((flags&0x2)!=0)
    	{
    		if(sb.length()>0)
    			sb.append(",");
    		sb.append("hidden");
    	}
    	if((flags&0x4)!=0)
    	{
    		if(sb.length()>0)
    			sb.append(",");
    		sb.append("print");
    	}
    	if((flags&0x8)!=0)
    	{
    		if(sb.length()>0)
    			sb.append(",");
    		sb.append("nozoom");
    	}
    	if((flags&0x10)!=0)
    	{
    		if(sb.length()>0)
    			sb.append(",");
    		sb.append("norotate");
    	}
    	if((flags&0x20)!=0)
    	{
    		if(sb.length()>0)
    			sb.append(",");
    		sb.append("noview");
    	}
    	if((flags&0x40)!=0)
    	{
    		if(sb.length()>0)
    			sb.append(",");
    		sb.append("readonly");
    	}
    	if((flags&0x80)!=0)
    	{
    		if(sb.length()>0)
    			sb.append(",");
    		sb.append("locked");
    	}
    	if((flags&0x100)!=0)
    	{
    		if(sb.length()>0)
    			sb.append(",");
    		sb.append("togglenoview");
    	}
    	if((flags&0x200)!=0)
    	{
    		if(sb.length()>0)
    			sb.append(",");
    		sb.append("lockedcontents");
    	}
		return sb.toString();
    }

    /**
     * Null gives 0; each flag name found as a substring of the text sets its bit, so
     * "print,readonly" gives 0x44, and the order of names does not matter.
     */
    public int parseFlags(String flags)
    {
    	int nFlags=0;
    	if(flags==null)
    		return nFlags;
    	if(flags.contains("invisible"))
    	{
    		nFlags |=0x1;
    	}
    	if(flags.contains("hidden"))
    	{
    		nFlags |=0x2;
    	}
    	if(flags.contains("print" ))
    	{
    		nFlags |=0x4;
    	}
    	if(flags.contains("nozoom" ))
    	{
    		nFlags |=0x8;
    	}
    	if(flags.contains("norotate"))
    	{
    		nFlags |=0x10;
    	}
    	if(flags.contains("noview" ))
    	{
    		nFlags |=0x20;
    	}
    	if(flags.contains("readonly"))
    	{
    		nFlags |=0x40;
    	}
    	if(flags.contains("locked" ))
    	{
    		nFlags |=0x80;
    	}
    	if(flags.contains("togglenoview"))
    	{
    		nFlags |=0x100;
    	}
    	if(flags.contains("lockedcontents"))
    	{
    		nFlags |=0x200;
    	}
		return nFlags;
    }
    
    /**
     * Writes left, bottom, right, top; a null rectangle gives an empty string rather than
     * throwing.
     */
    public String rectToString(DM_RectF rect)
    {
    	if (rect == null)
    		return "";
    	return String.valueOf(rect.left) + "," + String.valueOf(rect.bottom) + "," + String.valueOf(rect.right) + "," + String.valueOf(rect.top);
    }
   
    /**
     * Expects exactly the rectToString layout, so "10.0,20.0,110.0,220.0" gives left 10, bottom
     * 20, right 110, top 220; with fewer than three commas a substring call throws.
     */
    public DM_RectF parseRect(String strRect)
    {
    	DM_RectF rdRect = new DM_RectF();
    	int nComma = strRect.indexOf(',');
    	rdRect.left = Float.parseFloat(strRect.substring(0, nComma));
    	int nFoot = nComma + 1;
    	nComma = strRect.indexOf(',', nFoot);
    	rdRect.bottom =Float.parseFloat(strRect.substring(nFoot, nComma));
    	nFoot = nComma + 1;
    	nComma = strRect.indexOf(',', nFoot);
    	rdRect.right = Float.parseFloat(strRect.substring(nFoot, nComma));
    	nFoot = nComma + 1;
    	rdRect.top = Float.parseFloat(strRect.substring(nFoot));
    	return rdRect;
    }
    
    /**
     * One string per stroke, each point ending in ';', so two points give "1.0,2.0;3.0,4.0;" and
     * an empty stroke gives "".
     */
    public ArrayList<String> pointListsToStrings(ArrayList<ArrayList<PointF>> aAllInkPoints)
    {
    	ArrayList<String> arrayList=new ArrayList<String>();
    	for(int i=0;i<aAllInkPoints.size();i++)
    	{
    		ArrayList<PointF> aUnillPoints=aAllInkPoints.get(i);
    		StringBuffer  sb=new StringBuffer("");  
    		for(int j=0;j< aUnillPoints.size();j++)
    		{
    			PointF pf=aUnillPoints.get(j);
    			sb.append(String .valueOf(pf.x)+",");
    			sb.append(String .valueOf(pf.y)+";");    			
    		}
    		arrayList.add(sb.toString());
    	}
    	return arrayList;
    }

    /**
     * Reverses pointListsToStrings, keeping the order of strokes; each parsed point is copied into
     * a new PointF.
     */
    public ArrayList<ArrayList<PointF>> stringsToPointLists(ArrayList<String> aAllInkPointsStr)
    {
    	ArrayList<ArrayList<PointF>> arrAllInkPoints=new ArrayList<ArrayList<PointF>>();
    	for(int i=0;i<aAllInkPointsStr.size();i++)
    	{
    		String strInk=aAllInkPointsStr.get(i);
    		ArrayList<PointF> aInkPoints=new ArrayList<PointF>();
    		ArrayList<PointF> aPoints= parseSemicolonPoints(strInk);
    		for(int j=0;j<aPoints.size();j++)
    		{
    			PointF point=new PointF(aPoints.get(j).x,aPoints.get(j).y);
    			aInkPoints.add(point);
    		}
    		arrAllInkPoints.add(aInkPoints);
    	}
    	return arrAllInkPoints;
    }
    
    /**
     * Null or empty input gives an empty list; each ';'-ended part must hold "x,y".
     */
    public ArrayList<PointF> parseSemicolonPoints(String strPoints)
    {
    	ArrayList<PointF> arrPoints=new ArrayList<PointF>();
    	if(strPoints==null || strPoints.length()==0)
    		return arrPoints;    	
    	// Adding a final ';' lets the loop read the last pair, so "1.0,2.0;3.0,4.0" yields two
    	// points.
    	if(strPoints.charAt(strPoints.length()-1)!=';')
    		strPoints+=";";
    	int nComma=strPoints.indexOf(";");
    	int nFoot=0;
    	while(nComma>=0)    	
    	{
    		String strPoint=strPoints.substring(nFoot,nComma);
			PointF point = new PointF();
    		point.x=Float.parseFloat(strPoint.substring(0, strPoint.indexOf(',')));
    		point.y=Float.parseFloat(strPoint.substring(strPoint.indexOf(',')+1));
    		arrPoints.add(point);
    		nFoot=nComma+1;
    		nComma=strPoints.indexOf(';',nFoot);
    	}
    	return arrPoints;
    }
    
	/**
	 * Writes a flat "x1,y1,x2,y2" list; the trailing comma is cut off, and an empty list returns
	 * "" before that cut.
	 */
	public String pointsToString(List<PointF> arrayList) 
	{
		StringBuffer sb=new StringBuffer("");
		for(int i=0;i<arrayList.size();i++)
		{
			PointF point=arrayList.get(i);
			sb.append(String .valueOf(point.x)+",");
			sb.append(String .valueOf(point.y)+",");
		}
		String strPoints=sb.toString();
		if(arrayList.size()==0)
			return strPoints;
		strPoints=strPoints.substring(0, strPoints.length()-1);//去掉结尾的逗号		
		return strPoints;
	}
	
	/**
	 * Reads pairs until the last y has no comma after it: "1,2,3,4" gives x=1, y=2, then x=3, and
	 * the search for a comma after 4 fails, so 4 is read to the end of the string and the loop
	 * stops.
	 */
	public ArrayList<PointF> parseCommaPoints(String strPoints)
	{
		ArrayList<PointF> arrPoints = new ArrayList<PointF>();
		int nComma = strPoints.indexOf(',');
		int nFoot = 0;
		PointF point;
		while (true)
		{
			point = new PointF();
			// The input needs at least one comma and an even count of numbers; otherwise a
			// substring call or a float parse throws.
			point.x = Float.parseFloat(strPoints.substring(nFoot, nComma));
			nFoot = nComma + 1;
			nComma = strPoints.indexOf(',', nFoot);
			if (nComma < 0 && nFoot > 0)
			{
				point.y =Float.parseFloat(strPoints.substring(nFoot));
				arrPoints.add(point);
				break;
			}
			point.y=Float.parseFloat(strPoints.substring(nFoot, nComma));
			arrPoints.add(point);
			nFoot = nComma + 1;
			nComma = strPoints.indexOf(',', nFoot);
		}
		return arrPoints;
	}
    
    /**
     * Each value is cut to an int before writing, so dashes [3.5, 2.0] become "3,2".
     */
    public String floatsToString(ArrayList<Float> arrayList) 
	{
		StringBuffer sb=new StringBuffer("");
		for(int i=0;i<arrayList.size();i++)
		{
			float fValue=arrayList.get(i);
			sb.append(String.valueOf((int)fValue)+",");			
		}
		String strFloats=sb.toString();
		if(arrayList.size()==0)
			return strFloats;
		strFloats=strFloats.substring(0, strFloats.length()-1);//去掉结尾的逗号		
		return strFloats;
	}
    
    /**
     * The part after the last comma is always parsed, so "3,2" gives [3.0, 2.0], but an empty
     * string makes Float.parseFloat throw.
     */
    public ArrayList<Float> parseFloats(String strFloats)
	{
		ArrayList<Float> arrFloats=new ArrayList<Float>();
		int nComma=strFloats.indexOf(',');
		int nFoot=0;
		while(nComma>=0)
		{
			arrFloats.add(Float.parseFloat(strFloats.substring(nFoot, nComma)));
			nFoot=nComma+1;
			nComma=strFloats.indexOf(',', nFoot);
		}
		arrFloats.add(Float.parseFloat(strFloats.substring(nFoot)));
		return arrFloats;
	}
    
    /**
     * Splits at the first comma, so "1.5,2.5" gives x=1.5 and y=2.5.
     */
    public PointF parsePoint(String strPoint)
    {
    	PointF point=new PointF();
    	int nComma=strPoint.indexOf(',');
    	point.x=Float.parseFloat(strPoint.substring(0, nComma));
    	point.y=Float.parseFloat(strPoint.substring(nComma+1));
    	return point;
    }


	/**
	 * Only the four codes below get other names; every other value, null included, falls back to
	 * "solid".
	 */
	private String toBorderStyleName(String borderStyle) 
	{
		String sn="solid";
		if("D".equals(borderStyle))
			sn="dashed";
		else if("B".equals(borderStyle))
			sn="beveled";
		else if("I".equals(borderStyle))
			sn="inset";
		else if("U".equals(borderStyle))
			sn="underline";
		return sn;
	}
	
	/**
	 * Takes everything after the last "font-family:", so it relies on the family coming last, as
	 * in defaultStyle: "...;font-family:Arial" gives "Arial".
	 */
	public String extractFontFamily(String strStyle) {
		String strDelims="font-family:";
		int nFmly=strStyle.lastIndexOf(strDelims)+strDelims.length();
		String strFontFamily=strStyle.substring(nFmly);
		return strFontFamily;
	}
	
	/**
	 * Finds the first "pt;" and steps back to the ':' before it, so
	 * "text-align:left;font-size:12pt;..." gives "12".
	 */
	public String extractFontSize(String strStyle) {
		String strDelims="pt;";
		int nFmlyEnd=strStyle.indexOf(strDelims);
		int nFmly=strStyle.lastIndexOf(':',nFmlyEnd)+1;
		String strFontSize=strStyle.substring(nFmly, nFmlyEnd);
		return strFontSize;
	}
	
	/**
	 * Returns the text from just after the first "color:" up to the next ';', so
	 * "...color:#000000;font-family:Arial" gives "#000000"; a ';' must follow the color.
	 */
	public String extractColor(String strStyle) {
		String strDelims="color:";
		int nFmly=strStyle.indexOf(strDelims)+strDelims.length();
		int nFmlyEnd=strStyle.indexOf(';',nFmly);
		String strColor=strStyle.substring(nFmly,nFmlyEnd);
		return strColor;
	}
	
	/**
	 * Skips the first six characters and returns the trimmed text up to the next comma, so
	 * "xxxxxxArial ,rest" gives "Arial"; with no comma after that point, substring throws.
	 */
	public String extractFieldAfterPrefix(String strText) {
		String strDelims=",";
		int nFmly=6;
		int nFmlyEnd=strText.indexOf(strDelims,nFmly);
		String str=strText.substring(nFmly,nFmlyEnd);
		return str.trim();
	}
	
	/**
	 * Like extractFontSize but steps back to a space, which fits the richTextStyle layout: "font:
	 * Arial 12pt;color:..." gives "12".
	 */
	public String extractSpacedFontSize(String strStyle) {
		String strDelims="pt;";
		int nFmlyEnd=strStyle.indexOf(strDelims);
		int nFmly=strStyle.lastIndexOf(' ',nFmlyEnd)+1;
		String strFontSize=strStyle.substring(nFmly, nFmlyEnd);
		return strFontSize;
	}
	
	/**
	 * Returns the last seven characters, a '#' and six hex digits when the text ends with such a
	 * color, so "color:#3366cc" gives "#3366cc"; shorter input throws.
	 */
	public String extractHexColorSuffix(String strColor) {
		int nLen=strColor.length();
		String strTextColor=strColor.substring(nLen-7);
		return strTextColor;
	}

	/**
	 * Sizes the buffer with available() and fills it in one read call; any exception is logged and
	 * printed, and null is returned, which the attachment branch checks.
	 */
	public byte[] readFileBytes(String filePath){
        try {
            File file = new File(filePath);
            FileInputStream fis = new FileInputStream(file);
            int ava = fis.available();
            byte[] data = new byte[ava];
            fis.read(data, 0, ava);
            fis.close();
            return data;
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！"+getClass()+e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

}
