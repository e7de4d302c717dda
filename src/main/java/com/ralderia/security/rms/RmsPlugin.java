/*
 * Bridges the reader's document pipeline to the RMS security handler and draws a watermark on
 * protected pages. handleEvent maps numbered requests to handler calls, reading arguments from
 * input slots and writing results to output slots, mostly returning 0 on success and 1 otherwise.
 * Most is*For predicates test bits of a selection mask, and several first return false for
 * share-review files. saveDocument encrypts a non-PDF file into a cache and records it in the
 * history item; notifyDocumentEvent, when a cached document is opened, uses the stored page and
 * viewMode to copy or decrypt the cache back beside the original, then clears the cached file and
 * saves history.
 */
package com.ralderia.security.rms;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.DocumentGateway;
import com.ralderia.app.common.HistoryManager.HistoryItem;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.DocumentSettings;
import com.ralderia.doc.PageView;
import com.ralderia.doc.ViewTool;
import com.ralderia.activation.LicenseManager;
import com.ralderia.view.filebrowser.list.FileOperations;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The RMS plug-in: handles RMS document events and draws the RMS watermark.
 *
 */
public class RmsPlugin implements DocumentGateway, ViewTool
{
    /**
     * Created once in the constructor; every event handler and the cache steps delegate to it.
     */
    private RmsSecurityHandler handler;
    /**
     * Paint and lines are built lazily on the first drawWatermark call; X and Y are in the scaled,
     * rotated canvas units, and the text size also sets the line step.
     */
    private Paint mWatermarkPaint = null;
    private ArrayList<String> mWatermarkLines = null;
    private float mWatermarkX = 100.0f;
    private float mWatermarkY = 0;
    private float mWatermarkTextSize = 10f;

    /** The top-level menu items in the RMS plugin. */
    private final int[] menuItemIds = new int[] { 
    		AppResource.resolveResourceId(
    				AppResource.R2.string, "menu_more_item_rms", R.string.menu_more_item_rms) };

    @Override
    public String getName()
    {
        // saveDocument stores this name as the cacheKey of the cached settings it records.
        return "MicrosoftRms";
    }

    /**
     * Returns the RMS security handler.
     *
     * @return A RmsSecurityHandler instance.
     */
    public RmsSecurityHandler getHandler()
    {
        return handler;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isActiveFor(int selection)
    {
        // Share-review documents never activate the plug-in; otherwise bit 0x1 or 0x400 suffices,
        // e.g. 0x401 gives true and 0x002 false. The viewer must hold a document, since
        // getDocument() is dereferenced.
        if (AppCore.getInstance().getReadModule().getDocViewer().getDocument().isShareReviewFile()) return false;
        if ((selection & 1) != 0) return true;
        if ((selection & 0x400) != 0) return true;
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isAllowed(int selection)
    {
        // True when bit 0x1 or 0x800 is set, e.g. 0x800 gives true and 0x400 false.
        if ((selection & 1) != 0) return true;
        if ((selection & 0x800) != 0)
            return true;
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabledFor(int selection)
    {
        // True for bit 0x1 or 0x4: selection 0x6 gives true, 0x2 gives false.
        if ((selection & 1) != 0) return true;
        if ((selection & 4) != 0)
            return true;
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isVisibleFor(int selection)
    {
        // True for bit 0x1 or 0x10.
        if ((selection & 1) != 0) return true;
        if ((selection & 0x10) != 0)
            return true;
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isLockedFor(int selection)
    {
        // Share-review documents are never locked; otherwise bit 0x1 or 0x100 locks.
        if (AppCore.getInstance().getReadModule().getDocViewer().getDocument().isShareReviewFile()) return false;
        if ((selection & 1) != 0) return true;
        if ((selection & 0x100) != 0)
            return true;
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSelectedFor(int selection)
    {
        // True for bit 0x1 or 0x200.
        if ((selection & 1) != 0) return true;
        if ((selection & 0x200) != 0)
            return true;
        return false;
    }

    public RmsPlugin()
    {
        handler = new RmsSecurityHandler();
    }

	@Override
    public boolean isDocumentOpen(String path) {
		String extName = AppFileUtil.getFileExtension(path);
		// Decides by extension only, ignoring case: "a.ppdf" and "a.PDF" give true, "a.txt" false.
		return ("PPDF".equalsIgnoreCase(extName) || "PDF".equalsIgnoreCase(extName));
	}

	@Override
    public void runTask(TaggedResultListener<Void, Void, Void> listener) {
		// do nothing
	}

	@Override
    public boolean canHandle(int scope) {
		// Only scopes with bit 0x1 set are handled.
		return (scope & 1) != 0;
	}

	@Override
    public boolean isReady() {
	    // Always reports not ready.
	    return false;
    }

	@Override
    public boolean isSupportedFor(int selection) {
		// Share-review documents are unsupported; otherwise bit 0x1 or 0x8.
		if (AppCore.getInstance().getReadModule().getDocViewer().getDocument().isShareReviewFile()) return false;
		if ((selection & 1) != 0) return true;
		if ((selection & 8) != 0)
			return true;
		return false;
	}

	@Override
    public boolean isCheckedFor(int selection) {
		if (AppCore.getInstance().getReadModule().getDocViewer().getDocument().isShareReviewFile()) return false;
		// Ignores the selection bits; true when the document allows adding annotations, filling
		// forms or modifying contents.
		if (AppCore.getInstance().getReadModule().getDocViewer().getDocument().canAddAnnot()) return true;
		if (AppCore.getInstance().getReadModule().getDocViewer().getDocument().canFillForm()) return true;
		if (AppCore.getInstance().getReadModule().getDocViewer().getDocument().canModifyContents()) return true;
		return false;
	}

	@Override
    public boolean isPendingFor(int selection) {
		// True for bit 0x1 or 0x20.
		if ((selection & 1) != 0) return true;
		if ((selection & 0x20) != 0)
			return true;
		return false;
	}

	@Override
    public int handleEvent(int id, AppParams input, AppParams output) {
        // Ids 1 to 12 each map to one helper below; any other id falls through and returns 1.
        switch (id) {
        	case 1:
        		return decryptContent(input, output);
        	case 2:
        	    return encryptBlock(input, output);
			case 3:
				return decryptBlock(input, output);
			case 4:
				return releaseHandle(input, output);
			case 5:
				return loadKey(input, output);
			case 6:
				return getKeyData(input, output);
			case 7:
				return getIssuer(input, output);
			case 8:
				return getUserName(input, output);
		case 9:
			return setRightsInfo(input, output);
		case 10:
			return showUnsupportedMessage();
        	case 11:
        	    return getDocumentName(input, output);
			case 12:
				return getRightsDescription(input, output);
        }

        return 1;
    }

	private int showUnsupportedMessage()
	{
		// Shows the unsupported-extension toast and returns 0.
		AppCore.getInstance().getToast().showMessage(AppResource.getAppStringRes("rv_security_rms_ext_unsupport", R.string.rv_security_rms_ext_unsupport));
		return 0;
	}

    /**
     * Input slot 0 is unboxed, so it must hold a non-null Boolean. When true, the handler's
     * extension data goes to output slot 0; when false, the rights values are read from output
     * slots 1 to 6, which the caller fills before the call.
     */
    private int setRightsInfo(AppParams input, AppParams output)
	{
		// Return the current extension data when requested.
		boolean setValid = (Boolean)input.getValue(0);
		if (setValid)
		{
			output.setValue(0, getHandler().getExtensionData());
			return 0;
		}

		// Otherwise read the rights values from the output parameters.
		RmsUtils.logDebug("rmsRightExtension " + output.getValue(1));
		// Class.cast throws ClassCastException when a slot holds another type; a null flags or
		// level value becomes -1.
		Integer flagsParam = Integer.class.cast(output.getValue(1));
		if(flagsParam==null){
			flagsParam = -1;
		}
		RmsUtils.logDebug("rmsRightExtension " + output.getValue(2));
		Integer level = Integer.class.cast(output.getValue(2));
		if(level==null){
			level = -1;
		}
		RmsUtils.logDebug("rmsRightExtension " + output.getValue(3));
		// Owner, email and content id stay null when absent; only flags, level and offline get
		// defaults.
		String owner = String.class.cast(output.getValue(3));
		RmsUtils.logDebug("rmsRightExtension " + output.getValue(4));
		String email = String.class.cast(output.getValue(4));
		RmsUtils.logDebug("rmsRightExtension " + output.getValue(5));
		String contentId = String.class.cast(output.getValue(5));
		RmsUtils.logDebug("rmsRightExtension " + output.getValue(6));
		Boolean offline = Boolean.class.cast(output.getValue(6));
		if(offline==null){
			offline = false;
		}

		RightsInfo info = new RightsInfo(flagsParam, level, owner, email, contentId, offline);
		// The handler's result is returned as the event code.
		return getHandler().reportUnsupported(info);
	}

    private int decryptContent(AppParams input, AppParams output)
    {
    	Boolean createCacheFile = (Boolean)input.getValue(1);
        byte[] data = (byte[])input.getValue(2);
        // beginRmsSession fills cryptoOutput; its fields are read only when the returned result is
        // positive.
        CryptoOutput cryptoOutput = new CryptoOutput();
        int result = getHandler().beginRmsSession(createCacheFile, data, cryptoOutput);
        // Only a positive session result counts as success; it is passed back in slot 3 along with
        // the cipher block size and the permission flags of the policy.
        if (result > 0)
        {
        	output.setValue(1, cryptoOutput.blockSize);
        	output.setValue(2, cryptoOutput.permissions);
        	output.setValue(3, result);
        	// The publishing license goes with a session that creates protected content.
        	if(createCacheFile)
        		output.setValue(4, cryptoOutput.serializedPolicy);
        	return 0;
        }

    	// A zero or negative session result gives 1 and writes no output slot.
    	return 1;
    }

    private int encryptBlock(AppParams input, AppParams output)
    {
        // Event 2: the handle in slot 1 and the bytes in slot 2 go to decryptStream; a non-null
        // result goes to output slot 1 and returns 0, while null returns 1 with the output
        // untouched.
        int decryptHandle = (Integer)input.getValue(1);
        byte[] cipherText = (byte[])input.getValue(2);
        byte[] plainText = getHandler().decryptStream(decryptHandle, cipherText);
        if (plainText != null)
        {
            output.setValue(1, plainText);
            return 0;
        }

        return 1;
    }

    private int decryptBlock(AppParams input, AppParams output)
	{
        // Event 3 follows the same pattern as event 2 but calls encryptStream.
        int encryptHandle = (Integer)input.getValue(1);
        byte[] plainText = (byte[])input.getValue(2);
        byte[] cipherText = getHandler().encryptStream(encryptHandle, plainText);
        if (cipherText != null)
        {
            output.setValue(1, cipherText);
            return 0;
        }

        return 1;
	}

    private int releaseHandle(AppParams input, AppParams output)
	{
        int handle = (Integer)input.getValue(1);
        // The code from endRmsSession is returned unchanged.
        return getHandler().endRmsSession(handle);
	}

    private int loadKey(AppParams input, AppParams output)
	{
        int handle = (Integer)input.getValue(1);
        byte[] wrapper = getHandler().loadRmsWrapper(handle);
        // Slot 1 is written even when the wrapper is null, so the caller sees null there together
        // with code 1.
        output.setValue(1, wrapper);

        return (wrapper != null) ? 0 : 1;
	}

    private int getKeyData(AppParams input, AppParams output)
	{
        // Same pattern as loadKey, for the handler's key data.
        byte[] keyData = getHandler().getDwmData();
        output.setValue(1, keyData);

        return (keyData != null) ? 0 : 1;
	}

    private int getIssuer(AppParams input, AppParams output)
	{
    	// Writes the handler's owner name to slot 1; null gives 1.
    	String issuer = getHandler().getOwnerName();
    	output.setValue(1, issuer);

    	return (issuer != null) ? 0 : 1;
	}

    private int getUserName(AppParams input, AppParams output)
	{
    	// Writes the handler's issued-to name to slot 1; null gives 1.
    	String userName = getHandler().getIssuedToName();
    	output.setValue(1, userName);

    	return (userName != null) ? 0 : 1;
	}

	private int getDocumentName(AppParams input, AppParams output)
	{
		// Fallback title used when neither the viewer nor the document manager has a document.
		String fileName = "Document Title";

        // The viewer's document takes precedence over the manager's current document; a null
        // display name from either gives 1.
        if (AppCore.getInstance().getReadModule().getDocViewer().getDocument() != null)
        {
            fileName = AppCore.getInstance().getReadModule().getDocViewer().getDocument().getDisplayFileName();
        } else if (AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument() != null) {
            fileName = AppCore.getInstance().getReadModule().getDocManager().getCurrentDocument().getDisplayFileName();
        }

        output.setValue(1, fileName);
        return (fileName != null) ? 0 : 1;
    }

	private int getRightsDescription(AppParams input, AppParams output)
	{
		// Null or empty content id gives 1; the value is written to slot 1 in both cases.
		String contentId = getHandler().getContentIdOrDefault();
		output.setValue(1, contentId);
		return AppUtil.isEmpty(contentId) ? 1 : 0;
	}
    
    /**
     * Builds the paint and six lines once, then draws them between save and restore so the scale
     * and rotation do not carry over to later drawing on the canvas.
     */
    private void drawWatermark(Canvas c) {
        if (mWatermarkPaint == null) {
            mWatermarkPaint = new Paint();
            mWatermarkPaint.setColor(Color.RED);
            mWatermarkPaint.setAlpha(128);
            mWatermarkPaint.setTextSize(mWatermarkTextSize);
            mWatermarkPaint.setAntiAlias(true);

            mWatermarkLines = new ArrayList<String>();
            mWatermarkLines.add("This RMS protected document is displayed using");
            mWatermarkLines.add("the Examplesoft RMS Plug-in for Examplesoft Reader.");
            mWatermarkLines.add(" ");
            mWatermarkLines.add("To purchase the Examplesoft RMS Plug-in, Please contact Examplesoft by:");
            mWatermarkLines.add("1) Phone:+1-555-010-0100");
            mWatermarkLines.add("2) Email:sales@examplesoft.example");
        }

        c.save();
        PageView pv = AppCore.getInstance().getReadModule().getDocViewer().getPageView(AppCore.getInstance().getReadModule().getDocViewer().getCurrentPageIndex());
        // Scales the text to the page: a page 600 wide and 900 high with text size 10 gives scale
        // 600/30/10 = 2 by 900/30/10 = 3; the 45 degree rotation then applies in this scaled
        // space.
        c.scale(pv.getPageWidth() / 30f / mWatermarkTextSize, pv.getPageHeight() / 30f / mWatermarkTextSize);
        c.rotate(45);
        for (int i = 0; i < mWatermarkLines.size(); i++) {
            // Line i sits at Y = i × 15 (text size 10 × 1.5), so the six lines span Y 0 to 75 at X
            // 100, with the blank third line separating the two groups.
            c.drawText(mWatermarkLines.get(i), mWatermarkX, mWatermarkY + (i * mWatermarkTextSize * 1.5f), mWatermarkPaint);
        }
        c.restore();
    }

    @Override
    public void draw(Canvas canvas)
    {
    	// The watermark is drawn only when LicenseManager.isActivated() is true and the handler
    	// reports protected content.
    	if(LicenseManager.isActivated() && getHandler().isProtected())
        	this.drawWatermark(canvas);
    }

	@Override
    public DocumentSettings openDocument(String filePath, HistoryItem requestingItem) {
		// Returns null when there is no request or when it has neither file access nor document
		// settings.
		if (requestingItem == null) return null;
		if (requestingItem.getFileAccess() == null && requestingItem.getDocument() == null) return null;

	    DocumentSettings docSetting = requestingItem.getDocument();
	    // Without stored settings a new one is made with the path as display name; file access
	    // from the request replaces any stored one.
	    if (docSetting == null) {
	    	docSetting = new DocumentSettings();
	    	docSetting.displayName = filePath;
	    }
	    if (requestingItem.getFileAccess() != null) {
	    	docSetting.fileAccess = requestingItem.getFileAccess();
	    }
	    return docSetting;
	}

	@Override
    public void saveDocument(final DocumentSettings settings, final HistoryItem historyItem) {
		final String originalDocPath = settings.displayName;
		final String ext = AppFileUtil.getFileExtension(originalDocPath);
        // Plain PDF files are not cached.
		if("PDF".equalsIgnoreCase(ext))
		{
			return;
		}
		// An empty or null cache path ends the save without encrypting.
		final String cachePath = getHandler().getCacheFilePath(originalDocPath, true);
		if (AppUtil.isEmpty(cachePath)) return;
		try {
			// encryptFile reports through the adapter; userData carries the zoom as an Integer,
			// and the boolean selects between recording and clearing the cache.
			getHandler().encryptFile(originalDocPath, cachePath, settings.filePath, new TaggedResultAdapter(){
            @Override
            public void onResult( boolean changed, Object userData, Object data1, Object data2)
            {
                handleResult( changed, ((Integer) userData),  ((Void) data1), ((Void) data2));
            }

            public void handleResult( boolean cached, Integer zoom, Void data1, Void data2 )
            {
                if (cached) {
                    DocumentSettings md = new DocumentSettings();
                    // page 2 with viewMode copied from it gives the pair 2/2, which
                    // notifyDocumentEvent handles by decrypting the cache back to a .ppdf file
                    // beside the original.
                    md.page = 2;
                    md.viewMode = md.page;
                    md.tag = cachePath;
                    md.displayName = originalDocPath;
                    // These settings replace the history item's document; tag holds the cache path
                    // that notifyDocumentEvent later reads.
                    md.cacheKey = RmsPlugin.this.getName();
                    md.zoom = zoom;
                    historyItem.setDocument(md);
                } else {
                    // A false result clears the handler's cache instead.
                    RmsPlugin.this.getHandler().clearCache();
                }
            }});
		} catch (Exception e) {
			// Exceptions from starting encryption are logged and swallowed, so the history item
			// keeps its earlier document.
			LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
			e.printStackTrace();
        }
	}

	/**
	 * Each early return saves history and does nothing else: a close event, null settings, a null
	 * display name, or no pfile marker in the cache directory. Settings not from the cache have
	 * their cached file cleared first.
	 */
	@Override
    public void notifyDocumentEvent(boolean openned, String file, final HistoryItem requestingItem, final DocumentSettings data) {
	    if (!openned)
	    {
	    	AppCore.getInstance().getHistoryManager().saveHistory(requestingItem);
            return;
	    }

        if (data == null)
        {
        	AppCore.getInstance().getHistoryManager().saveHistory(requestingItem);
        	return;
        }

        if (data.displayName == null)
        {
        	AppCore.getInstance().getHistoryManager().saveHistory(requestingItem);
        	AppLog.info("RMS_Warning", "saveHistory_fileDescriptor.mFilePath_is_null");
        	return;
        }

        // Cached conversion proceeds only while a file named pfile exists in the app's cache
        // directory.
        String pfilePath = AppCore.getInstance().getAppContext().getCacheDir() + "/pfile";
        if( (new File(pfilePath)).exists() == false )
        {
        	AppCore.getInstance().getHistoryManager().saveHistory(requestingItem);
        	return;
        }

        if (!data.fromCache)
        {
        	getHandler().clearCachedFile(data);
        	AppCore.getInstance().getHistoryManager().saveHistory(requestingItem);
        	return;
        }

        // page and viewMode select the action; any other page value goes straight to the clearing
        // and saving at the end.
        final int page = data.page;
        final int viewMode = data.viewMode;
        switch (page)
        {
        	case 1:
        		if (viewMode == 1)
        		{
        			// viewMode 1 on page 1 copies the cache file named by tag onto the display
        			// path when the two paths differ.
        			if (!data.displayName.equals(data.tag) && data.tag != null &&
        					data.displayName != null)
        			{
        				FileOperations.copyFile(new File(data.tag), new File(data.displayName));
        			}
        		}
        		else if (viewMode == 2)
        		{
        			// viewMode 2 decrypts the cache into a temp file named from tag and, on
        			// success, copies it to the display path with a .ppdf extension.
        			try {
        				// Get a temp file.
        				final File fp = new File(AppFileUtil.getFileDuplicateName(data.tag));
        				fp.createNewFile();
        				getHandler().decryptFile(data.tag, fp.getPath(), new TaggedResultAdapter()
    					{
                        @Override
                        public void onResult( boolean decrypted, Object userData, Object data1,
                            Object data2 )
                        {
                            handleDecrypted( decrypted,  ((Void) userData), ((Void) data1), ((Void) data2));
                        }

                        public void handleDecrypted( boolean successful, Void userData, Void data1, Void data2 )
                        {
        					if (successful)
	        				{
        						// Use the ".ppdf" extension.
        						String nfp = AppFileUtil.replaceFileExtension(data.displayName, ".ppdf");
	        					File newFile = new File(nfp);
	        					// An existing file at the new path gets a duplicate name instead;
	        					// when displayName already ends in .ppdf, nfp equals it, so the
	        					// copy goes to a duplicate and the original is kept.
	        					if (newFile.exists())
	        					{
	        						newFile = new File(AppFileUtil.getFileDuplicateName(nfp));
	        					}

	        					// Copy the temp file to the new file.
	        					if (FileOperations.copyFile(fp, newFile))
	        					{
	        					    // After a successful copy the review listeners, history path,
	        					    // name and owner move to the new file, and the cached settings
	        					    // are dropped from the history item.
	        					    AppCore.getInstance().getReviewListeners().updateFilePath(false, newFile.getPath(), data.displayName);
	        						if (!nfp.equals(data.displayName))
	        							FileOperations.delete(data.displayName);
	        						requestingItem.setPath(newFile.getPath());
	        						requestingItem.setName(newFile.getName());
	        						requestingItem.setDocument(null);
	        						data.owner = newFile.getPath();
	        					}

		        				// The temp file is deleted only after a successful decrypt.
		        				fp.delete();
	        				}
        				}});
        			} catch (Exception e) {
    					LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
    					e.printStackTrace();
					}
        		}

        		break;
        	case 2:
        		// viewMode 1 on page 2 copies the cache straight to a .pdf path, with the same
        		// duplicate-name and bookkeeping steps as above.
        		if (viewMode == 1)
        		{
        			// Use the ".pdf" extension.
					String nfp = AppFileUtil.replaceFileExtension(data.displayName, ".pdf");
        			File newFile = new File(nfp);
		        	if (newFile.exists())
		        	{
		        		newFile = new File(AppFileUtil.getFileDuplicateName(nfp));
		        	}

		        	// Copy the cache to the new file.
		        	if (FileOperations.copyFile(new File(data.tag), newFile))
		        	{
		        	    AppCore.getInstance().getReviewListeners().updateFilePath(false, newFile.getPath(), data.displayName);
		        		if (!nfp.equals(data.displayName))
		        			FileOperations.delete(data.displayName);
		        		requestingItem.setPath(newFile.getPath());
		        		requestingItem.setName(newFile.getName());
		        		requestingItem.setDocument(null);
		        		data.owner = newFile.getPath();
		        	}
        		}
        		else if (viewMode == 2)
        		{
        			// viewMode 2 on page 2 decrypts to a temp file and copies it to the .ppdf path
        			// without a duplicate-name check; only the file size and the dropped settings
        			// change, and the history path is kept.
        			try {
        				// Get a temp file.
        				final File fp = new File(AppFileUtil.getFileDuplicateName(data.tag));
        				fp.createNewFile();
        				getHandler().decryptFile(data.tag, fp.getPath(), new TaggedResultAdapter()
        				{
                        @Override
                        public void onResult( boolean decrypted, Object userData, Object data1, Object data2 )
                        {
                            handleDecrypted( decrypted,  ((Void) userData), ((Void) data1), ((Void) data2));
                        }

                        public void handleDecrypted( boolean successful, Void userData, Void data1, Void data2 )
                        {
                        if (successful)
    	        				{
    	        					// Use the ".ppdf" extension.
    	        					String nfp = AppFileUtil.replaceFileExtension(data.displayName, ".ppdf");
    	        					File newFile = new File(nfp);

    	        					// Copy the temp file to the new file.
    	        					if (FileOperations.copyFile(fp, newFile))
    	        					{
    	        						requestingItem.setFileSize(AppFileUtil.formatFileSize(newFile.length()));
    	        						requestingItem.setDocument(null);
    	        					}
    		        				
    		        				fp.delete();
    	        				}
        					}});
        			} catch (Exception e) {
    					LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
    					e.printStackTrace();
    				}
        		}

        		break;
        }

	    // Reached after every switch branch: the handler clears the cached file and the history
	    // item is saved.
	    getHandler().clearCachedFile(data);
        AppCore.getInstance().getHistoryManager().saveHistory(requestingItem);
	}
}
