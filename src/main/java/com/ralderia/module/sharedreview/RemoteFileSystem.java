/*
 * Contract for a remote file store. Callers set credentials, a server list and a base URL, check
 * the connection, and then list, open or upload files.
 */
package com.ralderia.module.sharedreview;

import java.io.InputStream;
import java.util.ArrayList;

public interface RemoteFileSystem {

	public void setCredentials(String user, String password);
	public void setServerName(String serverName);
	public void setServers(ArrayList<String> servers);
	public void setBaseUrl(String url);	
	public boolean checkConnection();
	public int listFiles(String dir, Boolean foldersOnly, String typeFilter, ArrayList<String> caption);
	
	public InputStream openStream(String path);
	public int upload(String dest, String src);
}
