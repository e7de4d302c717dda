/*
 * Methods the native document engine calls back on: memory figures, ids, cache and files folders,
 * date strings, size and block reads through IAppFileAccess, alerts, and generic event and
 * parameter exchange through AppParams.
 */
package com.ralderia.doc.nativ;

import com.ralderia.app.common.AppParams;
import com.ralderia.app.common.AppResult;
import com.ralderia.app.common.IAppFileAccess;

/*
 * 文件名称： IDN_AppProvider.java
 *
 * 内容摘要： 文档引擎回调到应用层的接口（内存、目录、时间、文件读取、提示框与事件）。
 */
public interface IDN_AppProvider {
	boolean ndkIsLowMemory();

	long ndkGetAvailMemory();

	long ndkGetThreshholdMemory();

	long ndkGetRuntimeMemory();

	String ndkGetUuid(boolean isSimple);

	String ndkGetDiskCacheFolder();

	String ndkGetFilesDir();

	/** the current time as a PDF date string (D:YYYYMMDDHHmmSS) */
	String ndkCurrentToDocumentDate();

	String ndkCurrentToTDateHHMM();

	int ndkHandleEventFromJni(int eventId, String documentMd5, int headerOffset, AppParams inParams, AppParams outRet);

	int ndkFileGetSize(IAppFileAccess fileAccess);

	int ndkFileGetSchema(IAppFileAccess fileAccess, AppResult result, String schema);

	/**
	 * Asks for size bytes starting at offset of the file behind fileAccess.
	 */
	byte[] ndkFileReadBlock(IAppFileAccess fileAccess, int offset, int size);

	int ndkAlert(String title, String message, int index, boolean isApp);

	int ndkGet(AppParams params, AppParams retval);
}
