/*
 * Keeps an in-memory list of rights policies and a list of watermark templates, each mirrored by
 * XML files in a folder under the app's files directory. loadAll and loadTemplates replace those
 * lists and fill them on a worker thread from the .xml files accepted by fileFilter. createPolicy
 * turns a TemplateHost's picker options and option groups into a PolicyDescriptor, appends it to
 * the policy list, and writes it as an XrML template when it is named; loadAll must have run
 * first, since only loadAll creates that list. refreshPolicy and removeTemplate drop an entry by
 * name and delete its file, and the query methods read a descriptor back into the values the
 * panels show.
 */
package com.ralderia.security.rms.template;

import android.os.Environment;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppUtil;
import com.ralderia.security.rms.watermark.WatermarkTemplate;
import com.ralderia.security.rms.watermark.WatermarkXmlIo;
import com.microsoft.rightsmanagement.EditableDocumentRights;
import com.microsoft.rightsmanagement.PolicyDescriptor;
import com.microsoft.rightsmanagement.UserRights;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class RmsTemplateManager implements PolicyManager {
    /**
     * Starts on external storage but is replaced by the constructor; writeTemplate, loadAll and
     * refreshPolicy build their paths by appending to this value, so it must end with a slash.
     */
    public static String templateDir = Environment.getExternalStorageDirectory() + "/Zaltero/RMSTemplate/";
    /**
     * Counterpart of templateDir for watermark XML files, likewise replaced in the constructor and
     * used by loadTemplates and removeTemplate.
     */
    public static String watermarkDir = Environment.getExternalStorageDirectory() + "/Zaltero/RMSWatermark/";

    /**
     * Shared by both loaders and by deleteTemplateFile; it accepts readable, visible regular files
     * ending in .xml in any letter case, while deleteTemplateFile then compares names exactly
     * against a lower-case .xml.
     */
    private FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            if (pathname == null || pathname.isHidden() || !pathname.canRead() || !pathname.isFile())
                return false;
            return pathname.getName().toLowerCase().endsWith(".xml");
        }
    };

    /**
     * Null until loadAll runs, which is why refreshPolicy checks it; createPolicy appends to it.
     */
    private ArrayList<PolicyDescriptor> policies;
    /**
     * Null until loadTemplates runs; addTemplate ignores calls made before then.
     */
    private ArrayList<WatermarkTemplate> watermarks;

    /**
     * Built when the class is initialised, so AppCore must already hold its app context at that
     * point, because the constructor reads it.
     */
    private static PolicyManager instance = new RmsTemplateManager();

    /**
     * Overwrites both static directories with folders under the app's files directory, so
     * templates and watermarks are read and written there rather than at the external-storage
     * defaults.
     */
    public RmsTemplateManager() {
        templateDir = AppCore.getInstance().getAppContext().getFilesDir() + "/RMSTemplate/";
        watermarkDir = AppCore.getInstance().getAppContext().getFilesDir() + "/RMSWatermark/";
    }

    /**
     * Applies the remaining option groups to the rights built from the panels: an expiry date plus
     * time, a request URL as referrer, and the chosen watermark as encrypted app data. A policy
     * with both a name and a description is written to disk asynchronously; otherwise it gets a
     * fixed placeholder name and stays in memory only.
     */
    @Override
    public PolicyDescriptor createPolicy(String templateName, String description, TemplateHost host) {
        // The picker panel supplies the user lists and the permission panel the option groups;
        // both feed buildUserRights, and the groups are read again below for settings that are not
        // rights.
        ArrayList<TemplateOption> options = host.getPickerPanel().getOptions();
        ArrayList<TemplateOptionGroup> groups = host.getPermissionPanel().getUsers();
        ArrayList<UserRights> userRightsList = buildUserRights(options, groups);

        final PolicyDescriptor descriptor = PolicyDescriptor.createPolicyDescriptorFromUserRights(userRightsList);

        boolean expiredEnabled = false;
        String expiredDate = "";
        String expiredTime = "";
        String requestURL = "";
        boolean copyEnabled = false;
        boolean watermarkEnabled = false;

        // Groups are matched by exact key; if a key appears twice the later group wins, and within
        // the expiry group the last date item and last time item win.
        for (TemplateOptionGroup group : groups) {
            if (group.getKey().equals("MORE_OPTIONS_GROUP_EXPIRES_ID")) {
                expiredEnabled = group.isSelected();
                ArrayList<TemplateOptionItem> items = group.getOptions();
                for (TemplateOptionItem item : items) {
                    if (item.isDateOption()) {
                        expiredDate = item.getDescription();
                    } else if (item.isTimeOption()) {
                        expiredTime = item.getDescription();
                    }
                }
            } else if (group.getKey().equals("MORE_OPTIONS_GROUP_REQUST_ID")) {
                requestURL = group.getDescription();
            } else if (group.getKey().equals("MORE_OPTIONS_GROUP_AUTHENTICATED_ID")) {
                copyEnabled = group.isSelected();
            } else if (group.getKey().equals("MORE_OPTIONS_GROUP_WATERMARK_ID")) {
                watermarkEnabled = group.isSelected();
            }
        }

        if (expiredEnabled) {
            // Day and time are joined with one space in whatever form the item descriptions carry,
            // and the parsed result goes to setContentValidUntil without further checks.
            String dString = String.format("%s %s", expiredDate, expiredTime);
            Date endDateTime = DateUtils.parseDateTime(dString);
            descriptor.setContentValidUntil(endDateTime);
        }

        if (!AppUtil.isEmpty(requestURL))
            descriptor.setReferrer(requestURL);

        // Needs the watermark option on and a selected template with non-empty content; otherwise
        // the descriptor carries no app data from here.
        if (watermarkEnabled && host.getPermissionPanel().getTemplate() != null && !AppUtil.isEmpty(host.getPermissionPanel().getTemplate().getContent())) {
            Map<String, String> appData = new HashMap<String, String>();
            // This key format must match what getTemplate() strips off and what hasWatermark()
            // looks for. Both depend on the "FXRMSDWM-" prefix and on a four-character locale id
            // after "_LCID_".
            String key = "FXRMSDWM-" + host.getPermissionPanel().getTemplate().getName() + "_LCID_1034";
            String value = host.getPermissionPanel().getTemplate().getContent();

            // For a template named Draft the key is FXRMSDWM-Draft_LCID_1034, and getTemplate
            // recovers Draft by cutting 9 characters from the front and 10 from the end.
            appData.put(key, value);
            descriptor.setEncryptedAppData(appData);
        }

        // The saved file is named after the policy, so a second policy with the same name is
        // written to the same path.
        if (!AppUtil.isEmpty(templateName) && !AppUtil.isEmpty(description)) {
            descriptor.setName(templateName);
            descriptor.setDescription(description);

            writeTemplate(descriptor, null);
        } else {
            descriptor.setName("Restricted Access");
            descriptor.setDescription("descriptor");
        }

        // Appended whether or not it was saved, so an unnamed placeholder policy appears in
        // getPolicies until the next loadAll replaces the list.
        policies.add(descriptor);

        return descriptor;
    }

    /**
     * Serialises the descriptor as an XrML template on a new thread and returns at once. The
     * callback, which may be null, is passed to XrmlBuilder.saveDocument, so whether and on which
     * thread it fires is decided there. The document is built in a fixed order: BODY metadata,
     * then WORK with OBJECT and the Main-Rights RIGHTSGROUP, then the authenticated data.
     */
    public void writeTemplate(final PolicyDescriptor descriptor, final ResultCallback callback) {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                Document document = XrmlBuilder.newXrmlDocument();
                Element root = document.getRootElement();
                Element body = root.addElement("BODY");

                body.addAttribute("type", "Microsoft Rights Template").addAttribute("version", "3");
                XrmlBuilder.addIssuedTime(body);
                XrmlBuilder.addValidityTime(body, descriptor);
                XrmlBuilder.addDescriptor(body, descriptor);
                XrmlBuilder.addDistributionPoint(body, descriptor);
                XrmlBuilder.addOfflineDays(body, descriptor);

                Element work = body.addElement("WORK");
                Element object = work.addElement("OBJECT");
                Element id = object.addElement("ID");
                id.addAttribute("type", "");

                Element rightsgroup = work.addElement("RIGHTSGROUP");
                rightsgroup.addAttribute("name", "Main-Rights");
                Element realrights = rightsgroup.addElement("RIGHTSLIST");
                XrmlBuilder.addUserRights(realrights, descriptor);

                XrmlBuilder.addAuthenticatedData(body, descriptor);

                // Descriptor name plus .xml is also the name deleteTemplateFile looks for when
                // refreshPolicy removes this policy.
                String path = templateDir + descriptor.getName() + ".xml";
                File file = new File(path);
                XrmlBuilder.saveDocument(file, document, callback);
            }
        });
        th.start();
    }

    /**
     * Returns null when the file cannot be parsed, when its root is not XrML, or when no user
     * rights list can be extracted. Name and description are set even if null; validity end,
     * referrer and app data only when present, so a saved watermark key comes back and
     * hasWatermark and getTemplate see it again.
     */
    public PolicyDescriptor parseTemplate(File file) {
        SAXReader reader = new SAXReader();
        // Do not resolve external entities from template files
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            e.printStackTrace();
        }
        Document document = null;
        try {
            document = reader.read(file);
        } catch (DocumentException e) {
            e.printStackTrace();
            return null;
        }

        if (document == null)
            return null;

        Element root = document.getRootElement();

        // Any other root element means the file is not a rights template, so it is skipped rather
        // than half-read.
        if (!"XrML".equals(root.getName()))
            return null;

        Date endDateTime = RightsXmlParser.getValidityEndDate(document);
        String templateId = RightsXmlParser.getGuid(document);
        String name = RightsXmlParser.getRightsName(document);
        String desc = RightsXmlParser.getRightsDescription(document);
        String distributionUrl = RightsXmlParser.getDistributionUrl(document);
        int offlineDays = RightsXmlParser.getOfflineDays(document);
        ArrayList<UserRights> userRightsList = RightsXmlParser.parseUserRights(document);
        Map<String, String> dataMap = RightsXmlParser.getAuthenticatedData(document);

        if (userRightsList == null)
            return null;

        PolicyDescriptor descriptor = PolicyDescriptor.createPolicyDescriptorFromUserRights(userRightsList);
        descriptor.setName(name);
        descriptor.setDescription(desc);
        if (endDateTime != null)
            descriptor.setContentValidUntil(endDateTime);
        if (distributionUrl != null)
            descriptor.setReferrer(distributionUrl);
        if (dataMap != null)
            descriptor.setEncryptedAppData(dataMap);

        return descriptor;
    }

    @Override
    public void loadAll(final ResultCallback callback) {
        policies = new ArrayList<>();

        AppCore.getInstance().getThreadManager().execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(templateDir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                File[] templates = file.listFiles(fileFilter);
                // listFiles returns null when the path is not a readable directory; the list then
                // stays empty and the callback still runs.
                if (templates != null && templates.length > 0) {
                    for (File template : templates) {
                        PolicyDescriptor descriptor = parseTemplate(template);
                        if (descriptor != null)
                            policies.add(descriptor);
                    }
                }

                if (callback != null) {
                    callback.onResult(policies);
                }
            }
        });
    }

    @Override
    public ArrayList<PolicyDescriptor> getPolicies() {
        return policies;
    }

    @Override
    public void refreshPolicy(PolicyDescriptor policy, ResultCallback callback) {
        if (policies != null) {
            // Scanning from the end means remove(i) cannot shift entries still to be checked; the
            // break limits it to one removal.
            for (int i = policies.size() - 1; i >= 0; i--) {
                if (policies.get(i).getName().equals(policy.getName())) {
                    policies.remove(i);
                    break;
                }
            }
        }

        deleteTemplateFile(policy.getName(), new File(templateDir), callback);
    }

    /**
     * Runs on the thread manager, creates dir if missing, and deletes at most one file whose name
     * equals fileName plus .xml; when no file matches nothing is deleted. The callback always
     * receives null, whether or not a file was removed.
     */
    private void deleteTemplateFile(final String fileName, final File dir, final ResultCallback callback) {
        AppCore.getInstance().getThreadManager().execute(new Runnable() {
            @Override
            public void run() {
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // This local array shadows the policies field inside run.
                File[] policies = dir.listFiles(fileFilter);
                if (policies != null && policies.length > 0) {
                    for (File item : policies) {
                        if (item.getName().equals(fileName + ".xml")) {
                            if (item.isFile()) {
                                item.delete();
                                break;
                            }
                        }
                    }
                }

                if (callback != null) {
                    callback.onResult(null);
                }
            }
        });
    }

    @Override
    public WatermarkTemplate getTemplate(PolicyDescriptor policy) {
        if (policy == null) {
            WatermarkTemplate watermark = new WatermarkTemplate();
            String defaultXml = "<?xml version=\"1.0\"?><WatermarkSettings version=\"1\"><TextMarkup name=\"Highly Confidential\">" + "HIGHLY CONFIDENTIAL" + "<Font name=\"System\" "
                    + "size" + "=\"48\" " + "underline" + "=\"0\"/><Color b=\"0\" "
                    + "g" + "=\"0\" " + "r" + "=\"0\"/><TextAlign value=\"0\"/><Rotation value=\"45\"/><Opacity value=\"20\"/><Scale value=\"50\"/><PageRange from=\"1\" subtype=\"1\" to=\"5\" type=\"0\"/><Location horizvalue=\"0\" type=\"4\" unit=\"1\" vertvalue=\"0\"/></TextMarkup><TextMarkup name=\"Open time\">" + "$DATE$&amp;#x0D;&amp;#x0A;$TIME$" + "<Font name=\"System\" "
                    + "size" + "=\"24\" " + "underline" + "=\"0\"/><Color b=\"0\" "
                    + "g" + "=\"0\" " + "r" + "=\"0\"/><TextAlign value=\"0\"/><Rotation value=\"0\"/><Opacity value=\"20\"/><Scale value=\"20\"/><PageRange from=\"1\" subtype=\"0\" to=\"1\" type=\"0\"/><Location horizvalue=\"3.43\" type=\"8\" unit=\"1\" vertvalue=\"0.8\"/></TextMarkup><TextMarkup name=\"Current User\">" + "$CURRENTUSER_EMAIL$" + "<Font name=\"System\" "
                    + "size" + "=\"24\" " + "underline" + "=\"0\"/><Color b=\"0\" "
                    + "g" + "=\"0\" " + "r" + "=\"0\"/><TextAlign value=\"0\"/><Rotation value=\"0\"/><Opacity value=\"20\"/><Scale value=\"50\"/><PageRange from=\"1\" subtype=\"0\" to=\"1\" type=\"0\"/><Location horizvalue=\"2.65\" type=\"0\" unit=\"1\" vertvalue=\"1.97\"/></TextMarkup></WatermarkSettings>";
            watermark.load(defaultXml, false);
            return watermark;
        } else {
            WatermarkTemplate watermark = new WatermarkTemplate();
            Map<String, String> watermarkMap = policy.getEncryptedAppData();

            if (watermarkMap == null || watermarkMap.keySet() == null)
                return watermark;

            for (String key : watermarkMap.keySet()) {
                if (key != null && key.trim().startsWith("FXRMSDWM-")) {
                    String value = watermarkMap.get(key);
                    watermark.load(value, true);
                    // The name sits between the prefix and the "_LCID_" tag with its four-digit locale id
                    String name = key.trim().substring("FXRMSDWM-".length(), key.trim().length() - ("_LCID_".length() + 4));
                    watermark.setName(name);

                    // Only one watermark is taken even if several keys carry the prefix.
                    break;
                }
            }

            return watermark;
        }
    }

    @Override
    public void loadTemplates(final ResultCallback callback) {
        watermarks = new ArrayList<>();

        AppCore.getInstance().getThreadManager().execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(watermarkDir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                File[] templates = file.listFiles(fileFilter);
                if (templates != null && templates.length > 0) {
                    for (File template : templates) {
                        WatermarkTemplate watermark = WatermarkXmlIo.load(template);
                        if (watermark != null)
                            watermarks.add(watermark);
                    }
                }

                if (callback != null) {
                    callback.onResult(watermarks);
                }
            }
        });
    }

    @Override
    public ArrayList<WatermarkTemplate> getTemplates() {
        return watermarks;
    }

    @Override
    public void addTemplate(WatermarkTemplate watermark) {
        if (watermark == null || watermarks == null)
            return;
        if (!watermarks.contains(watermark))
            watermarks.add(watermark);
    }

    @Override
    public void removeTemplate(WatermarkTemplate watermark, ResultCallback callback) {
        if (watermarks != null) {
            for (int i = watermarks.size() - 1; i >= 0; i--) {
                if (watermarks.get(i).getName().equals(watermark.getName())) {
                    watermarks.remove(i);
                    break;
                }
            }
        }

        deleteTemplateFile(watermark.getName(), new File(watermarkDir), callback);
    }

    @Override
    public boolean isConnectionRequired(PolicyDescriptor policy) {
        // The connection switch is never stored in the policy, so it always reads as off.
        return false;
    }

    @Override
    public ArrayList<String> getNames(PolicyDescriptor policy) {
        if (policy.getUserRightsList() != null) {
            for (UserRights rights : policy.getUserRightsList()) {
                if (rights.getRights().contains("OWNER"))
                    continue;
                if (rights.getRights().contains("MODIFY"))
                    continue;

                    return new ArrayList<>(rights.getUsers());
            }
        }

        return new ArrayList<String>();
    }

    @Override
    public ArrayList<String> getValues(PolicyDescriptor policy) {
        if (policy.getUserRightsList() != null) {
            for (UserRights rights : policy.getUserRightsList()) {
                if (rights.getRights().contains("OWNER"))
                    continue;
                if (!rights.getRights().contains("MODIFY"))
                    continue;

                return new ArrayList<>(rights.getUsers());
            }
        }

        return new ArrayList<String>();
    }

    @Override
    public ArrayList<String> getChoices(PolicyDescriptor policy) {
        if (policy.getUserRightsList() != null) {
            for (UserRights rights : policy.getUserRightsList()) {
                if (!rights.getRights().contains("OWNER"))
                    continue;

                return new ArrayList<>(rights.getUsers());
            }
        }

        return new ArrayList<String>();
    }

    @Override
    public boolean hasExpiryDate(PolicyDescriptor policy) {
        return policy.getContentValidUntil() != null;
    }

    @Override
    public String getRequestAddress(PolicyDescriptor policy) {
        return policy.getReferrer();
    }

    @Override
    public String getExpiryDay(PolicyDescriptor policy) {
        if (policy.getContentValidUntil() != null) {
            return DateUtils.formatDay(policy.getContentValidUntil());
        }

        return null;
    }

    @Override
    public String getExpiryTime(PolicyDescriptor policy) {
        if (policy.getContentValidUntil() != null) {
            return DateUtils.formatTime(policy.getContentValidUntil());
        }

        return null;
    }

    @Override
    public boolean hasWatermark(PolicyDescriptor policy) {
        Map<String, String> watermarkMap = policy.getEncryptedAppData();

        if (watermarkMap == null || watermarkMap.keySet() == null)
            return false;

        for (String key : watermarkMap.keySet()) {
            if (key != null && key.trim().startsWith("FXRMSDWM-")) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isCopyAllowed(PolicyDescriptor policy) {
        Collection<UserRights> list = policy.getUserRightsList();

        if (list != null) {
            for (UserRights rights : policy.getUserRightsList()) {
                if (rights.getRights().contains("OWNER"))
                    continue;
                if (rights.getRights().contains("MODIFY"))
                    continue;

                if (rights.getRights().contains("EXTRACT") && rights.getRights().contains("EXTRACTACCESS"))
                    return true;
                else
                    return false;
            }
        }

        return false;
    }

    @Override
    public boolean isCommentAllowed(PolicyDescriptor policy) {
        if (policy.getUserRightsList() != null) {
            for (UserRights rights : policy.getUserRightsList()) {
                if (rights.getRights().contains("OWNER"))
                    continue;
                if (rights.getRights().contains("MODIFY"))
                    continue;

                if (rights.getRights().contains("COMMENT"))
                    return true;
                else
                    return false;
            }
        }

        return false;
    }

    @Override
    public boolean isPrintAllowed(PolicyDescriptor policy) {
        Collection<UserRights> list = policy.getUserRightsList();

        if (list != null) {
            for (UserRights rights : policy.getUserRightsList()) {
                if (rights.getRights().contains("OWNER"))
                    continue;
                if (rights.getRights().contains("MODIFY"))
                    continue;

                if (rights.getRights().contains("PRINT") || rights.getRights().contains("PRINTHIGH"))
                    return true;
                else
                    return false;
            }
        }

        return false;
    }

    /**
     * Turns picker options into up to three UserRights entries, in the order download, edit,
     * owner. Options of type 1, 2 and 4 supply the user lists, a later option of a type replacing
     * an earlier one, and those lists are used directly, not copied. Download and edit entries are
     * added only when they have users; the owner entry is always added, even with no users. With
     * copy and print on, download users get VIEW, EXTRACT, EXTRACTACCESS, PRINT, PRINTHIGH and
     * PRINTLOW.
     */
    private ArrayList<UserRights> buildUserRights(ArrayList<TemplateOption> options, ArrayList<TemplateOptionGroup> groups) {
        ArrayList<UserRights> userRightsList = new ArrayList<UserRights>();
        ArrayList<String> downloadUsers = new ArrayList<String>();
        ArrayList<String> editUsers = new ArrayList<String>();
        ArrayList<String> ownerUsers = new ArrayList<String>();

        for (TemplateOption option : options) {
            if (option.type == 1) {
                downloadUsers = option.choices;
            } else if (option.type == 2) {
                editUsers = option.choices;
            } else if (option.type == 4) {
                ownerUsers = option.choices;
            }
        }

        boolean copyEnabled = false;
        boolean commentEnabled = false;
        boolean printEnabled = false;

        // Only the copy, comment and print groups matter here; createPolicy reads the expiry,
        // request and watermark groups itself.
        for (TemplateOptionGroup group : groups) {
            if (group.getKey().equals("MORE_OPTIONS_GROUP_COPY_ID")) {
                copyEnabled = group.isSelected();
            } else if (group.getKey().equals("MORE_OPTIONS_GROUP_COMMENT_ID")) {
                commentEnabled = group.isSelected();
            } else if (group.getKey().equals("MORE_OPTIONS_GROUP_PRINT_ID")) {
                printEnabled = group.isSelected();
            }
        }

        ArrayList<String> downloadRights = new ArrayList<String>();
        downloadRights.add("VIEW");

        if (copyEnabled) {
            downloadRights.add("EXTRACT");
            downloadRights.add("EXTRACTACCESS");
        }

        if (commentEnabled) {
            downloadRights.add("COMMENT");
        }

        if (printEnabled) {
            downloadRights.add("PRINT");
            downloadRights.add("PRINTHIGH");
            downloadRights.add("PRINTLOW");
        }

        if (downloadUsers.size() != 0) {
            userRightsList.add(new UserRights(downloadUsers, downloadRights));
        }

        // Editors always get this fixed set; only the three print rights depend on an option, and
        // the copy and comment options do not change it.
        ArrayList<String> editRights = new ArrayList<String>();
        editRights.add("VIEW");
        editRights.add("COMMENT");
        editRights.add("EXTRACT");
        editRights.add("EXTRACTACCESS");
        editRights.add("MODIFY");
        editRights.add("FILLFORM");
        editRights.add("ASSEMBLE");
        editRights.add("ANNOTATE");

        if (printEnabled) {
            editRights.add("PRINT");
            editRights.add("PRINTHIGH");
            editRights.add("PRINTLOW");
        }

        if (editUsers.size() != 0) {
            userRightsList.add(new UserRights(editUsers, editRights));
        }

        ArrayList<String> ownerRights = new ArrayList<String>();
        // Owners get every right in EditableDocumentRights.ALL plus the two extra print levels.
        ownerRights.addAll(EditableDocumentRights.ALL);
        ownerRights.add("PRINTHIGH");
        ownerRights.add("PRINTLOW");

        userRightsList.add(new UserRights(ownerUsers, ownerRights));

        return userRightsList;
    }

    /**
     * Reports whether every element of selectedUserChoices is in switchUserChoices, compared by
     * equals. Two nulls count as contained, a null list never contains a non-null selection, and a
     * null selection against a list is true only if that list holds a null element. For example
     * [a, b] contains the selection [b] but not [b, c], and an empty selection is contained in any
     * non-null list.
     */
    public static boolean containsAll(ArrayList switchUserChoices, ArrayList selectedUserChoices) {
        if (switchUserChoices == null && selectedUserChoices == null)
            return true;
        if (switchUserChoices == null && selectedUserChoices != null)
            return false;
        if (switchUserChoices != null && selectedUserChoices == null)
            return switchUserChoices.contains(null);

        for (Object userEmail : selectedUserChoices) {
            boolean hasUser = switchUserChoices.contains(userEmail);
            if (!hasUser)
                return false;
        }

        return true;
    }

    /**
     * Returns the instance created at class initialisation; further instances from the public
     * constructor write the same static directories again.
     */
    public static PolicyManager getInstance() {
        return instance;
    }
}
