/*
 * Builds a FileUploader from host, port, user id and token, then uploads the file into dir,
 * reporting to tListener.
 */
package com.ralderia.app.util;

import java.io.File;

public class FileTransferStarter {
	public static void startFileTransfer(
		String host, 
		int port, 
		String userID, 
		String token, 
		File file, 
		String dir, 
		FileUploader.TransferListener tListener
	) {
		FileUploader uploader = new FileUploader(host, port, userID, token);
		uploader.upload(file, dir, tListener);
	}
}
