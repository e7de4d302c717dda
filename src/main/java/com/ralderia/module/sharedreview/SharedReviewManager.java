/*
 * Keeps a reviewer's annotations for shared document reviews in step between the open PDF, XML
 * files under an external-storage root, and a remote HTTP service. Local edits enter through
 * onAnnotChanged, which queues add, edit and del items in temp.xml through appendItem, updateItem
 * and deleteItem. Remote state is compared with per-author records in last-sync documents by
 * collectModifiedItems, collectSyncChanges and mergeIntoLastSync, which build add, edit and delete
 * lists. addAnnotToPage, modifyAnnotOnPage and removeAnnotOnPage apply those lists to pages
 * through the inner AnnotBase adapters, while CollabSyncData.xml keeps one SyncData entry per
 * review. The counters, itemCount, URL config, table names and date formats are shared mutable
 * state, and several methods lock on the CloudFileManager so temp-file edits from different
 * threads do not interleave.
 */
package com.ralderia.module.sharedreview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PointF;
import android.os.Build;
import android.os.Environment;
import android.os.Message;

import com.ralderia.annot.fileattachment.FAT_Annot;
import com.ralderia.annot.fileattachment.FileAttachmentAnnotModule;
import com.ralderia.annot.fileattachment.FileAttachmentProps;
import com.ralderia.annot.ft.callout.CalloutAttributes;
import com.ralderia.annot.ft.typewriter.TypewriterAttributes;
import com.ralderia.annot.ink.InkListAnnot;
import com.ralderia.annot.inserttext.InsertTextAnnotInfo;
import com.ralderia.annot.line.LineProperties;
import com.ralderia.annot.polygon.PolygonProperties;
import com.ralderia.annot.stamp.StampData;
import com.ralderia.annot.text.TextAttributes;
import com.ralderia.annot.tm.QuadPointsProvider;
import com.ralderia.app.AppCore;
import com.ralderia.app.data.DatabaseHelper;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.logger.FileLogger;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.PdfUtil;
import com.ralderia.config.AppConfig;
import com.ralderia.doc.model.AnnotProperties;
import com.ralderia.doc.model.DM_Annot;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_PointF;
import com.ralderia.doc.model.DM_RectF;
import com.ralderia.module.connectpdf.ServiceConfig;
import com.ralderia.module.emailreview.ReviewEntry;
import com.ralderia.read.ReaderCore;
import org.bouncycastle.util.encoders.Hex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Tells lint to check the platform calls below against the Gingerbread API level instead of the
 * app's minimum.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class SharedReviewManager {
    
    /**
     * Endpoint strings used by the session methods, such as joinReviewSession and getAnnotItems,
     * as HTTP targets. Each stays an empty string until loadTableNames copies it from
     * ServiceConfig, so requests built before then start with an empty base.
     */
    class TableNames
    {
	public String participantTable = "";
	public String usersTable = "";
	/**
	 * loadTableNames fills this with the same ServiceConfig key as participantTable, so the two
	 * always hold the same value.
	 */
	public String reviewerTable = "";
	public String reviewListTable = "";
	public String annotTable = "";
        /**
         * The only entry with a public getter, getDocumentReviewTable.
         */
        public String documentReviewTable = "";
    }
    
    /**
     * Base URLs for the review REST calls. parseUrlConfig fills them from the server's settings
     * response; until then every field is empty and the request URLs consist only of the appended
     * path pieces.
     */
    class UrlConfig
    {
	public String guestLoginUrl = "";
	public String sendReviewDataUrl = "";
	public String getReviewIdUrl = "";
	public String addReviewInfoUrl = "";
	public String getReviewListUrl = "";
	public String reviewUrl = "";
	public String addAnnotUrl = "";
	public String updateAnnotUrl = "";
	public String deleteAnnotUrl = "";
    }
    
    
    /**
     * One client instance carries every GET, POST and DELETE this manager sends.
     */
    private ReviewHttpClient httpClient = new ReviewHttpClient();
    
    private UrlConfig urls = new UrlConfig();
    
    private TableNames tableNames = new TableNames();
    
    /**
     * Running count of remote items seen while building change lists. collectModifiedItems resets
     * it to 0, and collectAllItems and the new-item scan add to it, including items later skipped
     * for having no date.
     */
    private int itemCount ;
    private ReaderCore reader;
    /**
     * Null when the no-argument constructor was used. notifyCallback checks for null, but the
     * methods that synchronize on it or ask it for server times do not.
     */
    private CloudFileManager listener;
    /**
     * Compact timestamp format used for lastBuildDate, modDate and deadline values in the local
     * XML files. Values stored with a leading "D:" have that prefix stripped before they are
     * parsed with it.
     */
    private SimpleDateFormat compactDateFormat;
    /**
     * Format for server timestamps, which contain dashes and colons. The page handlers set its
     * time zone to UTC, and that change stays on this shared instance for every later parse,
     * including the ones in buildReviewXml.
     */
    private SimpleDateFormat displayDateFormat;
    /**
     * Turns DM_Annot objects into AnnotRecord values and parses rectangles, points, flags and
     * colours from the attribute strings.
     */
    private AnnotSerializer converter;
    /**
     * Add, edit and delete tallies that build up across calls until resetCounters zeroes them.
     */
    private SyncCounts counters;
    /**
     * Ends with a slash, so paths built as rootPath + "/..." contain a double slash, which the
     * file APIs accept. Paths built as rootPath + "Temp_" rely on that trailing slash.
     */
    private String rootPath;
    /**
     * Stored under rootPath; holds one "key:value" line per entry, written by writeMapData and
     * read by readMapData.
     */
    private final String mapDataFileName = "/_mapData.txt";
    /**
     * Stored under rootPath; holds one "key:v0,v1,v2" line per entry, written by writeStpMapData
     * and read by readStpMapData.
     */
    private final String stpMapDataFileName = "/_STPmapData.txt";

    private static final String sharedKey = AppConfig.getCwsUrl();

   

    /**
     * Returns the live counters object rather than a snapshot, so callers see later increments.
     */
    public SyncCounts getCounters() {
	return counters;
    }
    
    public int getItemCount() {
	return itemCount;
    }

    /**
     * Call before a sync pass so the three counts cover only that pass.
     */
    public void resetCounters() {
	counters.addCount = 0;
	counters.editCount = 0;
	counters.deleteCount = 0;
    }
    
    /**
     * Wraps the listener call in a Runnable, puts it in Message.obj and hands it to the app
     * handler, so processAnnotChain runs on the handler's thread rather than the caller's. Nothing
     * is sent when no listener is set. The lists go by reference, so callers should leave them
     * unchanged after this call.
     */
    public void notifyCallback(final boolean local, final String cuserId, final ArrayList<AnnotRecord> adds, final ArrayList<AnnotRecord> edits) {
	if (listener != null) {
	    Message msg = new Message();
	    msg.obj = new Runnable() {
		public void run() {
		    listener.processAnnotChain(local, cuserId, adds, edits);
		}
	    };
	    AppCore.getInstance().getThreadManager().getHandler().sendMessage(msg);
	}
    }

    /**
     * Adds to outList each piece that is ended by an asterisk; text after the last asterisk is not
     * added. For example "a*b*" adds "a" and "b", while "a*b" adds only "a". A null or empty
     * source adds nothing.
     */
    private void splitByAsterisk(String source, ArrayList<String> outList) {
	if (source == null || source.length() == 0) {
	    return;
	}

	int start = 0;
	int end = source.indexOf("*", start);
	while (end >= 0) {
	    outList.add(source.substring(start, end));
	    start = end + 1;
	    end = source.indexOf("*", start);
	}
    }
    
    /**
     * Reads an invitation XML, makes sure a per-reviewer share XML exists under LocalSyncData,
     * works out whether the review is still open, stores that in preferences, creates the
     * last-sync file and collab entry, and ensures temp.xml exists. It returns 11 strings in a
     * fixed order: local folder, share path, invitees, cc, state, deadline, sent date, initiator,
     * service type, share link and review id. On a DocumentException, NameNotFoundException or
     * ParseException the list still has 11 entries, holding whatever was read before the failure.
     */
    public ArrayList<String> parseReviewData(String xml, String xmlLocation, String docName, String email, ArrayList<String> ips) {
	ArrayList<String> result = new ArrayList<String>();
	String localPath = "";
	String sharePath = "";
	String to = "";
	String cc = "";
	String serType = "";
	int workState = 0;
	String deadDate = "";
        String sentDate = "";
	String from = "";
	String shareLink = "";
        String reviewID = "";
	try {
	    // Entity references in the invitation text expand to nothing because parseXmlText installs
	    // the no-external-entity resolver.
	    Document doc = parseXmlText(xml);
            reviewID = getNodeText(doc, "/reviewData/reviewID");
	    deadDate = getNodeText(doc, "/reviewData/deadDate");
            sentDate = getNodeText(doc, "/reviewData/sentDate");
            to = getNodeText(doc, "/reviewData/invitees");
            from = getNodeText(doc, "/reviewData/initiator");
	    cc = getNodeText(doc, "/reviewData/cc");
	    serType = getNodeText(doc, "/reviewData/type");
                // Each service type reads a different location field: the first keeps only the
                // share link, the second builds an smb URL from the source path, and the third
                // only turns backslashes into forward slashes.
                if ("ZalteroCloud".equals(serType)){
                    shareLink = getNodeText(doc, "/reviewData/sharelink");
                }
                else if ("NetworkFolder".equals(serType)){
                    sharePath = getNodeText(doc, "/reviewData/source");
                    sharePath = "smb://"+ sharePath.substring(2, sharePath.lastIndexOf('\\'));
                    sharePath = sharePath.replaceAll("\\\\", "/");
                    // Only when the caller supplies a list are the asterisk-separated source_ip
                    // entries appended to it.
                    if(ips !=null){
                            String source_ip = getNodeText(doc, "/reviewData/source_ip");
                            splitByAsterisk(source_ip,ips);
                        }
                }else if ("SharePoint".equals(serType)){
                    sharePath = getNodeText(doc, "/reviewData/source");
                    sharePath = sharePath.replaceAll("\\\\", "/");
                }

		//获取一个相对的保存路径
		localPath = getNodeText(doc, "/reviewData/source");
		// Keeps the text after the last backslash, such as "file.pdf" from
		// "\\\\host\\dir\\file.pdf". With no backslash, lastIndexOf gives -1 and the whole string
		// is kept. This name is both the LocalSyncData subfolder and the LastSyncData file name.
		localPath = localPath.substring(localPath.lastIndexOf('\\') + 1);
		// The "@" is swapped for ".at." so the address can be a file name; for example "x@y" gives
		// ".../LocalSyncData/file.pdf/x.at.y.xml".
		String xmlPath = rootPath+"/LocalSyncData/"+ localPath+"/"+ email.replace("@", ".at.") +".xml";

		//判断有没这个文件，没有就创建
		File file = new File(xmlPath);
		// A new share file is filled from the invitation. An existing one is left untouched and
		// only its stored deadline is read back.
		if (!file.exists()) {
				file.getParentFile().mkdirs();
				ReviewXmlInfo info = new ReviewXmlInfo();
				info.reviewId = reviewID;
				// The title and description are localized text built from the reviewer's address
				// and the document name.
				info.title = " " + email + " 对 " + docName + " 所做的注释";
				info.link = "phantom:Review?reviewID=" + info.reviewId;
				info.description = "这些是 " + email + " 对 " + docName + " 的审阅所做的注释";
				info.lastBuildDate = compactDateFormat.format(new Date());
				info.generator = "Acme Android";
				info.initiator = getNodeText(doc, "/reviewData/initiator");
				info.corporation = "Acme";
				info.deadline = getNodeText(doc, "/reviewData/deadDate");
				// Takes the part of the address before "@", so email must contain "@" or substring
				// throws.
				info.displayName = email.substring(0, email.indexOf('@'));
				info.email = email;
				// 判断邮箱跟审阅发起人一不一样，如果一样的话 就为admin 否则不为
				if (email.equals(info.initiator)) {
					info.isAdmin = "true";
				} else {
					info.isAdmin = "False";
				}
				info.reviewerTitle = "";
				Context ctx = AppCore.getInstance().getAppContext();
				PackageManager pm = ctx.getPackageManager();
				String packageName = ctx.getPackageName();
				// Reads the app's own version name; a NameNotFoundException here is caught at the
				// end and skips every later step.
				info.versionInfo = pm.getPackageInfo(packageName, 0).versionName;
				createShareXml(file, info);
		}else{
					// Reads the deadline from the existing share file, which saveDeadline may have
					// changed, so it takes the place of the one in the invitation.
					String dataPath = localPath + "/" + email.replace("@", ".at.") +".xml";
					Document docx = loadLocalSyncXml(dataPath);
					deadDate = getNodeText(docx,  "/share/reviewInfo/reviewer/deadline");
					
		}

		//添加当前审阅状态到share.xml中
		int status;
		// An empty deadline or one still in the future gives 1; a deadline at or before now gives
		// 2. A deadline not in the compact format throws ParseException, which skips the
		// preferences, last-sync file and collab steps.
		if (deadDate.length() == 0 || compactDateFormat.parse(deadDate).after(new Date()) ) {
                        status = 1; //未结束
		}else{
		    status = 2; //已结束
		}
		//状态1表示进行中，2是结束
		workState = status;
		// Status, document name and deadline go to module preferences, where saveDocDeadlinePref
		// and syncDeadlineFromXml later write the deadline too.
		AppCore.getInstance().getPreferences().setSetting("ShareReviewModule", "DocInfo_status", status);
		AppCore.getInstance().getPreferences().setSetting("ShareReviewModule", "DocInfo_docName", docName);
		AppCore.getInstance().getPreferences().setSetting("ShareReviewModule", "DocInfo_deadDate", deadDate);
	
		//创建lastSync.xml
		createLastSyncFile(localPath);
		//创建CollaborateSync.XML,如果存在则读取后面添加，如果不存在则创建，还有temp.xml
		if (!"ConnectPDF".equals(serType)){
                    String collabPath = rootPath + "/CollabSyncData.xml";
                    File collabFile = new File(collabPath);

                    // When CollabSyncData.xml is missing, only an empty root is written; no entry
                    // for this review is added in that pass.
                    if (!collabFile.exists()) {
                            saveCollabSyncEntry(null);
                    }else{
                            // If an entry with the same reviewID already exists, updateCollabEntry
                            // changes only its workstate and pathName and ignores the other fields
                            // set here.
                            CollabSyncEntry entry = new CollabSyncEntry();
                            entry.commentServer = "SERVER";
                            entry.type = serType;
                            entry.commentSource = getNodeText(doc, "/reviewData/source");
                            entry.reviewId = getNodeText(doc, "/reviewData/reviewID");
                            entry.pathName = xmlLocation;
                            entry.sentDate = getNodeText(doc, "/reviewData/sentDate");
                            entry.deadDate = getNodeText(doc, "/reviewData/deadDate");
                            entry.from = getNodeText(doc, "/reviewData/initiator");
                            if (email.equals(entry.from)){
                                    entry.isInitiator = "true";
                            }else{
                                    entry.isInitiator = "False";
                            }
                            entry.to = getNodeText(doc, "/reviewData/invitees");
                            entry.cc = getNodeText(doc, "/reviewData/cc");
                            entry.workState = workState;
                            // Starts at 0; updateReviewerCount sets the real figure later.
                            entry.numReviewers = 0;
                            saveCollabSyncEntry(entry);
                    }
	  }
        // createTempXml leaves a non-empty temp.xml alone, so queued local changes survive another
        // invitation being parsed.
        createTempXml();
	} catch (DocumentException e) {
            e.printStackTrace();
	} catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
	} catch (ParseException e) {
            e.printStackTrace();
	}
                
        // The order of these adds is the contract with callers, which read the list by index.
        result.add(localPath);	//local syncdata folder
        result.add(sharePath);    //path
        result.add(to);			//邀请者
        result.add(cc);			//抄送
        result.add(String.valueOf(workState));//汇报状态
        result.add(deadDate);    //结束日期
        result.add(sentDate);     //开始日期
        result.add(from);	//发起人
        result.add(serType);       //会议类型
        result.add(shareLink);      //可以点开文件的网页的链接
        result.add(reviewID);
	return result;
    }
    
    /**
     * Leaves listener null. Methods that synchronize on it, such as onAnnotChanged, need the other
     * constructor, because synchronizing on null throws NullPointerException.
     */
    public SharedReviewManager() {
        reader = AppCore.getInstance().getReadModule();
        listener = null;
	compactDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	displayDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        converter = new AnnotSerializer();
        counters = new SyncCounts();
	// Fixed sync root on external storage; every XML, map and attachment path below is built from
	// it.
	rootPath = Environment.getExternalStorageDirectory() + "/Zaltero/ZalteroSharedReview/";

    }

    /**
     * Same setup as the default constructor, but with a listener, which the locking, callback and
     * attachment-saving code use.
     */
    public SharedReviewManager(CloudFileManager listener) {
        reader = AppCore.getInstance().getReadModule();
        this.listener = listener;
	compactDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	displayDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        converter = new AnnotSerializer();
        counters = new SyncCounts();
	rootPath = Environment.getExternalStorageDirectory() + "/Zaltero/ZalteroSharedReview/";
    }

    /**
     * Queues a local add or edit as a new item in temp.xml. It first calls deleteItem without
     * queuing a delete, which removes any queued items for the same name so at most one remains.
     * If one of them was a queued del, deleteItem returns 1 and the new item is dropped.
     */
    public void appendItem(Document doc, AnnotRecord record, boolean lockObject) {
	if (deleteItem(doc, null, record.name, record.modifiedDate, false, false) == 1) {
	    return;
	}

	Element rootElement = doc.getRootElement();
	// Item layout is <item><action/><typed element/>...</item>. updateItem, deleteItem,
	// diffItemsAgainstMap and mergeDocuments read the typed element at child index 1, so it must
	// stay second.
	Element item = rootElement.addElement("item");
	item.addElement("action").setText(record.action);

	//append typed element
	Element typeElement = item.addElement(record.type);
	typeElement.addAttribute("cUserID", record.userId);
	typeElement.addAttribute("page", record.page);
	// Optional attributes are written only when the record field is non-null, so an item carries
	// just the properties its annotation had.
	if (record.color != null) {
	    typeElement.addAttribute("color", record.color);
	}
	if (record.modifiedDate != null) {
	    typeElement.addAttribute("date", record.modifiedDate);
	}
	if (record.flags != null) {
	    typeElement.addAttribute("flags", record.flags);
	}
	typeElement.addAttribute("name", record.name);
	if (record.rect != null) {
	    typeElement.addAttribute("rect", record.rect);
	}
	if (record.title != null) {
	    typeElement.addAttribute("title", record.title);
	}
	if (record.creationDate != null) {
	    typeElement.addAttribute("creationdate", record.creationDate);
	}
	if (record.opacity != null) {
	    typeElement.addAttribute("opacity", record.opacity);
	}
	if (record.subject != null) {
	    typeElement.addAttribute("subject", record.subject);
	}
	if (record.start != null) {
	    typeElement.addAttribute("start", record.start);
	}
	if (record.end != null) {
	    typeElement.addAttribute("end", record.end);
	}
	if (record.head != null) {
	    typeElement.addAttribute("head", record.head);
	}
	if (record.tail != null) {
	    typeElement.addAttribute("tail", record.tail);
	}
	if (record.caption != null) {
	    typeElement.addAttribute("caption", record.caption);
	}
	if (record.icon != null) {
	    typeElement.addAttribute("icon", record.icon);
	}
	if (record.coords != null) {
	    typeElement.addAttribute("coords", record.coords);
	}
	if (record.style != null) {
	    typeElement.addAttribute("style", record.style);
	}
	if (record.width != null) {
	    typeElement.addAttribute("width", record.width);
	}
	if (record.dashes != null) {
	    typeElement.addAttribute("dashes", record.dashes);
	}
	// One gesture element per stroke string, in list order; fillAnnotFromElement reads them back
	// the same way.
	if (record.inkList != null) {
	    Element ge = typeElement.addElement("inklist");
	    for (String gesture : record.inkList) {
		ge.addElement("gesture").setText(gesture);
	    }
	}

	if (record.rotation != null) {
	    typeElement.addAttribute("rotation", record.rotation);
	}
	if (record.justification != null) {
	    typeElement.addAttribute("justification", record.justification);
	}
	if (record.callout != null) {
	    typeElement.addAttribute("callout", record.callout);
	}
	if (record.intent != null) {
	    typeElement.addAttribute("intent", record.intent);
	}
	if (record.file != null) {
	    typeElement.addAttribute("file", record.file);
	}
	if (record.creation != null) {
	    typeElement.addAttribute("creation", record.creation);
	}
	if (record.modification != null) {
	    typeElement.addAttribute("modification", record.modification);
	}
	if (record.defaultAppearance != null) {
	    Element da = typeElement.addElement("defaultappearance");
	    da.setText(record.defaultAppearance);
	}
	if (record.defaultStyle != null) {
	    Element da = typeElement.addElement("defaultstyle");
	    da.setText(record.defaultStyle);
	}
	if (record.fringe != null) {
	    typeElement.addAttribute("fringe", record.fringe);
	}
	// Vertices go on the item next to the typed element rather than inside it, and updateItem
	// looks for them there too.
	if (record.vertices != null) {
	    Element v = item.addElement("vertices");
	    v.setText(record.vertices);
	}
	if (record.contents != null) {
	    Element e = typeElement.addElement("contents");
	    e.setText(record.contents);
	}
	// Wraps the style in an XHTML body/p/span structure. fillAnnotFromElement reads the style back
	// from that span, so this nesting must not change.
	if (record.richTextStyle != null) {
	    Element rte = typeElement.addElement("contents-richtext");
	    Element body = rte.addElement("body");
	    body.addAttribute("xmlns", "http://www.w3.org/1999/xhtml");
	    body.addAttribute("xmlns:xfa", "http://www.xfa.org/schema/xfa-data/1.0/");
	    body.addAttribute("xfa:APIVersion", "Acrobat:11.0.0");
	    body.addAttribute("xfa:spec", "2.0.2");
	    Element p = body.addElement("p");
	    p.addAttribute("dir", "ltr");
	    Element span = p.addElement("span");
	    span.addAttribute("style", record.richTextStyle);
	    if (record.contents != null) {
		span.setText(record.contents);
	    }
	}
	// Empty reply fields are omitted as well as nulls, so inreplyto appears only on real replies.
	if (record.parentName != null && record.parentName.length() > 0) {
	    typeElement.addAttribute("inreplyto", record.parentName);
	}
	if (record.replyType != null && record.replyType.length() > 0) {
	    typeElement.addAttribute("replyType", record.replyType);
	}
	// The popup's attributes are written without null checks, so a record with a popup name is
	// expected to carry the other popup fields too.
	if (record.popupName != null) {
	    Element popup = typeElement.addElement("popup");
	    popup.addAttribute("flags", record.popupFlags);
	    popup.addAttribute("open", record.popupOpen);
	    popup.addAttribute("page", record.popupPage);
	    popup.addAttribute("rect", record.popupRect);
	    popup.addAttribute("date", record.popupDate);
	    popup.addAttribute("name", record.popupName);
	}
	if (record.appearance != null) {
	    Element ga = typeElement.addElement("appearance");
	    ga.setText(record.appearance);
	}
	// The data is hex text, two characters per byte, so a 6-character string records length and
	// size 3. FileAttachmentAnnot.getFileSize reads the size attribute back.
	if (record.data != null) {
	    Element attachData = typeElement.addElement("data");
	    attachData.setText(record.data);
	    attachData.addAttribute("MODE", "raw");
	    attachData.addAttribute("encoding", "hex");
	    attachData.addAttribute("length", String.valueOf(record.data.length() / 2));
	    typeElement.addAttribute("size", String.valueOf(record.data.length() / 2));
	}

	// Every append is written to disk at once, so the queue survives a restart.
	saveTempXml(doc, false, null);

    }

    /**
     * Updates the queued item whose typed element has the same name: it overwrites the action and
     * each non-null field in place. If no queued item has that name, the record is appended as a
     * new item through appendItem, keeping the action the caller set.
     */
    public void updateItem(Document doc, AnnotRecord record) {
	boolean appended = false;

	List items = doc.selectNodes("/share/item");
	Iterator it = items.iterator();

	while (it.hasNext() && !appended) {

	    Element rootElement = (Element) it.next();
	    Element actionElement = (Element) rootElement.element("action");
	    // Index 1 is the typed element, following the layout appendItem writes.
	    Element annot = (Element) rootElement.elements().get(1);

	    String annotName = annot.attributeValue("name");
	    if (annotName.equals(record.name)) {

		actionElement.setText(record.action);
		// Existing attributes are changed through attribute(...), so each non-null field is
		// expected to have been written when the item was first added.
		annot.attribute("page").setValue(record.page);
		if (record.color != null) {
		    annot.attribute("color").setValue(record.color);
		}
		if (record.modifiedDate != null) {
		    annot.attribute("date").setValue(record.modifiedDate);
		}
		if (record.flags != null) {
		    annot.attribute("flags").setValue(record.flags);
		}
		annot.attribute("name").setValue(record.name);
		if (record.rect != null) {
		    annot.attribute("rect").setValue(record.rect);
		}
		if (record.title != null) {
		    annot.attribute("title").setValue(record.title);
		}
		if (record.creationDate != null) {
		    annot.attribute("creationdate").setValue(record.creationDate);
		}
		if (record.opacity != null) {
		    annot.attribute("opacity").setValue(record.opacity);
		}
		if (record.subject != null) {
		    annot.attribute("subject").setValue(record.subject);
		}
		if (record.start != null) {
		    annot.attribute("start").setValue(record.start);
		}
		if (record.end != null) {
		    annot.attribute("end").setValue(record.end);
		}
		if (record.head != null) {
		    annot.attribute("head").setValue(record.head);
		}
		if (record.tail != null) {
		    annot.attribute("tail").setValue(record.tail);
		}
		if (record.caption != null) {
		    annot.attribute("caption").setValue(record.caption);
		}
		if (record.icon != null) {
		    annot.attribute("icon").setValue(record.icon);
		}
		if (record.coords != null) {
		    annot.attribute("coords").setValue(record.coords);
		}
	        if (record.style != null){
	        	annot.attribute("style").setValue(record.style);
	        }
		if (record.width != null) {
			annot.attribute("width").setValue(record.width);
		}
	        if (record.dashes != null) {
	        	annot.attribute("dashes").setValue(record.dashes);
	        }
	        // The whole inklist is removed and rebuilt, so strokes missing from the new record do
	        // not linger.
	        if (record.inkList != null) {
			annot.remove(annot.element("inklist"));
			Element ge = annot.addElement("inklist");
			for (String gesture : record.inkList) {
			    ge.addElement("gesture").setText(gesture);
			}	
		}
		if (record.rotation != null) {
			annot.attribute("rotation").setValue(record.rotation);
		}
                if (record.justification != null) {
			annot.attribute("justification").setValue(record.justification);
		}
                if (record.callout != null) {
			annot.attribute("callout").setValue(record.callout);
		}
                if (record.intent != null) {
			annot.attribute("intent").setValue(record.intent);
		}
		if (record.defaultAppearance != null) {
			Element da = annot.element("defaultappearance");
			da.setText(record.defaultAppearance);
		}
		if (record.defaultStyle != null) {
			Element da = annot.element("defaultstyle");
			da.setText(record.defaultStyle);
		}
                if (record.fringe != null) {
			annot.attribute("fringe").setValue(record.fringe);
		}
		if (record.vertices != null) {
			Element v = rootElement.element("vertices");
			v.setText(record.vertices);
		}
		if (record.contents != null) {
			Element c = annot.element("contents");
			c.setText(record.contents);
	        }
		// Rich text and popup are also replaced wholesale rather than patched.
		if (record.richTextStyle != null) {
		    annot.remove(annot.element("contents-richtext"));
		    Element rte = annot.addElement("contents-richtext");
		    Element body = rte.addElement("body");
		    body.addAttribute("xmlns", "http://www.w3.org/1999/xhtml");
		    body.addAttribute("xmlns:xfa", "http://www.xfa.org/schema/xfa-data/1.0/");
		    body.addAttribute("xfa:APIVersion", "Acrobat:11.0.0");
		    body.addAttribute("xfa:spec", "2.0.2");
		    Element p = body.addElement("p");
		    p.addAttribute("dir", "ltr");
		    Element span = p.addElement("span");
		    span.addAttribute("style", record.richTextStyle);
		    if (record.contents != null) {
			span.setText(record.contents);
		    }
		}
		if (record.popupName != null) {
		    annot.remove(annot.element("popup"));
		    Element popup = annot.addElement("popup");
		    popup.addAttribute("flags", record.popupFlags);
		    popup.addAttribute("open", record.popupOpen);
		    popup.addAttribute("page", record.popupPage);
		    popup.addAttribute("rect", record.popupRect);
		    popup.addAttribute("date", record.popupDate);
		    popup.addAttribute("name", record.popupName);
		}
		if (record.appearance != null) {
		    Element ga = annot.element("appearance");
		    ga.setText(record.appearance);
		}

 		// Writes the file once on the first match, and the appended flag ends the loop.
 		saveTempXml(doc, false, null);
		appended = true;
	    }
	}

	// Falling through to appendItem also clears any leftover queued entries of this name before
	// adding.
	if (!appended) {
	    appendItem(doc, record, true);
	}

    }

    /**
     * Removes queued items for name from temp.xml and may queue a del. It returns 1 only when a
     * queued del was found; that one is removed and nothing else happens. Otherwise every queued
     * add or edit of the name is dropped, and then: with addInDoc a del is always queued; with
     * syncResp one is queued only if the last-sync document knows the name; otherwise nothing is
     * queued. For example, an annotation added and deleted before any sync leaves no trace.
     */
    public int deleteItem(Document doc, Document lastSyncDoc, String name, String date, boolean syncResp, boolean addInDoc) {

	// selectNodes returns a separate list, so removing matched items from the root during the loop
	// does not disturb the iteration.
	List items = doc.selectNodes("/share/item");
	Iterator it = items.iterator();

	while (it.hasNext()) {
	    Element rootElement = (Element) it.next();
	    Element actionElement = (Element) rootElement.element("action");
	    Element annot = (Element) rootElement.elements().get(1);

	    String annotName = annot.attribute("name").getText();

	    if (name.equals(annotName)) {
		// The early return means later queued entries of the same name, if any, stay in place.
		if ("del".equals(actionElement.getText())) {
		    doc.getRootElement().remove(rootElement);
		    saveTempXml(doc, false, null);
		    return 1;
		} else {
		    //add: delete the add
		    //edit: delete the edit
		    doc.getRootElement().remove(rootElement);
		    saveTempXml(doc, false, null);
		}
	    }
	}

	if (addInDoc) {
		
	    Element rootElement = doc.getRootElement();
	    Element item = rootElement.addElement("item");
	    item.addElement("action").setText("del");

	    Element delete = item.addElement("delete");
	    delete.addAttribute("name", name);
	    delete.addAttribute("date", date);

	    saveTempXml(doc, false, null);
	    return 0;

	}else{
	    if (syncResp) {
		// record a delete only for annotations already known from the last sync
		items = lastSyncDoc.selectNodes("/share/item");
		it = items.iterator();
		boolean matched = false;

		while (it.hasNext() && !matched) {
		    Element rootElement = (Element) it.next();

		    Element annot = (Element) rootElement.elements().get(0);
		    String annotName = annot.attributeValue("name");

		    if (annotName.equals(name)) {
			matched = true;
		    }
		}

		// Queuing the delete only for names already in the last sync keeps local-only annotations
		// from sending deletes the server never needed.
		if (matched) {
			
			
		    Element rootElement = doc.getRootElement();
		    Element item = rootElement.addElement("item");
		    item.addElement("action").setText("del");

		    Element delete = item.addElement("delete");
		    delete.addAttribute("name", name);
		    delete.addAttribute("date", date);

		    saveTempXml(doc, false, null);
		}

		return 0;
	    }
	}
	return 0;
    }

    /**
     * Entry point for a local annotation change: action 1 queues an add, 2 an edit, and any other
     * value a delete with syncResp on. The whole step runs under the listener's lock so concurrent
     * changes cannot interleave their temp.xml read-modify-write cycles.
     */
    public void onAnnotChanged(final String reviewFolder, final String reviewXmlPath, final DM_Annot annot, final int action, final boolean addInDoc) {
	synchronized (listener) {
	    // loadTempXml may first promote a Temp_ snapshot for reviewFolder into temp.xml.
	    final Document doc = loadTempXml(reviewFolder);
	    final Document lastSyncDoc = loadLocalSyncXml(reviewXmlPath);

	    if (action == 1) { // add
		AnnotRecord record = converter.createAnnotRecord(annot, action);
		// A record the converter cannot build is ignored, and nothing is queued.
		if (record == null) {
		    return;
		}
		record.action = "add";

		appendItem(doc, record, false);
	    }
	    else if (action == 2) { //modify
		// A file attachment without a local path yet is queued only after the attachment module
		// reports success for the annotation. If the module cannot be found, the edit is not
		// queued at all.
		if (annot.getType().equals("FileAttachment") && ((FAT_Annot)annot).getPath() == null) {
			FileAttachmentAnnotModule fileAttachmentModule = (FileAttachmentAnnotModule) AppCore.getInstance().findModule("FileAttachmentAnnot");
			if (fileAttachmentModule != null) {
			    fileAttachmentModule.attachEventCallback(annot, new DM_Event.EventCallback() {
				public void onEvent(DM_Event event, boolean success, int reason, DM_Page page) {
				    if (success) {
					AnnotRecord record = converter.createAnnotRecord(annot, action);
					if (record == null) {
					    return;
					}
					record.action = "edit";

					updateItem(doc, record);
				    }
				}

			    });
			} 
		} 
		else {
		    AnnotRecord record = converter.createAnnotRecord(annot, action);
		    if (record == null) {
			return;
		    }
		    record.action = "edit";
		    updateItem(doc, record);
		}
	    } else {
		// Uses the annotation's NM name and modified date as the key and date of the queued
		// delete.
		deleteItem(doc, lastSyncDoc, annot.getNM(), annot.getModifiedDate(), true, addInDoc);
	    }
	}

    }
    
    /**
     * Writes doc through dom4j with a UTF-8 declaration. Any failure is logged and swallowed, so
     * callers cannot tell whether the file was written.
     */
    public void saveXml(File xmlFile, Document doc) {
	try {
	    FileWriter fw = new FileWriter(xmlFile);
	    OutputFormat format = new OutputFormat();
	    format.setEncoding("utf-8");
	    XMLWriter xmlWriter = new XMLWriter(fw, format);
	    xmlWriter.write(doc);
	    xmlWriter.close();
	}
	catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
	    e.printStackTrace();
	}
    }
    
    public void saveLastSyncData(Document lastSyncDoc, String fileName) {
	// fileName is relative to LastSyncData, matching loadLastSyncXml.
	File xmlFile = new File(rootPath + "/LastSyncData/" + fileName);
	saveXml(xmlFile, lastSyncDoc);
    }

    /**
     * Stamps /share/lastBuildDate with the current time in compact format before writing. doc must
     * contain that node, or setText on the null result throws.
     */
    public void saveLocalSyncData(Document doc, String fileName) {
	Node timeNode = doc.selectSingleNode("/share/lastBuildDate");
	String currentDate = compactDateFormat.format(new Date());
        timeNode.setText(currentDate);
	File xmlFile = new File(rootPath + "/LocalSyncData/" + fileName);
	saveXml(xmlFile, doc);
    }

    /**
     * Writes the queue to temp.xml. When a name is given, a Temp_<name>.xml snapshot is written
     * first with slashes stripped, so "a/b" becomes Temp_ab.xml. When empty is true, the in-memory
     * root is then cleared, so the caller's document is emptied as well as the file.
     */
    public void saveTempXml(Document doc, Boolean empty, String copyToTempFileName) {
	if (copyToTempFileName != null) {
	    copyToTempFileName = copyToTempFileName.replaceAll("/", "");
	    File dstFile = new File(rootPath + "Temp_" + copyToTempFileName+ ".xml"); 
	    saveXml(dstFile, doc);
	}
	if (empty) {
	    doc.getRootElement().clearContent();
	}
	File xmlFile = new File(rootPath + "/temp.xml");
	saveXml(xmlFile, doc);
    }
    
    /**
     * Number of queued items for the review. Loading through loadTempXml can move a Temp_ snapshot
     * into temp.xml as a side effect.
     */
    public int countItems(String UserId, CloudFileManager listener) {
	synchronized(listener) {
	    Document tempDoc = loadTempXml(UserId);
	    if (tempDoc == null) {
		return 0;
	    } 

	    List items = tempDoc.selectNodes("/share/item");
	    return items.size();
	}
    }
    
    /**
     * Creates the LastSyncData and LocalSyncData folders, an empty CollabSyncData.xml and temp.xml
     * if they are missing. Existing files are not touched.
     */
    public void ensureSyncFiles() {

	File syncLastFolderFile = new File(rootPath + "/LastSyncData/");
	if (!syncLastFolderFile.exists()) {
	    syncLastFolderFile.mkdirs();
	}
	File syncLocalFolderFile = new File(rootPath + "/LocalSyncData/");
	if (!syncLocalFolderFile.exists()) {
	    syncLocalFolderFile.mkdirs();
	}
	File collabSyncFile = new File(rootPath + "/CollabSyncData.xml");
	if (!collabSyncFile.exists()) {
	    File collabFolderFile = collabSyncFile.getParentFile();
	    if (!collabFolderFile.exists()) {
		collabFolderFile.mkdirs();
	    }
	    saveCollabSyncEntry(null);
	}
	File tempXmlFile = new File(rootPath + "/temp.xml");
	if (!tempXmlFile.exists()) {
	    File tempFolderFile = tempXmlFile.getParentFile();
	    if (!tempFolderFile.exists()) {
		tempFolderFile.mkdir();
	    }
	    createTempXml();
	}
    }
    // 创建一个temp文件
    private void createTempXml() {
	try {
	    File tempXmlFile = new File(rootPath + "/temp.xml");
	    // A zero-length temp.xml counts as missing and is rewritten with an empty share root.
	    if (tempXmlFile.exists() && tempXmlFile.length() > 0) {
		return;
	    }
	    Document doc = DocumentHelper.createDocument();
	    doc.setXMLEncoding("utf-8");
	    Element root = doc.addElement("share");
	    root.setText("");
	    saveXml(tempXmlFile, doc);
	}catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
	    e.printStackTrace();
	}
    }

    /**
     * Writes a new share XML with the header and reviewInfo/reviewer layout that parseReviewData,
     * saveDeadline, setReviewTitle and fillReviewerInfo address by path. It returns null without
     * writing when the file already exists, and the file path otherwise.
     */
    public String createShareXml(File xmlFile, ReviewXmlInfo info) {

	if (xmlFile.exists()) {
	    return null;
	}
	// 创建share文件
	Document doc = DocumentHelper.createDocument();
	doc.setXMLEncoding("utf-8");
	Element share = doc.addElement("share");
	// share文件常用属性
	share.addElement("title").addText(info.title);
	share.addElement("link").addText(info.link);
	share.addElement("description").addText(info.description);
	share.addElement("lastBuildDate").addText(info.lastBuildDate);
	share.addElement("generator").addText(info.generator);
	// share的常用属性
	Element reviewInfo = share.addElement("reviewInfo");
	reviewInfo.addElement("initiator").addText(info.initiator);
	// The id element is named reviewIDElement, which is also the name buildReviewXml uses.
	reviewInfo.addElement("reviewIDElement").addText(info.reviewId);

	// reviewer元素
	Element reviewer = reviewInfo.addElement("reviewer");
	reviewer.addElement("corporation").addText(info.corporation);
	reviewer.addElement("deadline").addText(info.deadline);
	reviewer.addElement("displayName").addText(info.displayName);

	reviewer.addElement("email").addText(info.email);
	reviewer.addElement("isAdmin").addText(info.isAdmin);
	reviewer.addElement("title").addText(info.reviewerTitle);

	// A missing version name is written as an empty element.
	reviewInfo.addElement("versionInfo").addText(info.versionInfo == null? "" : info.versionInfo);

	saveXml(xmlFile, doc);
	return xmlFile.getPath();
    }

    //share 里面创建 LastSyncFile
    public void createLastSyncFile(String path) {
	// Never overwrites an existing file, so earlier per-author sync records are kept.
	File newFile = new File(rootPath + "/LastSyncData/" + path + ".xml");
	if (newFile.exists()) {
	    return;
	}

	Document doc = DocumentHelper.createDocument();
	doc.setXMLEncoding("utf-8");
	Element share = doc.addElement("LastSyncData");
	share.setText("");
	saveXml(newFile, doc);

    }
    //存储CollabSyncData 中的东西
    private void updateCollabEntry(Document doc, CollabSyncEntry entry) {
	// A null entry only adds the empty CollabSyncData root, which is how a fresh document is
	// started.
	if (entry == null) {
	    doc.addElement("CollabSyncData");
	    return;
	}

	List items = doc.selectNodes("/CollabSyncData/SyncData");
	int count = (items == null) ? 0 : items.size();

	for (Iterator it = items.iterator(); it.hasNext(); ) {
	   Element e =(Element) it.next();
	   // A matching reviewID refreshes only workstate and pathName; the other fields keep their
	   // first values.
	   if (entry.reviewId.equals(e.elementText("reviewID"))){
	       //修改workState
	       e.element("workstate").setText(String.valueOf(entry.workState));
	       e.element("pathName").setText(entry.pathName);
	       return;
	   }
	}

	Element newElement = doc.getRootElement().addElement("SyncData");

	// index is the number of entries before this one, so the first entry gets "0" and the third
	// "2". removeCollabEntries renumbers them after removals.
	newElement.addElement("index").setText(String.valueOf(count));
	newElement.addElement("commentServer").setText(entry.commentServer);
	newElement.addElement("type").setText(entry.type);
	newElement.addElement("commentSource").setText(entry.commentSource);
	newElement.addElement("reviewID").setText(entry.reviewId);
	newElement.addElement("pathName").setText(entry.pathName);
	newElement.addElement("sentDate").setText(entry.sentDate);
	Element dl = newElement.addElement("deadDate");
	if (entry.deadDate != null) {
	    dl.setText(entry.deadDate);
	}
	Element fm = newElement.addElement("from");
	if (entry.from != null) {
	    fm.setText(entry.from);
	}
	Element to = newElement.addElement("to");
	if (entry.to!= null) {
	    to.setText(entry.to);
	}
	Element cc = newElement.addElement("cc");
	if (entry.cc!= null) {
	    cc.setText(entry.cc);
	}
	newElement.addElement("numReviewers").setText(String.valueOf(entry.numReviewers));
	newElement.addElement("workstate").setText(String.valueOf(entry.workState));
	newElement.addElement("isInitiator").setText(entry.isInitiator);
    }

    /**
     * Reads CollabSyncData.xml, merges the entry and writes it back. Passing null replaces the
     * file with an empty root, which the callers here do only when the file is missing.
     */
    public void saveCollabSyncEntry(CollabSyncEntry entry) {
	try {
	    File xmlFile = new File(rootPath + "/CollabSyncData.xml");
	    Document DM = null;
	    
	    if (entry != null) {
		FileInputStream fis = new FileInputStream(xmlFile);
		DM = readXml(fis);
	    } else {
		DM = DocumentHelper.createDocument();
	    }
	    updateCollabEntry(DM, entry);
	    saveXml(xmlFile, DM);
	} catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
	    e.printStackTrace();
	}

    }
    
    /**
     * Sets numReviewers on every entry with this reviewID and saves after each match. A missing
     * file is printed and ignored.
     */
    public void updateReviewerCount(String reviewId, int count) {
	try {
	    File xmlFile = new File(rootPath + "/CollabSyncData.xml");
	    FileInputStream fis = new FileInputStream(xmlFile);		
	    Document doc = readXml(fis);

	    List items = doc.selectNodes("/CollabSyncData/SyncData");

	    for (Iterator it = items.iterator(); it.hasNext(); ) {

		Element e = (Element) it.next();
		if (e.element("reviewID").getText().equals(reviewId)){
		    e.element("numReviewers").setText(String.valueOf(count));
		    saveXml(xmlFile, doc);
		}
	    }
	
	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	}
    }


    /**
     * Sets deadDate and workstate on matching entries. String.valueOf turns a null deadline into
     * the text "null".
     */
    public void updateDeadlineAndState(String reviewId, String deadline, String state){
	try {
	    File xmlFile = new File(rootPath + "/CollabSyncData.xml");
	    FileInputStream fis = new FileInputStream(xmlFile);		
	    Document doc = readXml(fis);

	    List items = doc.selectNodes("/CollabSyncData/SyncData");

	    for (Iterator it = items.iterator(); it.hasNext(); ) {

		Element e = (Element) it.next();
		if (e.element("reviewID").getText().equals(reviewId)){
		    e.element("deadDate").setText(String.valueOf(deadline));
		    e.element("workstate").setText(state);
		    saveXml(xmlFile, doc);
		}
	    }

	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	}
	
    }

    // Resolver that never loads external entities.
    private static EntityResolver noExternalEntities() {
	return new EntityResolver() {
	    public InputSource resolveEntity(String publicId, String systemId) {
		return new InputSource(new StringReader(""));
	    }
	};
    }

    /**
     * Unlike readXml, parse errors reach the caller as DocumentException.
     */
    private Document parseXmlText(String text) throws DocumentException {
	SAXReader parser = new SAXReader();
	parser.setEntityResolver(noExternalEntities());
	return parser.read(new StringReader(text));
    }

    /**
     * Returns null for a null stream or unparsable content, and closes the stream in both cases.
     * The load helpers rely on this to return null for missing files.
     */
    public Document readXml(InputStream in) {

	if (in == null) {
	    return null;
	}
	// 创建一个xml文件解析对象
	SAXReader parser = new SAXReader();
	parser.setEntityResolver(noExternalEntities());
	// 将要解析的xml文件装载进来
	Document DM = null;
	try {
	    DM = parser.read(in);
	} catch (DocumentException e) {
	    e.printStackTrace();
	} finally {
	    try {
		in.close();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
	return DM;
    }

    /**
     * fileName is relative to LocalSyncData, such as "file.pdf/x.at.y.xml". A missing file leaves
     * the stream null, so the result is null.
     */
    public Document loadLocalSyncXml(String fileName) {
	if (fileName == null) {
	    return null;
	}
	File file = new File(rootPath + "/LocalSyncData/" + fileName);
        FileInputStream fis = null;
	try {
	    fis = new FileInputStream(file);
	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	}
	Document DM = readXml(fis);
	return DM;
    }

    /**
     * Picks the document to queue into: a Temp_<name>.xml snapshot, if present, replaces temp.xml
     * by delete and rename and is consumed; otherwise temp.xml itself is read. The name has
     * slashes removed the same way saveTempXml does, so the two stay paired. Returns null when
     * neither file can be read.
     */
    public Document loadTempXml(String fileName) {
	if (fileName == null) {
	    return null;
	}

	fileName = fileName.replaceAll("/", "");
	File tempFile = new File(rootPath + "Temp_" + fileName + ".xml");
	File defaultTempFile = new File(rootPath + "/temp.xml");
	FileInputStream fis = null;
	try {
	    if (tempFile.exists()) {
		defaultTempFile.delete();
		tempFile.renameTo(defaultTempFile);
		fis = new FileInputStream(defaultTempFile);
	    }else{
		fis = new FileInputStream(defaultTempFile);
	    }
	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	}
	Document DM = readXml(fis);

	return DM;
    }


    public Document loadLastSyncXml(String fileName) {
	if (fileName == null) {
	    return null;
	}
	// Resolved as a child of LastSyncData, so fileName is relative to that folder.
	File file = new File(new File(rootPath + "/LastSyncData/"), fileName);
	FileInputStream fis = null;
	try {
	    fis = new FileInputStream(file);
	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	}
	Document DM = readXml(fis);
	return DM;
    }

    /**
     * Returns null when the file is missing or cannot be parsed; the exception is logged.
     */
    public Document loadCollabSyncXml() {
	Document DM = null;
	try {
	    File file = new File(rootPath + "/CollabSyncData.xml");
	    FileInputStream fis = new FileInputStream(file);
	    DM = readXml(fis);
	} catch (Exception e){
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
	    e.printStackTrace();
	}

	return  DM;
    }


    /**
     * Returns "" rather than null for a missing node, which lets callers test length() or equals
     * without null checks.
     */
    public String getNodeText(Document doc, String path) {
	Node n = doc.selectSingleNode(path);
	if (n != null) {
	    return n.getText();
	}
	else {
	    return "";
	}
    }

    /**
     * A missing node is ignored, so nothing is created.
     */
    private void setNodeText(Document doc, String path, String text) {
	Node n = doc.selectSingleNode(path);
	if (n != null) {
	    n.setText(text);
	}
    }


    /**
     * Checks whether the server's build time is later than the last one stored for email.
     * lastBuildDate is epoch milliseconds, while the stored value is compact format with any "D:"
     * prefix removed. The first author entry that parses decides the result. With no entry for the
     * author it returns true; if a matching entry fails to parse and no later one succeeds, it
     * returns false.
     */
    public boolean isRemoteNewer(String email, String lastBuildDate, Document lastSyncDoc) {
	boolean failed = false;
	List items = lastSyncDoc.selectNodes("/LastSyncData/SyncData");

	for (Iterator it = items.iterator(); it.hasNext(); ) {
	    Element e = (Element) it.next();
	    String authorString = e.element("author").getText();
	    if (authorString.equals(email)) {
		String previousLastBuildDateString = e.element("lastBuildDate").getText(); 
		previousLastBuildDateString = previousLastBuildDateString.replaceAll("D:", "");
		boolean newer;
		try {
		    Date previousLastBuildDate = compactDateFormat.parse(previousLastBuildDateString);
		    Date currentLastBuildServerDate = new Date(Long.valueOf(lastBuildDate));

		    newer = currentLastBuildServerDate.after(previousLastBuildDate);
		} 
		catch (Exception e3) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e3.getMessage());
		    e3.printStackTrace();
		    failed = true;
		    continue;
		}

		return newer;
	    }
	}
	
	return !failed;
    }


    /**
     * Changes only the in-memory document under the listener's lock; the caller still has to save
     * it.
     */
    public void saveDeadline(Document localSyncDoc, String deadline, CloudFileManager listener) {

	synchronized(listener) {
	    String deadLinePath = "/share/reviewInfo/reviewer/deadline";
	    setNodeText(localSyncDoc, deadLinePath, deadline);
	}
    }

    /**
     * Applies remote change summaries to the last-sync document and splits their records into
     * three lists, appended to annotChain in the order adds, in-place edits, deletes. Each
     * summary's title is the author id and its subtitle the build time. Each ShareSettings carries
     * page in url, name in author, mod date in summary and the record in owner, with a null owner
     * meaning the server deleted the annotation. changedItems is cleared at the end.
     */
    public void collectSyncChanges(Document localSyncDoc, List<ReviewSummary> changedItems, ArrayList<ArrayList<AnnotRecord>> annotChain) {

        ArrayList<AnnotRecord> addList = new ArrayList<AnnotRecord>();
	ArrayList<AnnotRecord> syncList = new ArrayList<AnnotRecord>();
	ArrayList<AnnotRecord> delList = new ArrayList<AnnotRecord>();
	Element e = null;
	for (ReviewSummary item : changedItems) {
	    // The query runs again for each summary, so a SyncData added for one author is seen when
	    // the next summary is handled.
	    List items = localSyncDoc.selectNodes("/LastSyncData/SyncData");			
	    Iterator it = items.iterator();
	    String cUserID = item.title;
	    String lastBuildDate = item.subtitle;			
	    // A summary without an item list is skipped entirely, and its build time is not recorded.
	    if (item.items == null) {
		continue;
	    }
	    //Last Sync not exist email user
	    if (!it.hasNext()) {
		e = localSyncDoc.getRootElement().addElement("SyncData");
		e.addElement("author").setText(cUserID);
		e.addElement("lastBuildDate").setText(lastBuildDate);
		for (ShareSettings ri : item.items) {
		    Element itemElement = e.addElement("item");
		    itemElement.addElement("page").setText(ri.url);
		    itemElement.addElement("guid").setText(ri.author);
		    itemElement.addElement("modDate").setText(ri.summary);
		    addList.add(ri.owner);
		    counters.addCount ++;
		}
                AppLog.debug("syncdev", "qq24 lastSync is empty, all in addList: " + addList.size());
	    }else{		
		boolean hasUser = true;
                while (it.hasNext() && hasUser) {
                    e = (Element) it.next();
                    String authorString = e.elementText("author");
                    //who have cUserID
                    if (cUserID.equals(authorString)) {
                        //set local lastBuildDate
                        e.element("lastBuildDate").setText(lastBuildDate);


                        List lastItems = e.selectNodes("item");
                        for (ShareSettings ri : item.items) {
                            // Server deletions (null owner) and edits both need the stored entry
                            // with the same guid. A deletion removes it and lists it for removal.
                            // An edit on a different page lists the old page for removal and the
                            // record as an add, so it is moved. An edit on the same page goes to
                            // the in-place list.
                            if (ri.owner == null || "edit".equals(ri.owner.action)) {
                                Iterator it2 = lastItems.iterator();
                                while (it2.hasNext()) {
                                    Element item2 = (Element) it2.next();
                                    String name = item2.elementText("guid");
                                    if (name.equals(ri.author)) {
                                        if (ri.owner == null) {
                                            //Deleted at Server
                                            e.remove(item2);
                                            AnnotRecord removed = new AnnotRecord();
                                            removed.page = ri.url;
                                            removed.name = ri.author;
                                            delList.add(removed);
                                            counters.deleteCount ++;
                                            break;
                                        } 
                                        else if (!item2.elementText("page").equals(ri.url)) {
                                            AnnotRecord moved = new AnnotRecord();
                                            moved.page = item2.elementText("page");
                                            moved.name = ri.author;
                                            delList.add(moved);
                                            // When shouldNotify is false the record is still
                                            // listed, but the stored page and mod date stay as
                                            // they were, so the same change is seen again on the
                                            // next pass.
                                            if (ri.owner.shouldNotify) {
                                                item2.element("page").setText(ri.url);
                                                item2.element("modDate").setText(ri.owner.modifiedDate);
                                            }
                                            addList.add(ri.owner);
                                        } 
                                        else {
                                            if (ri.owner.shouldNotify) {
                                                item2.element("modDate").setText(ri.owner.modifiedDate);
                                            }
                                            syncList.add(ri.owner);
                                        }
                                        // Moves and in-place edits both count as edits; deletions
                                        // leave through the break before this line and count as
                                        // deletes instead.
                                        counters.editCount ++;

                                        break;
                                    }
				}
                            } 
                            else if ("add".equals(ri.owner.action)) {
                                if (ri.owner.shouldNotify) {
                                    Element itemElement = e.addElement("item");
                                    itemElement.addElement("page").setText(ri.url);
                                    itemElement.addElement("guid").setText(ri.author);
                                    itemElement.addElement("modDate").setText(ri.summary);
                                }
								
                                addList.add(ri.owner);
                                counters.addCount ++;
                            }
                        }
                        // hasUser is true while the author has not been matched; clearing it ends
                        // the loop after the one matching entry.
                        hasUser = false;
                    }
			
                }
			
                // No stored entry for this author: every item is recorded under a new SyncData and
                // listed as an add.
                if (hasUser) {
                    //Last Sync not exist current user data
                    //创建Author 元素 
                    //创建lastBuildDate 元素 
                    //创建item 元素 
                    e = localSyncDoc.getRootElement().addElement("SyncData");
                    e.addElement("author").setText(cUserID);
                    e.addElement("lastBuildDate").setText(lastBuildDate);
                    for (ShareSettings ri : item.items) {
                        Element itemElement = e.addElement("item");
                        itemElement.addElement("page").setText(ri.url);
                        itemElement.addElement("guid").setText(ri.author);
                        itemElement.addElement("modDate").setText(ri.summary);
                        addList.add(ri.owner);
                        counters.addCount ++;
                    }
                    AppLog.debug("syncdev", "qq24 new Author ,all in addList: " + addList.size());
                }
            }
	}
		
	annotChain.add(addList);
	annotChain.add(syncList);
	annotChain.add(delList);
	changedItems.clear();


    }

    /**
     * Adds a remote annotation to its page. ai.page must be a decimal page index, since
     * Integer.valueOf throws otherwise. When no document is open it returns without calling cb.
     * Otherwise the page is fetched asynchronously and cb reports the outcome.
     */
    public void addAnnotToPage(final AnnotRecord ai,final AnnotCallback cb) {

	if (reader.getReaderView().getDocument() == null) {
	    return;
	}			
	reader.getReaderView().getDocument().getPage(Integer.valueOf(ai.page), new TaggedResultListener() {

	    @Override
	    public void onResult(boolean success, Object result, Object taskTag, Object userTag) {
		handlePage(success, (DM_Page)result, (Void) taskTag, (Void) userTag);
	    }

	    public void handlePage(boolean success, DM_Page page, Void taskTag, Void userTag) {
		if (!success) {
		    cb.onComplete(success, false);
		    return;
		}
		// A reply whose parent is not on the page is not added; cb gets both flags true.
		if (ai.parentName != null && ai.parentName.length() > 0 && page.getAnnot(ai.parentName) == null) {
		    cb.onComplete(true, true);
		    return;
		}
		// Server times are compared as UTC; this also changes the shared format for later callers.
		displayDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		DM_Annot oldAnnot = page.getAnnot(ai.name);
		// When an annotation of this name already exists, the add goes ahead only if the incoming
		// server time is strictly later than the one the listener holds. Equal or earlier times
		// report cb(false, true). A parse failure is logged and the add goes ahead.
		if (oldAnnot != null){
		    try {
			String oldTime = listener.getAnnotServerTimeMod(ai.name);
			if (!AppUtil.isEmpty(oldTime)){
			    Date old = displayDateFormat.parse(oldTime);
			    Date current = displayDateFormat.parse(ai.serverTimeMod);
			    if (!current.after(old)){
				cb.onComplete(false, true);

				return;
			    }
			}
		    }catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
			e.printStackTrace();
		    }
		}
		// Picks the adapter from the lowercase element name: line, markup types, text, ink, free
		// text split by whether a callout is present, shapes, caret, stamp, file attachment and
		// poly types. Unknown types fall back to AnnotBase.
		if ("line".equals(ai.type)) {
		    page.addAnnot(new LineAnnot(ai), false, false, new DM_Event.EventCallback() {
			public void onEvent(DM_Event event, boolean success, int result, DM_Page page) {
			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		}
		else if ("highlight".equals(ai.type)) {
		    page.addAnnot(new MarkupAnnot(ai), false, false, new DM_Event.EventCallback() {
			public void onEvent(DM_Event event, boolean success, int result, DM_Page page) {
			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		} 
		else if ("underline".equals(ai.type)) {
		    page.addAnnot(new MarkupAnnot(ai), false, false, new DM_Event.EventCallback() {
			public void onEvent(DM_Event event, boolean success, int result, DM_Page page) {
			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		} 
		else if ("strikeout".equals(ai.type)) {
		    page.addAnnot(new MarkupAnnot(ai), false, false, new DM_Event.EventCallback() {
			public void onEvent(DM_Event event, boolean success, int result, DM_Page page) {
			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		} 
		else if ("squiggly".equals(ai.type)) {
		    page.addAnnot(new MarkupAnnot(ai), false, false, new DM_Event.EventCallback() {
			public void onEvent(DM_Event event, boolean success, int result, DM_Page page) {
			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		} 
		else if ("text".equals(ai.type)) {
		    page.addAnnot(new TextAnnot(ai), false, false, new DM_Event.EventCallback() {

			public void onEvent(DM_Event event, boolean success, int arg2, DM_Page page) {
			    cb.onComplete(success, false);
			}

		    }, new AppParams());
		} 
		else if ("ink".equals(ai.type)) {
		    page.addAnnot(new InkAnnot(ai), false, false, new DM_Event.EventCallback() {

			public void onEvent(DM_Event event, boolean success, int arg2, DM_Page page) {

			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		}
		else if ("freetext".equals(ai.type) && ai.callout == null) {
		    page.addAnnot(new TypewriterAnnot(ai), false, false, new DM_Event.EventCallback() {
			public void onEvent(DM_Event event, boolean success, int result, DM_Page page) {
			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		}
		else if ("freetext".equals(ai.type) && ai.callout != null) {
		    page.addAnnot(new CalloutAnnot(ai), false, false, new DM_Event.EventCallback() {
			public void onEvent(DM_Event event, boolean success, int result, DM_Page page) {
			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		}
		else if ("circle".equals(ai.type) || "square".equals(ai.type)) {
		    page.addAnnot(new AnnotBase(ai), false, false, new DM_Event.EventCallback() {
			public void onEvent(DM_Event event, boolean success, int result, DM_Page page) {
			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		}
		else if ("caret".equals(ai.type)) {
		    page.addAnnot(new CaretAnnot(ai), false, false, new DM_Event.EventCallback() {
			public void onEvent(DM_Event event, boolean success, int result, DM_Page page) {
			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		}
		else if ("stamp".equals(ai.type)) {
		    page.addAnnot(new StampAnnot(ai), false, false, new DM_Event.EventCallback() {
			public void onEvent(DM_Event event, boolean success, int result, DM_Page page) {
			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		}
		else if ("fileattachment".equals(ai.type)) {
		    page.addAnnot(new FileAttachmentAnnot(ai), false, false, new DM_Event.EventCallback() {
			public void onEvent(DM_Event event, boolean success, int result, DM_Page page) {
			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		}
		else if ("polyline".equals(ai.type) || "polygon".equals(ai.type)) {
		    page.addAnnot(new PolygonAnnot(ai), false, false, new DM_Event.EventCallback() {
			public void onEvent(DM_Event event, boolean success, int result, DM_Page page) {
			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		}
		else {
		    page.addAnnot(new AnnotBase(ai), false, false, new DM_Event.EventCallback() {
			public void onEvent(DM_Event event, boolean success, int result, DM_Page page) {
			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		}
	    }

	    @Override
	    public void setTag(long tag) {

	    }
	});
    }

    /**
     * Replaces an annotation on its page by name through the same type dispatch as addAnnotToPage.
     * There is no reply-parent check. The same strictly-later server-time test guards existing
     * annotations, and cb is not called when no document is open.
     */
    public void modifyAnnotOnPage(final AnnotRecord ai,final AnnotCallback cb) {

	if (reader.getReaderView().getDocument() == null) {
	    return;
	}			
	reader.getReaderView().getDocument().getPage(Integer.valueOf(ai.page), new TaggedResultListener() {
	    @Override
	    public void onResult(boolean success, Object result, Object taskTag, Object userTag) {
		handlePage(success, (DM_Page)result, (Void) taskTag, (Void) userTag);
	    }

	    public void handlePage(boolean success, DM_Page page, Void taskTag, Void userTag) {
		if (!success) {
		    cb.onComplete(success, false);
		    return;
		}
		displayDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		final DM_Annot oldAnnot = page.getAnnot(ai.name);
		if (oldAnnot != null){
		    try {
			String oldTimeString = listener.getAnnotServerTimeMod(ai.name);
			if (!AppUtil.isEmpty(oldTimeString)){
			    Date oldTime = displayDateFormat.parse(oldTimeString);
			    Date current = displayDateFormat.parse(ai.serverTimeMod);
			    if (!current.after(oldTime)){
				cb.onComplete(false, true);
				return;
			    }
			}
		    }catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
			e.printStackTrace();
		    }
		}
		if ("line".equals(ai.type)) {
		    page.modifyAnnot(ai.name, new LineAnnot(ai), false, false, new DM_Event.EventCallback() {
			public void onEvent(DM_Event event, boolean success, int result, DM_Page page) {
			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		}
		else if ("highlight".equals(ai.type)) {
		    page.modifyAnnot(ai.name, new MarkupAnnot(ai), false, false, new DM_Event.EventCallback() {

			public void onEvent(DM_Event event, boolean success, int arg2, DM_Page page) {

			    cb.onComplete(success, false);
			}

		    }, new AppParams());
		} 
		else if ("underline".equals(ai.type)) {
		    page.modifyAnnot(ai.name, new MarkupAnnot(ai), false, false, new DM_Event.EventCallback() {
			public void onEvent(DM_Event event, boolean success, int result, DM_Page page) {
			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		} 
		else if ("strikeout".equals(ai.type)) {
		    page.modifyAnnot(ai.name, new MarkupAnnot(ai), false, false, new DM_Event.EventCallback() {

			public void onEvent(DM_Event event, boolean success, int arg2, DM_Page page) {

			    cb.onComplete(success, false);
			}

		    }, new AppParams());
		} 
		else if ("squiggly".equals(ai.type)) {
		    page.modifyAnnot(ai.name, new MarkupAnnot(ai), false, false, new DM_Event.EventCallback() {

			public void onEvent(DM_Event event, boolean success, int arg2, DM_Page page) {

			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		} 
		else if ("text".equals(ai.type)) {
		    page.modifyAnnot(ai.name, new TextAnnot(ai), false, false, new DM_Event.EventCallback() {
			public void onEvent(DM_Event event, boolean success, int arg2, DM_Page page) {
			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		} 
		else if ("ink".equals(ai.type)) {
		    page.modifyAnnot(ai.name, new InkAnnot(ai), false, false, new DM_Event.EventCallback() {
			public void onEvent(DM_Event event, boolean success, int arg2, DM_Page page) {
			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		}
		else if ("freetext".equals(ai.type) && ai.callout == null) {
		    page.modifyAnnot(ai.name, new TypewriterAnnot(ai), false, false, new DM_Event.EventCallback() {

			public void onEvent(DM_Event event, boolean success, int arg2, DM_Page page) {

			    cb.onComplete(success, false);
			}

		    }, new AppParams());
		}
		else if ("freetext".equals(ai.type) && ai.callout != null) {
		    page.modifyAnnot(ai.name, new CalloutAnnot(ai), false, false, new DM_Event.EventCallback() {
			public void onEvent(DM_Event event, boolean success, int result, DM_Page page) {
			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		}
		else if ("circle".equals(ai.type) || "square".equals(ai.type)) {
		    page.modifyAnnot(ai.name, new AnnotBase(ai), false, false, new DM_Event.EventCallback() {
			public void onEvent(DM_Event event, boolean success, int result, DM_Page page) {
			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		}
		else if ("caret".equals(ai.type)) {
		    page.modifyAnnot(ai.name, new CaretAnnot(ai), false, false, new DM_Event.EventCallback() {
			public void onEvent(DM_Event event, boolean success, int result, DM_Page page) {
			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		}
		else if ("stamp".equals(ai.type)) {
		    page.modifyAnnot(ai.name, new StampAnnot(ai), false, false, new DM_Event.EventCallback() {
			public void onEvent(DM_Event event, boolean success, int result, DM_Page page) {
			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		}
		else if ("fileattachment".equals(ai.type)) {
		    page.modifyAnnot(ai.name, new FileAttachmentAnnot(ai), false, false, new DM_Event.EventCallback() {
			public void onEvent(DM_Event event, boolean success, int result, DM_Page page) {
			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		}
		else if ("polyline".equals(ai.type) || "polygon".equals(ai.type)) {
		    page.modifyAnnot(ai.name, new PolygonAnnot(ai), false, false, new DM_Event.EventCallback() {
			public void onEvent(DM_Event event, boolean success, int result, DM_Page page) {
			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		}
		else {
		    page.modifyAnnot(ai.name, new AnnotBase(ai), false, false, new DM_Event.EventCallback() {
			public void onEvent(DM_Event event, boolean success, int result, DM_Page page) {
			    cb.onComplete(success, false);
			}
		    }, new AppParams());
		}
	    }

	    @Override
	    public void setTag(long tag) {

	    }
	});
    }

    /**
     * Removes annotation name from page once the server time check passes. modDate is compared in
     * the server format, and a parse failure is logged before removing anyway. With no document
     * open, cb is not called.
     */
    public void removeAnnotOnPage(final String page, final String name, final String modDate, final AnnotCallback cb) {
	if (reader.getReaderView().getDocument() == null) {
	    return;
	}			
	reader.getReaderView().getDocument().getPage(Integer.valueOf(page), new TaggedResultListener() {

	    @Override
	    public void onResult(boolean success, Object result, Object taskTag, Object userTag) {
		handlePage(success, (DM_Page)result, (Void) taskTag, (Void) userTag);
	    }

	    public void handlePage(boolean success, final DM_Page p, Void taskTag, Void userTag) {
		if (!success) {
		    cb.onComplete(success, false);
		    return;
		}
		displayDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		DM_Annot oldAnnot = p.getAnnot(name);
		if (oldAnnot != null){
		    try {
			String oldTime = listener.getAnnotServerTimeMod(name);
			if (!AppUtil.isEmpty(oldTime)){
			    Date old = displayDateFormat.parse(oldTime);
			    Date current = displayDateFormat.parse(modDate);
			    if (!current.after(old)){
				cb.onComplete(false, true);
				return;
			    }
			}
		    }catch (Exception e) {
                        LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
			e.printStackTrace();
		    }
		}
		p.removeAnnot(name, false, false, new DM_Event.EventCallback() {
		    public void onEvent(DM_Event event, boolean success, int result, DM_Page page) {
			cb.onComplete(success, false);
		    }
		}, new AppParams());
	    }

	    @Override
	    public void setTag(long tag) {

	    }
	});
    }

    /**
     * Applies queued items from a share document to email's SyncData in the last-sync document, so
     * a pushed change is not later seen as remote. The author match ignores case, unlike
     * collectSyncChanges. A missing author gets a new SyncData stamped with the current time.
     */
    public void mergeIntoLastSync(String email, Document xmlInSmbRoot, Document localSyncDoc) {
	boolean foundSameCUserIdTag = false;
		Element e = null;
		Element item = null;
		List items = xmlInSmbRoot.selectNodes("/share/item");
		Iterator it = items.iterator();

		List lastItems = localSyncDoc.selectNodes("/LastSyncData/SyncData");
		Iterator it2 = lastItems.iterator();
		while (it2.hasNext() && !foundSameCUserIdTag) {
		    e = (Element) it2.next();
                    String authorString = e.elementText("author");
		    if (authorString.equalsIgnoreCase(email)) {
			foundSameCUserIdTag = true;
		    }		
		}

		if (!foundSameCUserIdTag) {

		    item = null;
		    e = localSyncDoc.getRootElement().addElement("SyncData");
		    item = e.addElement("author");
		    item.setText(email);
		    item = e.addElement("lastBuildDate");
		    item.setText(compactDateFormat.format(new Date()));
		}
		
		// For each queued item, an existing guid with edit takes the new date as modDate and with
		// del is removed; an existing guid with any other action is left as it is.
		while (it.hasNext()) {

	    	Element node = (Element) it.next();
	    	Element actionElement = (Element) node.element("action");
	    	Element annot = (Element) node.elements().get(1);

	    	String annotName = ((Element) node.elements().get(1)).attributeValue("name");

		   boolean found = false;
		   // The author's items are queried again on each pass, so removals and additions from
		   // earlier passes are seen.
		   it2 = e.selectNodes("item").iterator();
		
		   while (it2.hasNext() && !found) {
		        Element p = (Element) it2.next();
		        String guid = p.elementText("guid");
	    		if (annotName.equals(guid)) {
	    		    found = true;
			    if ("edit".equals(actionElement.getText())) {

			    	Element modDate = (Element) p.element("modDate");
				modDate.setText(annot.attributeValue("date"));

			    }
			    else if ("del".equals(actionElement.getText())) {

			    	e.remove(p);
								
			    }
			}
		   
		    }

			//add 
		   if (!found) {

			// A name not yet stored is recorded from the typed element's page, name and date
			// unless the action is del.
			if (!"del".equals(actionElement.getText())) {
				    
				item = e.addElement("item");
				Element page = item.addElement("page");
				Element guidElement = item.addElement("guid");
				Element modDate = item.addElement("modDate");
								
				page.setText(annot.attributeValue("page"));
				guidElement.setText(annot.attributeValue("name"));
				modDate.setText(annot.attributeValue("date"));
			}
		    }
			
		}
	}

    /**
     * Classifies queued items by whether their name is a key of locations. Known names give edit
     * or del records; unknown names give add unless they are del, which is ignored. Counters
     * change even when records is null. For example, with key n1, an edit of n1 counts as an edit,
     * an add of n2 as an add, and a del of n3 is skipped, while a queued add of n1 is neither
     * counted nor listed.
     */
    public void diffItemsAgainstMap(Document fromXml, Map<String,List<String>> locations, ArrayList<ShareSettings> records) {
	    
	List items = fromXml.selectNodes("/share/item");
	Iterator it = items.iterator();

	while (it.hasNext()) {

	    Element node = (Element) it.next();	

	    Element actionElement = (Element) node.element("action");
	    Element annot = (Element) node.elements().get(1);
	    String annotName  = annot.attributeValue("name");

	    if (locations.containsKey(annotName )) {

		if ("edit".equals(actionElement.getText())) {
		    counters.editCount ++;
		    if (records != null) {
			ShareSettings ret = new ShareSettings();
			ret.owner = new AnnotRecord();
			fillAnnotFromElement(ret.owner, annot);

			ret.owner.action = "edit";
			ret.author = annotName;
			// The payload is the typed element alone, wrapped in an item tag, which is what the
			// server calls send as item.
			ret.path = String.format("<item>%s</item>", annot.asXML());
			records.add(ret);
		    }
		}
		else if ("del".equals(actionElement.getText())) {

		    if (records != null) {
			ShareSettings ret = new ShareSettings();
			ret.owner = new AnnotRecord();
			fillAnnotFromElement(ret.owner, annot);
			ret.owner.action = "del";
			ret.author = annotName;
			ret.path = String.format("<item>%s</item>", annot.asXML());
			records.add(ret);
		    }
		    counters.deleteCount ++;
		}
	    }
	    else {
			
		if (!"del".equals(actionElement.getText())) {
		    
		    counters.addCount ++;
		    if (records != null) {
			ShareSettings ret = new ShareSettings();
			ret.owner = new AnnotRecord();
			fillAnnotFromElement(ret.owner, annot);
			ret.owner.action = "add";
			ret.author = annotName;
			ret.path = String.format("<item>%s</item>", annot.asXML());
			records.add(ret);
		    }
			
		}
	    }			
	}
    }

	
	/**
	 * Merges queued items from modifyXml, with the typed element at index 1, into dstDocument,
	 * whose items hold the typed element at index 0. A found edit replaces that element with a
	 * copy, a found del removes the item, and an unknown non-del name is appended as a new item
	 * without an action. Each change is counted and, when records is given, listed with the merged
	 * item XML.
	 */
	public void mergeDocuments(Document modifyXml, Document dstDocument, ArrayList<ShareSettings> records) {
	// Merge modifyXml into dstDocument, and logging down changeItems
	
	boolean found = false;
	List items = modifyXml.selectNodes("/share/item");
	Iterator it = items.iterator();
	// The destination list is taken once, before the loop, so items appended in this call are not
	// matched by later entries, and removed ones stay in the list.
	List items2 = dstDocument.selectNodes("/share/item");

	while (it.hasNext()){    
	    Element node = (Element) it.next();    

	    Element actionElement = (Element) node.element("action");
	    String annotName = ((Element) node.elements().get(1)).attributeValue("name");

		found = false;
		Iterator it2 = items2.iterator();
		
		while (it2.hasNext() && !found) {
		    Element p = (Element) it2.next();
		    String guid = ((Element)p.elements().get(0)).attributeValue("name");

			if (annotName.equals(guid)) {
				found = true;
				if ("edit".equals(actionElement.getText())) {

					// The old element is removed before the copy is added, keeping the replacement
					// at index 0 when it was the item's only child.
					p.remove((Element) p.elements().get(0));
					p.add(((Element) node.elements().get(1)).createCopy());
					
					counters.editCount ++;

					if (records != null) {
	    			    ShareSettings ret = new ShareSettings();
					    ret.owner = new AnnotRecord();
					    ret.owner.action = "edit";
					    ret.author = ((Element)p.elements().get(0)).attributeValue("name");
		    		    ret.path = p.asXML();
					    records.add(ret);
					}

				}
				else if ("del".equals(actionElement.getText())) {
					
					if (records != null) {

						ShareSettings ret = new ShareSettings();
					    ret.owner = new AnnotRecord();
					    ret.owner.action = "del";
					    ret.author = ((Element)p.elements().get(0)).attributeValue("name");
		    		    ret.path = p.asXML();
					    records.add(ret);
					}

					counters.deleteCount ++;

			        dstDocument.getRootElement().remove(p);
				}
			}   
		}

		if (!found) {

			if (!"del".equals(actionElement.getText())) {	
				Element item = dstDocument.getRootElement().addElement("item");				
				item.add(((Element) node.elements().get(1)).createCopy());
				counters.addCount ++;

				if (records != null) {
					ShareSettings ret = new ShareSettings();
					ret.owner = new AnnotRecord();
					ret.owner.action = "add";
					ret.author =((Element)item.elements().get(0)).attributeValue("name");
					ret.path = item.asXML();
					records.add(ret);
				}
				
			}
		}
	}

	}

	
    /**
     * Builds one summary that treats every remote item as an add for email, with the given build
     * time as its subtitle. Items whose typed element, read at child index 0, has no date
     * attribute are left out but still counted in itemCount.
     */
    private void collectAllItems(List<ReviewSummary> items, Document fromXml, String email, Date lastBuildServerModDate) {

	ReviewSummary summary = new ReviewSummary();
	summary.title = email;				
	summary.subtitle = compactDateFormat.format(lastBuildServerModDate);
	summary.items = new ArrayList<ShareSettings>();
	List smbitems = fromXml.selectNodes("/share/item");

	Iterator it = smbitems.iterator();


	while (it.hasNext()) {
	    itemCount ++;
	    Element node = (Element)it.next();
	    Element annot = (Element) node.elements().get(0);

	    ShareSettings ri = new ShareSettings();
	    ri.author = annot.attributeValue("name");
	    ri.summary = annot.attributeValue("date");
	    ri.url = annot.attributeValue("page");
	    AnnotRecord rec = new AnnotRecord();

	    rec.action = "add";
	    fillAnnotFromElement(rec, annot);					

	    if (rec.modifiedDate != null){

	    	ri.owner = rec;
	    	summary.items.add(ri);

	    }
	    		

	}

	items.add(summary);	
    }

    public void syncDeadlineFromXml(Document mergedDocument){
	
	// Anything other than "False", ignoring case, counts as admin, including a missing node that
	// reads as "". Only admins copy the document deadline into preferences.
	boolean isAdmin = getNodeText(mergedDocument, "/share/reviewInfo/reviewer/isAdmin").equalsIgnoreCase("False") ? false : true;
	if (!isAdmin) {
		return;
	}
	String deadDate = getNodeText(mergedDocument, "/share/reviewInfo/reviewer/deadline");
	AppLog.debug("syncdev", "***** deadline from xml : " + deadDate);
    AppCore.getInstance().getPreferences().setSetting("ShareReviewModule", "DocInfo_deadDate",deadDate);
    }

    /**
     * Overwrites the same preference key that parseReviewData and syncDeadlineFromXml write.
     */
    public void saveDocDeadlinePref(String deadlineDate){
	AppCore.getInstance().getPreferences().setSetting("ShareReviewModule", "DocInfo_deadDate", deadlineDate);
    }

    /**
     * Reads the build time of the first SyncData only, whatever its author. Returns null when
     * there is none or it does not parse in compact format.
     */
    public Date parseLastBuildDate(Document localDoc) {
	Date d = null;
	try {
	    List items = localDoc.selectNodes("/LastSyncData/SyncData");
	    Iterator it = items.iterator();
	    if (!it.hasNext()) {
		return null;
	    }
	    Element e = (Element) it.next();
	    String lastBuildDate = e.element("lastBuildDate").getText(); 
	    d = compactDateFormat.parse(lastBuildDate);
	}
	catch (ParseException ex) {
	    ex.printStackTrace();
	}

	return d;
    }

    public String getUpdateTime(Document doc){
		AppLog.debug("syncdev", "############ 9 ##############");
	// dom4j's elementText gives null when the root has no UpdateTime child.
	String updateTime = doc.getRootElement().elementText("UpdateTime");	
	AppLog.debug("syncdev", "======== get lastBuildDate: " + updateTime);
	return updateTime;
    }

    /**
     * A null time is ignored; otherwise UpdateTime is created or overwritten.
     */
    public void setUpdateTime(Document doc, String timeString){
	AppLog.debug("syncdev", "############ 12 ##############");
	if (timeString == null){
	    return;
	}
	 Element updateElement = doc.getRootElement().element("UpdateTime");
	 if (updateElement == null){
	     doc.getRootElement().addElement("UpdateTime").setText(timeString);
	 }else{
	     updateElement.setText(timeString);
	 }
    }

    /**
     * Turns one server entry into a record. A title of "1" marks a deletion entry: its page comes
     * from index 2 of its mapData list and no XML is parsed. Other entries parse path as a typed
     * element and stamp the user and server times onto it before reading it. Local entries become
     * del or add; remote ones become edit when the name is already in mapData and add otherwise. A
     * StrikeOut reply has shouldNotify cleared.
     */
    public AnnotRecord convertToSyncItem(boolean local, ShareSettings record, Map<String, List<String>> mapData) {

    	AppLog.debug("syncdev", "############ 10 ##############");
    	AnnotRecord syncRecord = new AnnotRecord();
    	if ("1".equals(record.title)) {
    	    List<String> ii = mapData.get(record.author);
    	    if (ii != null) {
    	        // Index 2 is the third value on a line of the STP map file; for example "n1:a,b,3"
    	        // gives page "3".
    	        syncRecord.page = ii.get(2);
    	        syncRecord.name = record.author;
    	        syncRecord.userId = record.tag;
    	        syncRecord.serverTimeMod = record.reference;
    	    }
    	}
    	else {

    		try{
			Document doc = parseXmlText(record.path);
			Element annot = doc.getRootElement();
			annot.addAttribute("cUserID", record.tag);
			annot.addAttribute("serverTime", record.serverTime);
			annot.addAttribute("serverTimeMod", record.reference);
			// Parse failures are logged and leave the record partly filled, but the action is
			// still set below.
			fillAnnotFromElement(syncRecord, annot);
    		}
   		catch (Exception e5) {
            	   LogUtil.log("Exception", "报错啦1！！！" + getClass() + e5.getMessage());
        		e5.printStackTrace();
   		}
    }
    if (local) {
	if ("1".equals(record.title)) {
	    //delete
	    syncRecord.action = "del";
	}
	else {
	    syncRecord.action = "add";
	}
    }
    else {
	if (!"1".equals(record.title)) {
	    if (mapData.containsKey(record.author)) {
		syncRecord.action = "edit";
	    }
	    else {
	    	syncRecord.action = "add";
	    }
	}
	else {
	    syncRecord.action = "add";                                  
	}
    }
    if (syncRecord.type.equals("StrikeOut") && (syncRecord.parentName != null && syncRecord.parentName.length() > 0)){
	syncRecord.shouldNotify = false;
    }
    return syncRecord;
}

    /**
     * Splits server entries into add, edit and remove lists. Pinned entries are skipped, as are
     * deletion entries whose name has no mapData entry and other entries with no path. Locally,
     * "1" entries are removals and the rest adds; remotely, names already in mapData are fixes.
     * Any exception stops the loop, and entries sorted before it stay in their lists.
     */
    public void classifyItems(boolean local, ArrayList<ShareSettings> list, ArrayList<AnnotRecord> addList, ArrayList<AnnotRecord> fixList, ArrayList<AnnotRecord> removeList, Map<String, List<String>> mapData) {
		AppLog.debug("syncdev", "############ 11 ##############");

    	try{
    	for (ShareSettings item : list) {

		if (item.pinned) {
		    continue;
		}
		AnnotRecord syncRecord = new AnnotRecord();
		
		AppLog.debug("bv", "getFromServer ST : " + item.author + " === " + item.serverTime);
		
		if ("1".equals(item.title)) {
		    List<String> ii = mapData.get(item.author);
		    if (ii == null) {
			continue;
		    }
		    syncRecord.page = ii.get(2);
		    syncRecord.name = item.author;
		    syncRecord.userId = item.tag;
		}
		else {
		    if (item.path == null || AppUtil.isEmpty(item.path)) {
			continue;
		    }
		    Document doc = parseXmlText(item.path);
		    Element annot = doc.getRootElement();
		    annot.addAttribute("cUserID", item.tag);
		    annot.addAttribute("serverTime", item.serverTime);
		    fillAnnotFromElement(syncRecord, annot);
		}
		if (local) {
		    if ("1".equals(item.title)) {
			//delete
			removeList.add(syncRecord);
		    }
		    else {
			addList.add(syncRecord);
		    }
		}
		else {
		    if (!"1".equals(item.title)){                    
			if (mapData.containsKey(item.author)) {
			    fixList.add(syncRecord);
			}
			else {
			    addList.add(syncRecord);
			}
		    }
		    else {
				removeList.add(syncRecord);                                  
		    }
		}
		
	    }
	    }catch (Exception e5) {
                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e5.getMessage());
		e5.printStackTrace();
	    }
	
    }

    /**
     * Builds a summary of what changed on the server for email since the last sync. If the stored
     * build time is earlier than the share document's, or local is set, each stored item is
     * matched by guid. A newer remote copy, or any copy when local, is listed as an edit; a
     * missing one is listed without a record, which collectSyncChanges treats as a server
     * deletion. Remote names not stored are listed as adds. Date parse failures propagate as
     * ParseException.
     */
    public void collectModifiedItems(boolean local, List<ReviewSummary> items, Document lastSmbDocument, String email,Document lastSyncDoc) throws ParseException {

	List smbitems = lastSmbDocument.selectNodes("/share/item");


	List items2 = lastSyncDoc.selectNodes("/LastSyncData/SyncData");
	Iterator p = items2.iterator();


	// The remote build time is stored with an optional "D:" prefix, which is removed before
	// parsing.
	Date subSmbLastBuildDate = compactDateFormat.parse(getNodeText(lastSmbDocument, "/share/lastBuildDate").replace("D:", ""));

    
	// Reset here, then raised for each remote item that counts as new.
	itemCount = 0;
	boolean firstTime = true;
	boolean found = false;

	// No SyncData at all means nothing has been synced, so every remote item is an add.
	if (!p.hasNext()){
	    AppLog.debug("syncdev", "cbug parse comments , empty file");

		//Last Sync is not exist
		collectAllItems(items, lastSmbDocument, email, subSmbLastBuildDate);
		firstTime = false;
		
	}
	
	while (p.hasNext() && !found) {

		
	    Element node2 = (Element) p.next();


	    String authorString = node2.element("author").getText();
	    if (authorString.equals(email)) {

		AppLog.debug("syncdev", "cbug parse comments --- last edit time:" + node2.element("lastBuildDate").getText());
		AppLog.debug("syncdev", "cbug parse comments --- net  edit time:" + getNodeText(lastSmbDocument, "/share/lastBuildDate"));
		
		//last edit time < net edit time  new edit
		if (compactDateFormat.parse(node2.element("lastBuildDate").getText()).before(subSmbLastBuildDate) || local){

		    ReviewSummary summary = new ReviewSummary();
		    summary.title = authorString;
		    summary.subtitle = compactDateFormat.format(subSmbLastBuildDate);
		    summary.items = new ArrayList<ShareSettings>();
			List smbitems2 = node2.selectNodes("item");
			Iterator it3 = smbitems2.iterator();

		    while (it3.hasNext()){

			Element item = (Element)it3.next();
			
			String guid = item.elementText("guid");
			
			String localModDate = item.elementText("modDate").replace("D:", "");
			AppLog.debug("syncdev", String.format("cbug  Item %s -  localTime: %s", guid, localModDate));

			Date ldt = compactDateFormat.parse(localModDate);
			
			List smbitems3 = lastSmbDocument.selectNodes("/share/item");
			Iterator t2 = smbitems3.iterator();
			boolean foundGuid = false;
			while (t2.hasNext() && !foundGuid) {
			    Element e = (Element)t2.next();
		            
			    String smbModDate = ((Element) e.elements().get(0)).attributeValue("date");
			    // Remote items without a date are skipped before their name is compared, so a
			    // stored item whose only remote copy lacks a date is reported as deleted.
			    if (smbModDate == null){
				continue;
			    }
				smbModDate = smbModDate.replace("D:", "");
				AppLog.debug("syncdev", String.format("cbug  Item %s - smbTime: %s", guid, smbModDate));
			    // The variable is reused for this remote item's date; the summary subtitle was
			    // already formatted from the document build time, and the outer loop ends after
			    // this author.
			    subSmbLastBuildDate = compactDateFormat.parse(smbModDate);
			    if (guid.equals(((Element) e.elements().get(0)).attributeValue("name"))) {
				foundGuid = true;
				//server  >  target  = Fix
				if (ldt.before(subSmbLastBuildDate) || local){

				    ShareSettings ri = new ShareSettings();
				    ri.author = ((Element) e.elements().get(0)).attributeValue("name");
				    ri.summary = ((Element) e.elements().get(0)).attributeValue("date");
				    ri.url = ((Element) e.elements().get(0)).attributeValue("page");
			
				    AnnotRecord editRecord = new AnnotRecord();
				    // In local mode every matched item is listed, but shouldNotify is true only
				    // when the remote copy is actually newer, so last-sync dates move only for
				    // real changes.
				    if (local){
					if (ldt.before(subSmbLastBuildDate)){
					    editRecord.shouldNotify = true;
					}else{
					    editRecord.shouldNotify = false;
					}
				    }
				    editRecord.action = "edit";
				    fillAnnotFromElement(editRecord, (Element) e.elements().get(0));                                  
				    ri.owner = editRecord;

				    summary.items.add(ri);
				    
				}
			    }
			    
			    
			}
		
			//相互对比，如果在smb里面找不到，则是被删除了
		       if (!foundGuid) {

		    ShareSettings ri = new ShareSettings();
		    ri.author = item.elementText("guid");
		    ri.summary = item.elementText("modDate");
		    ri.url = item.elementText("page");

		    summary.items.add(ri);

			}
		       
	    }

		    //smb里面有而本地没有的，是新添加的
		    for (Iterator it2 = smbitems.iterator(); it2.hasNext();) {
		    		
					    Element e = (Element) it2.next();
	    				e = (Element) e.elements().get(0);
	    			    List smbitems4 = node2.selectNodes("item");
	    			    for (Iterator t2 = smbitems4.iterator(); t2.hasNext(); ) {
	    			    	Element eitem = (Element)t2.next();
	    					if (eitem.elementText("guid").equals(e.attribute("name").getText())) {
	    					// found is reused here to mean the remote name is already stored, and
	    					// it is reset after each remote item.
	    					found = true;
		    				break;
	    				}
				 }
	    				   
       			if (!found) {

       			itemCount ++;

       			ShareSettings ri = new ShareSettings();
				ri.author = e.attributeValue("name");
				ri.summary = e.attributeValue("date");
				ri.url = e.attributeValue("page");

				AnnotRecord addRecord = new AnnotRecord();
				addRecord.action = "add";
					    					
				fillAnnotFromElement(addRecord, e);					
				if (addRecord.modifiedDate != null){

					ri.owner = addRecord;
					summary.items.add(ri);
					
				}
		    			    
				}

					
				found = false;
		    }
	    			    	
		items.add(summary);

		// Setting found ends the author loop and keeps the fallback below from treating the author
		// as new.
		found = true;
		}
		else {
		    // The author is up to date and local is not set, so no summary is added.
		    found = true;
		}
	    }		
	   
	}
	
	// SyncData existed but none for this author, so all remote items are treated as adds for them.
	if (!found && firstTime) {
	    AppLog.debug("syncdev", "cbug parse comments , new user data");
	    collectAllItems(items, lastSmbDocument, email, subSmbLastBuildDate);
	}

    
    }

    /**
     * The extra slashes are kept by the path string, and file APIs read them as one.
     */
    public String getLocalSyncPath(String parentPath) {
	return rootPath + "/LocalSyncData//" + parentPath;
    }

    public String getRootPath() {
	return rootPath;
    }

    /**
     * Copies a typed XML element into record fields. The type is the element's own name, the flags
     * are normalized through parseFlags and stored as text, and contents defaults to "" when
     * absent. The user and server time fields are set only when their attributes exist, so values
     * a caller already put in the record survive. Child elements fill vertices, strokes, style,
     * rich-text style, appearance and hex data.
     */
    private void fillAnnotFromElement(AnnotRecord ir, Element annot) {

	ir.type = annot.getName();
        ir.subject = annot.attributeValue("subject");
	if (ir.type == null) {
	    ir.type = "";
	}
	ir.name = annot.attributeValue("name");
	ir.modifiedDate = annot.attributeValue("date");
	ir.creationDate = annot.attributeValue("creationdate");
	ir.flags = String.valueOf(converter.parseFlags(annot.attributeValue("flags")));
	ir.page = annot.attributeValue("page");
	ir.color = annot.attributeValue("color");
	ir.opacity = annot.attributeValue("opacity");
	ir.title = annot.attributeValue("title");
	ir.rect = annot.attributeValue("rect");
	ir.coords = annot.attributeValue("coords");
	ir.icon = annot.attributeValue("icon");
	ir.file = annot.attributeValue("file");
        ir.size = annot.attributeValue("size");
	ir.creation = annot.attributeValue("creation");
	ir.modification = annot.attributeValue("modification");
	ir.replyType = annot.attributeValue("replyType");
	ir.parentName = annot.attributeValue("inreplyto");
	ir.style = annot.attributeValue("style");
	ir.width = annot.attributeValue("width");
	ir.dashes = annot.attributeValue("dashes");
	ir.end = annot.attributeValue("end");
	ir.head = annot.attributeValue("head");
	ir.start = annot.attributeValue("start");
	ir.tail = annot.attributeValue("tail");
	ir.caption = annot.attributeValue("caption");
	ir.intent = annot.attributeValue("intent");
	ir.callout = annot.attributeValue("callout");
	ir.fringe = annot.attributeValue("fringe");
	ir.rotation = annot.attributeValue("rotation");
	ir.interiorColor = annot.attributeValue("interior-color");
        // The attribute name read here is "instensity", so only that spelling fills intensity.
        ir.intensity = annot.attributeValue("instensity");
	if (annot.attributeValue("cUserID") != null){
	    ir.userId = annot.attributeValue("cUserID");
	}
	if (annot.attributeValue("serverTime") != null){
	    ir.serverTime = annot.attributeValue("serverTime");
	}
	if (annot.attributeValue("serverTimeMod") != null){
	    ir.serverTimeMod = annot.attributeValue("serverTimeMod");
	}

	Element contentsElement = annot.element("contents");
	if (contentsElement != null) {
	    ir.contents = contentsElement.getText();
	}
	else {
	    ir.contents = "";
	}
	Element verticesElement = annot.element("vertices");
	if (verticesElement != null) {
	    ir.vertices = verticesElement.getText();
	}

	Element inkListElement = annot.element("inklist");

	if (inkListElement != null) {
	    ir.inkList = new ArrayList<String>();
	    List<Element> gestures = inkListElement.elements("gesture");
	    for (Element e : gestures) {
		ir.inkList.add(e.getText());
	    }
	}

	Element defaultStyleElement = annot.element("defaultstyle");
	if (defaultStyleElement != null) {
	    ir.defaultStyle = defaultStyleElement.getText();
	}
	
	//如果有element
	Element richTextElement = annot.element("contents-richtext");
	// When a contents-richtext element exists, it must contain body and p, since those are
	// dereferenced without checks.
	if (richTextElement != null) {
	    Element body = richTextElement.element("body");
	    Element p = body.element("p");
	    Element span = p.element("span");
	    if (span != null) {
		ir.richTextStyle = span.attributeValue("style");
	    }
	}

	//处理图章和fileAttachment
	Element appearanceElement = annot.element("appearance");
	if (appearanceElement != null) {
	    ir.appearance = appearanceElement.getText();
	}

	Element dataElement = annot.element("data");
	if (dataElement != null) {
	    ir.data = dataElement.getText();
	}
    }

    public void setReviewTitle(Document localSyncDoc, String title){
	setNodeText(localSyncDoc, "/share/reviewInfo/reviewer/title", title);
    }

    /**
     * Lists the records to apply from a reviewer's share document, labelling every typed element
     * with cUserId first. When there are other reviewers, queued entries of the last-sync document
     * decide: a queued edit by the same title becomes an edit record, one by another title is
     * removed from the document, and any queued entry of the name suppresses the plain add. Then
     * queued adds with the same title are listed, and others are removed. Each element must
     * already have a cUserID attribute.
     */
    public void mergeReviewItems(String cUserId, String title, Document xmlDoc, ArrayList<AnnotRecord> records, int numReviewers, Document lastSyncDocument, CloudFileManager listener) {

	Iterator it = xmlDoc.selectNodes("/share/item").iterator();
	
	// The lock is the CloudFileManager passed in, shared with the other sync methods so the
	// last-sync document is not changed concurrently.
	synchronized (listener) {

			while (it.hasNext()) {
			 	boolean found = false;
				List<Element> xmlItem = ((Element) it.next()).elements();
				//item中的第一个东西
				Element annot = xmlItem.get(0);	

				annot.attribute("cUserID").setText(cUserId);
	
				AnnotRecord record = new AnnotRecord();
				record.action = "add";
				fillAnnotFromElement(record, annot);

				
				if (numReviewers > 0) {      //name equal
				
				
				    	List items2 = lastSyncDocument.selectNodes("/share/item");
				    	Iterator it2 = items2.iterator();

					while (it2.hasNext() && !found) {
					    Element node2 = (Element) it2.next();	

					    Element actionElement = (Element) node2.element("action");
					    Element guidElement = (Element) node2.elements().get(1);

					    String guid = guidElement.attributeValue("name");
					    if (record.name.equals(guid)) {

			                    found = true;
			                    if ("edit".equals(actionElement.getText())) {
	
                                                if (guidElement.attributeValue("title").equals(title)){
                                                    AnnotRecord newRecord = new AnnotRecord();
                                                    newRecord.action = "edit";
                                                    fillAnnotFromElement(newRecord, guidElement);
                                                    records.add(newRecord);
                                                }
                                                else{
                                                    lastSyncDocument.getRootElement().remove(node2);
                                                }
	
			                    }
			               
					    }
				    
					}
	
				}

				if (found) {
					continue;
				}
				
				//add
				records.add(record);
	     	 }
			

			if (numReviewers > 0) {

			
			    Iterator it2 = lastSyncDocument.selectNodes("/share/item").iterator();
    			    while (it2.hasNext()) {
			    	Element node2 = (Element) it2.next();
			    	Element actionElement = (Element) node2.element("action");
				Element guidElement = (Element) node2.elements().get(1);
			        if ("add".equals(actionElement.getText())) {
				    if (guidElement.attributeValue("title").equals(title)){
					AnnotRecord newRecord = new AnnotRecord();
					newRecord.action = "add";
					fillAnnotFromElement(newRecord, guidElement);
					records.add(newRecord);
				    }
				    else{
					lastSyncDocument.getRootElement().remove(node2);
				    }

				}
			    }
		

	    	}

	}	
    }

    /**
     * Copies the reviewer id, title and email saved in preferences into the reviewer nodes, using
     * "" for unset values; missing nodes are skipped.
     */
    public void fillReviewerInfo(Document finalDoc) {
	String reviewerID = AppCore.getInstance().getPreferences().getSetting("ShareReviewModule", "ReviewerID", "");
	String reviewerTitle = AppCore.getInstance().getPreferences().getSetting("ShareReviewModule", "ReviewTitle", "");
        String reviewerEmail = AppCore.getInstance().getPreferences().getSetting("ShareReviewModule", "ReviewEmail", "");
	setNodeText(finalDoc, "/share/reviewInfo/reviewer/email", reviewerEmail);	
	setNodeText(finalDoc, "/share/reviewInfo/reviewer/displayName", reviewerID);	
	setNodeText(finalDoc, "/share/reviewInfo/reviewer/title", reviewerTitle);
    }

    /**
     * Refills entries from CollabSyncData.xml, leaving the list empty when the file is missing.
     * The file name is the text between the last "/" and the last ".", such as "report" from
     * "/a/report.pdf". One type gives state 2, another 3, and all others 1. An exception, such as
     * a path without ".", is logged and ends the loop, keeping the entries read so far.
     */
    public void loadCollabEntries(ArrayList<ReviewEntry> entries){
	entries.clear();
	try {
	    File xmlFile = new File(rootPath + "/CollabSyncData.xml");
	    if (!xmlFile.exists()) {
		return;
	    }

	    FileInputStream fis = new FileInputStream(xmlFile);		
	    Document doc = readXml(fis);
	    if (doc != null) {
		List items = doc.selectNodes("/CollabSyncData/SyncData");
		for (Iterator i = items.iterator(); i.hasNext(); ) {

		    Element e = (Element) i.next();
		    ReviewEntry reviewEntry = new ReviewEntry();
		    reviewEntry.filePath = e.elementText("pathName");
		    reviewEntry.fileName = reviewEntry.filePath.substring(reviewEntry.filePath.lastIndexOf('/') + 1, reviewEntry.filePath.lastIndexOf('.'));
		    if ("EmailReview".equals(e.elementText("type"))) {
			reviewEntry.state = 2;
		    }
		    else if ("ZalteroCloud".equals(e.elementText("type"))) {
			reviewEntry.state = 3;
		    }
		    else {
			reviewEntry.state = 1;
		    }
		    reviewEntry.docId = e.elementText("reviewID");
		    entries.add(reviewEntry);
		}
	    }

	}catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
	    e.printStackTrace();
	}
    }

    /**
     * Creates the reviewer table with all VARCHAR columns on first use. If the table exists but
     * lacks reviewID, the column is added so queries by reviewID work on tables made without it.
     */
    private void ensureDatabaseTable() {
    DatabaseHelper dbHelper = AppCore.getInstance().getDatabaseHelper();
	    if (!dbHelper.hasTable("ShareReviewModule")) {
		
		ArrayList<DatabaseHelper.DbColumn> columnList = new ArrayList<DatabaseHelper.DbColumn>();
		DatabaseHelper.DbColumn id = new DatabaseHelper.DbColumn("docName", "VARCHAR");
		DatabaseHelper.DbColumn email = new DatabaseHelper.DbColumn("email", "VARCHAR");
		
		DatabaseHelper.DbColumn reviewID = new DatabaseHelper.DbColumn("reviewID", "VARCHAR");
		DatabaseHelper.DbColumn name = new DatabaseHelper.DbColumn("name", "VARCHAR");
		DatabaseHelper.DbColumn jobTitle = new DatabaseHelper.DbColumn("jobTitle", "VARCHAR");
		DatabaseHelper.DbColumn type = new DatabaseHelper.DbColumn("type", "VARCHAR");
		DatabaseHelper.DbColumn count = new DatabaseHelper.DbColumn("count", "VARCHAR");
		
		columnList.add(id);
		columnList.add(email);
		columnList.add(reviewID);
		columnList.add(name);
		columnList.add(jobTitle);
		columnList.add(type);
		columnList.add(count);
		dbHelper.createTable("ShareReviewModule", columnList);

	    }else{ //有了需要看一下有没有reviewID
		if (!dbHelper.hasColumn("ShareReviewModule", "reviewID")){

		    String reviews = "alter table ShareReviewModule add reviewID varchar(36)";
		    dbHelper.getWritableDb().execSQL(reviews);
		}
	    }
    }

    /**
     * Static caches shared by every instance, filled by setCachedLists.
     */
    private static ArrayList<String> reviewStrings = new ArrayList<String>();
    private static ArrayList<ReviewerInfo> reviewEntries = new ArrayList<ReviewerInfo>();
    
    /**
     * Clears the caches before copying. Passing the lists returned by getCachedStrings or
     * getCachedReviews back in would empty them first, leaving the caches empty.
     */
    public static void setCachedLists(ArrayList<String> strings, ArrayList<ReviewerInfo> entries){
	reviewStrings.clear();
	reviewEntries.clear();
	reviewStrings.addAll(strings);
	reviewEntries.addAll(entries);
    }

    public static ArrayList<String> getCachedStrings(){
	return reviewStrings;
    }
    public static ArrayList<ReviewerInfo> getCachedReviews() {
	return reviewEntries;
    }			

    /**
     * Appends five strings for each collab entry with this id to the caller's list: name without
     * extension, path, sent date, deadline and workstate. It then loads the reviewers from the
     * database and caches both lists. A missing CollabSyncData.xml is printed and skipped, and the
     * database lookup still runs.
     */
    public ArrayList<ReviewerInfo> getReviewInfo(String reviewFilePath, String reviewID, ArrayList<String> reviewStrings) {
	ensureDatabaseTable();
	try {
	    File xmlFile = new File(rootPath + "/CollabSyncData.xml");
	    FileInputStream fis = new FileInputStream(xmlFile);		
	    Document doc = readXml(fis);
	    
	    List items = doc.selectNodes("/CollabSyncData/SyncData");

	    for (Iterator it = items.iterator(); it.hasNext(); ) {

		Element e = (Element) it.next();
		if (e.element("reviewID").getText().equals(reviewID)){
		    String docName = reviewFilePath.substring(reviewFilePath.lastIndexOf('/') + 1, reviewFilePath.lastIndexOf('.'));
		    reviewStrings.add(docName);
		    reviewStrings.add(reviewFilePath);
		    reviewStrings.add(e.elementText("sentDate"));
		    reviewStrings.add(e.elementText("deadDate"));
		    reviewStrings.add(e.elementText("workstate"));
		}
	    }

	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	}
	
	String name = reviewFilePath.substring(reviewFilePath.lastIndexOf('/') + 1,reviewFilePath.length());

	ArrayList<ReviewerInfo> entries = queryReviewsFromDb(name,reviewID);
	setCachedLists(reviewStrings, entries);
	return entries;
    }
    
    /**
     * Looks up reviewer rows by reviewID first and, only if none match, by the older
     * "<name>_<reviewID>" docName key.
     */
    private ArrayList<ReviewerInfo> queryReviewsFromDb(String name, String reviewID) {
	ArrayList<ReviewerInfo> reviewEntries = new ArrayList<ReviewerInfo>();
	String[] whereId = new String[]{reviewID};
	Cursor c= AppCore.getInstance().getDatabaseHelper().query("ShareReviewModule", null, "reviewID=?", whereId, null, null, null);

	if (c!=null) {
	    while (c.moveToNext()) {
		ReviewerInfo reviewEntry = cursorToReview(c);
		reviewEntries.add(reviewEntry);
	    }
	    // fall back to rows keyed by document name
	    if (reviewEntries.size() ==0){
		String[] where = new String[] {name+"_"+reviewID};
		c = AppCore.getInstance().getDatabaseHelper().query("ShareReviewModule", null, "docName=?",where, null, null, null);
		if (c !=null){
		    while (c.moveToNext()){
			ReviewerInfo reviewEntry = cursorToReview(c);
			reviewEntries.add(reviewEntry);
		    }
		}
	    }
	}
	return reviewEntries;
    }

    /**
     * The type column is read as publisher when it equals "true", ignoring case, and the count
     * column as history text.
     */
    private ReviewerInfo cursorToReview(Cursor c) {

	ReviewerInfo nextReviewer = new ReviewerInfo();
	nextReviewer.email = c.getString(c.getColumnIndex("email"));
	nextReviewer.name = c.getString(c.getColumnIndex("name"));
	nextReviewer.duty = c.getString(c.getColumnIndex("jobTitle"));
	if (c.getString(c.getColumnIndex("type")).equalsIgnoreCase("true")){
	    nextReviewer.isPublisher = true;
	}else{
	    nextReviewer.isPublisher = false;
	}
	nextReviewer.history = c.getString(c.getColumnIndex("count"));

	return nextReviewer;
    }
    
    /**
     * Builds the participant list for one review from its collab entry: the initiator first as
     * publisher, then each invitee. It fills reviewStrings in the same five-slot order as
     * getReviewInfo, with "" in the deadline slot, stops at the first match and caches both lists.
     */
    public ArrayList<ReviewerInfo> getReviewDetails(String reviewID, ArrayList<String> reviewStrings) {
        ArrayList<ReviewerInfo> details = new ArrayList<ReviewerInfo>();

		try {
		    File xmlFile = new File(rootPath + "/CollabSyncData.xml");
		    FileInputStream fis = new FileInputStream(xmlFile);		
		    Document doc = readXml(fis);
		    
		    if (doc != null) {
			List items = doc.selectNodes("/CollabSyncData/SyncData");

			for (Iterator i = items.iterator(); i.hasNext(); ) {

			    Element e = (Element) i.next();
			    if (reviewID.equals(e.elementText("reviewID"))){
				//review Details   pramaters  from  &   to
				ReviewerInfo info = new ReviewerInfo();
				info.email = e.elementText("from");
				info.isPublisher = true;
				details.add(info);
				String to = e.elementText("to");
				if (to != null && to.length() >0){
				    int start = 0;
				    int last = to.indexOf(';', start);
				    // Splits the invitees on ";": "a;b;c" gives a, b and c, and a trailing ";"
				    // adds an empty last address. The loop needs last > 0, so a ";" at index 0
				    // stops splitting and the whole text becomes one address.
				    while (last > 0){
					String address = to.substring(start,last);
					info = new ReviewerInfo();
					info.isPublisher = false;
					info.email = address;
					details.add(info);
					start = last+1;
					last = to.indexOf(';', start);
				    }
				    String address = to.substring(start ,to.length());
				    info = new ReviewerInfo();
				    info.isPublisher = false;
				    info.email = address;
				    details.add(info);
				}
				String pathName = e.elementText("pathName");

				reviewStrings.add(pathName.substring(pathName.lastIndexOf('/') + 1, pathName.lastIndexOf('.')));
				reviewStrings.add(pathName);
				reviewStrings.add(e.elementText("sentDate"));
				reviewStrings.add("");
				reviewStrings.add(e.elementText("workstate"));
				break;
			    }
			}
		    }

		} catch (FileNotFoundException e) {
		    e.printStackTrace();
		}
		setCachedLists(reviewStrings, details);
		return details;
    }		

    /**
     * Removes the collab entries whose pathName matches each given path and moves every later
     * entry's index down by one. For indexes 0, 1 and 2, removing the second leaves 0 and 1. The
     * file is always rewritten afterwards.
     */
    public void removeCollabEntries(ArrayList<String> entries) {

	try {
	    File xmlFile = new File(rootPath + "/CollabSyncData.xml");
	    FileInputStream fis = new FileInputStream(xmlFile);		
	    Document doc = readXml(fis);
	    if (doc != null) {
		// The list is taken once, so later passes still visit removed elements, and any element
		// after a match is decremented again.
		List items = doc.selectNodes("/CollabSyncData/SyncData");

		
		for (String entry : entries) {
		    boolean found = false;
		    for (Iterator i = items.iterator(); i.hasNext(); ) {

			Element e = (Element) i.next();
			if (found) {
			    int index = Integer.valueOf(e.elementText("index"));
			    e.element("index").setText(String.valueOf(index - 1));
			}
			if (entry.equals(e.elementText("pathName"))) {
			    doc.getRootElement().remove(e);
			    found = true;
			}
		    }
		}

	    }
	    
	    saveXml(xmlFile, doc);

	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	}
	
    }

    public String getDocumentReviewTable(){
	return tableNames.documentReviewTable;
    }

    /**
     * Fetches the server settings JSON as raw text, without unwrapping ret or data.
     */
    public String getSettingInfoUrl(){

	return httpClient.fetch(AppConfig.getCloudReviewUrl() + "/cloudreading/get_setting_info/v3.3", null);

    }
    /**
     * Posts the address to the guest-login URL and returns the data field when ret is "0", "" for
     * other ret values, and an empty response unchanged. If the response is not JSON, the raw text
     * is returned.
     */
    public String getSettingInfoByEmail(String email) {
		JSONObject obj = new JSONObject();
		String TicketData = "";
		try {
		    	
		    obj.put("email",email);  
		    TicketData = httpClient.post(urls.guestLoginUrl, null, obj.toString());
                    if (AppUtil.isEmpty(TicketData)){
			return TicketData;
		    }
		    JSONObject json = new JSONObject(TicketData);
		    if ("0".equals(json.getString("ret")))
			TicketData = json.getString("data"); 
		    else 
			TicketData = "";
		}catch (JSONException e1) {
		    e1.printStackTrace();
		}
		return TicketData;
    }

    /**
     * Returns the data field when ret is "0" and otherwise the whole response unchanged, so
     * callers must be able to tell data from an error body.
     */
    public String requestReviewData(String accessToken, String reviewID) {
	String returnData = httpClient.fetch(urls.sendReviewDataUrl + reviewID + "/reviewData", "?access_token=" + accessToken);

	if (AppUtil.isEmpty(returnData)){
	    return returnData;
	}
	try {
	    JSONObject json = new JSONObject(returnData);
	    if ("0".equals(json.getString("ret")))
		returnData = json.getString("data");
	} catch (JSONException e) {
		e.printStackTrace();
	}	
        return returnData;
    }

    /**
     * The server expects the last build time in whole seconds, and null becomes 0; for example
     * 1500 ms is sent as 1.
     */
    public String requestReviewList(String accessToken, String reviewID, Date lastBuildTime) {
	
	String parameters = "";
	long timeinS = 0;
	if (lastBuildTime != null) {
	    timeinS = lastBuildTime.getTime() / 1000;
	}
      	parameters = "?reviewId=" + reviewID + "&access_token=" + accessToken +"&lastBuildDate=" + timeinS;
	String responseList = httpClient.fetch(urls.getReviewListUrl, parameters);
       
	if (AppUtil.isEmpty(responseList)){
	    return responseList;
	}
	try {
	    JSONObject json = new JSONObject(responseList);
	    if ("0".equals(json.getString("ret")))
		responseList = json.getString("data");
	    
	} catch (JSONException e) {
		e.printStackTrace();
	}	
	return responseList;
    }
    
	/**
	 * Sends the review header fields as JSON. Returns true only when the server answers ret "0";
	 * an empty reply or any exception gives false.
	 */
	public boolean postReviewInfo(String accessToken, ReviewSessionParams info) {
	boolean returnOperation = false;
	try {	
		JSONObject obj = new JSONObject();
	    obj.put("reviewId", info.reviewKey);
		obj.put("addedCc", info.ccList);
		obj.put("addedTo", info.inviteeList);
	    obj.put("deadline",info.deadline);
	    obj.put("displayName",info.reviewerId);
	    obj.put("email",info.reviewerEmail);
	    obj.put("initiator",info.currentEmail);
	    obj.put("isAdmin",info.isInitiator);
	    obj.put("versionInfo",info.clientVersion);
		String returnMsg  = httpClient.post(urls.addReviewInfoUrl, "access_token=" + accessToken, obj.toString());
		if (AppUtil.isEmpty(returnMsg))
			return returnOperation;

		JSONObject json = new JSONObject(returnMsg);
		if ("0".equals(json.getString("ret")))
			returnOperation = true;
		
	}catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
	    e.printStackTrace();
	}
	
	return returnOperation;
    }

    /**
     * Unwraps twice: data from the response, then its item field. It returns "" for an empty reply
     * or non-zero ret, and a data value of "null" unchanged. A JSON error after the first unwrap
     * returns the data string.
     */
    public String getNotation(String accessToken, String reviewID, String annotName) {
		//"GET /:reviewId/notation/:notationName"
		String returnResult = "";

	    String url = urls.reviewUrl + reviewID + "/notation/" + annotName;
	    String response = httpClient.fetch(url, "?access_token=" + accessToken);

		try{

	    	if (AppUtil.isEmpty(response)){
		    return "";
		}

			JSONObject json = new JSONObject(response);
			if ("0".equals(json.getString("ret"))){
				returnResult = json.getString("data");
			}else{
				return returnResult;
			}
			if (returnResult == null || "null".equals(returnResult))
			 	return returnResult;
			

			JSONObject dataJson = new JSONObject(returnResult);

			returnResult = dataJson.getString("item");
			
		}catch(JSONException e1){
			e1.printStackTrace();
		}
		return returnResult;
    }

    /**
     * author carries the annotation name and path its item XML. Returns true only for ret "0".
     */
    public boolean addNotation(String accessToken, String reviewID, ShareSettings item) {
	String annotName = item.author;
		String reviewXml = item.path;

		boolean returnOperation = false;
		try{

			JSONObject obj = new JSONObject();

			//generate the JSON String
			obj.put("name", annotName);
			obj.put("item", reviewXml);

                        //POST "/:reviewId/notation"
			String returnMsg = httpClient.post(urls.addAnnotUrl + reviewID + "/notation","access_token=" + accessToken, obj.toString());
		
			if (AppUtil.isEmpty(returnMsg))
		    	return returnOperation;
			JSONObject json = new JSONObject(returnMsg);

			if ("0".equals(json.getString("ret"))){
				returnOperation = true;

			}
		}catch(JSONException e){
			e.printStackTrace();
		}

		return returnOperation;
    }

    /**
     * The name appears both in the URL and in the body; postWithQuery sends the token as a query
     * parameter.
     */
    public boolean updateNotation(String accessToken, String reviewID, ShareSettings item) {
            String annotName = item.author;
            String reviewXml = item.path;

		boolean returnOperation = false;

		try{

			JSONObject obj = new JSONObject();
			obj.put("name", annotName);
			obj.put("item", reviewXml);

			String returnMsg = httpClient.postWithQuery(urls.updateAnnotUrl + reviewID + "/notation/" + annotName, "access_token=" + accessToken,obj.toString());

			if (AppUtil.isEmpty(returnMsg))
		    	return returnOperation;
			JSONObject json = new JSONObject(returnMsg);

			if ("0".equals(json.getString("ret"))){
				returnOperation = true;
			}
		}catch(JSONException e){
			e.printStackTrace();
		}

		return returnOperation;
    }

    /**
     * Only the annotation name is sent; the item XML is not.
     */
    public boolean deleteNotation(String accessToken, String reviewID, ShareSettings item) {
            
	    String annotName = item.author;
            boolean returnOperation = false;
		
		try{

			String returnMsg = httpClient.deleteWithQuery(urls.deleteAnnotUrl + reviewID + "/notation/" + annotName, "access_token=" + accessToken);

		    if (AppUtil.isEmpty(returnMsg))
		    	return returnOperation;
			JSONObject json = new JSONObject(returnMsg);

			if ("0".equals(json.getString("ret"))){
				returnOperation = true;
			}
		}catch(JSONException e){
			e.printStackTrace();
		}

		return returnOperation;
    }

    /**
     * Builds a share document from the server's review header and item XML strings. The last build
     * time becomes the latest of the given date and every item date, including items with no XML.
     * Any exception, such as a missing JSON key or bad date, is logged and leaves a partial
     * document without lastBuildDate.
     */
    public Document buildReviewXml(JSONObject jObject, ArrayList<ShareSettings> reviewItems, Date lastBuildDate){

   		Document reviewData = DocumentHelper.createDocument();
		reviewData.setXMLEncoding("utf-8"); 

	    try{

	    	Element shareElement = reviewData.addElement("share");

	    	//add the elements in share according to lastSync.xml
	        shareElement.addElement("title").addText("");
	        shareElement.addElement("link").addText("");
	        shareElement.addElement("description").addText("");
	        shareElement.addElement("generator").addText("");

		    //add reviewInfo Element
		    Element reviewInfoElement = shareElement.addElement("reviewInfo");
		    reviewInfoElement.addElement("initiator").addText(jObject.getString("initiator"));
		    reviewInfoElement.addElement("reviewIDElement").addText(jObject.getString("reviewId"));

			//add reviewer Element
			Element reviewerElement = reviewInfoElement.addElement("reviewer");
			reviewerElement.addElement("corporation").addText("");
			reviewerElement.addElement("deadline").addText(jObject.getString("deadline"));
			reviewerElement.addElement("displayName").addText(jObject.getString("displayName"));
			reviewerElement.addElement("email").addText(jObject.getString("email"));

			Element isAdminElement = reviewerElement.addElement("isAdmin");
			// The header flag is written as "True" or "False", which syncDeadlineFromXml compares
			// ignoring case.
			if (jObject.getBoolean("isAdmin")){
				isAdminElement.addText("True");
			}else{
				isAdminElement.addText("False");
			}
			reviewerElement.addElement("title").addText("");

			//add versionInfo Element
			reviewInfoElement.addElement("versionInfo").addText("");

			
			//fill in the annotation datas
		    for (ShareSettings ri: reviewItems) {

			Date subSmbLastBuildDate = null;

			// Server dates contain dashes and use the display format; others use the compact
			// format.
			if (!ri.summary.contains("-")) {
			    subSmbLastBuildDate = compactDateFormat.parse(ri.summary); 
			}
			else {
			   subSmbLastBuildDate= displayDateFormat.parse(ri.summary);
			}

			if (lastBuildDate == null || subSmbLastBuildDate.after(lastBuildDate)) {	
			    lastBuildDate = subSmbLastBuildDate;    
			}

			if (AppUtil.isEmpty(ri.path)) {
			    continue;
			}

			Document serverDoc = parseXmlText(ri.path);
			Element itemAnnot =  serverDoc.getRootElement();
			
			// The parsed typed element becomes the only child of a new item, the index-0 layout
			// that collectModifiedItems reads.
			shareElement.addElement("item").add(itemAnnot);

		   }			
			// With no dates at all, the build time falls back to now.
			if(lastBuildDate == null) {
			    lastBuildDate = new Date();
			}

			//Add to share
			Element time =shareElement.addElement("lastBuildDate");
			String lastbuildTime = compactDateFormat.format(lastBuildDate);
			time.setText(lastbuildTime);
			AppLog.debug("syncdev", "cbug CreateCloudXml == lastbuildTime :" + time.getText());			

	    	}catch (Exception e) {
                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
		e.printStackTrace();
	    }
	   
	    
	   return reviewData;
    }

    /**
     * Fills UrlConfig from the settings JSON only when ret is "0". Each value is a one-element
     * array string: the two characters at each end (bracket and quote) are cut, JSON escape
     * backslashes are removed, and all but guest login are cut at their first placeholder marker.
     * For example ["a\/b?c"] becomes a/b?c and then a/b. A missing key or marker throws and skips
     * every key after it.
     */
    public void parseUrlConfig(String urlData) {		

		if (urlData == null || urlData.length() < 1)
			return;
		try {

			JSONObject json = new JSONObject(urlData);
			if ("0".equals(json.getString("ret"))) {

				JSONObject list = json.getJSONObject("url");

			    String guest = list.getJSONArray("guest_login").toString();
			    if (guest != null) {
				
				String processGuest = guest.substring(2, guest.length()-2);
				processGuest = processGuest.replaceAll("\\\\", "");
				// Rewrites one fixed plain-HTTP host and port in the value to its HTTPS form; the
				// same replacement follows every key.
				urls.guestLoginUrl = processGuest.replaceAll("http://platform.cloudreview.example:8003", "https://platform.cloudreview.example");
			    }

			    guest = list.getJSONArray("get_review_id").toString();
			    if (guest != null) {
				
				String processGuest = guest.substring(2, guest.length()-2);
				processGuest = processGuest.replaceAll("\\\\", "");
				processGuest = processGuest.substring(0, processGuest.indexOf('?'));
				urls.getReviewIdUrl = processGuest.replaceAll("http://platform.cloudreview.example:8003", "https://platform.cloudreview.example");
			    }
			    
			    guest = list.getJSONArray("add_review_info").toString();
			    if (guest != null) {
				
				String processGuest = guest.substring(2, guest.length()-2);
				processGuest = processGuest.replaceAll("\\\\", "");
				processGuest = processGuest.substring(0, processGuest.indexOf('?'));
				urls.addReviewInfoUrl = processGuest.replaceAll("http://platform.cloudreview.example:8003", "https://platform.cloudreview.example");
			    }

			    guest = list.getJSONArray("get_review_list").toString();
			    if (guest != null) {
				
				String processGuest = guest.substring(2, guest.length()-2);
				processGuest = processGuest.replaceAll("\\\\", "");
				processGuest = processGuest.substring(0, processGuest.indexOf('?'));
				urls.getReviewListUrl = processGuest.replaceAll("http://platform.cloudreview.example:8003", "https://platform.cloudreview.example");
			    }
			    guest = list.getJSONArray("send_review_data").toString();
			    if (guest != null) {
				
				String processGuest = guest.substring(2, guest.length()-2);
				processGuest = processGuest.replaceAll("\\\\", "");
				// This URL keeps everything before its first "{" placeholder.
				processGuest = processGuest.substring(0, processGuest.indexOf('{'));
				urls.sendReviewDataUrl = processGuest.replaceAll("http://platform.cloudreview.example:8003", "https://platform.cloudreview.example");
			    }

			    guest = list.getJSONArray("add_annot").toString();
			    if (guest != null) {
				
				String processGuest = guest.substring(2, guest.length()-2);
				processGuest = processGuest.replaceAll("\\\\", "");
				// The annotation URLs keep everything before their first "$" placeholder, and the
				// callers append the review id and path.
				processGuest = processGuest.substring(0, processGuest.indexOf('$'));
				urls.addAnnotUrl = processGuest.replaceAll("http://platform.cloudreview.example:8003", "https://platform.cloudreview.example");
			    }

			    guest = list.getJSONArray("delete_annot").toString();
			    if (guest != null) {
				
				String processGuest = guest.substring(2, guest.length()-2);
				processGuest = processGuest.replaceAll("\\\\", "");
				processGuest = processGuest.substring(0, processGuest.indexOf('$'));
				urls.deleteAnnotUrl = processGuest.replaceAll("http://platform.cloudreview.example:8003", "https://platform.cloudreview.example");
			    }
			    guest = list.getJSONArray("update_annot").toString();
			    if (guest != null) {
				
				String processGuest = guest.substring(2, guest.length()-2);
				processGuest = processGuest.replaceAll("\\\\", "");
				processGuest = processGuest.substring(0, processGuest.indexOf('$'));
				urls.updateAnnotUrl = processGuest.replaceAll("http://platform.cloudreview.example:8003", "https://platform.cloudreview.example");
			    }
			}

			} catch (Exception e) {
                LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
				e.printStackTrace();
			}
    }
    
    /**
     * Reads the endpoint strings from ServiceConfig; call it before the session methods, which
     * post to these values.
     */
    public void loadTableNames() {
	tableNames.reviewListTable = ServiceConfig.getInstance().getUrl("fcp_documents_share_review_list");
	tableNames.annotTable = ServiceConfig.getInstance().getUrl("fcp_documents_share_review_annot");
	tableNames.reviewerTable = ServiceConfig.getInstance().getUrl("fcp_documents_share_review_participant");
	tableNames.participantTable = ServiceConfig.getInstance().getUrl("fcp_documents_share_review_participant");
	tableNames.usersTable = ServiceConfig.getInstance().getUrl("fcp_users");
	tableNames.documentReviewTable = ServiceConfig.getInstance().getUrl("fcp_document_creivew");		
    }

    /// Tries to join the review session.
    /// Returns [status, userLimit]: status 0 - ok, 1 - failed, 2 - token error, 110015 - user limit reached.
    public ArrayList<Integer> joinReviewSession(String accessToken, String sessionId, String cUserId) {
	   AppLog.debug("syncdev", "############ 6 ##############");

	   // Registers the user, then sends a join flag to the same endpoint. Besides "0", one other
	   // ret code is also let through to the join step. Any other ret returns at once with 110015
	   // and the limit from the first data entry, 2 for a token error, or 1. The join reply is
	   // only logged, and a JSON error in the first reply still goes on to the join step.
	   ArrayList<Integer> returnOperation = new ArrayList<Integer>();
		   int joinStatus = 0;	
		   int userLimit = 0;
		 try {
			JSONObject obj = new JSONObject();
			obj.put("reviewSessionID", sessionId);
			obj.put("cUserID", cUserId);	  	
		   String response = httpClient.post(tableNames.participantTable, "access-token=" + accessToken,obj.toString());

		   AppLog.debug("syncdev", "CpdfSR_add jion\t: " + response);
		   if (response != null && response.length() >0) {
			try {
			    JSONObject json = new JSONObject(response);
			    if (!"0".equals(json.getString("ret")) && !"110009".equals(json.getString("ret"))) {

				if ("110015".equals(json.getString("ret"))) {

				    joinStatus = 110015;
				    JSONArray list = json.getJSONArray("data");
				    JSONObject data = (JSONObject) list.get(0);

				    userLimit = Integer.parseInt(data.getString("limitUserCount"));
				}else{
					if ("TOKEN_ERROR".equals(json.getString("message"))){
						joinStatus = 2;
					}else{
						joinStatus = 1; //joinFailed
					}
					
				}

				
				returnOperation.add(Integer.valueOf(joinStatus));
				returnOperation.add(Integer.valueOf(userLimit));

				return returnOperation;
			    }
			}catch (JSONException e) {
			    e.printStackTrace();
			}	
		   }

		   JSONObject joinObj = new JSONObject();
		   joinObj.put("reviewSessionID", sessionId);
		   joinObj.put("isJoin", 1);
		   AppLog.debug("syncdev", "CpdfSR_join\t: " + httpClient.postWithQuery(tableNames.participantTable, "access-token=" + accessToken, joinObj.toString()));
		
		}catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
		    e.printStackTrace();
		}
		
		returnOperation.add(Integer.valueOf(joinStatus));
		returnOperation.add(Integer.valueOf(userLimit));
		return returnOperation;
    }

    ///return 1 - leave session FAILED;   0 - leave session OK;  
    public int leaveReviewSession(String accessToken, String sessionId) {
	  AppLog.debug("syncdev", "############ 7 ##############");
	
		// The status stays 0 when an exception occurs, including an unparsable reply; only an
		// empty reply or a non-zero ret gives 1.
		int leaveStatus = 0;
		 try {

			JSONObject obj = new JSONObject();
			obj.put("reviewSessionID", sessionId);
			obj.put("isJoin", 0);

			String response = httpClient.postWithQuery(tableNames.participantTable, "access-token=" + accessToken , obj.toString());
			AppLog.debug("syncdev", "CpdfSR_leave\t: " + response);
			if (response != null && response.length() >0) {
			    JSONObject json = new JSONObject(response);
			    if (!"0".equals(json.getString("ret"))) {
				leaveStatus = 1;
			    }
			}else{
		    	leaveStatus = 1;
			}
		}catch (Exception e) {
                   LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
		 	e.printStackTrace();
		}
	return leaveStatus;
    }		

    public String buildPlaceholder(String cUserId, String sessionId, String annotName) {

 	 AppLog.debug("syncdev", "############ 1 ##############");

		String xml = "abc";

		
	 	return xml;
    }
    
    /**
     * Returns the raw users response without unwrapping ret or data.
     */
    public String getParticipantsJson(String cUserId) {
	 	 AppLog.debug("syncdev", "############ 4 ##############");
	
		String params = "?cUserID=" + cUserId;
		return httpClient.fetch(tableNames.usersTable, params);
    }		

    public String getAnnotItems(String accessToken, String reviewSessionId, String lastTime) {
		  AppLog.debug("syncdev", "############ 3 ##############");

		// With no last time, the all-zero timestamp is used. Spaces and colons are then
		// percent-encoded, so it is sent as "0000-00-00%2000%3A00%3A00".
		if (lastTime == null || AppUtil.isEmpty(lastTime)){
		    lastTime = "0000-00-00 00:00:00";
		}

		lastTime = lastTime.replaceAll(" ", "%20");//space 在http的编码是%20
		lastTime = lastTime.replaceAll(":", "%3A");

		
        AppLog.debug("syncdev", "start getAnnotItem: " + reviewSessionId +  "; " + lastTime);

		String params = "?reviewSessionID=" + reviewSessionId + "&lastTime=" + lastTime + "&access-token=" + accessToken;

		String getResult = httpClient.fetch(tableNames.reviewListTable, params);
		
		if (AppUtil.isEmpty(getResult)){
			return getResult;
		}

		AppLog.debug("syncdev", "CpdfSR_getAnnotItem  : " + getResult);

		try {
		    JSONObject json = new JSONObject(getResult);
		    // Returns data on success, "TOKEN_ERROR" for that message, and otherwise the whole
		    // response unchanged.
		    if ("0".equals(json.getString("ret"))) {
			getResult = json.getString("data");
		    }else{
			if ("TOKEN_ERROR".equals(json.getString("message"))){
			    getResult = "TOKEN_ERROR";
			}
		    }
		}catch (JSONException e) {
		    e.printStackTrace();
		}	
		return getResult;
    }	

    public String getAnnotByName(String accessToken, String reviewSessionId, String annotName) {
	 AppLog.debug("syncdev", "############ 2 ##############");

		String returnMsg = "";

		String params = "?reviewSessionID=" + reviewSessionId + "&annotName=" + annotName + "&access-token=" + accessToken;

		String response =httpClient.fetch(tableNames.annotTable, params);

		try{
			
			
			if (AppUtil.isEmpty(response)) {
				FileLogger.writeLog("syncdev", "getAnnot return [Empty/TimeOut]." );
			    return returnMsg;
			}

			//其它返回错误在log中记录。    
			JSONObject json = new JSONObject(response);

			
			// Returns data on success, "110011" for that ret code, "TOKEN_ERROR" for that message
			// and "" otherwise. Failures other than the ret code are also written to the file log.
			if ("0".equals(json.getString("ret"))){

				returnMsg = json.getString("data");

			}else{
			    if ("110011".equals(json.getString("ret"))) {
				returnMsg = "110011";
			    }else{
				if ("TOKEN_ERROR".equals(json.getString("message"))){
				    returnMsg = "TOKEN_ERROR";
				}
				FileLogger.writeLog("syncdev", "getAnnot return: " + json.toString() );	
			    }
			}

		}catch(JSONException e){
			e.printStackTrace();
		}	

		return returnMsg;
		
    }

    /**
     * Sends one annotation to the annot endpoint. updateState 0 or 1 is sent as delFlag through
     * postWithQuery, and 2 goes through post without delFlag. On ret "0", the first data element's
     * createTime and updateTime are copied into item.owner, which must not be null. Returns true
     * only then.
     */
    public boolean updateCloudAnnot(String accessToken, String reviewSessionId, ShareSettings item, int updateState) {
	  AppLog.debug("syncdev", "############ 8 ##############");

        
		 boolean returnOperation = false;
		 // updateState 0 or 1 is sent as delFlag; 2 goes through the plain post
   	AppLog.debug("syncdev", "CpdfSR_UpdateAnnot\titem :" +  item.path + "\n"  + reviewSessionId + " : "  + item.author);

		 try {

		 	JSONObject obj = new JSONObject();
			obj.put("reviewSessionID", reviewSessionId);
			obj.put("annotName", item.author);
			obj.put("item", item.path);
			if (updateState < 2)
			    obj.put("delFlag", String.valueOf(updateState));
		    String response = null;
		    AppLog.debug("syncdev", "------CpdfSR_UpdateAnnot\tpostObj: " + obj.toString());

		    if (updateState == 2) {
			response =  httpClient.post(tableNames.annotTable, "access-token=" + accessToken,obj.toString());
		    }else{
			response =	httpClient.postWithQuery(tableNames.annotTable, "access-token=" + accessToken,obj.toString());
		    }
			
	   AppLog.debug("syncdev", "------CpdfSR_UpdateAnnot\treturn: " + response);

			if (AppUtil.isEmpty(response)) {
			    return returnOperation;
			}
			  
			JSONObject json = new JSONObject(response);

			if ("0".equals(json.getString("ret"))){
				JSONArray list = new JSONArray(json.getString("data"));
				item.owner.serverTime = ((JSONObject)list.get(0)). getString("createTime");
				item.owner.serverTimeMod = ((JSONObject)list.get(0)). getString("updateTime");

				returnOperation = true;

			}
		}catch(Exception e){
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
			e.printStackTrace();
		}

		return returnOperation;
    }	

    /**
     * Writes one "key:value" line per entry and replaces the whole file. Keys must not contain ":"
     * because readMapData splits at the first one.
     */
    public void writeMapData(Map<String, String> data) {
	try {
	    String newline = System.getProperty("line.separator");
	    StringBuffer stringBuffer = new StringBuffer();
	    FileWriter fw = new FileWriter(rootPath + mapDataFileName, false);
	    Iterator<Map.Entry<String, String>> it = data.entrySet().iterator();
	    while (it.hasNext()) {
		Map.Entry<String, String> entry = it.next();
		stringBuffer.append(entry.getKey() + ":" + entry.getValue());
		stringBuffer.append(newline);	
	    }
	    fw.write(stringBuffer.toString());
	    fw.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Splits each line at its first ":", so "n1:3:x" gives key n1 and value "3:x". A line without
     * ":" throws StringIndexOutOfBoundsException, which is not caught here.
     */
    public void readMapData(Map<String, String> data) {
	try {
	    FileInputStream fis = new FileInputStream(rootPath + mapDataFileName);             
	    BufferedReader in = new BufferedReader(new InputStreamReader(fis));
	    String s;         
	    int sp;
	    while((s = in.readLine())!= null)
	    {
		sp = s.indexOf(':');
		data.put(s.substring(0, sp), s.substring(sp + 1));
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Each list needs at least three values; only the first three are written, as "key:v0,v1,v2".
     */
    public void writeStpMapData(Map<String, List<String>> data) {
	try {
	    String newline = System.getProperty("line.separator");
	    StringBuffer stringBuffer = new StringBuffer();
	    FileWriter fw = new FileWriter(rootPath + stpMapDataFileName, false);
	    Iterator<Map.Entry<String, List<String>>> it = data.entrySet().iterator();
	    while (it.hasNext()) {
		Map.Entry<String, List<String>> entry = it.next();
		stringBuffer.append(entry.getKey() + ":" + entry.getValue().get(0) + "," + entry.getValue().get(1) + "," + entry.getValue().get(2));
		stringBuffer.append(newline);	
	    }
	    fw.write(stringBuffer.toString());
	    fw.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Parses "key:v0,v1,v2". The second comma is searched from two characters past the first, so
     * "n1:a,b,3" gives a, b and 3, but an empty middle value such as "n1:a,,3" makes substring
     * throw. The first value must not contain a comma.
     */
    public void readStpMapData(Map<String, List<String>> data) {
	try {
	    FileInputStream fis = new FileInputStream(rootPath + stpMapDataFileName);             
	    BufferedReader in = new BufferedReader(new InputStreamReader(fis));
	    String s;         
	    int sp1, sp2, sp3;
	    while ((s = in.readLine()) != null) {
		List<String> vals = new ArrayList<String>();

		sp1 = s.indexOf(':');
		String key = s.substring(0, sp1);
		sp2 = s.indexOf(',');
		vals.add(s.substring(sp1 + 1, sp2));
		sp3 = s.indexOf(',', sp2 + 2);
		vals.add(s.substring(sp2 + 1, sp3));
		vals.add(s.substring(sp3 + 1));
		data.put(key, vals);
	    }
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Deletes the attachment folder under rootPath, the same folder
     * FileAttachmentAnnot.getFilePath writes into.
     */
    public void clearAttachments() {

	File root = new File(rootPath + "/Zaltero/ZalteroAttachment/");
	deleteRecursive(root);
    }

    /**
     * Compares canonical paths, which resolve ".." and links, and requires the separator after the
     * base. So "base2" is not inside "base", "base/../x" is rejected, and the base folder itself
     * returns false. An IOException also returns false.
     */
    private boolean isInsideFolder(File base, File target) {
	try {
	    String basePath = base.getCanonicalPath();
	    String targetPath = target.getCanonicalPath();
	    return targetPath.startsWith(basePath + File.separator);
	} catch (IOException e) {
	    return false;
	}
    }

    /**
     * Deletes depth-first so each folder is empty before it is deleted. When listFiles returns
     * null the folder is left in place.
     */
    private void deleteRecursive(File file) {

	if (!file.exists()) {
	    return;
	}
	if (file.isFile()) {
	    file.delete();
	    return;
	}

	File[] files = file.listFiles();
	if (files == null) {
	    return;
	}

	for (int i = 0; i < files.length; ++i) {
	    deleteRecursive(files[i]);
	}

	file.delete();
    }


    /**
     * Adapter that exposes an AnnotRecord's string fields as the typed values AnnotProperties asks
     * for, used by page.addAnnot and modifyAnnot. The subclasses add type-specific data and change
     * the reported type where the page code expects another name.
     */
    class AnnotBase implements AnnotProperties {
		protected AnnotRecord record;
		public AnnotBase(AnnotRecord record) {
		    this.record = record;
		}

		/**
		 * A missing page gives index 0; anything else must be a decimal integer.
		 */
		public int getPageIndex() {
		    if(record.page == null) {
			return 0;
		    }
		    return Integer.valueOf(record.page);
		}

		/**
		 * Maps lowercase element names to the type names the page code uses: three fixed
		 * spellings, and otherwise the first letter capitalized, so "circle" becomes "Circle". An
		 * empty type makes substring throw.
		 */
		public String getType() {
		    if("fileattachment".equals(record.type)) {
			return "FileAttachment";
		    }
		    else if("polyline".equals(record.type)) {
			return "PolyLine";
		    } 
		    else if("freetext".equals(record.type)) {
			return "FreeText";
		    }
		    else {
			return record.type.substring(0,1).toUpperCase() + record.type.substring(1);
		    }
		}

		public DM_RectF getBBox() {
		    if(record.rect == null) {
			    return null;
		    }
		    return converter.parseRect(record.rect);
		}

		/**
		 * Free text takes its colour only from the rich-text style. Other types use the color
		 * attribute and fall back to the style, with 0 when both are missing. Hex such as
		 * "#FF0000" is parsed base 16 and converted by PdfUtil.swapRedBlueChannels.
		 */
		public int getColor() {
		    if ("freetext".equals(record.type)) {
			if (record.richTextStyle == null) {
			    return 0;
			}
			String radix16Text = converter.extractColor(record.richTextStyle).replace("#", "");
			return PdfUtil.swapRedBlueChannels(Integer.parseInt(radix16Text, 16));
		    }
		    else {
			if (record.color == null) {
			    if (record.richTextStyle == null) {
				return 0;
			    }
			    String radix16Text = converter.extractColor(record.richTextStyle).replace("#", "");
			    return PdfUtil.swapRedBlueChannels(Integer.parseInt(radix16Text, 16));
			}
		    }
		    String radix16Text = record.color.replace("#", "");
		    return PdfUtil.swapRedBlueChannels(Integer.parseInt(radix16Text, 16));
		}

		public int getOpacity() {
		    if(record.opacity == null) {
			return 0;
		    }
		    // Scales 0 to 1 into 0 to 255 and truncates, so "0.5" gives 127.
		    return (int)( Float.parseFloat(record.opacity) * 255.f);
		}

		public float getLineWidth() {
		    if(record.width == null) {
			return 0;
		    }
		    return Float.valueOf(record.width);
		}

		public int getFlags() {
		    if(record.flags == null) {
			return 0;
		    }
		    return converter.parseFlags(record.flags);
		}

		public String getSubject() {
		    return record.subject;
		}

		public String getNM() {
		    return record.name;
		}

		public String getAuthor() {
		    return record.title;
		}

		public String getCreationDate() {
		    return record.creationDate;
		}

		public String getModifiedDate() {
		    return record.modifiedDate;
		}

		/**
		 * Carriage returns become line feeds, so "a\r\nb" ends up as "a\n\nb".
		 */
		public String getContents() {
		    if ((record.contents != null) && (record.contents.contains("\r"))) {
		    	return record.contents.replace('\r', '\n');
		    }
		    return record.contents;
		}

		public String getIntent() {
		    return record.intent;
		}

		/**
		 * Solid and cloudy both map to "S" and dash to "D"; any other value passes through
		 * unchanged, and null stays null.
		 */
		public String getBorderStyle() {
		    if(record.style != null){
			if("solid".equals(record.style) || "cloudy".equals(record.style)){
			    return "S";
			}else if("dash".equals(record.style)){
			    return "D";
			}
		    }
		    return record.style;
		}

		public ArrayList<Float> getDashes() {
		    if(record.dashes == null) {
			return null;
		    }
		    // An empty dash string counts as no dashes.
		    if(record.dashes.length() == 0){
			return null;
		    }
		    return converter.parseFloats(record.dashes);
		}
		public String getReplyTo() {
		    return record.parentName;
		}
		public String getReplyType() {
		    return record.replyType;
		}
        public String getServerTime(){
			return record.serverTime;
		}
		public String getCuserId(){
			return record.userId;
		}
	        public long suppliedProperties() {
		 	return 36028793797738495L;
	    }	
    }

    /**
     * Text markup types, whose quad points come from the comma-separated coords attribute.
     */
    class MarkupAnnot extends AnnotBase implements QuadPointsProvider {

	public MarkupAnnot(AnnotRecord record) {
	    super(record);
	}

	/**
	 * Only strikeout needs its own spelling; the others capitalize normally, such as "highlight"
	 * to "Highlight".
	 */
	public String getType() {
	    if ("strikeout".equals(record.type)) {
		return "StrikeOut";
	    }
	    return super.getType();	
	}

	public ArrayList<PointF> getQuadPoints2() {
	    return converter.parseCommaPoints(record.coords);		
	}
    }

    class LineAnnot extends AnnotBase implements LineProperties {
	public LineAnnot(AnnotRecord record) {
	    super(record);
	}

	/**
	 * Start point first, then end point, the order getEndingStyles also uses for head and tail.
	 */
	public ArrayList<PointF> getEndingPoints() {
	    ArrayList<PointF> retVal = new ArrayList<PointF>();
	    retVal.add(converter.parsePoint(record.start));
	    retVal.add(converter.parsePoint(record.end));
	    return retVal;
	}

	public boolean isCaption() {
	    // Only the exact value "yes" turns the caption on.
	    if ("yes".equals(record.caption)) {
		return true;
	    }
	    else {
		return false;
	    }
	}
	public long suppliedProperties() {
	    return 64425033727L;
	}
	public ArrayList<String> getEndingStyles(){
		ArrayList<String> retVal = new ArrayList<String>();
		retVal.add(record.head);
		retVal.add(record.tail);
	    return retVal;

	}
    }
    
    class TextAnnot extends AnnotBase implements TextAttributes {

	public TextAnnot(AnnotRecord item) {
	    super(item);
	}

	public String getIconName() {
	    if(record.icon == null) {
		return "";
	    }
	    return record.icon;
	}

	public String getModuleName() {
	    return "ShareReviewModule";
	}

    }
    

    class InkAnnot extends AnnotBase implements InkListAnnot {

	public InkAnnot(AnnotRecord item) {
	    super(item);
	}

	/**
	 * No strokes give an empty list rather than null.
	 */
	public ArrayList<ArrayList<PointF>> getInkList() {
	    if(record.inkList == null) {
		return new ArrayList<ArrayList<PointF>>();
	    }
	    return converter.stringsToPointLists(record.inkList);
	}

    }

    class TypewriterAnnot extends AnnotBase implements TypewriterAttributes {

	public TypewriterAnnot(AnnotRecord item) {
	    super(item);
	}

	/**
	 * The rich-text style wins when present; otherwise the font comes from the default style
	 * string.
	 */
	public String getFontName() {
	    if (record.richTextStyle == null) {
		return converter.extractFontFamily(record.defaultStyle);
	    }
	    
	    return converter.extractFieldAfterPrefix(record.richTextStyle);
	}

	public float getFontSize() {
	    if (record.richTextStyle == null) {
		// The extracted size must be numeric, or parseFloat throws.
		return Float.parseFloat(converter.extractSpacedFontSize(record.defaultStyle));
	    }
	    String richText = converter.extractFontSize(record.richTextStyle);
	    return Float.parseFloat(richText);
	}

	public int getColor() {
	    if (record.richTextStyle == null) {
		String radix16Text = converter.extractHexColorSuffix(record.defaultStyle).replace("#", "");
		// An empty colour string gives 0 instead of a parse error.
		if (AppUtil.isEmpty(radix16Text)) {
		    return 0;
		}
		return PdfUtil.swapRedBlueChannels(Integer.parseInt(radix16Text, 16));
	    }
	    String radix16Text = converter.extractColor(record.richTextStyle).replace("#", "");
	    if (AppUtil.isEmpty(radix16Text)) {
		return 0;
	    }
	    return PdfUtil.swapRedBlueChannels(Integer.parseInt(radix16Text, 16));
	}

	public String getType() {
	    return "FreeTextTypewriter";
	}
    }
    
    class FileAttachmentAnnot extends AnnotBase implements FileAttachmentProps {
	
	public FileAttachmentAnnot(AnnotRecord item) {
	    super(item);
	}

	/**
	 * Graph is 0, PaperClip 1 and Tag 3, ignoring case, and every other name 2; icon must not be
	 * null.
	 */
	public int getIconType() {
	    return record.icon.equalsIgnoreCase("Graph") ? 0 : 
		   record.icon.equalsIgnoreCase("PaperClip") ? 1 :
		   record.icon.equalsIgnoreCase("Tag") ? 3 : 2;
	}

	public String getFilePath() {
	    String outFile = rootPath + "/Zaltero/ZalteroAttachment/" + record.name + "/" + record.file;
	    if (!isInsideFolder(new File(rootPath + "/Zaltero/ZalteroAttachment/"), new File(outFile))) {
		return "";
	    }
	    if (listener.saveBytesToFile(outFile, Hex.decode(record.data))) {
		return outFile;
	    }
	    
	    return "";
	}

	public String getFileName() {
	    return record.file;
	}

	public int getFileSize() {
		// Null or one-character sizes, such as "7", give 0; longer values are parsed as integers.
		if ( ( record.size == null ) || ( record.size.length() <= 1 ) )
	    	return 0;
		return Integer.valueOf( record.size );
	}

	public String getFileCreation() {
	    return record.creation;
	}

	public String getFileModification() {
	    return record.modification;
	}

	public String getFileFilter() {

	    return "";
	}
    }
    
    class StampAnnot extends AnnotBase implements StampData {

	public StampAnnot(AnnotRecord item) {
	    super(item);
	}

	public String getStampStream() {
	    
	    // Returns the stored appearance text, or "" when there is none.
	    if(record.appearance != null) {
			return record.appearance;
	    }
	    return "";
	}

    }
    

    class CaretAnnot extends AnnotBase implements InsertTextAnnotInfo {

	public CaretAnnot(AnnotRecord item) {
	    super(item);
	}

	public String getModuleName() {
	    return "ShareReviewModule";
	}

    }
    
    class PolygonAnnot extends AnnotBase implements PolygonProperties {

	public PolygonAnnot(AnnotRecord item) {
	    super(item);
	}

	/**
	 * Vertices are stored as semicolon-separated points.
	 */
	public ArrayList<PointF> getVertices() {
	    return converter.parseSemicolonPoints(record.vertices);
	}

	public String getStartArrowStyleName() {
	    return record.head;
	}

	public String getEndArrowStyleName() {
	    return record.tail;
	}
	public int getHasFillColor(){
	    // A fill is reported only when the interior-color attribute was present, and getFillColor
	    // then parses it as hex.
	    if(record.interiorColor!=null){
			return 1;
	    }else{
		return 0;
	    }
	}

	public int getFillColor() {
	    if (record.interiorColor!=null){
			return PdfUtil.swapRedBlueChannels(Integer.parseInt(record.interiorColor.replace("#", ""), 16));
	    }
	    return 0;
	}

	/**
	 * Cloudy maps to "C" and every other non-null style to "S"; null passes through.
	 */
	public String getBEStyle() {
	    if(record.style != null) {
			if ("cloudy".equals(record.style)) {
			    return "C";
			} else {
			    return "S";
			}
	    }
	    return record.style;
	}

	public int getBEType() {
	    // The intensity text must be an integer.
	    if(record.intensity!=null) {
			return Integer.valueOf(record.intensity);
	    }
	    return 0;
	}
    }
    


    class CalloutAnnot extends AnnotBase implements CalloutAttributes {

	public CalloutAnnot(AnnotRecord item) {
	    super(item);
	}

	public String getFontName() {
	    if (record.richTextStyle == null) {
		return converter.extractFontFamily(record.defaultStyle);
	    }
	    
	    return converter.extractFieldAfterPrefix(record.richTextStyle);
	}

	public float getFontSize() {
	    if (record.richTextStyle == null) {
		return Float.parseFloat(converter.extractSpacedFontSize(record.defaultStyle));
	    }
	    String richText = converter.extractFontSize(record.richTextStyle);
	    return Float.parseFloat(richText);
	}

	/**
	 * The callout string is a comma-separated list of coordinates: the start point is the first
	 * two numbers, the knee the third and fourth, and the end the last two. For "1,2,3,4,5,6" that
	 * is (1,2), (3,4) and (5,6). getKneePoint needs at least four commas, or its substring bounds
	 * go negative.
	 */
	public DM_PointF getStartPoint() {
	    int startPointEnd = record.callout.indexOf(',', record.callout.indexOf(',') + 1);
	    PointF p = converter.parsePoint(record.callout.substring(0, startPointEnd));
	    return new DM_PointF(p.x, p.y);
	}

	public DM_PointF getKneePoint() {
	    int firstCommaPos = record.callout.indexOf(',');
	    int secondCommaPos = record.callout.indexOf(',', firstCommaPos + 1);
	    int thirdCommaPos = record.callout.indexOf(',', secondCommaPos + 1);
	    int fourthCommaPos = record.callout.indexOf(',', thirdCommaPos + 1);
	    PointF p = converter.parsePoint(record.callout.substring(secondCommaPos + 1, fourthCommaPos));
	    return new DM_PointF(p.x, p.y);
	}
	
	public DM_PointF getEndPoint() {
	    int firstCommaPos = record.callout.lastIndexOf(',');
	    int secondCommaPos= record.callout.lastIndexOf(',', firstCommaPos - 1);
	    PointF p = converter.parsePoint(record.callout.substring(secondCommaPos + 1));
	    return new DM_PointF(p.x, p.y);
	}

	/**
	 * The text box is the bounding box shrunk by the fringe on each side. A box from 10 to 110
	 * with fringe 5 on the left and right becomes 15 to 105. rect and fringe must both be set.
	 */
	public DM_RectF getTextRect() {
	    DM_RectF textRect = new DM_RectF();
	    DM_RectF fringe = converter.parseRect(record.fringe);
	    textRect.left = (getBBox().left + fringe.left);
	    textRect.bottom = (getBBox().bottom + fringe.bottom);
	    textRect.right = (getBBox().right - fringe.right);
	    textRect.top = (getBBox().top - fringe.top);
	    return textRect;
	}

	public int getColor() {
	    if (record.richTextStyle == null) {
		return 0;
	    }
	    return PdfUtil.swapRedBlueChannels(Integer.parseInt(converter.extractColor(record.richTextStyle).replace("#", ""), 16));
	}

	public int getBorderType() {
    	    return 1;
	}

	public String getType() {
	    return "FreeTextCallout";
	}
    }
    
    /**
     * Values written into a new share file by createShareXml; only versionInfo may be null there.
     */
    class ReviewXmlInfo
    {
	public String title;
	public String link;
	public String description;
	public String lastBuildDate;
	public String generator;
	public String initiator;
	public String corporation;
	public String deadline;
	public String displayName;
	public String email;
	public String isAdmin;
	public String reviewerTitle;
	public String versionInfo;
	public String reviewId;
    }
    /**
     * Results of the page operations above. isTimeError is true only when an operation is skipped,
     * either because the incoming server time is not newer or because a reply's parent is missing.
     */
    public interface AnnotCallback {
	void onComplete(boolean success, boolean isTimeError);
    }

    /**
     * Per-pass tallies filled by the diff and merge methods and cleared by resetCounters.
     */
    class SyncCounts
    {
    	int addCount;
    	int editCount;
    	int deleteCount;
    }

}
