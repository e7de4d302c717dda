/*
 * Converts annotations between an XML form (one element per annotation, with lowercase type names
 * and comma-separated coordinate strings) and the document model, and supplies helpers for a
 * web-page bridge. Incoming XML goes through AnnotData.parseXml into an AnnotData. It is wrapped
 * in an AnnotWrapper so the model can read it through its property interfaces, and addAnnotToPage
 * adds it to a page of the current document, reporting the outcome to a listener asynchronously.
 * Outgoing annotations take the reverse path: AnnotData.fromAnnot copies a DM_Annot into strings
 * and toXml writes them out. Each *ToString helper writes the exact format its matching parse
 * helper reads back, so the two sides of every pair must change together. The remaining static
 * methods load density-specific icons, resolve relative URLs, show a full-screen WebView dialog,
 * check an offline expiry time and build a device description string.
 */
package com.ralderia.module.jscore;

import android.app.Dialog;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralderia.annot.circle.CIR_CIRAnnot;
import com.ralderia.annot.circle.CIR_SQAnnot;
import com.ralderia.annot.fileattachment.FAT_Annot;
import com.ralderia.annot.fileattachment.FileAttachmentProps;
import com.ralderia.annot.ft.callout.CO_Annot;
import com.ralderia.annot.ft.callout.CalloutAttributes;
import com.ralderia.annot.ft.typewriter.TW_Annot;
import com.ralderia.annot.ft.typewriter.TypewriterAttributes;
import com.ralderia.annot.ink.IA_Annot;
import com.ralderia.annot.ink.InkListAnnot;
import com.ralderia.annot.inserttext.IST_Annot;
import com.ralderia.annot.inserttext.InsertTextAnnotInfo;
import com.ralderia.annot.line.LINE_Annot;
import com.ralderia.annot.line.LineProperties;
import com.ralderia.annot.polygon.PolygonProperties;
import com.ralderia.annot.stamp.STP_Annot;
import com.ralderia.annot.stamp.StampData;
import com.ralderia.annot.text.TA_Annot;
import com.ralderia.annot.text.TextAttributes;
import com.ralderia.annot.text.TextIconHelper;
import com.ralderia.annot.tm.QuadPointsProvider;
import com.ralderia.annot.tm.highlight.HLT_Annot;
import com.ralderia.annot.textmarkup.squiggly.SQG_Annot;
import com.ralderia.annot.tm.strikeout.STO_Annot;
import com.ralderia.annot.tm.underline.UNL_Annot;
import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AppResult;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.DeviceInfo;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.app.util.TextBuilder;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_PointF;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.module.connectpdf.ConnectPdfConfig;
import com.ralderia.module.connectpdf.ConnectPdfHelper;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.view.dialog.base.BaseSelectView;
import com.ralderia.view.dialog.base.RateDialog.DialogDismissListener;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.imp.TB_BottomBar;
import com.ralderia.view.toolbar.imp.TB_DefaultBar;
import com.ralderia.view.toolbar.imp.TB_PhoneTopBar;
import com.ralderia.view.toolbar.imp.ToolbarItem;
import org.bouncycastle.util.encoders.Hex;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class AnnotJsBridge{
    
    
    /**
     * Read-only adapter that exposes one AnnotData through every annotation property interface at
     * once, so a page can add it whatever its type. Each getter converts the stored strings into
     * model types on demand, using the outer class's static parse helpers. Nothing is cached, and
     * text that does not match the expected format fails with a runtime exception from the getter,
     * not at construction.
     */
    static class AnnotWrapper implements FileAttachmentProps, CalloutAttributes, TypewriterAttributes, InkListAnnot, InsertTextAnnotInfo, 
        LineProperties, PolygonProperties, StampData, TextAttributes, QuadPointsProvider, AnnotProperties{
        /**
         * Raw strings read from XML; null means the attribute or element was absent.
         */
        protected AnnotData data;
        /**
         * Not read by any getter; addAnnotToPage passes it to page.addAnnot inside the AppParams.
         */
        boolean isNew;

        public AnnotWrapper(AnnotData data, boolean isNew){
            this.data = data;
            this.isNew = isNew;
        }
        
        /**
         * A missing page attribute maps to page 0; non-numeric text throws NumberFormatException.
         */
        @Override
        public int getPageIndex(){
            if( data.pageIndex == null )
                return 0;
            return Integer.valueOf(data.pageIndex);
        }

        /**
         * The first four branches handle names whose model spelling is not just a capitalised
         * first letter. Free text splits on whether a callout attribute exists. Everything else
         * gets its first letter upper-cased, e.g. "highlight" becomes "Highlight". An empty type
         * would make substring throw, but createAnnot rejects an empty type before any wrapper is
         * built.
         */
        @Override
        public String getType() {       //文档中的注释类型和XML中的类型名不一样，这里需要进行转型
            if( "fileattachment".equals(data.type))
                return "FileAttachment";
            else if( "polyline".equals(data.type))
                return "PolyLine";
            else if( "strikeout".equals(data.type))
                return "StrikeOut";
            else if( "freetext".equals(data.type) && data.callout == null)
                return "FreeTextTypewriter";
            else if( "freetext".equals(data.type) && data.callout != null)
                return "FreeTextCallout";
            else
                return data.type.substring(0,1).toUpperCase()+data.type.substring(1);
        }

        /**
         * A missing rect gives a default DM_RectF; otherwise the text is read in
         * left,bottom,right,top order, as rectToString writes it.
         */
        @Override
        public DM_RectF getBBox() {
            if( data.rect == null )
                return new DM_RectF();
            return parseRectF( data.rect );
        }

        /**
         * Free text takes its colour from style text rather than the color attribute, because
         * fromAnnot clears color for free text after embedding it in the styles. A typewriter
         * without a rich-text style uses the last seven characters of defaultStyle, e.g. "#FF0000"
         * becomes "FF0000" and then 0xFF0000 before the channel swap. Every branch passes the
         * parsed value through PdfUtil.swapRedBlueChannels, the same call fromAnnot applies when
         * writing.
         */
        @Override
        public int getColor() {
            if( "freetext".equals(data.type) && data.callout == null){
                // Radix for parsing the hex digits left after "#" is removed.
                int base = 16;
                if( data.richTextStyle == null ){
                    String colorStr = parseColorHex(data.defaultStyle).replace("#", "");
                    if( AppUtil.isEmpty(colorStr) )
                        return 0;
                    int v =  PdfUtil.swapRedBlueChannels(Integer.parseInt(colorStr,base));
                    return v;
                }
                else{
                    String colorStr = parseColorValue(data.richTextStyle).replace("#", "");
                    if( AppUtil.isEmpty(colorStr) )
                        return 0;
                    int v =  PdfUtil.swapRedBlueChannels(Integer.parseInt( colorStr,base));
                    return v;
                }
            }
            else if( "freetext".equals(data.type) && data.callout != null){
                if( data.richTextStyle == null )
                    return 0;
                String colorStr = parseColorValue(data.richTextStyle).replace("#", "");
                int v =  PdfUtil.swapRedBlueChannels(Integer.parseInt( colorStr,16));
                return v;
            }
            else if( "freetext".equals(data.type)){
                if( data.richTextStyle == null )
                    return 0;
                String colorStr= parseColorValue(data.richTextStyle).replace("#", "");
                return PdfUtil.swapRedBlueChannels( Integer.parseInt(colorStr, 16) );
            }
            else{
                // For other types the color attribute wins; without it the colour comes from the
                // rich-text style, and without either it is 0.
                if( data.color == null ){
                    if( data.richTextStyle == null )
                        return 0;
                    String colorStr= parseColorValue(data.richTextStyle).replace("#", "");
                    return PdfUtil.swapRedBlueChannels(Integer.parseInt(colorStr,16));
                }
                return PdfUtil.swapRedBlueChannels(Integer.parseInt(data.color.replace("#", ""), 16));
            }
        }

        /**
         * A missing opacity means fully opaque (0xff). Otherwise the 0..1 value is scaled to
         * 0..255 and truncated: "0.5" gives 127.5 and then 127, and "1.0" gives 255.
         */
        @Override
        public int getOpacity() {
            if( data.opacity == null )
                return 0xff;
            return (int)(Float.parseFloat(data.opacity)*0xff);
        }

        /**
         * A missing width gives 0.
         */
        @Override
        public float getLineWidth() {
            if( data.lineWidth == null )
                return 0;
            return Float.valueOf(data.lineWidth);
        }

        /**
         * Converts the comma-separated flag names into bits through parseFlags.
         */
        @Override
        public int getFlags() {
            if( data.flags == null )
                return 0;
            return parseFlags( data.flags );
        }

        @Override
        public String getSubject() {
            return data.subject;
        }

        @Override
        public String getNM() {
            return data.name;
        }

        @Override
        public String getAuthor() {
            return data.author;
        }

        @Override
        public String getCreationDate() {
            return data.creationDate;
        }

        @Override
        public String getModifiedDate() {
            return data.modifiedDate;
        }

        /**
         * Each carriage return becomes a newline, so "a\r\nb" comes out as "a\n\nb".
         */
        @Override
        public String getContents() {
            if( data.contents != null && data.contents.contains("\r"))
                return data.contents.replace('\r', '\n');
            else
                return data.contents;
        }
        
        @Override
        public String getIntent() {
            return data.intent;
        }
        
        /**
         * Maps XML style names onto one-letter codes. "solid" and "cloudy" both become "S",
         * because getBEStyle reports the cloud effect separately. "dash" becomes "D", and any
         * other value, including null, is returned unchanged.
         */
        @Override
        public String getBorderStyle() {
            if( data.borderStyle != null)
              if( "solid".equals(data.borderStyle) || "cloudy".equals(data.borderStyle))
                    return "S";
              else if( "dash".equals(data.borderStyle) )
                    return "D";
              else
                    return data.borderStyle;
            else
                return data.borderStyle;
        }
        
        /**
         * Both a missing and an empty dashes attribute give null, not an empty list.
         */
        @Override
        public ArrayList<Float> getDashes() {
            if( data.dashes == null )
                return null;
            if( data.dashes.length() == 0 )
                return null;
            return parseDashes(data.dashes);
        }
        
        @Override
        public String getReplyTo() {
            return data.replyTo;
        }

        @Override
        public String getReplyType() {
            return data.replyType;
        }
        
        @Override
        public String getServerTime(){
            return data.serverTime;
        }
        
        @Override
        public String getCuserId(){
            return data.cUserId;
        }

        /**
         * Index 0 holds the start point and index 1 the end point. Both start and end attributes
         * must be present as "x,y", since parsePoint dereferences its argument.
         */
        @Override
        public ArrayList<PointF> getEndingPoints() {
            ArrayList<PointF> pts = new ArrayList<PointF>();
            pts.add( parsePoint( data.startPoint ) );
            pts.add( parsePoint( data.endPoint ) );
            return pts;
        }
        
        /**
         * Head style then tail style, in the same order as the ending points; either entry can be
         * null.
         */
        @Override
        public ArrayList<String> getEndingStyles() {
            ArrayList<String> styles = new ArrayList<String>();
            styles.add( data.headStyle );
            styles.add( data.tailStyle );
            return styles;
        }

        /**
         * Only the exact text "yes" counts as true; fromAnnot writes either "yes" or "no".
         */
        @Override
        public boolean isCaption() {
            if( data.caption == null)
                return false;
            else{
                if( "yes".equals( data.caption) )
                    return true;
                else
                    return false;
            }
        }

        /**
         * coords is a flat "x1,y1,x2,y2,..." list, which parsePointList pairs into points.
         */
        @Override
        public ArrayList<PointF> getQuadPoints2() {
            return parsePointList( data.coords );
        }

        /**
         * A missing icon gives "" here, while getIconType reads icon directly.
         */
        @Override
        public String getIconName() {
            if( data.icon == null )
                return "";
            return data.icon;
        }

        /**
         * Only text, caret and stamp annotations get a module name; every other type gets "".
         */
        @Override
        public String getModuleName() {
            if( "text".equals(data.type))
                return "ShareReviewModule";
            if( "caret".equals(data.type))
                return "ShareReviewModule";
            if( "stamp".equals(data.type))
                return "ShareReviewModule";
            return "";
        }

        /**
         * A missing inklist gives an empty list. Each stored gesture string such as "1,2;3,4;"
         * becomes one stroke of points.
         */
        @Override
        public ArrayList<ArrayList<PointF>> getInkList() {
            if( data.inkList == null )
                return new ArrayList<ArrayList<PointF>>();
            return parseInkList( data.inkList );
        }

        /**
         * Without a rich-text style the name comes from defaultStyle, as the text after "font: "
         * up to the next comma. With one, it is the trailing font-family value.
         */
        @Override
        public String getFontName() {
            if( data.richTextStyle == null ){
                return parseFontName( data.defaultStyle );
            }
            else{
                return parseFontFamily( data.richTextStyle );
            }
        }

        /**
         * The first "pt;" in the style text is taken as the end of the font size. Examples: "font:
         * Arial 12pt;..." gives 12, and "...;font-size:12pt;..." gives 12.
         */
        @Override
        public float getFontSize() {
            if( data.richTextStyle == null ){
                return Float.parseFloat(parseFontSize( data.defaultStyle) );
            }
            else{
                return Float.parseFloat(parseFontSizeStyle( data.richTextStyle ));
            }
        }
        
        
        /**
         * callout holds three points as six numbers, "x1,y1,x2,y2,x3,y3", in the order
         * calloutToString writes them. The start is the text before the second comma, so
         * "1,2,3,4,5,6" gives (1,2). It is valid only for callout free text, where callout is
         * non-null.
         */
        @Override
        public DM_PointF getStartPoint() {
            int first = data.callout.indexOf(',');
            int second = data.callout.indexOf(',', first+1);
            PointF pt = parsePoint(data.callout.substring(0,second));
            DM_PointF startPt = new DM_PointF(pt.x,pt.y);
            return startPt;
        }

        /**
         * The knee point lies between the second and fourth commas, so "1,2,3,4,5,6" gives (3,4);
         * the third comma only serves to find the fourth.
         */
        @Override
        public DM_PointF getKneePoint() {
            int first = data.callout.indexOf(',');
            int second = data.callout.indexOf(',', first+1);
            int three = data.callout.indexOf(',',second+1);
            int four = data.callout.indexOf(',',three+1);
            PointF pt = parsePoint(data.callout.substring(second+1,four));
            DM_PointF kneePt = new DM_PointF(pt.x,pt.y);
            return kneePt;
        }

        /**
         * The end point is read backwards from the second-to-last comma, so "1,2,3,4,5,6" gives
         * (5,6).
         */
        @Override
        public DM_PointF getEndPoint() {
            int last = data.callout.lastIndexOf(',');
            int following = data.callout.lastIndexOf(',', last-1);
            PointF pt = parsePoint(data.callout.substring(following+1));
            DM_PointF endPt = new DM_PointF(pt.x,pt.y);
            return endPt;
        }
        
        /**
         * The bounding box is shrunk by the fringe on each side. A bbox of 0,0,100,50 with fringe
         * 2,2,2,2 gives 2,2,98,48. The fringe attribute must be present.
         */
        @Override
        public DM_RectF getTextRect() {
            DM_RectF rect = new DM_RectF();
            DM_RectF rdRect = parseRectF( data.fringe );
            rect.left = getBBox().left + rdRect.left;
            rect.bottom = getBBox().bottom + rdRect.bottom;
            rect.right = getBBox().right - rdRect.right;
            rect.top = getBBox().top - rdRect.top;
            return rect;
        }

        /**
         * The stamp appearance text, or "" when absent, so callers never receive null.
         */
        @Override
        public String getStampStream() {
            if( data.appearance != null )
                return data.appearance;
            else
                return "";
        }
        
        /**
         * Case-insensitive mapping: Graph gives 0, PaperClip 1, Tag 3, and any other name 2. icon
         * must be non-null.
         */
        @Override
        public int getIconType() {
            if( data.icon.equalsIgnoreCase("Graph") )
                return 0;
            else if( data.icon.equalsIgnoreCase("PaperClip") )
                return 1;
            else if( data.icon.equalsIgnoreCase("Tag") )
                return 3;
            else
                return 2;
        }
        
        /**
         * Creates missing parent directories and creates the file if absent, then overwrites its
         * content with the whole buffer. Any exception is logged and reported as false.
         */
        public boolean writeBytesToFile(String fileName, byte[] fileBuffer) {
            File file = new File(fileName);
            File parent = file.getParentFile();
            parent.mkdirs();
            try{
                file.createNewFile();
                FileOutputStream fout = new FileOutputStream(file);
                fout.write(fileBuffer);
                fout.close();
                return true;    
            }catch( Exception e){
                LogUtil.log( "Exception", "报错啦1！！！"+getClass()+e.getMessage());
                e.printStackTrace();
                return false;
            }            
        }
        
        /**
         * Decodes the hex attachment data into "<cache>/fileattacthment/<name>/<fileName>" and
         * returns that path, or "" on failure. The annotation name gives each attachment its own
         * folder, so equal file names do not collide. Every call decodes and rewrites the file
         * again.
         */
        @Override
        public String getFilePath() {
            String baseDir = AppFileUtil.getAppCacheDir()+"/fileattacthment/";
            String name = baseDir+data.name+"/"+data.fileName;
            // A name or fileName holding ".." or separators could resolve outside baseDir; such
            // paths are refused before anything is written.
            if( !isInsideDir(baseDir, name) )
                return "";
            if( writeBytesToFile(name,Hex.decode(data.fileHexData)) )
                return name;
            return "";
        }

        /**
         * Compares canonical paths, so "." and ".." segments and symbolic links are resolved
         * before the prefix test. The trailing separator keeps a sibling such as "/cache/fa2/x"
         * from matching a base of "/cache/fa". An IOException while resolving counts as outside.
         */
        private static boolean isInsideDir(String dir, String path){
            try{
                String base = new File(dir).getCanonicalPath() + File.separator;
                return new File(path).getCanonicalPath().startsWith(base);
            }catch( IOException e ){
                return false;
            }
        }

        @Override
        public String getFileName() {
            return data.fileName;
        }

        /**
         * A null size or one of at most one character gives 0; otherwise the decimal text is
         * parsed, e.g. "2048" gives 2048.
         */
        @Override
        public int getFileSize() {
            if( data.size == null || data.size.length() <= 1)
                return 0;
            return Integer.valueOf(data.size);
        }

        @Override
        public String getFileCreation() {
            return data.creation;
        }

        @Override
        public String getFileModification() {
            return data.modification;
        }

        @Override
        public String getFileFilter() {
            return "";
        }

        /**
         * Vertices use the "x,y;x,y" form read by parseVertices.
         */
        @Override
        public ArrayList<PointF> getVertices() {
            return parseVertices( data.vertices );
        }

        @Override
        public String getStartArrowStyleName() {
            return data.headStyle;
        }

        @Override
        public String getEndArrowStyleName() {
            return data.tailStyle;
        }
        
        /**
         * 1 when an interior-color attribute was read, else 0.
         */
        @Override
        public int getHasFillColor() {
            if( data.interiorColor != null )
                return 1;
            else
                return 0;
        }

        /**
         * The interior colour goes through the same "#" removal, hex parse and channel swap as the
         * stroke colour; "#00FF00" becomes 0x00FF00 before the swap.
         */
        @Override
        public int getFillColor() {
            if( data.interiorColor != null ){
                return PdfUtil.swapRedBlueChannels(Integer.parseInt(data.interiorColor.replace("#", ""), 16));
            }
            else
                return 0;
        }

        /**
         * "cloudy" gives "C", any other non-null style gives "S", and a missing style stays null.
         */
        @Override
        public String getBEStyle() {
            if( data.borderStyle != null ){
                if( "cloudy".equals(data.borderStyle))
                    return "C";
                else
                    return "S";
            }
            else
                return data.borderStyle;
        }

        /**
         * The intensity attribute as an integer, or 0 when absent; non-numeric text throws.
         */
        @Override
        public int getBEType() {
            if( data.intensity != null )
                return Integer.valueOf(data.intensity);
            else
                return 0;
        }

        /**
         * Every wrapper reports border type 1, whatever its data.
         */
        @Override
        public int getBorderType() {
            return 1;
        }

        /**
         * Returns the same constant mask for every annotation type, without looking at which
         * fields are actually set.
         */
        @Override
        public long suppliedProperties() {
            long properties = 36028793797738495L;
            return properties;
        }
    }
    
    /**
     * Flat set of strings mirroring the attributes and child elements of one annotation element;
     * null means absent, and toXml leaves null fields out. It is filled either by readXml from XML
     * or by fromAnnot from the model.
     */
    static class AnnotData {
        /**
         * "x,y" start of a line annotation; endPoint uses the same form.
         */
        public String startPoint;
        public String endPoint;
        
        /**
         * Line-ending style names, used by lines and callouts; the model's index 0 is head and
         * index 1 is tail.
         */
        public String headStyle;
        public String tailStyle;
        public String intent;
        /**
         * "yes" or "no" for lines; isCaption treats anything other than "yes" as false.
         */
        public String caption;
        
        /**
         * Text of the vertices child element, in "x,y;x,y" form.
         */
        public String vertices;
        
        /**
         * fromAnnot always writes "0" for free text.
         */
        public String rotation;
        public String justification;
        /**
         * Six comma-separated numbers; its presence also decides whether free text is a callout or
         * a typewriter.
         */
        public String callout;      //自由文本注释callout属性
        /**
         * Rectangle string in left,bottom,right,top order, holding inset distances from rect
         * rather than coordinates.
         */
        public String fringe;
        /**
         * Text of the form "/<font> <size> Tf", written for free text.
         */
        public String defaultAppearance;
        /**
         * Written as "font: <name> <size>pt;color:#rrggbb", with the colour last and no closing
         * semicolon.
         */
        public String defaultStyle;
        
        /**
         * Name of the parent annotation; addAnnotToPage refuses a reply whose parent is not on the
         * page.
         */
        public String replyTo;
        public String replyType;
        /**
         * For incoming XML, createAnnot overwrites this with the caller's value.
         */
        public String cUserId;
        public String serverTime;       //协同修改的服务器时间
        public String serverTimeMod;    //协同修改的服务器时间
        public String fileName;
        
        public String fileHexData;          //协同加载文件注释
        public String creation;             //协同加载文件注释
        public String modification;         //协同加载文件注释
        public String size;                 //协同加载文件注释
        public String interiorColor;        //椭圆方形注释填充色
        public String intensity;            //椭圆方形注释纹理
        /**
         * Lowercase element name, e.g. "highlight"; both free-text kinds use "freetext".
         */
        public String type;
        public String subject;
        public String creationDate;
        public String modifiedDate;
        public String opacity;
        public String color;
        /**
         * Comma-separated flag names, as produced by flagsToString.
         */
        public String flags;
        /**
         * Unique annotation name; after adding, addAnnotToPage looks the annotation up by it.
         */
        public String name;
        /**
         * Decimal page index as text.
         */
        public String pageIndex;
        public String rect;
        public String author;
        public String contents;
        public String popupPage;
        public String popupDate;
        public String popupFlags;
        public String popupName;
        /**
         * Popup rectangle in rectToString's order; the other popup fields are written as
         * attributes of the popup element.
         */
        public String popupRect;
        public String popupOpen;
        /**
         * CSS-like style of the rich-text span. The parse helpers expect a ';' after the colour
         * value and font-family as the last property.
         */
        public String richTextStyle;
        public String icon;                 //图标注释的图标类型
        public String coords;               //下划线，高亮等注释的各项属性
        public String lineWidth;            //自由画线、线注释、自由文本注释的宽度
        public String borderStyle;      //自由画线注释、线注释、方形、椭圆、自由文本注释的线型
        public String dashes;               //自由画线注释、线注释、方形、椭圆、自由文本注释的虚线间隔数据
        public String appearance;           //印章注释外观数据
        public ArrayList<String> inkList;   //自由画线笔迹的坐标点
        public String custom = "";
        public boolean flag = true;
        
        /**
         * Copies a model annotation into strings, with common fields first and then a branch per
         * type that casts to the matching concrete class. Types not handled, such as Polygon or
         * PolyLine, return null, so exportAnnotXml yields "".
         */
        static AnnotData fromAnnot(DM_Annot annot){
            AnnotData data = new AnnotData();
            // An annotation without a creator id takes the current account user's id.
            if( AppUtil.isEmpty(annot.getCuserId()) )
                data.cUserId = ZalteroAccountModule.getInstance().getUserId();
            else
                data.cUserId = annot.getCuserId();
            // Lower-cased, e.g. "StrikeOut" becomes "strikeout", the form that getType maps back.
            data.type = annot.getType().toLowerCase();
            data.subject = annot.getSubject();
            data.name = annot.getNM();
            data.modifiedDate = annot.getModifiedDate();
            data.creationDate = annot.getCreationDate();
            data.flags = flagsToString(annot.getFlags());
            data.pageIndex = Integer.toString(annot.getPage().getPageIndex());
            // An eight-digit hex string loses its first two digits, e.g. "ffff0000" becomes
            // "#ff0000"; shorter strings are used as they are.
            String color = Integer.toHexString(PdfUtil.swapRedBlueChannels(annot.getColor()));          //这里和平台是反过来的
            data.color = "#"+(color.length() > 6 ? color.substring(2):color);
            // Example: 128/255 gives "0.5019608", which is longer than five characters and is cut
            // to "0.50"; 255 gives "1.0", which is kept.
            String opacity = Float.toString(annot.getOpacity()/255.0f);
            if( opacity.length() > 5 )
                data.opacity = opacity.substring(0,4);
            else
                data.opacity = opacity;
            data.author = annot.getAuthor();
            data.rect = rectToString(annot.getBBox());
            data.contents = annot.getContents();
            data.replyTo = annot.getReplyTo();
            // getReplyType must return non-null here, since it is lower-cased directly.
            data.replyType = annot.getReplyType().toLowerCase();
            // The popup copies date, flags and page from the annotation and gets a new random name
            // on every export, starting closed.
            data.popupDate = annot.getModifiedDate();
            data.popupFlags = data.flags;
            data.popupName = PdfUtil.randomUuid(null);
            data.popupOpen = "false";
            data.popupPage = data.pageIndex;
            
            DM_RectF boundBox = annot.getBBox();
            // The popup rectangle is built from the bbox's left and top edges with offsets of 180
            // and 120.
            data.popupRect = rectToString(new DM_RectF( boundBox.left, boundBox.top+120, boundBox.left+180, boundBox.top));

            if( annot.getType().equals("Underline")){
                UNL_Annot a = (UNL_Annot)annot;
                data.coords = pointsToString(a.getCoords());
            }
            else if( annot.getType().equals("Highlight")){
                HLT_Annot a = (HLT_Annot)annot;
                data.coords = pointsToString(a.getQuadPoints());
            }
            else if( annot.getType().equals("Squiggly")){
                SQG_Annot a = (SQG_Annot)annot;
                data.coords = pointsToString(a.getCoords());
            }
            else if( annot.getType().equals("StrikeOut")){
                STO_Annot a = (STO_Annot)annot;
                data.coords = pointsToString(a.getCoords());
                // An empty intent is left out, so no intent attribute is written.
                if( a.getIntent() != null && a.getIntent().length() > 0)
                    data.intent = a.getIntent();
            }
            else if( annot.getType().equals("Text")){
                TA_Annot a = (TA_Annot)annot;
                data.subject = annot.getSubject();
                // The numeric icon type is turned into its name through TextIconHelper.
                data.icon = TextIconHelper.getIconName( a.getIconType() );
            }
            else if( annot.getType().equals("Line")){
                LINE_Annot a = (LINE_Annot)annot;
                data.intent = a.getIntent();
                data.borderStyle = borderStyleName( a.getBorderStyle() );
                data.lineWidth = String.valueOf(a.getLineWidth());
                data.dashes = dashesToString(a.getDashes());
                // Ending point 0 is written as start and point 1 as end, each as "x,y".
                PointF pt = a.getEndingPoints().get(0);
                data.startPoint = String.valueOf(pt.x)+","+String.valueOf(pt.y);
                pt = a.getEndingPoints().get(1);
                data.endPoint = String.valueOf(pt.x)+","+String.valueOf(pt.y);
                data.headStyle = a.getEndingStyles().get(0);
                data.tailStyle = a.getEndingStyles().get(1);
                if( a.isCaption() ){
                    data.caption = "yes";
                }
                else
                    data.caption = "no";
            }
            else if( annot.getType().equals("Ink")){
                IA_Annot a = (IA_Annot)annot;
                data.borderStyle = borderStyleName(a.getBorderStyle());
                data.lineWidth = String.valueOf(a.getLineWidth());
                data.dashes = dashesToString(a.getDashes());
                data.inkList = inkListToStrings(a.getInkList());
            }
            else if( annot.getType().equals("FreeTextCallout")){
                // The type is reset so the element is named "freetext"; on reading, the callout
                // attribute tells the two kinds apart again.
                data.type = "freetext";
                CO_Annot a = (CO_Annot)annot;
                data.intent = a.getIntent();
                data.lineWidth = String.valueOf(a.getLineWidth());
                data.headStyle = a.getHeadStyle();
                data.tailStyle = a.getTailStyle();
                data.dashes = dashesToString(a.getDashes());
                data.rotation = "0";
                data.fringe = rectToString(a.getRdRect());
                data.justification = "left";
                String fontName = a.getFont();
                // The size is truncated to an int here, so 12.5 gives "12", while the typewriter
                // branch keeps the float text "12.5".
                String textSize = String.valueOf((int) a.getFontSize());
                data.defaultAppearance = "/"+a.getFont()+" "+a.getFontSize()+" Tf";
                // This still embeds data.color, the annotation colour, which is why color is
                // cleared only at the end of the branch.
                data.defaultStyle = String.format("font: %s %spt;color:%s",fontName,textSize,data.color);
                String textColor = Integer.toHexString(PdfUtil.swapRedBlueChannels(a.getTextColor()));
                textColor = (textColor.length() > 6 ? textColor.substring(2):textColor);
                // Text colour gets the same eight-to-six digit trimming, with "000000" used when
                // it comes out empty. font-family is placed last because parseFontFamily takes the
                // rest of the string.
                data.richTextStyle = String.format("text-align:left;font-size:%spt;font-style:normal;font-weight:normal;color:%s;font-family:%s", textSize,"#"+( AppUtil.isEmpty(textColor)?"000000":textColor),fontName);
                data.callout = calloutToString( a.getStartingPt(), a.getKneePt(), a.getEndingPt() );
                // Cleared so toXml writes no color attribute; getColor reads free-text colour back
                // from the styles instead.
                data.color = null;
            }
            else if( annot.getType().equals("FreeTextTypewriter")){
                data.type = "freetext";
                TW_Annot a = (TW_Annot)annot;
                data.intent = a.getIntent();
                data.lineWidth = String.valueOf(a.getLineWidth());
                data.dashes = dashesToString(a.getDashes());
                data.rotation = "0";
                data.justification = "left";
                String fontName = a.getFont();
                String textSize = String.valueOf(a.getFontSize());
                data.defaultAppearance = "/"+a.getFont()+" "+a.getFontSize()+" Tf";
                // Same as in the callout branch: data.color must still be set when this format
                // runs.
                data.defaultStyle = String.format("font: %s %spt;color:%s",fontName,textSize,data.color);
                String textColor = Integer.toHexString(PdfUtil.swapRedBlueChannels(a.getTextColor()));
                String colorValue = (textColor.length() > 6 ? textColor.substring(2):textColor);
                data.richTextStyle = String.format("text-align:left;font-size:%spt;font-style:normal;font-weight:normal;color:%s;font-family:%s", textSize,"#"+(AppUtil.isEmpty(colorValue)?"000000":colorValue),fontName);
                // Cleared for the same reason as in the callout branch.
                data.color = null;
            }
            else if( annot.getType().equals("Circle")){
                CIR_CIRAnnot a = (CIR_CIRAnnot)annot;
                data.borderStyle = borderStyleName(a.getBorderStyle());
                data.lineWidth = String.valueOf(a.getLineWidth());
                data.dashes = dashesToString(a.getDashes());
                data.fringe = rectToString(a.getRdRect());
            }
            else if( annot.getType().equals("Square")){
                CIR_SQAnnot a = (CIR_SQAnnot)annot;
                data.borderStyle = borderStyleName(a.getBorderStyle());
                data.lineWidth = String.valueOf(a.getLineWidth());
                data.dashes = dashesToString(a.getDashes());
                data.fringe = rectToString(a.getRdRect());
            }
            else if( annot.getType().equals("Caret")){
                IST_Annot a = (IST_Annot)annot;
                data.intent = a.getIntent();
                data.fringe = rectToString(a.getRDRect());
            }
            else if( annot.getType().equals("Stamp")){
                STP_Annot a = (STP_Annot)annot;
                // A fixed style, so the XML always carries a contents-richtext element for stamps.
                data.richTextStyle = "font-size:12pt;font-style:normal;font-weight:normal;color:#000000;font-family:Arial";
                data.appearance = a.getStampStream();
            }
            else if( annot.getType().equals("FileAttachment")){
                FAT_Annot a = (FAT_Annot)annot;
                data.icon = a.getTypeValueByIconId(a.getIconType());
                // The whole file is read and hex-encoded in upper case, two characters per byte.
                String hexStream = new String(Hex.encode( readFileBytes(a.getPath())) );
                data.fileHexData = hexStream.toUpperCase();
                File file = new File( a.getPath() );
                data.fileName = file.getName();
                data.creation = a.getCreation();
                data.modification = a.getModification();
                data.richTextStyle = "font-size:12pt;font-style:normal;font-weight:normal;color:#000000;font-family:Arial";
                // With popupName null, toXml writes no popup element for attachments.
                data.popupName = null;
            }
            else{
                // Unsupported types produce no data at all.
                return null;
            }
            return data;
        }
        
        /**
         * Builds one element named after type and adds attributes only for non-null fields, except
         * cUserID, page and name, which are always passed. Text values go into child elements. The
         * result is UTF-8 text with newlines and four-space indentation, or "" if writing fails.
         */
        String toXml(){
            Document doc = DocumentHelper.createDocument();
            Element element = doc.addElement(type);
            element.addAttribute("cUserID",cUserId);
            element.addAttribute("page", pageIndex);
            if( color != null )
                element.addAttribute("color", color);
            if( modifiedDate != null )
                element.addAttribute("date", modifiedDate);
            if( flags != null )
                element.addAttribute("flags", flags);
            element.addAttribute("name", name);
            if( rect != null )
                element.addAttribute("rect", rect);
            if( author != null )
                element.addAttribute("title", author);
            if( creationDate != null )
                element.addAttribute("creationdate", creationDate);
            if( opacity != null )
                element.addAttribute("opacity", opacity);
            if( subject != null )
                element.addAttribute("subject", subject);

            if( startPoint != null )
                element.addAttribute("start", startPoint);
            if( endPoint != null )
                element.addAttribute("end", endPoint);
            if( headStyle != null )
                element.addAttribute("head", headStyle);
            if( tailStyle != null )
                element.addAttribute("tail", tailStyle);
            if( caption != null )
                element.addAttribute("caption", caption);
            if( icon != null )
                element.addAttribute("icon", icon);
            if( coords != null )
                element.addAttribute("coords", coords);
            if( borderStyle != null )
                element.addAttribute("style", borderStyle);
            if( lineWidth != null )
                element.addAttribute("width", lineWidth);
            if( dashes != null )
                element.addAttribute("dashes", dashes);
            // One gesture child per stroke, in stroke order, inside an inklist element.
            if( inkList != null){
                Element inkListEle = element.addElement("inklist");
                for( String gesture : inkList ){
                    inkListEle.addElement("gesture").setText(gesture);
                }
            }
            
            if( rotation != null )
                element.addAttribute("rotation", rotation);
            if( justification != null)
                element.addAttribute("justification", justification);
            if( callout != null)
                element.addAttribute("callout", callout);
            if( intent != null )
                element.addAttribute("intent", intent);
            if( fileName != null)
                element.addAttribute("file", fileName);
            if( creation != null)
                element.addAttribute("creation", creation);
            if( modification != null )
                element.addAttribute("modification", modification);
            if( defaultAppearance != null )
                element.addElement("defaultappearance").setText(defaultAppearance);
            if( defaultStyle != null )
                element.addElement("defaultstyle").setText(defaultStyle);
            
            if( fringe != null)
                element.addAttribute("fringe", fringe);
            if( vertices != null )
                element.addElement("vertices").setText(vertices);
            if( contents != null)
                element.addElement("contents").setText(contents);
            // Wraps the style in contents-richtext, then body, p and span; readXml walks the same
            // path to get the style back.
            if( richTextStyle != null ){
                Element richTextEle = element.addElement("contents-richtext");
                Element bodyEle = richTextEle.addElement("body");
                bodyEle.addAttribute("xmlns", "http://www.w3.org/1999/xhtml");
                bodyEle.addAttribute("xmlns:xfa", "http://www.xfa.org/schema/xfa-data/1.0/");
                bodyEle.addAttribute("xfa:APIVersion", "Acrobat:11.0.0");
                bodyEle.addAttribute("xfa:spec", "2.0.2");
                Element pEle = bodyEle.addElement("p");
                pEle.addAttribute("dir", "ltr");
                Element spanEle = pEle.addElement("span");
                spanEle.addAttribute("style", richTextStyle);
                // The plain contents are repeated as the span's text.
                if( contents != null )
                    spanEle.setText(contents);
            }
            // Empty values are skipped as well as null ones.
            if(replyTo != null && replyTo.length() > 0 )
                element.addAttribute("inreplyto", replyTo);
            if(replyType != null && replyType.length() > 0 )
                element.addAttribute("replyType", replyType);
            
            // The popup element is written only when a popup name was set; fromAnnot leaves it
            // null for attachments.
            if( popupName != null ){
                Element popupEle = element.addElement("popup");
                popupEle.addAttribute("flags", popupFlags); 
                popupEle.addAttribute("open", popupOpen); 
                popupEle.addAttribute("page", popupPage); 
                popupEle.addAttribute("rect", popupRect); 
                popupEle.addAttribute("date", popupDate);
                popupEle.addAttribute("name", popupName);
            }
            if( appearance != null )
                element.addElement("appearance").setText(appearance);
            
            // Both the length and size values count bytes, half the number of hex characters: 8
            // hex characters give 4.
            if( fileHexData != null ){     //协同加载的文件注释
                Element dataEle = element.addElement("data");
                dataEle.setText(fileHexData);
                dataEle.addAttribute("MODE", "raw");
                dataEle.addAttribute("encoding", "hex");
                dataEle.addAttribute("length", String.valueOf(fileHexData.length()/2));
                element.addAttribute("size", String.valueOf(fileHexData.length()/2));
            }   
            StringWriter writer = new StringWriter();

            OutputFormat format = new OutputFormat();
            format.setEncoding("UTF-8");
            format.setNewlines(true);
            format.setIndent(true);
            format.setIndent("    ");

            XMLWriter xmlWriter = new XMLWriter(writer, format);
            try{
                xmlWriter.write(doc);
                xmlWriter.close();
            }catch( Exception e ){
                LogUtil.log( "Exception", "报错啦1！！！"+getClass()+e.getMessage());
                return "";
            }
            return writer.toString();
        
        }
        
        /**
         * Inverse of toXml: copies attributes and child element text of root into data, leaving
         * null for whatever is missing. A missing contents element gives "" rather than null. When
         * contents-richtext exists, its body and p children must also exist.
         */
        static void readXml(AnnotData data, Element root ){
            // The element name becomes the type exactly as written, e.g. "highlight".
            data.type = root.getName();
            data.subject = root.attributeValue("subject");
            if( data.type == null)
                data.type = "";
            data.name = root.attributeValue("name");
            data.modifiedDate = root.attributeValue("date");
            data.creationDate = root.attributeValue("creationdate");
            data.flags = root.attributeValue("flags");
            data.pageIndex = root.attributeValue("page");
            data.color = root.attributeValue("color");
            data.opacity = root.attributeValue("opacity");
            data.author = root.attributeValue("title");
            data.rect = root.attributeValue("rect");
            data.coords = root.attributeValue("coords");
            data.icon = root.attributeValue("icon");
            data.fileName = root.attributeValue("file");
            data.size = root.attributeValue("size");
            data.creation = root.attributeValue("creation");
            data.modification = root.attributeValue("modification");
            
            data.replyType = root.attributeValue("replyType");
            data.replyTo = root.attributeValue("inreplyto");
            data.borderStyle = root.attributeValue("style");
            data.lineWidth = root.attributeValue("width");
            data.dashes = root.attributeValue("dashes");
            data.endPoint = root.attributeValue("end");
            data.headStyle = root.attributeValue("head");
            data.startPoint = root.attributeValue("start");
            data.tailStyle = root.attributeValue("tail");
            data.caption = root.attributeValue("caption");
            data.intent = root.attributeValue("intent");
            data.callout = root.attributeValue("callout");
            data.fringe = root.attributeValue("fringe");
            data.rotation = root.attributeValue("rotation");
            // interior-color and intensity are only read; toXml writes neither of them back.
            data.interiorColor = root.attributeValue("interior-color");
            data.intensity = root.attributeValue("instensity");
            
            // These three overwrite only when present, so values already set in data survive when
            // the attribute is absent.
            if( root.attributeValue("cUserID") != null )
                data.cUserId = root.attributeValue("cUserID");
            if( root.attributeValue("serverTime") != null )
                data.serverTime = root.attributeValue("serverTime");
            if( root.attributeValue("serverTimeMod") != null )
                data.serverTimeMod = root.attributeValue("serverTimeMod");
            
            Element contentsElement = root.element("contents");
            if( contentsElement != null )
                data.contents = contentsElement.getText();
            else
                data.contents = "";
            Element verticesElement = root.element("vertices");
            if( verticesElement != null )
                data.vertices = verticesElement.getText();
            
            Element inklistElement = root.element("inklist");
            if( inklistElement != null ){
                data.inkList = new ArrayList<String>();
                // Gestures are kept in document order, one string per stroke.
                List<Element> gestureList = inklistElement.elements("gesture");
                for( Element gesture : gestureList )
                    data.inkList.add(gesture.getText());
            }
            Element defaultstyleElement = root.element("defaultstyle");
            if( defaultstyleElement != null )
                data.defaultStyle = defaultstyleElement.getText();
            // Only the span's style is taken; the text itself comes from the contents element.
            Element richtextElement = root.element("contents-richtext");
            if( richtextElement != null){
                Element bodyElement = richtextElement.element("body");
                Element pElement = bodyElement.element("p");
                Element spanElement = pElement.element("span");
                if( spanElement != null )
                    data.richTextStyle = spanElement.attributeValue("style");
            }
            
            Element appearanceElement = root.element("appearance");
            if( appearanceElement != null )
                data.appearance = appearanceElement.getText();
            Element dataElement = root.element("data");
            if( dataElement != null )
                data.fileHexData = dataElement.getText();
        }
        
        /**
         * Parses the whole string and fills a fresh AnnotData from its root element. Any parse
         * error is logged and gives null, which createAnnot reports as failure.
         */
        static AnnotData parseXml(String xml){
            AnnotData data = new AnnotData();
            Document doc = null;
            try{
                SAXReader reader = new SAXReader();
                // 不解析外部实体
                reader.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                doc = reader.read(new StringReader(xml));
            }catch(Exception e){
                LogUtil.log( "Exception", "报错啦1！！！"+e.getMessage());
                return null;
            }
            
            Element root = doc.getRootElement();
            root.getName();
            root.getName();
            readXml(data, root);
            return data;
            
        }    
    }
    
    /**
     * Exact, case-sensitive matching of four category names; any other name gives 10.
     */
    static int mapAnnotCategory( String type ){
        switch( type ){
            case "Comment":
                return 4;
            case "Protect":
                return 3;
            case "Connect":
                return 2;
            case "Form":
                return 5;
            default:
                return 10;
        }
    }
    
    /**
     * Works asynchronously: getPage loads the page, then the reply check runs, then addAnnot, and
     * the listener finally receives the added annotation looked up by name. With no current
     * document it returns without calling the listener at all. The failure paths call listener
     * without a null check, so callers must supply one.
     */
    static void addAnnotToPage(final AnnotWrapper annotWrapper, final TaggedResultListener<DM_Annot, Void, Void> listener){
        if( AppCore.getInstance().getReadModule().getDocManager().getCurrentDoc() == null)
            return;
        
        AppCore.getInstance().getReadModule().getDocManager().getCurrentDoc().getPage( annotWrapper.getPageIndex(), false, new TaggedResultAdapter(){
            @Override
            public void onResult(boolean success, Object page, Object taskId, Object rType ){
                onPageResult(success, (DM_Page) page, (Void) taskId, (Void) rType);
            }

            public void onPageResult(boolean success, final DM_Page page, Void task_id, Void R_type ){
                // A page that fails to load is reported as failure with no annotation.
                if( !success ){
                    listener.onResult(success, null, null, null);
                    return;
                }
                
                // A reply must point at an annotation already on the same page; otherwise nothing
                // is added.
                if( !AppUtil.isEmpty(annotWrapper.getReplyTo()) && page.getAnnot( annotWrapper.getReplyTo() ) == null ){
                    listener.onResult(false, null, null, null);
                    return;
                }
                
                AppParams params = new AppParams();
                // Hands the wrapper's isNew flag to addAnnot.
                params.setValue( 1001, annotWrapper.isNew );
                
                page.addAnnot(annotWrapper, false, false, new DM_Event.EventCallback() {
                    @Override
                    public void onEvent( DM_Event event, boolean bSuccess, int error_code, DM_Page eventPage ) {
                        // The callback does not carry the annotation, so it is fetched by name;
                        // the result can be null when adding failed.
                        DM_Annot annot = page.getAnnot( annotWrapper.getNM() );
                        if( listener != null )
                            listener.onResult( bSuccess, annot, null, null);
                    }
                    
                }, params);

                if( "line".equals(annotWrapper.getType()) ){
                    
                }
                else if( "highlight".equals(annotWrapper.getType()) ){
                    
                }
                else if( "underline".equals(annotWrapper.getType()) ){
                    
                }
                else if( "strikeout".equals(annotWrapper.getType()) ){
                    
                }
                else if( "squiggly".equals(annotWrapper.getType()) ){
                    
                }
                else if( "text".equals(annotWrapper.getType()) ){
                    
                }
                else if( "ink".equals(annotWrapper.getType()) ){
                    
                }
                else if( "freetext".equals(annotWrapper.getType()) && annotWrapper.data.callout != null){

                }
                else if( "freetext".equals(annotWrapper.getType()) && annotWrapper.data.callout == null){

                }
                else if( "circle".equals(annotWrapper.getType()) ){ 
                    
                }
                else if( "square".equals(annotWrapper.getType()) ){
                    
                }
                else if( "caret".equals(annotWrapper.getType()) ){
                    
                }
                else if( "stamp".equals(annotWrapper.getType()) ){
                    
                }
                else if( "fileattachment".equals(annotWrapper.getType()) ){
                    
                }
                else if( "polyline".equals(annotWrapper.getType()) ){
                    
                }
                else if( "polygon".equals(annotWrapper.getType()) ){
                    
                }
            }
        });
    }  
    
    static String resolveRelativeUrl(String path,String webUrl, boolean reverse ) { 
        if( path == null || !path.startsWith("http")){
            String tempPath = path;
            // Strips all leading dots and then all leading slashes, so "./a", "../a" and "/a" all
            // become "a"; parent references are not resolved.
            while( tempPath != null && tempPath.startsWith("."))
                tempPath = tempPath.substring(1);
            while( tempPath != null && tempPath.startsWith("/"))
                tempPath = tempPath.substring(1);
            
            int lastIndex = webUrl.lastIndexOf("/");
            // A webUrl without any slash gives no base directory, so the path is returned as
            // given.
            if( lastIndex < 0 )
                return path;
            else{
                String subWebUrl = webUrl.substring(0, lastIndex);
                String resultUrl = subWebUrl + "/"+tempPath;
                // The file scheme is added only for absolute local results, and only when reverse
                // is set.
                if( resultUrl != null && resultUrl.startsWith("/") && reverse)
                    return "file://"+resultUrl;
                else
                    return resultUrl;
            }
        }
        else
            return path;
    }
    
    /**
     * Picks a resource-name bucket from screen density: up to 1.5 gives hdpi, up to 2.0 gives
     * xhdpi, and anything higher gives xxhdpi, so xxhdpi is the largest bucket used.
     */
    static String getDensityBucket(){
        String bucket = "xxhdpi";
        float density = AppCore.getInstance().getAppContext().getResources().getDisplayMetrics().density;
       
        if (density < 1.5f) {
            bucket = "hdpi";
        } else if( density == 1.5f ) {
            bucket = "hdpi";
        }else if (density < 2.0f) {
            bucket = "xhdpi";
        }else if( density == 2.0f ){
            bucket = "xhdpi";
        }else if (density < 3.0f) {
            bucket = "xxhdpi";
        }else if( density == 3.0f ){
            bucket = "xxhdpi";
        }else{
            bucket = "xxhdpi";
        }     
        return bucket;
    }
    
    /**
     * Ratio of the actual density to the top of its bucket from getDensityBucket: 1.75 gives
     * 0.875, 2.0 gives 1.0, 2.625 gives 0.875, and 4.0 gives 4/3, above 1 because no larger bucket
     * exists.
     */
    static float getDensityScale(){       
        float density = AppCore.getInstance().getAppContext().getResources().getDisplayMetrics().density;
        if (density < 1.5f) {
            return density/1.5f;
        } else if( density == 1.5f ) {
            return 1.0f;
        }else if (density < 2.0f) {
            return density/2.0f;
        }else if( density == 2.0f ){
            return 1.0f;
        }else if (density < 3.0f) {
            return density/3.0f;
        }else if( density == 3.0f ){
            return 1.0f;
        }else{
            return density/3.0f;
        }     
    }
    
    /**
     * Inserts the suffix before the last dot, e.g. "icon.png" at density 2.0 becomes
     * "iconandroid-xhdpi.png". The URL must contain a dot, since lastIndexOf would give -1.
     */
    static String appendAndroidSuffix( String url ){
        String androidSuffix = "android-"+getDensityBucket();
        int start = url.lastIndexOf('.');
        return url.substring(0,start)+androidSuffix+url.substring(start);
    }
    
    /**
     * Same as appendAndroidSuffix with a "p_" prefix on the suffix, e.g.
     * "iconp_android-xhdpi.png".
     */
    static String appendPadSuffix( String url ){
        String androidSuffix = "p_android-"+getDensityBucket();
        int start = url.lastIndexOf('.');
        return url.substring(0,start)+androidSuffix+url.substring(start);
    }
    
    /**
     * Sets the drawable's target density to the density-bucket scale times densityDpi. For
     * example, density 1.75 with 280 dpi gives 0.875 × 280 = 245, so an image made for the
     * bucket's top density is drawn at the matching size.
     */
    static void setDrawableDensity(BitmapDrawable bd){
        if( bd != null ){
            float newDensity = getDensityScale()*AppCore.getInstance().getAppContext().getResources().getDisplayMetrics().densityDpi;
            bd.setTargetDensity((int)newDensity);
        }
    }
    
    /**
     * Loads an icon either from a local file or over HTTP GET and scales it with
     * setDrawableDensity. Any failure is logged and null is returned.
     */
    static BitmapDrawable loadBitmapDrawable( String url ){  
        BitmapDrawable drawable = null;
        
        // A value starting with "/" is taken as a local file path and never touches the network.
        if( url != null && url.startsWith("/")){
            drawable = (BitmapDrawable)BitmapDrawable.createFromPath(url);
            setDrawableDensity(drawable);
            return drawable;    
        }
         
        
        URL shareCloudUrl;
        HttpURLConnection conn = null;   
        try{
            shareCloudUrl = new URL(url);
            conn = (HttpURLConnection)shareCloudUrl.openConnection();
            conn.setRequestMethod("GET");  
            conn.setRequestProperty("Content-Type", "application/json");
            // The same identifying headers that ConnectPdfConfig supplies for other requests;
            // User-Agent is sent only when configured.
            conn.setRequestProperty("X-connectedpdf-UA", ConnectPdfConfig.getSdkInfo());                    
            if( !AppUtil.isEmpty(ConnectPdfConfig.getUserAgent()) )
                conn.setRequestProperty("User-Agent", ConnectPdfConfig.getUserAgent());
            conn.setRequestProperty("Accept-Language", ConnectPdfConfig.getLocaleTag());
            // Ten-second limits for both connecting and reading.
            conn.setConnectTimeout(1000*10);
            conn.setReadTimeout(1000*10);
            
             InputStream inputStream = conn.getInputStream();
             // The image is decoded fully before the finally block disconnects.
             drawable = (BitmapDrawable)BitmapDrawable.createFromStream(inputStream, "normalIcon.png");
        }catch( Exception e ){
            LogUtil.log( "Exception", "报错啦1！！！"+e.getMessage());            
        }finally{
            if( conn != null )
                conn.disconnect();
        }
        // Also runs when loading failed; setDrawableDensity ignores null.
        setDrawableDensity(drawable);
        return drawable;
    }
    
    /**
     * Turns each gesture string into one list of points, in order, giving one stroke per string.
     */
    static ArrayList<ArrayList<PointF>> parseInkList( ArrayList<String> strList ){
        ArrayList<ArrayList<PointF>> inks = new ArrayList<ArrayList<PointF>>();
        for(String str : strList ){
            ArrayList<PointF> lines = new ArrayList<PointF>();
            ArrayList<PointF> pts = parseVertices( str );
            for( PointF pt : pts )
                lines.add(new PointF(pt.x,pt.y));
            inks.add(lines);
        }
        
        return inks;
    }
    
    /**
     * Parses "x,y;x,y" into points, e.g. "1,2;3,4" gives (1,2) and (3,4). Null or empty input
     * gives an empty list, and every segment must contain a comma.
     */
    static ArrayList<PointF> parseVertices(String str ){
        ArrayList<PointF> pts = new ArrayList<PointF>();
        if( str == null || str.length() == 0)
            return pts;
        // A closing ';' is added when missing so the loop also finds the last point;
        // inkListToStrings already ends each stroke with one.
        if (str.charAt(str.length() - 1) != ';') {
            str = str+";";
        }
        
        int iStart = 0;
        int iEnd = str.indexOf(";");
        while( iEnd >= 0 ){
            String subStr = str.substring(iStart, iEnd);
            PointF pt = new PointF();
            pt.x = Float.parseFloat(subStr.substring(0, subStr.indexOf(',')));
            pt.y = Float.parseFloat(subStr.substring(subStr.indexOf(',')+1));
            pts.add(pt);
            iStart = iEnd + 1;
            iEnd = str.indexOf( ';',iStart);
        }
        
        return pts;
    }
    
    /**
     * Splits comma-separated numbers, e.g. "3,2" gives [3.0, 2.0] and "5" gives [5.0]. str must be
     * non-null; getDashes filters out null and empty input first.
     */
    static ArrayList<Float> parseDashes( String str ){
        ArrayList<Float> floats = new ArrayList<Float>();
        int start = 0;
        int end = str.indexOf(',');
        while( end >= 0 ){
            floats.add(Float.parseFloat(str.substring(start, end)));
            start = end+1;
            end = str.indexOf(',',start);
        }
        floats.add(Float.parseFloat(str.substring(start)));
        
        return floats;
    }
    
    /**
     * Reads "x,y" around the first comma; everything after that comma becomes y.
     */
    static PointF parsePoint( String str ){
        PointF pt = new PointF();
        int pos = str.indexOf(',');
        pt.x = Float.parseFloat(str.substring(0,pos));
        pt.y = Float.parseFloat(str.substring(pos+1));
        return pt;
    }
    
    /**
     * Pairs a flat comma list into points, e.g. "1,2,3,4" gives (1,2) and (3,4). The input needs
     * at least two numbers and an even count.
     */
    static ArrayList<PointF> parsePointList( String str ){
        ArrayList<PointF> pts = new ArrayList<PointF>();
        int start = 0;
        int end = str.indexOf(',');
        while( true ){
            PointF pt = new PointF();
            pt.x = Float.parseFloat(str.substring(start, end));
            start = end+1;
            end = str.indexOf(',',start);
            // No comma after the y value means this y is the last number, so the pair is stored
            // and the loop ends.
            if( end < 0 && start > 0){
                pt.y = Float.parseFloat(str.substring(start));
                pts.add(pt);
                break;
            }
            pt.y = Float.parseFloat(str.substring(start, end));
            pts.add(pt);
            start = end+1;
            end = str.indexOf(',',start);
        }
        
        return pts;
    }
    
    /**
     * Sizes the buffer from available() and fills it with a single read call, which covers the
     * whole file for ordinary local files. Any exception is logged and gives null.
     */
    static byte[] readFileBytes(String name ){
        byte fileBuffer[] = null;
        try{
            File file = new File(name);
            FileInputStream fis = new FileInputStream(file);
            int length = fis.available(); 
            fileBuffer = new byte[length];  
            fis.read(fileBuffer,0,length);
            fis.close();
            return fileBuffer;
        }catch( Exception e){
            LogUtil.log( "Exception", "报错啦1！！！"+e.getMessage() );
            e.printStackTrace();
            return null;
        }      
    }
    
    /**
     * Writes start, knee and end as "x1,y1,x2,y2,x3,y3", the layout the callout getters split by
     * comma position.
     */
    static String calloutToString( DM_PointF startft, DM_PointF middleft, DM_PointF endft ){
        return Float.toString(startft.x)+","+Float.toString(startft.y)+","+Float.toString(middleft.x)+","+Float.toString(middleft.y)+","+Float.toString(endft.x)+","+Float.toString(endft.y);
    }
    
    /**
     * Flattens points to "x,y,x,y" with the trailing comma removed, e.g. (1,2),(3,4) gives
     * "1.0,2.0,3.0,4.0"; an empty list gives "".
     */
    static String pointsToString( List<PointF> points){
        StringBuffer stringBuffer = new StringBuffer("");
        for( PointF pt : points ){
            stringBuffer.append(String.valueOf(pt.x)+",");
            stringBuffer.append(String.valueOf(pt.y)+",");
        }
        String str = stringBuffer.toString();
        if( points.size() == 0 )
            return str;
        else
            return str.substring(0,str.length()-1);
    }
    
    /**
     * Each point becomes "x,y;", and the trailing ';' is kept, which parseVertices accepts.
     */
    static ArrayList<String> inkListToStrings(ArrayList<ArrayList<PointF>> lines ){
        ArrayList<String> gestures = new ArrayList<String>();
        for( ArrayList<PointF> line : lines ){
            StringBuffer stringBuffer = new StringBuffer("");
            for (PointF p : line) {
                stringBuffer.append(String.valueOf(p.x) + ",");
                stringBuffer.append(String.valueOf(p.y) + ";");
            }
            gestures.add(stringBuffer.toString());
        }
        return gestures;
    }
    
    /**
     * Truncates each value to an int before joining, so [3.7, 2.0] gives "3,2"; an empty list
     * gives "".
     */
    static String dashesToString(ArrayList<Float> floats ){
        StringBuffer stringBuffer = new StringBuffer("");
        for( Float val : floats )
            stringBuffer.append(String.valueOf(val.intValue())+",");
        String str = stringBuffer.toString();
        if( floats.size() == 0 )
            return str;
        else
            return str.substring(0,str.length()-1);
    }
    
    /**
     * Turns one-letter model border codes into XML names; any other code, including null, gives
     * "solid".
     */
    static String borderStyleName( String type ){
        String styleName = "solid";
        if( "D".equals(type))
            styleName = "dashed";
        else if( "B".equals(type))
            styleName = "beveled";
        else if( "I".equals(type))
            styleName = "inset";
        else if( "U".equals(type))
            styleName = "underline";
        return styleName;
    }
    
    /**
     * Takes the last seven characters, e.g. "...;color:#FF0000" gives "#FF0000". defaultStyle ends
     * with its colour and has no ';' after it, which parseColorValue would need.
     */
    static String parseColorHex( String str ){
        return str.substring(str.length()-7,str.length());
    }
    
    /**
     * Returns the text between the first "color:" and the next ';', e.g.
     * "...;color:#00FF00;font-family:Arial" gives "#00FF00".
     */
    static String parseColorValue( String str ){
        int start = str.indexOf("color:");
        int end = str.indexOf(';',start+6);
        return str.substring(start+6,end);
    }
    
    /**
     * Takes the text from index 6, just past "font: ", up to the first comma after it, and trims
     * it.
     */
    static String parseFontName( String richtext ){
        int pos = richtext.indexOf(',', 6);
        return richtext.substring(6,pos).trim();
    }
    
    /**
     * Takes the number between the last space before the first "pt;" and that "pt;", e.g. "font:
     * Arial 12pt;color:#000000" gives "12".
     */
    static String parseFontSize( String richtext ){
        int pos = richtext.indexOf("pt;");
        pos = richtext.lastIndexOf(' ', pos);
        return richtext.substring(pos + 1, richtext.indexOf("pt;"));
    }
    
    /**
     * Same as parseFontSize but stops at a ':' instead of a space, e.g. "font-size:12pt;" gives
     * "12".
     */
    static String parseFontSizeStyle( String richtext ){
        int pos = richtext.indexOf("pt;");
        pos = richtext.lastIndexOf(':', pos);
        return richtext.substring(pos + 1, richtext.indexOf("pt;"));
    }
    
    /**
     * Everything after the last "font-family:", so the family must be the final property.
     */
    static String parseFontFamily( String richtext ){
        int pos = richtext.lastIndexOf("font-family:");
        return richtext.substring(pos+12);
    }

    /**
     * Joins the names of the set bits with commas in bit order, e.g. 0x6 gives "hidden,print". 0
     * gives "", and bits above 0x200 are ignored.
     */
    static String flagsToString(int flag){
        if( flag == 0 )
            return "";
        StringBuffer buffer = new StringBuffer("");
        if( (flag&0x1) != 0)
            buffer.append("invisible");
        if( (flag&0x2) != 0 ){
            if( buffer.length() > 0 )
                buffer.append(",");
            buffer.append("hidden");
        }
        if( (flag&0x4) != 0 ){
            if( buffer.length() > 0 )
                buffer.append(",");
            buffer.append("print");
        }
        if( (flag&0x8) != 0 ){
            if( buffer.length() > 0 )
                buffer.append(",");
            buffer.append("nozoom");
        }
        if( (flag&0x10) != 0 ){
            if( buffer.length() > 0 )
                buffer.append(",");
            buffer.append("norotate");
        }
        if( (flag&0x20) != 0 ){
            if( buffer.length() > 0 )
                buffer.append(",");
            buffer.append("noview");
        }
        if( (flag&0x40) != 0){
            if( buffer.length() > 0 )
                buffer.append(",");
            buffer.append("readonly");
        }
        if( (flag&0x80) != 0 ){
            if( buffer.length() > 0 )
                buffer.append(",");
            buffer.append("locked");
        }
        if( (flag&0x100) != 0 ){
            if( buffer.length() > 0 )
                buffer.append(",");
            buffer.append("togglenoview");
        }
        if( (flag&0x200) != 0 ){
            if( buffer.length() > 0 )
                buffer.append(",");
            buffer.append("lockedcontents");
        }
        return buffer.toString();
    }
    
    /**
     * Tests for each name anywhere in the string, so order and separators do not matter, e.g.
     * "print,locked" gives 0x84. Because matching is by substring, "togglenoview" also sets the
     * noview bit, giving 0x120.
     */
    static int parseFlags(String str){
        if( str == null )
            return 0;
        int flags = 0;
        if( str.contains("invible"))
            flags|=0x1;
        if( str.contains("hidden"))
            flags|=0x2;
        if( str.contains("print"))
            flags|=0x4;
        if( str.contains("nozoom"))
            flags|=0x8;
        if( str.contains("norotate"))
            flags|=0x10;
        if( str.contains("noview"))
            flags|=0x20;
        if( str.contains("readonly"))
            flags|=0x40;
        if( str.contains("locked"))
            flags|=0x80;
        if( str.contains("togglenoview"))
            flags|=0x100;
        if( str.contains("lockencontents"))
            flags|=0x200;
        return flags;
    }
    
    /**
     * Writes left,bottom,right,top, the order parseRectF reads; a null rect gives "".
     */
    static String rectToString(DM_RectF rect ){
        if( rect == null )
            return "";
        return String.valueOf(rect.left)+","+String.valueOf(rect.bottom)+","+String.valueOf(rect.right)+","+String.valueOf(rect.top);
    }
    
    /**
     * Reads four comma-separated numbers as left, bottom, right and top, e.g. "10,20,30,40" gives
     * left 10, bottom 20, right 30, top 40.
     */
    static DM_RectF parseRectF( String str ){
        DM_RectF rect = new DM_RectF();
        int start = str.indexOf(',');
        rect.left = Float.parseFloat(str.substring(0,start));
        start++;
        int end = str.indexOf(',',start);
        rect.bottom = Float.parseFloat(str.substring(start,end));
        start = end+1;
        end = str.indexOf(',',start);
        rect.right = Float.parseFloat(str.substring(start,end));
        rect.top = Float.parseFloat(str.substring(end+1));
        return rect;
    }

    /**
     * Parses the XML, sets the creator id, wraps the data and starts adding it to its page. The
     * wrapper is returned immediately, before the add finishes; the listener later receives the
     * success flag, the model annotation and this wrapper.
     */
    static AnnotWrapper createAnnot(String xml, String cUserId, boolean isNew, TaggedResultListener<DM_Annot, AnnotWrapper, Void> listener) {
        AnnotData data = AnnotData.parseXml(xml);
        final TaggedResultListener finalListener = listener;
        
        if( data == null ){
            // Unparseable XML is the only early failure reported to the listener.
            if( listener != null )
                listener.onResult(false, null, null, null );
            return null;
        }
        // The caller's id replaces any cUserID attribute from the XML.
        data.cUserId = cUserId;
        // Missing page, type or name returns null without calling the listener.
        if (data == null || 
                AppUtil.isEmpty(data.pageIndex) || 
                AppUtil.isEmpty(data.type) || 
                AppUtil.isEmpty(data.name)) {
            return null;
        }

        final AnnotWrapper annotWrapper = new AnnotWrapper( data, isNew );
        addAnnotToPage( annotWrapper, new TaggedResultAdapter() {
            @Override
            public void onResult( boolean success, Object annot, Object taskId, Object rType ) {
                onAnnotResult( success, (DM_Annot) annot, (Void) taskId, (Void) rType );
            }

            public void onAnnotResult( boolean success, DM_Annot annot, Void task_id, Void r_type ) {
                if( finalListener != null ){
                    if( success )
                        finalListener.onResult( success, annot, annotWrapper, null );
                    else
                        finalListener.onResult( false, annot, annotWrapper, null );
                }
            }
        });
        
        return annotWrapper;
    }
    
    /**
     * Adds an already built wrapper, such as one from createAnnot, and passes the wrapper back to
     * the listener alongside the model annotation. It always returns 0; the real outcome arrives
     * only through the listener.
     */
    static int attachAnnot(final AnnotWrapper annotWrapper, final TaggedResultListener<DM_Annot, AnnotWrapper, Void> listener) {
        addAnnotToPage( annotWrapper, new TaggedResultAdapter() {
            @Override
            public void onResult( boolean success, Object annot, Object taskId, Object rType ) {
                onAnnotResult( success, (DM_Annot) annot, (Void) taskId, (Void) rType );
            }

            public void onAnnotResult( boolean success, DM_Annot annotInstance, Void task_id, Void r_type ) {
                if( listener != null ){
                    if( success )
                        listener.onResult( true, annotInstance, annotWrapper, null );
                    else
                        listener.onResult(false, annotInstance, annotWrapper, null );
                }
            }
        });
        return 0;
    }
    
    /**
     * Null input or a type that fromAnnot does not handle gives "", not null.
     */
    static String exportAnnotXml(DM_Annot annot){
        String result = "";
        if( annot != null ){
            AnnotData data = AnnotData.fromAnnot(annot);
            if( data != null ){
                result = data.toXml();
            }
        }
        return result;
    }

    /**
     * Collapses the two free-text kinds and plain FreeText into "FreeText"; other types pass
     * through unchanged.
     */
    static String normalizeAnnotType(DM_Annot annot){
        String type = annot.getType();
        if( "FreeText".equals(type) || "FreeTextTypewriter".equals(type) || "FreeTextCallout".equals(type) )
            return "FreeText";
        return type;
    }

    /**
     * Same collapsing as the DM_Annot overload, applied to the name getType produces from the XML
     * data.
     */
    static String normalizeAnnotType(AnnotWrapper annot){
        String type = annot.getType();
        if( "FreeText".equals(type) || "FreeTextTypewriter".equals(type) || "FreeTextCallout".equals(type) )
            return "FreeText";
        return type;
    }
    
    /**
     * For types that carry an intent (line, free text, polygon, polyline, strikeout, caret,
     * screen), a non-empty intent replaces the type name. The other known types return their name,
     * and an unknown type gives "".
     */
    static String resolveAnnotType(AnnotWrapper annot){
        String type = annot.getType();
        String result;
        if( "Line".equals(type) ){
            result = annot.getIntent();
            return AppUtil.isEmpty(result)?type:result;
        }
        else if( "Text".equals(type) ){
            return type;
        }
        else if( "Link".equals(type) ){
            return type;
        }
        else if( "FreeText".equals(type) ){
            result = annot.getIntent();
            return AppUtil.isEmpty(result)?type:result;
        }
        else if( "FreeTextTypewriter".equals(type) ){
            result = annot.getIntent();
            return AppUtil.isEmpty(result)?type:result;
        }
        else if( "FreeTextCallout".equals(type) ){
            result = annot.getIntent();
            return AppUtil.isEmpty(result)?type:result;
        }
        else if( "Square".equals(type) ){
            return type;
        }
        else if( "Circle".equals(type) ){
            return type;
        }
        else if( "Polygon".equals(type) ){
            result = annot.getIntent();
            return AppUtil.isEmpty(result)?type:result;
        }
        else if( "PolyLine".equals(type) ){
            result = annot.getIntent();
            return AppUtil.isEmpty(result)?type:result;
        }
        else if( "Highlight".equals(type) ){
            return type;
        }
        else if( "Underline".equals(type) ){
            return type;
        }    
        else if( "Squiggly".equals(type) ){
            return type;
        }
        else if( "StrikeOut".equals(type) ){
            result = annot.getIntent();
            return AppUtil.isEmpty(result)?type:result;
        }
        else if( "Caret".equals(type) ){
            result = annot.getIntent();
            return AppUtil.isEmpty(result)?type:result;
        }
        else if( "Ink".equals(type) ){
            return type;
        }
        else if( "Popup".equals(type) ){
            return type;
        }
        else if( "Screen".equals(type) ){
            result = annot.getIntent();
            return AppUtil.isEmpty(result)?type:result;
        }
        else if( "Link".equals(type) ){
            return type;
        }
        else if( "Widget".equals(type) ){
            return annot.getType();
        }
        else if( "InstaSign".equals(type) ){
            return type;
        }
        else if( "Stamp".equals(type) ){
            return type;
        }
        else if( "Redact".equals(type) ){
            return type;
        }   
        return "";
    }
    
    /**
     * Same mapping as the wrapper overload, with a null annotation giving "". getIntent is
     * expected to be non-null, since isEmpty is called on it directly.
     */
    static String resolveAnnotType(DM_Annot annot){
        if( annot == null )
            return "";
        String type = annot.getType();
        String result;
        if( "Line".equals(type) ){
            result = annot.getIntent();
            return result.isEmpty() ? type : result;
        }
        else if( "Text".equals(type) ){
            return type;
        }
        else if( "Link".equals(type) ){
            return type;
        }
        else if( "FreeText".equals(type) ){
            result = annot.getIntent();
             return result.isEmpty() ? type : result;
        }
        else if( "FreeTextTypewriter".equals(type) ){
            result = annot.getIntent();
             return result.isEmpty() ? type : result;
        }
        else if( "FreeTextCallout".equals(type) ){
            result = annot.getIntent();
             return result.isEmpty() ? type : result;
        }
        else if( "Square".equals(type) ){
            return type;
        }
        else if( "Circle".equals(type) ){
            return type;
        }
        else if( "Polygon".equals(type) ){
            result = annot.getIntent();
             return result.isEmpty() ? type : result;
        }
        else if( "PolyLine".equals(type) ){
            result = annot.getIntent();
             return result.isEmpty() ? type : result;
        }
        else if( "Highlight".equals(type) ){
            return type;
        }
        else if( "Underline".equals(type) ){
            return type;
        }    
        else if( "Squiggly".equals(type) ){
            return type;
        }
        else if( "StrikeOut".equals(type) ){
            result = annot.getIntent();
             return result.isEmpty() ? type : result;
        }
        else if( "Caret".equals(type) ){
            result = annot.getIntent();
             return result.isEmpty() ? type : result;
        }
        else if( "Ink".equals(type) ){
            return type;
        }
        else if( "Popup".equals(type) ){
            return type;
        }
        else if( "Screen".equals(type) ){
            result = annot.getIntent();
             return result.isEmpty() ? type : result;
        }
        else if( "Link".equals(type) ){
            return type;
        }
        else if( "Widget".equals(type) ){
            return annot.getType(); 
        }
        else if( "InstaSign".equals(type) ){
            return type;
        }
        else if( "Stamp".equals(type) ){
            return type;
        }
        else if( "Redact".equals(type) ){
            return type;
        }   
        return "";
    }
    
    /**
     * Builds and shows a full-screen dialog that hosts a WebView with a title bar and back and
     * forward buttons, optionally exposing bridgeObject to the page's script. It returns the shown
     * dialog.
     */
    static Dialog showHomepageDialog( final String title, final String url, final Object bridgeObject ){
        final AppResult result = new AppResult();

        // The runnable is run directly at the end of this method on the calling thread, so the
        // dialog exists when the method returns; result carries it out of the anonymous class.
        Runnable run = new Runnable() {
            BaseSelectView dialog;
            @Override
            public void run() {
                dialog = new BaseSelectView(AppCore.getInstance().getReadModule().getMainFrame().getActivity(),R.style.rd_dialog_fullscreen_style, false);
                dialog.applyFullScreen();                          
                dialog.setStyleMode(1);
                // The dialog is closed only by the close button.
                dialog.setAutoDismiss(false); 
                
                final ToolbarItem backItem = new ToolbarItem(AppCore.getInstance().getAppContext());  
                final ToolbarItem forwardItem = new ToolbarItem(AppCore.getInstance().getAppContext());  
                final LinearLayout topBarLayout = (LinearLayout)dialog.getRootView().findViewById(R.id.dlg_top_title);
                RelativeLayout webViewPageLayout = (RelativeLayout)View.inflate(AppCore.getInstance().getReadModule().getMainFrame().getActivity(),R.layout._50000_connectedpdf_homepage_webview,null);
                final RelativeLayout bottomBarLayout = (RelativeLayout)webViewPageLayout.findViewById(R.id.homepage_bottom_bar);
                final WebView webView = (WebView)webViewPageLayout.findViewById(R.id.homepage_webview);
                webView.requestFocus(); 
                // After every resource load the back and forward buttons are re-enabled according
                // to the WebView's history.
                webView.setWebViewClient(new WebViewClient(){
                    @Override
                    public void onLoadResource(WebView view, String url) {
                        super.onLoadResource(view, url);
                        backItem.setEnable(webView.canGoBack());
                        forwardItem.setEnable(webView.canGoForward());
                    }
                });
                webView.setWebChromeClient(new WebChromeClient());
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setSupportZoom(true); 
                webView.getSettings().setBuiltInZoomControls(true);
                if(!AppUtil.isEmpty(ConnectPdfConfig.getUserAgent()))
                    webView.getSettings().setUserAgentString(ConnectPdfConfig.getUserAgent());

                AppUtil.disableZoomControls(webView);
                final boolean isPad = AppCore.getInstance().getDisplay().isPad();
                if(!isPad) {
                    // On phones the bottom padding reserves 56 dp so the bottom toolbar does not
                    // cover the page.
                    webView.setPadding(0, 0, 0, AppCore.getInstance().getDisplay().dp2px(56.0f));
                }
                
                if( bridgeObject != null )
                    webView.addJavascriptInterface(bridgeObject, "external");
                dialog.setContentView( webViewPageLayout );
                webView.loadUrl(url);
                buildToolbar(webViewPageLayout, topBarLayout, bottomBarLayout, backItem, forwardItem, webView, dialog, isPad, title);
                dialog.setDismissListener(new DialogDismissListener() {
                    @Override
                    public void onDismiss() {
                        // On dismissal the page is blanked and then the WebView destroyed; it must
                        // not be used afterwards.
                        webView.loadUrl("");
                        webView.destroy();
                    }
                });
                dialog.showDialog();
                result.mResult = dialog;
            }
            
            // Pads put the close button, title, back and forward in the top bar. Phones put back
            // and forward in a bottom bar that hides when a touch ends on the page and returns
            // through a floating button.
            private void buildToolbar(RelativeLayout webViewPageLayout, LinearLayout topBarLayout, final RelativeLayout bottomBarLayout, final ToolbarItem backItem, final ToolbarItem forwardItem, final WebView webView, final BaseSelectView dialog, boolean isPad, String toolbarTitle) {
                ITB_BaseBar topBar = null;
                if (isPad) {
                    topBar = new TB_DefaultBar(AppCore.getInstance().getAppContext());
                    
                } else {
                    topBar = new TB_PhoneTopBar(AppCore.getInstance().getAppContext());
                }
                topBar.setBackgroundResource(AppResource.resolveResourceId( AppResource.R2.color,"ui_color_blue_ff179cd8",R.color.ui_color_blue_ff179cd8));

                ITB_BaseBar bottomBar = new TB_BottomBar(AppCore.getInstance().getAppContext());
                bottomBar.setBackgroundColor(AppCore.getInstance().getAppContext().getResources().getColor(AppResource.resolveResourceId( AppResource.R2.color,"ui_color_grey_fffafafa",R.color.ui_color_grey_fffafafa)));
                
                ToolbarItem closeItem = new ToolbarItem(AppCore.getInstance().getAppContext());
                ToolbarItem titleItem = new ToolbarItem(AppCore.getInstance().getAppContext());
                titleItem.setText(toolbarTitle);
                titleItem.setTextSize(18.0f);
                
                closeItem.setImageResource(AppResource.resolveResourceId( AppResource.R2.drawable, "_30500_cloud_back",R.drawable._30500_cloud_back ));
                titleItem.setTextColor(AppResource.getColor2( "ui_color_white", R.color.ui_color_white ));
                
                topBar.addView(closeItem,ITB_BaseBar.TB_Position.Position_LT);
                topBar.addView(titleItem, ITB_BaseBar.TB_Position.Position_LT);

                if (isPad) {
                    backItem.setImageResource( AppResource.resolveResourceId( AppResource.R2.drawable, "_50000_cpdf_homepage_back_pad_selector",R.drawable._50000_cpdf_homepage_back_pad_selector ));
                    forwardItem.setImageResource( AppResource.resolveResourceId( AppResource.R2.drawable,"_50000_cpdf_homepage_next_pad_selector",R.drawable._50000_cpdf_homepage_next_pad_selector));

                    backItem.setRelation(12);
                    backItem.setInterval(120);
                    topBar.addView(backItem, ITB_BaseBar.TB_Position.Position_RB);
                    topBar.addView(forwardItem, ITB_BaseBar.TB_Position.Position_RB);
                } else {
                    backItem.setImageResource(AppResource.resolveResourceId( AppResource.R2.drawable,"_50000_cpdf_homepage_back_phone_selector",R.drawable._50000_cpdf_homepage_back_phone_selector ));
                    forwardItem.setImageResource(AppResource.resolveResourceId( AppResource.R2.drawable,"_50000_cpdf_homepage_next_phone_selector",R.drawable._50000_cpdf_homepage_next_phone_selector ));                     
                    bottomBar.setHeight( AppCore.getInstance().getDisplay().dp2px(90.0f) );
                    bottomBar.addView(backItem, ITB_BaseBar.TB_Position.Position_CENTER);
                    bottomBar.addView(forwardItem, ITB_BaseBar.TB_Position.Position_CENTER);
                }
                
                // Both buttons start disabled until the first resource load updates them.
                backItem.setEnable(false);
                forwardItem.setEnable(false);

                closeItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                backItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.goBack();
                    }
                });
                forwardItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.goForward();
                    }
                });

                // Existing children are removed first so only the newly built bars remain.
                topBarLayout.removeAllViews();
                topBarLayout.addView(topBar.getContentView());
                bottomBarLayout.removeAllViews();
                // On pads the bottom bar is created but never added.
                if (!isPad) {
                    bottomBarLayout.addView(bottomBar.getContentView());
                }
                
                if(!isPad) {
                    final ImageView showButton = new ImageView(AppCore.getInstance().getAppContext());
                    showButton.setImageResource(AppResource.resolveResourceId( AppResource.R2.drawable, "_50000_cpdf_homepage_toolbar_show",R.drawable._50000_cpdf_homepage_toolbar_show ));
                    showButton.setVisibility(View.GONE);
                    showButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bottomBarLayout.setVisibility(View.VISIBLE);
                            showButton.setVisibility(View.GONE);
                        }
                    });
                    
                    RelativeLayout.LayoutParams toggleMenuLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    toggleMenuLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    toggleMenuLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    toggleMenuLayoutParams.rightMargin = AppCore.getInstance().getDisplay().dp2px(10.0f);
                    toggleMenuLayoutParams.bottomMargin = AppCore.getInstance().getDisplay().dp2px(10.0f);
                    webViewPageLayout.addView(showButton,toggleMenuLayoutParams);
                    // Lifting a finger hides the bottom bar and shows the restore button.
                    // Returning false lets the WebView still handle the touch, so scrolling and
                    // taps keep working.
                    webView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                bottomBarLayout.setVisibility(View.GONE);
                                showButton.setVisibility(View.VISIBLE);
                            }
                            return false;
                        }
                    });
                }
            }

        };
        
        run.run();
        return (Dialog)result.mResult;
    }
    
    /**
     * Reads an online UTC timestamp (params key 1) and a lifetime in days (params key 2), and
     * computes an expiry: the end of the timestamp's hour, minute or day, plus the lifetime. If
     * the current UTC time is at or past the expiry it writes 1 to attach key 0 and shows an
     * expiry toast; otherwise it writes 0. It always returns 0.
     */
    public static int applyOfflineExpiry( AppParams params, final AppParams attach ){
        String onlineUtcTimestamp = (String) params.getValue(1);
        int ttl = (Integer) params.getValue(2);
        String date = (onlineUtcTimestamp.split("T"))[0];
        // Used when the timestamp has no "T" part, which makes the expiry the end of that day.
        String time = "23:59:59";
        
        if( ((onlineUtcTimestamp.split("T")).length) >= 2){
            time = (onlineUtcTimestamp.split("T"))[1];
            // A time part with only hours or only hours and minutes is filled out to the last
            // second, e.g. "10" becomes "10:59:59" and "10:30" becomes "10:30:59".
            switch ((time.split(":")).length) {
                case 1:
                    time += ":59:59";
                    break;
                case 2:
                    time += ":59";
                    break;
            }
        }
        
        date += " "+time;
        String utcExpDate;
        try {
            Date fromDate = AppUtil.getUtcDateFormat().parse(date);
            // Days are converted to milliseconds with long arithmetic, e.g. a ttl of 3 adds
            // 259,200,000 ms.
            utcExpDate = AppUtil.formatTimeUtc(fromDate.getTime() + ttl * 24L * 60 * 60 * 1000);
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparseable timestamp sets attach key 1 to true and shows the same expiry toast,
            // without writing attach key 0.
            attach.setValue(1, (boolean) true);
            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("cpdf_drm_offline_expired", R.string.cpdf_drm_offline_expired));
            return 0;
        }
        
        int result = AppUtil.compareUtcDateStrings(ConnectPdfHelper.getUtcTimestamp(), utcExpDate);
        // Results 1 and 0 both count as expired, so reaching the expiry moment exactly also
        // expires.
        if ((result == 1) || (result == 0 )) {
            attach.setValue(0,1);
            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("cpdf_drm_offline_expired", R.string.cpdf_drm_offline_expired));
        } else {
            attach.setValue(0,0);
        }
        
        return 0;
        
    }
    
    /**
     * Produces "deviceName:<name>;deviceModel:<model>;mac:<address>;os:Android;", with every field
     * closed by a semicolon.
     */
    static String buildDeviceInfo(){
        TextBuilder deviceInfo = new TextBuilder();
        deviceInfo.appendText("deviceName:").appendText(DeviceInfo.getDeviceName()).appendText(";");
        deviceInfo.appendText("deviceModel:").appendText(DeviceInfo.getDeviceModel()).appendText(";");
        deviceInfo.appendText("mac:").appendText(DeviceInfo.getMacAddress(AppCore.getInstance().getReadModule().getMainFrame().getActivity())).appendText(";");
        deviceInfo.appendText("os:").appendText("Android").appendText(";");
        return deviceInfo.toString();
    }
}
