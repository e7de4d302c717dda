/*
 * Parses extension JSON into numbered AppParams slots or result holders, and looks up localized
 * messages. resolveMessage spots the "__MSG_key__" form and hands off to loadMessage. loadMessage
 * reads messages.json for the device locale, then en-US, from a local directory or an http base,
 * and applies substitutePlaceholders. parseManifest returns 0 on success, 4 when scripts or panel
 * rules fail, and 10 on a JSON error. The smaller parse methods return 0 even after a logged JSON
 * error, so the caller can receive partly filled or untouched params.
 */
package com.ralderia.module.jscore;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AppResult;
import com.ralderia.app.util.AppFileUtil;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.HttpRequestUtil;
import com.ralderia.app.util.SystemHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtensionConfigParser {
	/**
	 * Replaces "$1".."$n" with substitutes 0..n-1 in order. For example, "Hi $1" with ["Ann"]
	 * gives "Hi Ann". A null list returns the source unchanged.
	 */
	String substitutePlaceholders(String sourceStr, ArrayList<String> substitutes) {
		if (substitutes == null)
			return sourceStr;
		
		String result = sourceStr;
		for (int i = 0; i < substitutes.size(); i++) {
			result = result.replace("$" + (i + 1) , substitutes.get(i));
		}
		return result;
	}
	
	/**
	 * Returns "" when the path is neither an existing directory nor starts with "http", or when
	 * neither locale provides the key.
	 */
	String loadMessage(String extensionPath, String key, ArrayList<String> substitutes) {
		String result = "";
		String currentLang = SystemHelper.getLocaleTag();
		final File currentDir = new File(extensionPath);
		boolean forLocalFile = false;
		String messageUrl = null;
		if (currentDir.exists() && currentDir.isDirectory()) {
			forLocalFile = true;
		}else if (extensionPath != null && extensionPath.startsWith("http")) {
			messageUrl = extensionPath + "/_locales/" + currentLang + "/messages.json";
		}
		else {
			return result;
		}
		
		// Locate resource file by locale.
		File resourceFile = new File(extensionPath + "/_locales/" + currentLang);
		
		// Flips once, so the loop makes at most two passes: the device locale, then en-US. After
		// that it stops.
		boolean loadDefaultLangFile = false;
		while (true) {
			String msgFileContent = null;
			if (forLocalFile) {
				// A missing locale folder or messages.json switches to en-US. If en-US is already
				// in use, it gives up with "".
				if (!resourceFile.exists() || !resourceFile.isDirectory()) {
					if (loadDefaultLangFile) {
						break;
					}
					else {
						loadDefaultLangFile = true;
						resourceFile = new File(extensionPath + "/_locales/en-US");
						continue;
					}
				}

				File msgFile = new File(resourceFile.getAbsolutePath() + "/messages.json");
				if (!msgFile.exists() || !msgFile.isFile()) {
					if (loadDefaultLangFile) {
						break;
					}
					else {
						loadDefaultLangFile = true;
						resourceFile = new File(extensionPath + "/_locales/en-US");
						continue;
					}
				}

				msgFileContent = AppFileUtil.readSmallStringFile(msgFile, "UTF-8");
			} else {
				final String fileUrl = messageUrl;
				final AppResult fileContent = new AppResult();
				// Any fetch started on the main thread is handed to runAndWait. The AppResult acts
				// as a holder because the anonymous Runnable can only capture effectively final
				// locals.
				if (AppCore.getInstance().getThreadManager().isMainThread()) {
					AppCore.getInstance().getThreadManager().runAndWait(new Runnable() {
						@Override
						public void run() {
							fileContent.mResult = HttpRequestUtil.get(null, fileUrl, null);
						}
					});
				} else {
					fileContent.mResult = HttpRequestUtil.get(null, messageUrl, null);
				}

				msgFileContent = (String) fileContent.mResult;
			}

			// Null or empty content skips parsing and goes straight to the en-US fallback.
			if (!AppUtil.isEmpty(msgFileContent)) {
				// Replace all the placeholders with actual values.
				JSONObject msgJson;
				try {
					msgJson = new JSONObject(msgFileContent);
					// Expects {"key":{"message":"..."}}. A missing key or a JSONException falls
					// through to the fallback instead of returning.
					if (msgJson.has(key)) {
						JSONObject keyValue = msgJson.getJSONObject(key);
						String message = keyValue.getString("message");
						if (message != null) {
							result = substitutePlaceholders(message, substitutes);
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (loadDefaultLangFile) {
				break;
			} else {
				// On the first failure it switches whichever source is in use, directory or URL,
				// to en-US and retries once.
				loadDefaultLangFile = true;
				if (forLocalFile) {
					resourceFile = new File(extensionPath + "/_locales/en-US");
				} else {
					messageUrl = extensionPath + "/_locales/en-US" + "/messages.json";
				}
				continue;
			}
		}
		
		return result;
	}
	
	/**
	 * For "__MSG_title__", strips the markers and returns loadMessage for key "title". Any other
	 * string, including null, comes back unchanged.
	 */
	String resolveMessage(String extensionPath, String currentStr, ArrayList<String> substitutes) {
		String rawString = currentStr;
		final String beginPattern = "__MSG_";
		final String endPattern = "__";
		if (currentStr != null && currentStr.startsWith(beginPattern) && currentStr.endsWith(endPattern)) {
			rawString = currentStr.substring(beginPattern.length(), currentStr.length() - endPattern.length());
			return loadMessage(extensionPath, rawString, null);
		}
		
		return rawString;
	}
	
	int parseManifest(String configUrl, Boolean isPicFile, AppParams params) {
		String extensionFileContent = "";
		
		// When isPicFile is true, configUrl holds the JSON text itself rather than a file path.
		if (isPicFile != null && isPicFile){
			extensionFileContent = configUrl;
		}else {
			// Get the manifest file content.
			File manifestFile = new File(configUrl);
			// A missing file leaves the content as "". The JSONObject constructor then throws, and
			// the method returns 10.
			if (manifestFile.exists() && manifestFile.isFile()) {
				extensionFileContent = AppFileUtil.readSmallStringFile(manifestFile, "UTF-8");
			}
		}
	
		// Parse manifest content.
		JSONObject extMainJSONObj;
		try {
			extMainJSONObj = new JSONObject(extensionFileContent);
			
			// name, version and scripts
			String extName = extMainJSONObj.getString("name");
			String extVersion = extMainJSONObj.getString("version");
			ArrayList<String> extScripts = new ArrayList<String>();
			if (extMainJSONObj.has("scripts")) {
				JSONArray jsonArray = extMainJSONObj.getJSONArray("scripts");
				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						extScripts.add(jsonArray.getString(i));
					}
				}
				// The scripts key is optional, but when present it must yield at least one entry,
				// or the result is 4. When it is absent, slot 2 receives an empty list.
				if (extScripts.size() == 0) {
					return 4;
				}
			}
			
			// Slots 0-2 are written before the panel check, so a later return of 4 or 10 still
			// leaves them filled.
			params.setValue(0, extName == null ? "" : extName); //name
			params.setValue(1, extVersion == null ? "" : extVersion); // version
			params.setValue(2, extScripts); // scripts
			
			// panel, required.
			if (!extMainJSONObj.has("panel")) {
				return 4;
			}
			// The panel must carry all four of url, title, tooltip and icon. Any missing one
			// throws and gives 10.
			JSONObject panelObj = extMainJSONObj.getJSONObject("panel");
			String panelUrl = panelObj.getString("url");
			String panelTitle = panelObj.getString("title");
			String panelTooltip = panelObj.getString("tooltip");
			String panelIcon = panelObj.getString("icon");
			
			params.setValue(100, panelUrl);  // url
			params.setValue(101, panelTitle);  // title
			params.setValue(102, panelTooltip);  // tooltip
			params.setValue(103, panelIcon);  // icon
			
			boolean hasDrmHander = false;
			// Stored as int 1 or 0. Slot 200 is always written, with 0 when the key is absent.
			if (extMainJSONObj.has("drm_handler")) {
				hasDrmHander = extMainJSONObj.getBoolean("drm_handler");
				params.setValue(200, hasDrmHander ? 1 : 0);
			}else {
				params.setValue(200, 0);
			}
			
			// toolButtons array(optional).
			if (extMainJSONObj.has("toolButtons")) {
				String category = "";
				String id = "";
				int position = 0;
				String text = "";
				String tip = "";
				String icons = "";
				
				JSONArray toolButtonsArray = extMainJSONObj.getJSONArray("toolButtons");
				ArrayList<String> categorys = new ArrayList<String>();
				ArrayList<String> IDs = new ArrayList<String>();
				ArrayList<Integer> positions = new ArrayList<Integer>();
				ArrayList<String> texts = new ArrayList<String>();
				ArrayList<String> tips = new ArrayList<String>();
				ArrayList<String> iconss = new ArrayList<String>();
				
				// Builds parallel lists, where index i in slots 301-306 describes button i.
				// Missing fields default to "" or 0, so {"id":"a"} becomes category "", id "a",
				// position 0.
				for (int i = 0; i < toolButtonsArray.length(); i++) {
					JSONObject toolButtonObj = toolButtonsArray.getJSONObject(i);
					
					category = "";
					id = "";
					position = 0;
					text = "";
					tip = "";
					icons = "";
					
					if (toolButtonObj.has("category")) {
						category =  toolButtonObj.getString("category");
					}
					
					if (toolButtonObj.has("id")) {
						id = toolButtonObj.getString("id");
					}
					
					if (toolButtonObj.has("position")) {
						position = toolButtonObj.getInt("position");
					}
					
					if (toolButtonObj.has("text")) {
						text = toolButtonObj.getString("text");
					}
				
					if (toolButtonObj.has("tip")) {
						tip = toolButtonObj.getString("tip");
					}
					
					
					if (toolButtonObj.has("icons")) {
						icons = toolButtonObj.getString("icons");
					}
					
					categorys.add(category);
					IDs.add(id);
					positions.add(position);
					texts.add(text);
					tips.add(tip);
					iconss.add(icons);
				}
				
				// Each pass adds exactly one entry to every list, so this count matches each
				// list's size.
				params.setValue(300, toolButtonsArray.length());  // hit buttons count, need to be same as below lists count
				params.setValue(301, categorys);  // category 
				params.setValue(302, IDs);  // id
				params.setValue(303, positions);  // position
				params.setValue(304, texts);  // text
				params.setValue(305, tips);  // tip
				params.setValue(306, iconss);  // icons
			}
			
			// pinTool(optional).
			if (extMainJSONObj.has("pinTool")) {
				JSONObject pinToolObj = extMainJSONObj.getJSONObject("pinTool");
				String pinCategory = "";
				int pinPosition = 0;
				String pinTitle = "";
				String pinTooltip = "";
				String pinIcons = "";
				String pinIconsOn = "";
				
				if (pinToolObj.has("category")) {
					pinCategory =  pinToolObj.getString("category");
				}
				
				if (pinToolObj.has("position")) {
					pinPosition =  pinToolObj.getInt("position");
				}
				
				if (pinToolObj.has("title")) {
					pinTitle =  pinToolObj.getString("title");
				}
				
				if (pinToolObj.has("tooltip")) {
					pinTooltip =  pinToolObj.getString("tooltip");
				}
				
				if (pinToolObj.has("icons")) {
					pinIcons =  pinToolObj.getString("icons");
				}
				
				// The pinTool's "pinIcons" key goes to slot 406, separate from its "icons" value
				// in slot 405.
				if (pinToolObj.has("pinIcons")) {
					pinIconsOn =  pinToolObj.getString("pinIcons");
				}
				
				params.setValue(400, 1); // has pin tool
				
				params.setValue(401, pinCategory); 
				params.setValue(402, pinPosition);  
				params.setValue(403, pinTitle);  
				params.setValue(404, pinTooltip);  
				params.setValue(405, pinIcons);  
				params.setValue(406, pinIconsOn);  
			}
				
			// mobileExtToolButtons array(optional).
			if (extMainJSONObj.has("mobileExtToolButtons")) {
				String category = "";
				String id = "";
				int position = 0;
				String text = "";
				String tip = "";
				String icons = "";
				
				JSONArray mobileToolBtnsArrayObj = extMainJSONObj.getJSONArray("mobileExtToolButtons");
				ArrayList<String> categorys = new ArrayList<String>();
				ArrayList<String> IDs = new ArrayList<String>();
				ArrayList<Integer> positions = new ArrayList<Integer>();
				ArrayList<String> texts = new ArrayList<String>();
				ArrayList<String> tips = new ArrayList<String>();
				ArrayList<String> iconss = new ArrayList<String>();
				
				for (int i = 0; i < mobileToolBtnsArrayObj.length(); i++) {
					JSONObject toolButtonObj = mobileToolBtnsArrayObj.getJSONObject(i);
					
					category = toolButtonObj.has("category") ?  toolButtonObj.getString("category") : "";
					id = toolButtonObj.has("id") ?  toolButtonObj.getString("id") : "";	
					position = toolButtonObj.has("position") ?  toolButtonObj.getInt("position") : 0;
					 
					text = toolButtonObj.has("text") ?  toolButtonObj.getString("text") : "";
					tip = toolButtonObj.has("tip") ?  toolButtonObj.getString("tip") : "";
					icons = toolButtonObj.has("icons") ?  toolButtonObj.getString("icons") : "";
					
					categorys.add(category);
					IDs.add(id);
					positions.add(position);
					texts.add(text);
					tips.add(tip);
					iconss.add(icons);
				}
				
				params.setValue(500, mobileToolBtnsArrayObj.length());  // hit buttons count, need to be same as below lists count
				params.setValue(501, categorys);  // category 
				params.setValue(502, IDs);  // id
				params.setValue(503, positions);  // position
				params.setValue(504, texts);  // text
				params.setValue(505, tips);  // tip
				params.setValue(506, iconss);  // icons
			}
			
			// loadflags.
			ArrayList<String> loadflags = new ArrayList<String>();
			if (extMainJSONObj.has("loadflags")) {
				JSONArray jsonArray = extMainJSONObj.getJSONArray("loadflags");
				for (int i = 0; i < jsonArray.length(); i++) {
					loadflags.add(jsonArray.getString(i));
				} 
			}
			params.setValue(600, loadflags);
			
		} catch (JSONException e) {
			e.printStackTrace();
			return 10;
		}
		
		return 0;
	}
	
	/**
	 * Null or empty input sets slot 0 to 0. Malformed JSON is logged and leaves slot 0 unset, yet
	 * the method still returns 0.
	 */
	int parseTrackingSettings(String enforcedConfig, AppParams params){		
		if (enforcedConfig == null || enforcedConfig.length() == 0) {
			params.setValue(0, (int)0);
			return 0;
		}
			
		JSONObject extMainJSONObj;
		try {
			extMainJSONObj = new JSONObject(enforcedConfig);
			int bEnforcedTracking = 0;
			if (extMainJSONObj.has("bEnforcedTracking")) {
				bEnforcedTracking = extMainJSONObj.getInt("bEnforcedTracking");
			}
			params.setValue(0, (int)bEnforcedTracking);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * type is required. If it is missing, the exception skips both setValue calls. password
	 * defaults to "".
	 */
	int parseTypeAndPassword(String configText, AppParams params){
		JSONObject extMainJSONObj;
		try {
			extMainJSONObj = new JSONObject(configText);
			String type = extMainJSONObj.getString("type");
			String password = "";
			if (extMainJSONObj.has("password")) {
				password = extMainJSONObj.getString("password");
			}
			params.setValue(0, (String)type);
			params.setValue(1, (String)password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	int parsePluginList(String pluginListConfig, AppResult resultPlatformBase, ArrayList<String> resultPlugins) {
		JSONObject extMainJSONObj;
		try {
			extMainJSONObj = new JSONObject(pluginListConfig);
			// Returns 1 if either key is missing. Otherwise the plugin values, not their keys, are
			// appended to resultPlugins.
			if (!extMainJSONObj.has("platform_base") ||
					!extMainJSONObj.has("plugins")) {
				return 1;
			}
			String platformBase = extMainJSONObj.getString("platform_base");
			resultPlatformBase.mResult = platformBase;
			JSONObject plugins = extMainJSONObj.getJSONObject("plugins");
			Iterator temIt = plugins.keys();
			
			while (temIt.hasNext()) {
				String currentKey = (String)temIt.next();
				String currentValue = plugins.getString(currentKey);
				resultPlugins.add(currentValue);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * All six fields default to 0 and are written to slots 1-6 only at the end, so a JSONException
	 * leaves every slot untouched.
	 */
	int parseOfflinePolicy(String configText, AppParams offlinePolicys) {
		JSONObject extMainJSONObj;
		try {
			extMainJSONObj = new JSONObject(configText);
			Integer offline = 0;
			Integer offlineDuration = 0;
			Integer multipleDevice = 0;
			Integer onlineDuration = 0;
			Integer permission = 0;
			Integer canForkcPDF = 0;

			if (extMainJSONObj.has("offline")) {
				offline = extMainJSONObj.getInt("offline");
			}
			if (extMainJSONObj.has("offlineDuration")) {
				offlineDuration = extMainJSONObj.getInt("offlineDuration");
			}

			if (extMainJSONObj.has("multipleDevice")) {
				multipleDevice = extMainJSONObj.getInt("multipleDevice");
			}

			if (extMainJSONObj.has("onlineDuration")) {
				Object tmp = extMainJSONObj.get("onlineDuration");
				// Only a raw Integer is taken. A string "12" or a double 3.5 leaves onlineDuration
				// at 0.
				if (tmp != null && tmp instanceof Integer) {
					onlineDuration = extMainJSONObj.getInt("onlineDuration");
				}
			}

			if (extMainJSONObj.has("permission")) {
				permission = extMainJSONObj.getInt("permission"); 
			}

			if (extMainJSONObj.has("canForkcPDF")) {
				canForkcPDF = extMainJSONObj.getInt("canForkcPDF");
			}

			offlinePolicys.setValue(1, offline); // isCanOffline
			offlinePolicys.setValue(2, offlineDuration); // offlineDuration
			offlinePolicys.setValue(3, multipleDevice); // isSupportMultipleDevice
			offlinePolicys.setValue(4, onlineDuration);// onlineDuration
			offlinePolicys.setValue(5, permission);// permission
			offlinePolicys.setValue(6, canForkcPDF);// canForkcPDF
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * toRecipientList is tested with isNull, so a key present with JSON null is skipped. The other
	 * keys use has. An exception partway through keeps the slots already written.
	 */
	int parseMailParams(String mailParams, AppParams mailParamsArray) {
		JSONObject extMainJSONObj;
		try {
			extMainJSONObj = new JSONObject(mailParams);
			if (!extMainJSONObj.isNull("toRecipientList"))
				mailParamsArray.setValue(1, extMainJSONObj.getString("toRecipientList"));
			
			if (extMainJSONObj.has("ccRecipientList"))
				mailParamsArray.setValue(2, extMainJSONObj.getString("ccRecipientList"));
			
			if (extMainJSONObj.has("subject"))
				mailParamsArray.setValue(3, extMainJSONObj.getString("subject"));
			
			if (extMainJSONObj.has("message"))
				mailParamsArray.setValue(4, extMainJSONObj.getString("message"));
			
			if (extMainJSONObj.has("attachmentPath"))
				mailParamsArray.setValue(5, extMainJSONObj.getString("attachmentPath"));
			
			if (extMainJSONObj.has("attachmentName"))
				mailParamsArray.setValue(6, extMainJSONObj.getString("attachmentName"));
			
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
}
