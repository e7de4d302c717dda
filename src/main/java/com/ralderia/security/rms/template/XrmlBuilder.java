/*
 * Builds an XrML license document with dom4j and writes it to disk. newXrmlDocument creates the
 * root. Each public add* helper appends one section, built from a PolicyDescriptor, to a
 * caller-supplied element and returns that same element. addUserRights expands user/rights pairs
 * into right elements, reusing elements already present so repeated rights merge. Timestamps use
 * DateUtils ISO formatting with the current time as the start of any range. saveDocument
 * serialises as UTF-8 and reports the outcome through the callback.
 */
package com.ralderia.security.rms.template;

import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.microsoft.rightsmanagement.PolicyDescriptor;
import com.microsoft.rightsmanagement.UserRights;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class XrmlBuilder {
    public XrmlBuilder() {
    }                            

    public static Document newXrmlDocument() {
        // The root is XrML version 1.2 with an empty xmlns attribute, and the document declares
        // utf-8.
        Element root = DocumentHelper.createElement("XrML");
        Document document = DocumentHelper.createDocument(root);
        document.setXMLEncoding("utf-8");
        root.addAttribute("version", "1.2").addAttribute("xmlns", "");
        return document;
    }
    
    public static Element addIssuedTime(Element r){
        // Stamps the time of this call, not a time taken from the descriptor.
        r.addElement("ISSUEDTIME").setText(DateUtils.formatDateTimeIso(new Date()));
        return r;
    }
    public static Element addValidityTime(Element r,PolicyDescriptor td){
        // The section is added only when an expiry exists, and FROM is the current time, so the
        // window starts when the license is built.
        if(td.getContentValidUntil()!=null){
            Element vt=r.addElement("VALIDITYTIME");
            vt.addElement("FROM").setText(DateUtils.formatDateTimeIso(new Date()));
            vt.addElement("UNTIL").setText(DateUtils.formatDateTimeIso(td.getContentValidUntil()));
        }
        return r;
    }
    
    public static Element addDescriptor(Element r,PolicyDescriptor td){
        Element d=r.addElement("DESCRIPTOR").addElement("OBJECT");
        // The ID text is the policy name, typed MS-GUID.
        d.addElement("ID").addAttribute("type", "MS-GUID").setText(td.getName());
        // Name and description are packed into one string: name "Confidential" and description
        // "Internal only" give "LCID 1034:NAME Confidential:DESCRIPTION Internal only;".
        d.addElement("NAME").setText("LCID 1034" + ":" + "NAME " + td.getName() + ":" +
                "DESCRIPTION " + td.getDescription() + ";");
        return r;
    }
    
    public static Element addDistributionPoint(Element r,PolicyDescriptor td){
        // The whole distribution point is skipped when AppUtil.isEmpty reports the referrer empty.
        if(!AppUtil.isEmpty(td.getReferrer())){
            Element d=r.addElement("DISTRIBUTIONPOINT").addElement("OBJECT").addAttribute("type", "Referral-Info");
            d.addElement("ID").addAttribute("type", "MS-GUID").setText(td.getName());
            d.addElement("ADDRESS").addAttribute("type", "URL").setText(td.getReferrer());
        }
        return r;
    }
    
    public static Element addOfflineDays(Element r,PolicyDescriptor td){
        // Writes an empty OFFLINEDAYS element whatever the descriptor holds.
        r.addElement("OFFLINEDAYS").setText("");
        return r;
    }
    
    
    public static Element addUserRights(Element licenseGrant, PolicyDescriptor policy) {
        // Entries are processed in list order, and a right shared by several entries ends up under
        // one element because the helpers look up existing elements first.
        for (UserRights userRights : policy.getUserRightsList()) {
            addRightsForUsers(userRights.getUsers(), userRights.getRights(), licenseGrant, policy);
        }
        return licenseGrant;
    }
    
    public static Element addAuthenticatedData(Element licenseGrant,PolicyDescriptor policy){
        Map<String,String>datas=policy.getEncryptedAppData();
        // A null map adds nothing.
        if(datas!=null&&datas.keySet()!=null)
        for(String k:datas.keySet()){
            // Only the first key, in map iteration order, whose trimmed form starts with this
            // prefix is written. The name attribute keeps the untrimmed key, and the remaining
            // keys are ignored.
            if(k!=null&&k.trim().startsWith("FXRMSDWM-")){
                Element authenticadData=licenseGrant.addElement("AUTHENTICATEDDATA");
                authenticadData.addAttribute("name", k).addAttribute("id", "APPSPECIFIC");
                authenticadData.setText(datas.get(k));
                break;
            }
        }
        return licenseGrant;
    }

    private static boolean addRightsForUsers(Collection<String> usersList, Collection<String> rightsList, Element licenseGrant, PolicyDescriptor policy) {
        // Only these eleven names are recognised, and any other entry in rightsList is skipped.
        // VIEW and EXTRACT become elements named after the right, while the rest become RIGHT
        // elements with a name attribute. Output follows this fixed order, not the order of
        // rightsList.
        if (rightsList.contains("VIEW")) {
            addTopLevelRight(usersList, "VIEW",  licenseGrant, policy);
        }
        if (rightsList.contains("OWNER")) {
            addNamedRight(usersList, "OWNER", licenseGrant, policy);
        }
        if (rightsList.contains("PRINTHIGH")) {
            addNamedRight(usersList, "PRINTHIGH", licenseGrant, policy);
        }
        if (rightsList.contains("PRINTLOW")) {
            addNamedRight(usersList, "PRINTLOW", licenseGrant, policy);
        }
        if (rightsList.contains("COMMENT")) {
            addNamedRight(usersList, "COMMENT", licenseGrant, policy);
        }
        if (rightsList.contains("FILLFORM")) {
            addNamedRight(usersList, "FILLFORM", licenseGrant, policy);
        }
        if (rightsList.contains("ANNOTATE")) {
            addNamedRight(usersList, "ANNOTATE", licenseGrant, policy);
        }
        if (rightsList.contains("ASSEMBLE")) {
            addNamedRight(usersList, "ASSEMBLE", licenseGrant, policy);
        }
        if (rightsList.contains("MODIFY")) {
            addNamedRight(usersList, "MODIFY", licenseGrant, policy);
        }
        if (rightsList.contains("EXTRACTACCESS")) {
            addNamedRight(usersList, "EXTRACTACCESS", licenseGrant, policy);
        }
        if (rightsList.contains("EXTRACT")) {
            addTopLevelRight(usersList, "EXTRACT", licenseGrant, policy);
        }
        return true;
    }

    private static boolean addTopLevelRight(Collection<String> usersList, String rightName, Element licenseGrant, PolicyDescriptor policy) {
        Element rightElem;
        // The XPath is relative to licenseGrant, so a later user group for the same right reuses
        // its condition list and ACCESS element.
        if (licenseGrant.selectSingleNode(rightName + "/CONDITIONLIST") != null) {
            rightElem = (Element)licenseGrant.selectSingleNode(rightName + "/CONDITIONLIST");
        } else {
            rightElem = licenseGrant.addElement(rightName).addElement("CONDITIONLIST");
        }
        Element element;
        element = rightElem.element("ACCESS") != null ?
                rightElem.element("ACCESS") : rightElem.addElement("ACCESS");
        for (String user : usersList) {
            addPrincipal(element, user);
        }
        // Runs once per user group merged in, so with an expiry set each group appends its own
        // time range to the shared condition list.
        addTimeRange(rightElem, policy);
        return true;
    }

    private static boolean addNamedRight(Collection<String> usersList, String rightName, Element licenseGrant, PolicyDescriptor policy) {
        Element rightElem = null;
        @SuppressWarnings("unchecked")
        List<Element> all = licenseGrant.elements("RIGHT");
        // The first RIGHT whose name attribute equals rightName is reused, and a new one is added
        // only when none matches.
        for (Element element : all) {
            if(element.attributeValue("name") != null && element.attributeValue("name").equals(rightName)) {
                rightElem = element;
                break; 
            }
        }
        if (rightElem == null) {
            rightElem = licenseGrant.addElement("RIGHT").addAttribute("name", rightName);
        }
        Element conditionList = rightElem.element("CONDITIONLIST");
        if (conditionList == null) {
            conditionList = rightElem.addElement("CONDITIONLIST");
        }
        Element element;
        element = conditionList.element("ACCESS") != null ?
                conditionList.element("ACCESS") : conditionList.addElement("ACCESS");

        for (String user : usersList) {
            addPrincipal(element, user);
        }
        addTimeRange(conditionList, policy);
        return true;
    }

    private static boolean addPrincipal(Element r, String user) {
        Element objectElem = r.addElement("PRINCIPAL").addElement("OBJECT");
        // The comparison is case-sensitive. ANYONE and OWNER get ID type Internal, and any other
        // name, such as an email address, gets Unspecified. NAME always holds the raw user string.
        boolean isAnyone = "ANYONE".equals(user);
        boolean isOwner = "OWNER".equals(user);
        if (isAnyone || isOwner) {
            objectElem.addElement("ID").addAttribute("type", "Internal");
        } else {
            objectElem.addElement("ID").addAttribute("type", "Unspecified");
        }
        objectElem.addElement("NAME").setText(user);
        return true;
    }

    private static boolean addTimeRange(Element r, PolicyDescriptor policy) {
        // Without an expiry, nothing is appended.
        if (policy.getContentValidUntil() != null) {
            // An empty TIME element precedes the RANGETIME, whose FROM is the current time.
            r.addElement("TIME");
            Element rangeTimeElem = r.addElement("RANGETIME");
            rangeTimeElem.addElement("FROM").setText(DateUtils.formatDateTimeIso(new Date()));
            rangeTimeElem.addElement("UNTIL").setText(DateUtils.formatDateTimeIso(policy.getContentValidUntil()));
        }
        return true;
    }
    
    public static void saveDocument(File f,Document d,ResultCallback callback){
        // Missing parent directories are created, and the result of mkdirs is not checked.
        if(!f.getParentFile().exists())
            f.getParentFile().mkdirs();
        try {
            // Setting UTF-8 on both the writer and the OutputFormat keeps the written bytes
            // consistent with the declared encoding.
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
            OutputFormat formater = new OutputFormat();
            formater.setEncoding("UTF-8");
            XMLWriter xmlWriter = new XMLWriter(writer, formater);
            xmlWriter.write(d);
            xmlWriter.close();
            // On success the callback receives null as its result.
            if(callback!=null)
                callback.onResult(null);
        } catch (Exception e) {
            // Any exception raised inside the try, including one thrown by onResult, is logged and
            // leads to onCancel.
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            e.printStackTrace();
            if(callback!=null)
                callback.onCancel();
        }                                              
    }

}
