/*
 * Turns JSON events from the app's event manager into reader UI: a notification dialog when an
 * object is added, coded messages through a CtpMessageBox when one is removed, and balloons for
 * requests. register creates the message box and then attaches both listeners, and unregister
 * undoes both, so events are handled only between the two calls. From the added-event dialog, the
 * OK button can download a file into the cache folder through a FileDownloader, show its view on
 * the root layout, and open the reader activity once the download succeeds. The dialog, downloader
 * and download view are fields shared by the JSON listener, the download callback and the key
 * handler.
 */
package com.ralderia.module.connectpdf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.event.JsonListener;
import com.ralderia.app.event.MarkerListener;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.HttpRequestUtil;
import com.ralderia.app.util.TextBuilder;
import com.ralderia.module.connectpdf.account.ZalteroAccountModule;
import com.ralderia.read.impl.RD_ReadActivity;
import com.ralderia.read.plugin.FileDownloader;
import com.ralderia.view.dialog.CommonDialog;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ConnectPdfModule
{
	/**
	 * Rebuilt on every added event; the button listeners read this field when clicked rather than
	 * keeping the dialog they were made for.
	 */
	private CommonDialog updateDialog;
	/**
	 * When false, onJsonAdded returns before it builds any dialog.
	 */
	private boolean enabled = true;
    
    /**
     * The message box is created before the listeners are attached because the removed and request
     * callbacks call it.
     */
    public void register() 
    {
        helper = new CtpMessageBox();
        AppCore.getInstance().getEventManager().registerJsonListener(connectListener);
        AppCore.getInstance().getReadModule().registerActivityListener(keyHandler);
    }

    /**
     * Call only after register: the message box is released and cleared, and then both listeners
     * are detached.
     */
    public void unregister() 
    {
        helper.release();
        helper = null;
        AppCore.getInstance().getEventManager().unregisterJsonListener(connectListener);
        AppCore.getInstance().getReadModule().unregisterActivityListener(keyHandler);
    }
    
	/**
	 * Set when a download starts in setupDownloadClick and cleared when its result is handled; the
	 * key handler treats both being set as a download in progress.
	 */
	private FileDownloader documentReader;
	private View readerView;
    
    private CtpMessageBox helper;
    private JsonListener connectListener = new JsonListener() 
    {
        @Override
        public void onJsonSync() {
            if (AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument() == null)
                return;
        }
        
        @Override
        public void onJsonAdded(final JSONObject object) 
        {	
			if (!enabled)
	         	return;
         	
         	
        	// The dialog belongs to whichever activity is attached to the main frame when the
        	// event arrives.
        	Activity activity = AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity();
            updateDialog = new CommonDialog(activity);
            updateDialog.getDialog().setCanceledOnTouchOutside(false);
            
            // By default only the OK button shows; the cancel button is shown again only when the
            // event carries a file link.
            updateDialog.getExtraView().setVisibility(View.GONE);
            updateDialog.getCancelButton().setVisibility(View.GONE);
            
            updateDialog.setTitle(AppResource.getAppStringRes("cpdf_msg_doc_version_notification_title", R.string.cpdf_msg_doc_version_notification_title));
            
            // A missing serverType stays 0 and so takes the open-the-link branch below.
            int serverType = 0;
        	if(object != null)
        	{
        		String message = "";
        		String emailAddr = "";
        		String fileURL = "";
        		// Keys are read only when present and not null; a JSONException stops the
        		// remaining reads, and those values keep their empty or zero defaults.
        		try {
					if(!object.isNull("updateMessage"))
						message = object.getString("updateMessage");
					
					if(!object.isNull("ownerEmail"))
						emailAddr = object.getString("ownerEmail");
					
					if(!object.isNull("fileLink"))
						fileURL = object.getString("fileLink");
					
					if(!object.isNull("serverType"))
						serverType = object.getInt("serverType");
					
				} catch (JSONException e) {
					e.printStackTrace(); 
				}
        		updateDialog.getMessageView().setText(message);
				
        		// With a link, OK offers the update: serverType 1 downloads inside the app, and
        		// any other value, e.g. 0, shows the link in a URL dialog.
        		if(!AppUtil.isEmpty(fileURL))
				{
					updateDialog.getOkButton().setText(AppResource.getAppStringRes("cpdf_msg_doc_version_get_update", R.string.cpdf_msg_doc_version_get_update));
					updateDialog.getCancelButton().setVisibility(View.VISIBLE);
					
					
					if(serverType == 1)
					{
						setupDownloadClick(fileURL);
					}
					else
					{
						final String url = fileURL;
						updateDialog.getOkButton().setOnClickListener(new View.OnClickListener() 
						{
							@Override
							public void onClick(View v) {
								AppUtil.showUrlDialog(AppCore.getInstance().getReadModule().getMainFrame().getAttachedActivity(), url);
								updateDialog.dismiss();
							}
						});
					}
				}
				else 
				{
					// Without a link the dialog is purely informational, and OK only dismisses it.
					updateDialog.getOkButton().setText(AppResource.getAppStringRes("fx_string_ok",R.string.fx_string_ok));
					updateDialog.getCancelButton().setVisibility(View.GONE);
					updateDialog.getOkButton().setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							updateDialog.dismiss();
						}
					});
				}
        	}else{
        		updateDialog.getMessageView().setText("");
        		updateDialog.getOkButton().setText(AppResource.getAppStringRes("fx_string_ok",R.string.fx_string_ok));
        		updateDialog.getCancelButton().setVisibility(View.GONE);
        	}

			// The check keeps show from being called on a dialog that is already visible.
			if(!updateDialog.isShowing()){
				updateDialog.show();
			}
        }
        
        @Override
        public void onJsonUpdated(JSONObject object) {
            // changeType and cDocID are required, so a missing one throws, lands in the catch and
            // nothing is queried.
            try {
                if(!object.isNull("isDelivery"))
                {
                    int isDelivery = object.getInt("isDelivery");
                }
                int changeType = object.getInt("changeType");
                String docName = "";
                if(!object.isNull("docName"))
                {
                    docName = object.getString("docName");
                }
                String docId = object.getString("cDocID"); 
                
                String requester = "";
                if(!object.isNull("typeContent"))
                {
                    JSONObject typeContent = object.getJSONObject("typeContent");
                    requester = typeContent.getString("requester");
                }
                
                // The query runs only when a document is open, has a non-empty cPDF id and that id
                // equals cDocID.
                if((AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument() != null)
                		&&(!AppUtil.isEmpty(AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument().getCpdfDocId()))
                        && AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument().getCpdfDocId().equals(docId)) 
                {
                	AppCore.getInstance().getEventManager().queryDocument(docId, new MarkerListener() {
						
					
					});
                    
                }               
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        @Override
        public void onJsonRemoved(JSONObject object) 
        {
        	// A null object still produces a plain queued message instead of a coded one.
        	if (object == null) {
				helper.enqueueMessage("text");
				return;
			}
			try {
				final int changeType;
				int isDelivery = -1;
				if(!object.isNull("isDelivery"))
				{
				    isDelivery = object.getInt("isDelivery");
				}
				// changeType and docName are required; if either is missing the catch is reached
				// and no message is shown.
				changeType = object.getInt("changeType");
				int flag = 0;
				if(!object.isNull("flag"))
				{
					flag = object.getInt("flag");
				}
				
				final String docName = object.getString("docName");
				final String fileLink = !object.isNull("fileLink") ? object.getString("fileLink") : "";
				
				String userName = "";
				String userId = "";
				// Requester details come from the nested typeContent when present, otherwise from
				// top-level keys; the id key is spelled requesterId in one place and requesterID
				// in the other.
				if (!object.isNull("typeContent")) {
					JSONObject typeContent = object.getJSONObject("typeContent");
					userName = typeContent.getString("requester");
					userId = typeContent.getString("requesterId");
				}
				else if(!object.isNull("requester"))
				{
					userName = object.getString("requester");
					userId = object.getString("requesterID");
				}
				
				
				
				// Without a user id the message uses the name from the event at once; with one,
				// the display name is fetched over the network first.
				if(AppUtil.isEmpty(userId))
				{
					helper.showCodedMessage(toMessageCode(changeType), userName, docName, flag, fileLink);
				}
				else
				{
					final String id = userId;
					final int messageFlag = flag;
					
					
					// Look up the requester's display name in the background, then show the message on the main thread
					AppCore.getInstance().getThreadManager().runInBackground(new Runnable() {
						public void run() {
							String username = "";
							TextBuilder text = new TextBuilder();
							// The query string is ?cUserID=<id>&access-token=<token>, appended to
							// the URL configured for "fcp_users".
							text.appendText("?cUserID=").appendText(id);
							text.appendText("&access-token=").appendText(ZalteroAccountModule.getInstance().getAccessToken());
							final String cPDFOwnerName = HttpRequestUtil.get("fcp_users", ServiceConfig.getInstance().getUrl("fcp_users") + text.toString(), null);
							// An empty response returns without posting, so the removal message is
							// never shown in that case.
							if(AppUtil.isEmpty(cPDFOwnerName)) return;
							JSONTokener jsonParser = new JSONTokener(cPDFOwnerName);
							try {
								JSONObject json = (JSONObject) jsonParser.nextValue();
								int ret = json.getInt("ret");
								
								// Only ret 0 is parsed; any other value leaves the name empty, and
								// the message is still shown.
								if(ret == 0)
								{
									JSONArray jsonArray = json.getJSONArray("data");
									// Name preference: firstname with lastname added if it is a
									// string, else lastname alone, else fullname; non-string
									// values such as JSON null are skipped.
									if(jsonArray.getJSONObject(0).get("firstname") instanceof String)
									{
										username = jsonArray.getJSONObject(0).getString("firstname");
										if(jsonArray.getJSONObject(0).get("lastname") instanceof String)
										{
											username += " " + jsonArray.getJSONObject(0).getString("lastname");
										}
									}
									else if(jsonArray.getJSONObject(0).get("lastname") instanceof String)
									{
										username = jsonArray.getJSONObject(0).getString("lastname");
									}else if(jsonArray.getJSONObject(0).get("fullname") instanceof String)
									{
										username = jsonArray.getJSONObject(0).getString("fullname");
									}
									// After trimming, the email is appended in parentheses, e.g.
									// "Ann" becomes "Ann(<userEmail>)"; with no name the email
									// alone is used.
									username = username.trim();
									if(!AppUtil.isEmpty(username))
									{
										username += "(" + jsonArray.getJSONObject(0).getString("userEmail") + ")";
									}
									else
									{
										username = jsonArray.getJSONObject(0).getString("userEmail");
									}
								
								}
							} catch (JSONException e) {
								e.printStackTrace(); 
							}
							final String ownerName = username.trim();
							// The message box is driven from the main handler because this
							// runnable runs on a background thread.
							AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
								@Override
								public void run() {
									helper.showCodedMessage(toMessageCode(changeType), ownerName, docName, messageFlag, fileLink);
								}
							});
						}
					});
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
        @Override
        public void onJsonRequest(String displayName, String email, ArrayList<String> groups,
                TaggedResultAdapter result) {
            // Requests go straight to the message box together with the caller's result adapter.
            helper.enqueueBalloon(displayName, email, groups, result);
        }
        
        // Maps a change type to the message code shown by the message box
        private int toMessageCode(int changeType) {
            // Traced: 8 gives 101, 6 gives 102, 3 gives 103, and every other change type gives -1.
            if (changeType == 8) 
            {
                return 101;
            }
            else if (changeType == 6) 
            {
                return 102;
            }
            else if (changeType == 3) 
            {
                return 103;
            }
            return -1;
        }

		private void setupDownloadClick(final String url) 
		{
			updateDialog.getOkButton().setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					documentReader = new FileDownloader();
					final Intent intent = new Intent();
					// The token is joined with "&", so the link must already contain a query
					// string for the result to stay a valid URL.
					intent.setData(Uri.parse(url + "&access_token=" + ZalteroAccountModule.getInstance().getAccessToken()));
				
					String destOutputPath = AppCore.getInstance().getStorageHelper().getCacheFolder();
					String documentFilePath = "";
					// A document must be open and the token non-empty; otherwise the click returns
					// before dismissing, and the dialog stays open.
					if(AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument()!=null 
						&&(!AppUtil.isEmpty(ZalteroAccountModule.getInstance().getAccessToken())))
					{
						Intent temp = new Intent();
						temp.setData(Uri.parse(AppCore.getInstance().getReadModule().getDocumentManager().getCurrentDocument().getDisplayFilePath()));
						// The saved file takes the name the downloader derives from the current
						// document's path and lives in the cache folder.
						documentFilePath = documentReader.getFileName(temp, destOutputPath);
						documentFilePath = destOutputPath + "/" + documentFilePath;
					}
					else return;
					final String docSaveFilePath = documentFilePath;
					// The downloader's view is added to the root layout before the download
					// starts, which is what makes the key handler's cancel apply.
					readerView = documentReader.createView();
					AppCore.getInstance().getReadModule().getMainFrame().getRootLayout().addView(readerView);
					
					documentReader.download(intent, documentFilePath, new TaggedResultAdapter<Object, Void, Void>(){
						
						@Override
						public void onResult(boolean result, Object tag, Void v, Void v2) {
							final boolean bResult = result;
							final String docFilePath = docSaveFilePath;
							// Posting to the main handler keeps view removal and the activity
							// launch on the main thread, whatever thread reports the result.
							AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
								@Override
								public void run() {
									// If either field was already cleared, the result is ignored
									// so the view is not removed twice.
									if(readerView == null || documentReader == null) return;
									// Both outcomes remove the download view; only success opens
									// the saved file in the reader.
									if(!bResult)
									{
										AppCore.getInstance().getReadModule().getMainFrame().getRootLayout().removeView(readerView);
										readerView = null;
										documentReader = null;
									}
									else
									{
										AppCore.getInstance().getReadModule().getMainFrame().getRootLayout().removeView(readerView);
										readerView = null;
										startReader(docFilePath);
										documentReader = null;
										
									}
								}
							});
						}
					});
				
					// The dialog closes as soon as the download starts, not when it finishes.
					updateDialog.dismiss();
				}
			});
		}
		
		// Passes the path as the "filePath" extra and starts RD_ReadActivity from the helper's
		// current activity; it always returns true.
		private boolean startReader(String filePath) {
			Intent intent = new Intent();
			intent.putExtra("filePath", filePath);
			Activity activity = ConnectPdfHelper.getCurrentActivity();
			intent.setClass(activity, RD_ReadActivity.class);
			activity.startActivity(intent);
			return true;
		}
    };
    
    /**
     * While a download view is attached, any key press cancels the download and is consumed;
     * otherwise default handling applies.
     */
    private DefaultActivityListener keyHandler = new DefaultActivityListener() {
    	@Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        	if(readerView != null && documentReader != null && readerView.getParent()!=null)
        	{
        		documentReader.cancel("");
        		return true;
        	}
            return super.onKeyDown(activity, keyCode, event);
        }
    };
}
