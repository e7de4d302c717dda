/*
 * SMB-backed remote file store built on jcifs. Credentials and the base URL are set first. Each
 * upload, listing or probe then builds an smb URL from the base URL and embeds user and password
 * into it at a fixed offset. checkConnection probes the base URL. For a host name it tries each
 * configured server in turn and replaces baseUrl with the first reachable one, so later calls
 * target that server. Upload and listing report status as int codes: 0 for success, 2 for an
 * upload failure, 1 for a listing failure.
 */
package com.ralderia.module.sharedreview;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ralderia.app.util.LogUtil;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class SmbFileSystem implements RemoteFileSystem {

	/**
	 * The password is kept as plain text and placed into every authenticated URL string.
	 */
	private String user;
	private String password;
	private String baseUrl;
	private String currentServer;
	private ArrayList<String> servers; 

	@Override
	public InputStream openStream(String src) {
		return createStream(src);
	}
	
	@Override
	public void setCredentials(String user, String password)
	{
		this.user = user;
		this.password = password;
	}
	
	@Override
	public void setServerName(String serverName)
	{
		currentServer = serverName;
	}
	
	@Override
	public void setBaseUrl(String url)
	{
		this.baseUrl = url;
	}
	
	/**
	 * Returns 0 on success and 2 if opening, copying or closing fails. The destination is resolved
	 * against baseUrl with a "/" between them.
	 */
	@Override
	public int upload(String dest, String src) {
		String baseUrl2 = baseUrl + "/" + dest;
		
		// Insert username and password after the six-character scheme prefix
		int pos = baseUrl2.indexOf("")+6;
		baseUrl2 = baseUrl2.substring(0, pos) + user + ":" + password + "@" + baseUrl2.substring(pos, baseUrl2.length());
		
		int ret = 0;
		OutputStream out = null;
		InputStream in = null;
		try{		
			SmbFile smbFile = new SmbFile(baseUrl2);
			File localFile = new File(src);
					
			out = new BufferedOutputStream(new SmbFileOutputStream(smbFile));
			in = new BufferedInputStream(new FileInputStream(localFile));
			byte[] buffer = new byte[1024];
			int b;
			// Copies in chunks of up to 1024 bytes until read returns -1. Only the bytes actually
			// read are written.
			while ((b = in.read(buffer)) >= 0) {
			    out.write(buffer, 0, b);
			    buffer = new byte[1024];
			}
		}
		catch (Exception e)
		{
            LogUtil.log("Exception", "" + getClass() + e.getMessage());
			ret = 2;
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception e1) {
	            LogUtil.log("Exception", "" + getClass() + e1.getMessage());
				ret = 2;
				e1.printStackTrace();
			}			
		}		
		return ret;
	}
	
	/**
	 * Returns true only if the remote path exists. In the server-list branch it may also rewrite
	 * baseUrl as a side effect.
	 */
	private boolean probeServer(String path)
	{
		boolean connected = false;
		String old = currentServer;		
		// The host part runs from offset 6 to the next "/", or to the end of the string when there
		// is none.
		int afterServer = path.indexOf("/", 6);
		if (afterServer < 0)
			afterServer = path.length();
		String proposeServer = path.substring(6, afterServer);
		Pattern ipPattern = Pattern.compile("");
		Matcher m = ipPattern.matcher(proposeServer);
		boolean isIp = m.matches();
		// For a host name, each configured server is tried in list order, keeping the rest of the
		// original path.
		if (!isIp)
		{
			for (String next : servers)
			{
				String rest = path.substring(afterServer);
				String url = "" + next + rest;
				
				// Insert username and password after the six-character scheme prefix
				int pos = url.indexOf("")+6;
				String authUrl = url.substring(0, pos) + user + ":" + password + "@" + url.substring(pos, url.length());
				
				try {
					SmbFile smbFile = new SmbFile(authUrl);
					connected = smbFile.exists();
					if (connected)
					{
						// baseUrl stores the URL without credentials, so later calls can embed
						// them again.
						baseUrl = url;
						return connected;
					}
				}catch(Exception e)
				{
		            LogUtil.log("Exception", "" + getClass() + e.getMessage());
					// After a failure, the search stops if setServerName changed currentServer
					// since the probe began. Otherwise it moves on to the next server.
					if (!old.equals(currentServer)){
						break;
					}
					e.printStackTrace();
				}
			}
		}
		else
		{
			// Insert username and password after the six-character scheme prefix
			int pos = path.indexOf("")+6;
			path = path.substring(0, pos) + user + ":" + password + "@" + path.substring(pos, path.length());
			try {
				SmbFile smbFile = new SmbFile(path);
				connected = smbFile.exists();
			} catch (Exception e) {
	            LogUtil.log("Exception", "" + getClass() + e.getMessage());
				e.printStackTrace();
			} 
		}
		return connected;
	}
	
	/**
	 * Appends matching entries to caption and returns 0. It returns 1 if listing fails, and
	 * entries added before the failure remain. When filesOnly is true, directories are skipped;
	 * hidden entries are always skipped.
	 */
	@Override
	public int listFiles(String currentPath, Boolean filesOnly, String ext, ArrayList<String> caption) {

		String newUrl = baseUrl + "/" + currentPath + "/";
		
		// Insert username and password after the six-character scheme prefix
		int pos = newUrl.indexOf("")+6;
		newUrl = newUrl.substring(0, pos) + user + ":" + password + "@" + newUrl.substring(pos, newUrl.length());		
		try{
			SmbFile smbFile = new SmbFile(newUrl);			
			SmbFile[] files = smbFile.listFiles();
			for (int i=0;i<files.length;i++)
			{
				SmbFile f = files[i];
				if (f.isDirectory() && filesOnly){continue;}		
				if (f.isHidden()){continue;}
				String filePath = f.getParent()+f.getName();
				
				if (f.isFile() && ext!=null)
				{
					// Only the last three characters of the path are compared with ext, ignoring
					// case. For example, "b.PDF" matches "pdf". Directories bypass the filter.
					String fileExt =  filePath.substring(filePath.length()-3, filePath.length());
					if (!fileExt.equalsIgnoreCase(ext)){continue;}
				}
				caption.add(filePath);
			}			
		}catch(Exception e)
		{
            LogUtil.log("Exception", "" + getClass() + e.getMessage());
			e.printStackTrace();
			return 1;
		}
		return 0;
	}
		
	/**
	 * Uses the given path as is, without inserting credentials. It returns null if the file cannot
	 * be opened.
	 */
	public SmbFileInputStream createStream(String filePath)
	{	
		SmbFileInputStream smbStream = null;
		try {			
			SmbFile smbFile = new SmbFile(filePath);
			smbStream = new SmbFileInputStream(smbFile);
		} catch (Exception e) {
            LogUtil.log("Exception", "" + getClass() + e.getMessage());
			e.printStackTrace();
		}
		return smbStream;
	}

	@Override
	public boolean checkConnection()
	{
		// A successful probe of a host-name base URL can redirect baseUrl to another configured
		// server.
		return probeServer(baseUrl);
	}

	@Override
	public void setServers(ArrayList<String> servers) {
		this.servers = servers;
	}

}
