/*
 * Reads fields from an XrML rights license held as a dom4j Document: the validity end, the
 * template GUID, a name and description packed into one text node, the distribution URL, the
 * offline days, the authenticated data and the grants of the main rights group. Every member is
 * static and keeps no state, so the getters can be called in any order on the same document. The
 * simple getters fall back to null, or to -1 for offline days, when their node or type check is
 * missing. parseUserRights collects principals for each right through two helpers, splits them
 * into owner, MODIFY and VIEW groups, and pairs each group with a permission list.
 */
package com.ralderia.security.rms.template;

import com.ralderia.app.util.LogUtil;
import com.microsoft.rightsmanagement.EditableDocumentRights;
import com.microsoft.rightsmanagement.UserRights;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class RightsXmlParser
{
    public RightsXmlParser()
    {}

    /**
     * These are absolute XPaths from the XrML root; selectSingleNode returns only the first match,
     * so later duplicates of these elements are ignored.
     */
    static final String PATH_VALIDITY_UNTIL = "/XrML/BODY/VALIDITYTIME/UNTIL";

    static final String PATH_TEMPLATE_ID = "/XrML/BODY/DESCRIPTOR/OBJECT/ID";

    static final String PATH_TEMPLATE_NAME = "/XrML/BODY/DESCRIPTOR/OBJECT/NAME";

    static final String PATH_DISTRIBUTION_URL = "/XrML/BODY/DISTRIBUTIONPOINT/OBJECT/ADDRESS";

    static final String PATH_OFFLINEDAYS = "/XrML/BODY/OFFLINEDAYS";

    private static final String PATH_LICENSE_WORK_RIGHTSGROUP = "/XrML/BODY/WORK/RIGHTSGROUP";

    private static final String PATH_LICENSE_WORK_RIGHTSLIST = "/XrML/BODY/WORK/RIGHTSGROUP/RIGHTSLIST";

    private static final String PATH_LICENSE_AUTHENTICATED_DATA = "/XrML/BODY/AUTHENTICATEDDATA";

    /**
     * Both attribute constants hold the same attribute name, so right groups, RIGHT elements and
     * authenticated data entries are all matched on the same attribute.
     */
    private static final String ATTR_RIGHTS_VALUE = "name";

    private static final String ATTR_NAME = "name";

    /**
     * parseUserRights returns null unless the first RIGHTSGROUP carries this name.
     */
    static final String RIGHTS_VALUE_MAIN_RIGHT = "Main-Rights";

    static final String RIGHT_OWNER = "OWNER";

    private static final String RIGHT_VIEW = "VIEW";

    private static final String RIGHT_PRINT = "PRINT";

    private static final String RIGHT_PRINT_HIGH = "PRINTHIGH";

    private static final String RIGHT_PRINT_LOW = "PRINTLOW";

    private static final String RIGHT_COMMENT = "COMMENT";

    private static final String RIGHT_FILL_FORM = "FILLFORM";

    private static final String RIGHT_ANNOTATE = "ANNOTATE";

    private static final String RIGHT_ASSEMBLE = "ASSEMBLE";

    private static final String RIGHT_MODIFY = "MODIFY";

    private static final String RIGHT_EXTRACT = "EXTRACT";

    private static final String RIGHT_EXTRACT_ACCESS = "EXTRACTACCESS";

    /**
     * This is a relative path, evaluated from a RIGHT element inside findRightPrincipals.
     */
    static final String PATH_VALIDITY_RIGHT_PRINCIPAL_NAME = "CONDITIONLIST/ACCESS/PRINCIPAL/OBJECT/NAME";

    private static final String XPATH_SEPARATOR = "/";

    /**
     * This is a relative path; collectPrincipals prefixes it with a right name and the separator,
     * so it is evaluated below a child element named after the right, e.g.
     * VIEW/CONDITIONLIST/ACCESS/PRINCIPAL/OBJECT/NAME.
     */
    private static final String PATH_CONDITION_PRINCIPAL_NAME = "CONDITIONLIST/ACCESS/PRINCIPAL/OBJECT/NAME";

    /**
     * The trailing space belongs to the prefix, so a segment must read like "NAME Report", and the
     * returned value starts after the space.
     */
    private static final String KEY_DESCRIPTION = "DESCRIPTION ";

    private static final String KEY_NAME = "NAME ";

    /**
     * The template name text is split on this character into segments such as "NAME x" and
     * "DESCRIPTION y;".
     */
    private static final String KEY_SPLIT = ":";

    private static final String END = ";";

    // expire time
    public static Date getValidityEndDate(Document document)
    {
        String expire = null;
        // Returns null when the license has no UNTIL element; otherwise the raw text goes to the
        // ISO date parser.
        Node tmp = document.selectSingleNode(PATH_VALIDITY_UNTIL);
        if (tmp != null)
        {
            expire = tmp.getText();
            return DateUtils.parseDateTimeIso(expire);
        }

        return null;
    }

    // guid
    public static String getGuid(Document document2)
    {
        String id = null;

        Node tmp = document2.selectSingleNode(PATH_TEMPLATE_ID);
        if (tmp != null)
        {
            // The cast assumes the ID node is an element, and its text is used only when its type
            // attribute is exactly MS-GUID, so an ID of any other type yields null.
            if ("MS-GUID".equals(((Element) tmp).attributeValue("type")))
            {
                id = tmp.getText();
            }
        }

        return id;
    }

    // policy name
    public static String getRightsName(Document document)
    {
        String content;
        String name = null;

        Node node = document.selectSingleNode(PATH_TEMPLATE_NAME);
        content = node.getText();

        if (content == null)
        {
            return name;
        }

        // Example: "NAME Report:DESCRIPTION Internal only;" splits into "NAME Report" and
        // "DESCRIPTION Internal only;". The first segment that starts with the prefix wins, giving
        // "Report", and any ';' inside that segment is kept.
        String[] firstSliced = content.split(KEY_SPLIT);
        for (String s : firstSliced)
        {
            if (s != null && s.startsWith(KEY_NAME))
            {
                name = s.substring(KEY_NAME.length());
                return name;
            }
        }

        return name;
    }

    // description
    public static String getRightsDescription(Document document)
    {
        String content;
        String description = null;

        Node node = document.selectSingleNode(PATH_TEMPLATE_NAME);
        content = node.getText();

        if (content == null)
        {
            return description;
        }
        String[] firstSliced = content.split(KEY_SPLIT);
        for (String s : firstSliced)
        {
            if (s != null && s.startsWith(KEY_DESCRIPTION))
            {
                // Drops the 12-character prefix and cuts at the last ';', so "DESCRIPTION Internal
                // only;" yields "Internal only".
                description = s.substring(KEY_DESCRIPTION.length(), s.lastIndexOf(END));
                return description;
            }
        }

        return description;
    }

    // distribution Url
    public static String getDistributionUrl(Document document)
    {
        String distributionUrl = null;

        Node tmp = document.selectSingleNode(PATH_DISTRIBUTION_URL);
        if (tmp != null)
        {
            // Only an ADDRESS whose type attribute is URL counts; other address types give null.
            if ("URL".equals(((Element) tmp).attributeValue("type")))
            {
                distributionUrl = tmp.getText();
            }
        }

        return distributionUrl;
    }

    // offlinedays
    public static int getOfflineDays(Document document)
    {
        // -1 marks "no value". It is returned when the element is absent or its text is not a
        // plain integer.
        int offlinedays = -1;

        Node tmp = document.selectSingleNode(PATH_OFFLINEDAYS);
        if (tmp != null)
        {
            try
            {
                offlinedays = Integer.parseInt(tmp.getText());
            }
            catch (Exception e)
            {
                LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
            }
        }

        return offlinedays;
    }

    // certain fields
    public static Map<String, String> getAuthenticatedData(Document document)
    {
        try
        {
            // Every AUTHENTICATEDDATA element is read, not just the first.
            List nodes = document.selectNodes(PATH_LICENSE_AUTHENTICATED_DATA);
            if (nodes != null && nodes.size() > 0)
            {
                Map<String, String> authenticatedData = new HashMap<String, String>();
                for (Iterator<Element> iter = nodes.iterator(); iter.hasNext();)
                {
                    Element item = (Element) iter.next();
                    // Entries are keyed by the name attribute; a repeated name overwrites the
                    // earlier entry, so the last one in document order wins.
                    authenticatedData.put(item.attributeValue(ATTR_NAME), item.getText());
                }
                return authenticatedData;
            }
        }
        catch (Exception e)
        {
            LogUtil.log("Exception", "报错啦1！！！" + e.getMessage());
        }

        // Returns null rather than an empty map, both when no element exists and when reading
        // fails, so callers must null-check.
        return null;
    }

    /**
     * Builds three UserRights entries from the Main-Rights group, in this order: VIEW principals,
     * MODIFY principals, owners. Returns null when the group is absent or named differently, or
     * when the lookup throws, since a missing RIGHTSGROUP makes the attribute read throw inside
     * the try.
     */
    static public ArrayList<UserRights> parseUserRights(Document document)
    {
        ArrayList<UserRights> userRights = null;
        Element e = null;

        try
        {
            e = (Element) document.selectSingleNode(PATH_LICENSE_WORK_RIGHTSGROUP);

            // Get the main right's group
            String rightsGroupName = e.attributeValue(ATTR_RIGHTS_VALUE);
            if (!RIGHTS_VALUE_MAIN_RIGHT.equals(rightsGroupName))
            {
                return null;
            }

            // From here e is the RIGHTSLIST element, and both helpers search relative to it.
            e = (Element) document.selectSingleNode(PATH_LICENSE_WORK_RIGHTSLIST);
        }
        catch (Exception ex)
        {
            LogUtil.log("Exception", "报错啦1！！！" + ex.getMessage());
            return null;
        }

        // VIEW and EXTRACT are read as child elements named after the right; the other rights are
        // read as RIGHT elements whose name attribute matches. Either helper returns an empty list
        // when nothing matches.
        ArrayList<String> view = collectPrincipals(e, RIGHT_VIEW);
        ArrayList<String> owner = findRightPrincipals(e, RIGHT_OWNER);
        ArrayList<String> print = findRightPrincipals(e, RIGHT_PRINT);
        ArrayList<String> printHigh = findRightPrincipals(e, RIGHT_PRINT_HIGH);
        ArrayList<String> printLow = findRightPrincipals(e, RIGHT_PRINT_LOW);
        ArrayList<String> comment = findRightPrincipals(e, RIGHT_COMMENT);
        findRightPrincipals(e, RIGHT_FILL_FORM);
        findRightPrincipals(e, RIGHT_ANNOTATE);
        findRightPrincipals(e, RIGHT_ASSEMBLE);
        ArrayList<String> modify = findRightPrincipals(e, RIGHT_MODIFY);
        ArrayList<String> extractonly = findRightPrincipals(e, RIGHT_EXTRACT_ACCESS);
        ArrayList<String> extract = collectPrincipals(e, RIGHT_EXTRACT);

        // Owners are resolved first; if ANYONE is among them, the owner group shrinks to just
        // ANYONE.
        ArrayList<String> owner_principals = new ArrayList<String>(owner);
        if (owner.contains("ANYONE"))
        {
            owner_principals.clear();
            owner_principals.add("ANYONE");
        }

        // MODIFY principals lose anyone who is already an owner; VIEW principals then lose both
        // owners and MODIFY principals. Example: OWNER [a], MODIFY [a, b] and VIEW [a, b, c] give
        // owners [a], MODIFY group [b] and VIEW group [c].
        ArrayList<String> edit_principals = new ArrayList<String>(modify);
        edit_principals.removeAll(owner_principals);
        // This ANYONE check runs after removeAll, so a group granted to ANYONE becomes just
        // [ANYONE] whatever it shares with the higher groups.
        if (modify.contains("ANYONE"))
        {
            edit_principals.clear();
            edit_principals.add("ANYONE");
        }

        ArrayList<String> view_principals = new ArrayList<String>(view);
        view_principals.removeAll(owner_principals);
        view_principals.removeAll(edit_principals);
        if (view.contains("ANYONE"))
        {
            view_principals.clear();
            view_principals.add("ANYONE");
        }

        // This list, which includes MODIFY, is paired with the MODIFY principals below. PRINTHIGH
        // and PRINT are added when RmsTemplateManager.containsAll holds for the PRINTHIGH or the
        // PRINT principals against those principals, and PRINTLOW is tested separately.
        ArrayList<String> view_permission = new ArrayList<String>();
        view_permission.add(RIGHT_VIEW);
        view_permission.add(RIGHT_COMMENT);
        view_permission.add(RIGHT_EXTRACT);
        view_permission.add(RIGHT_EXTRACT_ACCESS);
        view_permission.add(RIGHT_MODIFY);
        view_permission.add(RIGHT_FILL_FORM);
        view_permission.add(RIGHT_ASSEMBLE);
        view_permission.add(RIGHT_ANNOTATE);

        if (RmsTemplateManager.containsAll(printHigh, edit_principals) || RmsTemplateManager.containsAll(print, edit_principals))
        {
            view_permission.add(RIGHT_PRINT_HIGH);
            view_permission.add(RIGHT_PRINT);
        }
        if (RmsTemplateManager.containsAll(printLow, edit_principals))
        {
            view_permission.add(RIGHT_PRINT_LOW);
        }

        // This list is paired with the VIEW principals. It starts with VIEW only and gains the
        // extract pair, COMMENT and the print rights through the same containsAll tests against
        // the VIEW principals; both extract lists must pass for the extract pair to be added.
        ArrayList<String> edit_permission = new ArrayList<String>();
        edit_permission.add(RIGHT_VIEW);
        if (RmsTemplateManager.containsAll(extract, view_principals) && RmsTemplateManager.containsAll(extractonly, view_principals))
        {
            edit_permission.add(RIGHT_EXTRACT);
            edit_permission.add(RIGHT_EXTRACT_ACCESS);
        }
        if (RmsTemplateManager.containsAll(comment, view_principals))
        {
            edit_permission.add(RIGHT_COMMENT);

        }
        if (RmsTemplateManager.containsAll(printHigh, view_principals) || RmsTemplateManager.containsAll(print, view_principals))
        {
            edit_permission.add(RIGHT_PRINT_HIGH);
            edit_permission.add(RIGHT_PRINT);
        }
        if (RmsTemplateManager.containsAll(printLow, view_principals))
        {
            edit_permission.add(RIGHT_PRINT_LOW);
        }

        // Owners get every right in EditableDocumentRights.ALL plus the two print quality levels.
        ArrayList<String> owner_permission = new ArrayList<String>();
        owner_permission.addAll(EditableDocumentRights.ALL);
        owner_permission.add(RIGHT_PRINT_HIGH);
        owner_permission.add(RIGHT_PRINT_LOW);

        // A new list is built on every call, so each caller owns its result.
        userRights = new ArrayList<UserRights>();
        userRights.add(new UserRights(view_principals, edit_permission));
        userRights.add(new UserRights(edit_principals, view_permission));
        userRights.add(new UserRights(owner_principals, owner_permission));

        return userRights;
    }

    /**
     * Find all principals for right
     */
    @SuppressWarnings("rawtypes")
	private static ArrayList<String> collectPrincipals(Element e, String right)
    {
        ArrayList<String> result = new ArrayList<String>();

        String xPath = right + XPATH_SEPARATOR + PATH_CONDITION_PRINCIPAL_NAME;
        List nodes = e.selectNodes(xPath);
        if (nodes != null && nodes.size() > 0)
        {
            for (Iterator iter = nodes.iterator(); iter.hasNext();)
            {
                Object node = iter.next();
                // Results of selectNodes that are not Nodes are skipped; names are added in
                // document order, duplicates included.
                if (node instanceof Node)
                {
                    result.add(((Node) node).getText());
                }

            }
        }

        return result;
    }

    /**
     * Scans only the direct RIGHT children of rootElem and stops at the first one whose name
     * attribute equals right, so principals under a later RIGHT with the same name are not
     * collected.
     */
    @SuppressWarnings("unchecked")
	private static ArrayList<String> findRightPrincipals(Element rootElem, String right)
    {
        ArrayList<String> result = new ArrayList<String>();
        List<Element> rightList = rootElem.elements("RIGHT");
        for (Element e : rightList)
        {
            if (e.attributeValue(ATTR_NAME).equals(right))
            {
                List nodes = e.selectNodes(PATH_VALIDITY_RIGHT_PRINCIPAL_NAME);
                if (nodes != null && nodes.size() > 0)
                {
                    for (Iterator iter = nodes.iterator(); iter.hasNext();)
                    {
                        Object node = iter.next();
                        if (node instanceof Node)
                        {
                            result.add(((Node) node).getText());
                        }
                    }
                }
                break;
            }
        }

        return result;
    }

}
