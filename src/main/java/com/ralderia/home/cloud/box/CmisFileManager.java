/*
 * Wraps one OpenCMIS session for path-based lookups and for creating, uploading, renaming,
 * checking and deleting repository objects. getObject is the shared lookup and turns any lookup
 * failure into null. getOrCreateFolder and uploadDocument read that null as "nothing at this path"
 * when deciding whether to create a folder or to pick a free document name. renameObject,
 * objectExists and deleteObject instead resolve their argument as an object id through the same
 * session.
 */
package com.ralderia.home.cloud.box;

import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.FileOpenUtil;
import com.ralderia.app.util.LogUtil;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ObjectId;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;

public class CmisFileManager {
    /**
     * Supplied by the caller and used by every method; nothing here opens or closes it.
     */
    private Session session;

    public CmisFileManager(Session session) {
        this.session = session;
    }

    public CmisObject getObject(String objPath) {
        CmisObject obj = null;
        try {
        	LogUtil.log("fx_cloud_session", "获取到的session是-------" + session.toString());
            // Any exception from the lookup, including the one thrown when no object exists at the
            // path, is caught below, so callers get null for both "not found" and "lookup failed".
            obj = session.getObjectByPath(objPath);
        } catch (Exception e) {
        	//报错啦11！！！
			LogUtil.log("Exception", "报错啦11！！！"+String.valueOf(getClass())+e.getMessage());
			LogUtil.log("fx_cloud_session", "报错啦1211！！！session值是多少哦------" + session.toString() + "文件的路径是：" + objPath);
            e.printStackTrace();
            AppLog.debug("devuser", "getFloder Exception! : " + objPath);
        }
        return obj;
    }

    /**
     * dir and folder are joined with no separator, so dir must end with "/": dir "/Shared/" with
     * folder "Reports" looks up "/Shared/Reports". If an object already exists at that path, its
     * id is returned whatever its type. Otherwise the folder is created under dir, and "" is
     * returned when dir is missing or is not a folder.
     */
    public String getOrCreateFolder(String dir, String folder) {
    	LogUtil.log("fx_cloud_session", "createFolder被调用了--------------------"+dir);
        CmisObject rootFolderObj = getObject(String.format("%s%s", dir, folder));
        Folder objFolder = null;
        if (rootFolderObj == null){
        	 AppLog.debug("devuser","folder not found ,then create it .path : " + dir + " " + folder);
        } else {
            return rootFolderObj.getId();
        }
        
        LogUtil.log("fx_cloud_session", "createFolder被调用了--------------------"+dir);
        rootFolderObj = getObject(dir);
        // A missing parent cannot hold the new folder, so "" tells the caller that nothing was
        // found or created.
        if (rootFolderObj == null) return "";

        // The base type's string form is compared with "CMIS_FOLDER"; only a folder can be cast to
        // Folder and given children.
        if (rootFolderObj.getBaseTypeId().toString().equals("CMIS_FOLDER")) {
            Folder rootFolder = (Folder) rootFolderObj;
            Map<String, String> newFolderProps = new HashMap<String, String>();
            newFolderProps.put(PropertyIds.OBJECT_TYPE_ID, "cmis:folder");
            newFolderProps.put(PropertyIds.NAME, folder);
            // The new folder gets only a name and the cmis:folder type, and its id is handed back
            // for later calls.
            objFolder = rootFolder.createFolder(newFolderProps);
            return objFolder.getId();
        } else {
        	AppLog.debug("devuser",String.format("%s not a valid directory", dir));
        }
        return "";
    }

    /**
     * filenamewEXT must contain a '.', or the substring calls throw. The extension keeps its dot,
     * so "a.pdf" splits into "a" and ".pdf". Repository failures during delete or create pass to
     * the caller.
     */
    public Document uploadDocument(Folder folder, String filenamewEXT,
            InputStream inputStream, BigInteger length) throws Exception {
        Document rootDoc = null;
        String exp = filenamewEXT.substring(filenamewEXT.lastIndexOf('.'));
        String fullpath = folder.getPath() + "/" + filenamewEXT;
        String filename = filenamewEXT.substring(0, filenamewEXT.lastIndexOf('.'));
        LogUtil.log("fx_cloud_session", "uploadfile1--------------------"+fullpath);
        // A ".pdf-update" name replaces the document of the same name; any other name is kept
        // apart from existing ones by adding a counter.
        if (!exp.equalsIgnoreCase(".pdf-update")) {
            int count = 1;
            // find a free name: "name(1).ext", "name(2).ext", ...
            String curPath = fullpath;
            for (; count < 21; ++count) {
            	LogUtil.log("fx_cloud_session", "uploadfile2--------------------"+curPath);
                // getObject returns null for a free path, which ends the search with filename
                // already holding the suffix to use.
                CmisObject curObj = getObject(curPath);
                if (curObj == null)
                    break;
                AppLog.debug("devuser","not null " + curPath);
                // Tracing "a.pdf" when "a.pdf" and "a(1).pdf" exist: count 1 finds "a.pdf" and
                // sets "a(1)"; count 2 finds "a(1).pdf" and sets "a(2)"; count 3 finds "a(2).pdf"
                // free and breaks, so "a(2).pdf" is uploaded.
                filename =  filenamewEXT.substring(0, filenamewEXT.lastIndexOf('.')) + "("+ count + ")";
                curPath = folder.getPath() + "/" + filename + exp;
            }
            AppLog.debug("devuser",String.format("uploadeFile : %s, index %d", filename + exp, count));
            // count is 21 only when the loop ended without a break, meaning the plain name and
            // names up to "(19)" were taken. In that case the plain-named document is deleted and
            // the upload still uses "name(20)".
            if (count == 21) {
            	LogUtil.log("fx_cloud_session", "uploadfile3--------------------"+fullpath);
                rootDoc = (Document) getObject(fullpath);
                rootDoc.delete();
            }
        } else {
            // In update mode, an existing object at the exact path is deleted first so the new
            // content can take its name; when none exists, the upload just creates it.
            CmisObject curObj = getObject(fullpath);
            if (curObj != null) {
                rootDoc = (Document) curObj;
                rootDoc.delete();
            }
        }

        Map<String, String> newDocProps = new HashMap<String, String>();
        // The final name is the base, possibly with a "(n)" counter, plus the extension; in update
        // mode it keeps ".pdf-update".
        newDocProps.put(PropertyIds.NAME, filename + exp);
        newDocProps.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");

        // The mime type is looked up from the extension with its dot, and ".pdf-update" is
        // overridden below so the repository stores it as PDF.
        String mimeType = FileOpenUtil.getMimeType(exp);
        if (exp.equalsIgnoreCase(".pdf-update"))
            mimeType = "application/pdf";
        ContentStreamImpl contentStream = new ContentStreamImpl(filename + exp,
                length, mimeType, inputStream);
        // The document is created as a major version, and the returned object is what the caller
        // receives.
        rootDoc = folder.createDocument(newDocProps, contentStream,
                VersioningState.MAJOR);
        return rootDoc;
    }

    public ObjectId renameObject(String objectId, String newName)
    {
        // objectId is an object id, not a path; the session resolves it before renaming.
        ObjectId objectIdRel = session.createObjectId(objectId);
        CmisObject object = session.getObject(objectIdRel);
        // Anything whose base type is not a folder is cast to Document; rename(newName, true)
        // refreshes the object and returns its id.
        if (object.getBaseTypeId().toString().equals("CMIS_FOLDER")) {
        return ((Folder)object).rename(newName, true);
        }
        return ((Document)object).rename(newName, true);
    }
    
    
    /**
     * objPath is resolved as an object id, not as a path. The method returns true only when
     * getObject yields an object; any exception, such as one for an unknown id, gives false.
     */
    public boolean objectExists(String objPath) {
    	boolean isExist = false;
    	try {
    		ObjectId id = session.createObjectId(objPath);
    		CmisObject object = session.getObject(id);
    		if (object != null) 
    			isExist = true;
    		
        } catch (Exception e) {
        	LogUtil.log("Exception", "报错啦1！！！"+String.valueOf(getClass())+e.getMessage());
        }
    	return isExist;
    }
    
    public void deleteObject(String objPath) 
    {
        // The argument is resolved as an object id, as in renameObject.
        ObjectId objectIdRel = session.createObjectId(objPath);
        CmisObject object = session.getObject(objectIdRel);
        // A folder is removed with deleteTree across all versions, deleting its filed children and
        // stopping at the first failure; any other object is deleted on its own.
        if (object.getBaseTypeId().toString().equals("CMIS_FOLDER")) {
            ((Folder)object).deleteTree(true, UnfileObject.DELETE,false);
        } else {
            ((Document)object).delete();
        }
    }
}
