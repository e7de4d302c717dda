/*
 * Holds one certificate file's path, name, signing flag, status, password and certificate details,
 * and gives a text form with the password hidden and an equality test on signed flag and path.
 */
package com.ralderia.security.cert.impl;

import com.ralderia.security.cert.info.CertInfo;

public class CertFile {
	public int index;
	public boolean signed;
	public String filePath;
	public String fileName;
	public int status;
	public String password;
	public String publisher;
	public String issuer;
	public String serialNumber;
	public boolean selected;
	public CertInfo signature;
	
	@Override
	public String toString(){
		// The output masks the password.
		String info = "file path:" + filePath + "\n";
		info += "file name:" + fileName + "\n";
		info += "publisher:" + publisher + "\n";
		info += "issuer:" + issuer + "\n";
		info += "password:" + (password == null ? "null" : "******") + "\n";
		// The serial number closes the text without a trailing newline.
		info += "serial number:" + serialNumber;		
		return info;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null || !(obj instanceof CertFile))
			return false;
		
		CertFile fileItem = (CertFile) obj;
		// A signed and an unsigned entry for the same path count as different, so the flag is
		// compared before the path.
		if(fileItem.signed != this.signed)
			return false;
		// Objects without a path never compare equal.
		if(filePath == null)
			return false;
		return filePath.equals(fileItem.filePath);
	}

	public String getFilePath() {
		return filePath;
	}

	public String getFileName() {
		return fileName;
	}
}
