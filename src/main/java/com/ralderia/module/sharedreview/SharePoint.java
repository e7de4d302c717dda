/*
 * Implements RemoteFileSystem by keeping a share id, token, server name and base URL passed in
 * through its setters. checkConnection logs the base URL at debug level and returns true. upload
 * and listFiles return 0, and openStream returns null.
 */
package com.ralderia.module.sharedreview;

import java.io.InputStream;
import java.util.ArrayList;

import com.ralderia.app.logger.AppLog;

public class SharePoint implements RemoteFileSystem {
	
	private String shareId, shareToken;
	private String targetName, sharePointUrl;
	
	@Override
	public void setCredentials(String sid, String token){
		shareId = sid;
		this.shareToken = token;
	}
	
	@Override
	public void setServers(ArrayList<String> servers){
		
	}
	
	@Override
	public void setServerName(String serverName){
		targetName = serverName;
	}
	
	@Override
	public void setBaseUrl(String url){
		sharePointUrl = url;
	}
	
	@Override
	public boolean checkConnection(){
		
		AppLog.debug("jdoe", "sharePoint check: " + sharePointUrl);
		return true;
	}
	
	@Override
	public int upload(String rfpath, String lfpath){
		return 0;
	}
	
	@Override
	public InputStream openStream(String path){
		return null;
	}
	
	@Override
	public int listFiles(String path, Boolean darkmode, String extension, ArrayList<String> files){
		return 0;
	}

}
