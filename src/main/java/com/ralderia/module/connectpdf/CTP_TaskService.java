/*
 * Bound Android service that sends JSON payloads by HTTP POST and keeps some failed ones in a
 * local table for retry. Binding creates the table, reads the sync mode from settings, registers a
 * listener that keeps it current, and starts a polling worker; unbinding stops that worker. Every
 * ten seconds the worker reads all queued rows, deletes those that fail the payload check, and
 * posts the rest when the sync mode allows, deleting each row after the attempt in most cases.
 * requestData queues a payload when the server answers 404, while requestDataAsync never queues.
 * The service also forwards document open, change and close notices to a CTP_TaskManager.
 */
package com.ralderia.module.connectpdf;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

import com.ralderia.app.AppCore;
import com.ralderia.app.data.DatabaseHelper.DbColumn;
import com.ralderia.app.common.AppResult;
import com.ralderia.app.event.IndexListener;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.HttpRequestUtil;
import com.ralderia.app.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONObject;
import org.json.JSONTokener;

public class CTP_TaskService extends Service {

    public CTP_TaskService() {
        AppLog.info("log", "CTP_TaskService");
    }

    /**
     * Returned from onBind so that a bound client can call getService and use this instance
     * directly.
     */
    class LocalBinder extends Binder {
        public CTP_TaskService getService() {
            return CTP_TaskService.this;
        }
    }

    /**
     * One queued row, filled by queryRecords from cursor columns 0 to 3 in that order.
     */
    class PendingRecord {
        String recordId;
        String url;
        String jsonData;
        int syncFlag;
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLog.debug("Service", "7777777 onBind");

        // The table must exist before the worker's first query, so it is created before the worker
        // starts.
        createTable();
        this.syncMode = AppCore.getInstance().getSettings().getSyncMode();
        AppCore.getInstance().getEventManager().setSyncModeListener(modeListener);
        pollWorker.start();

        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLog.debug("Service", "7777777 onUnbind");

        // stop only clears the loop flag, so the worker finishes its current pass and sleep before
        // it exits.
        pollWorker.stop();
        AppCore.getInstance().getEventManager().setSyncModeListener(modeListener);
        return super.onUnbind(intent);
    }

    /**
     * Single worker instance; start sets its flag and then hands it to the shared thread manager.
     */
    private SyncWorker pollWorker = new SyncWorker();

    class SyncWorker implements Runnable {

        private boolean running = false;

        @Override
        public void run() {

            while (running) {
                // Each pass works on a snapshot of the whole table, so a row deleted mid-pass is
                // not visited again in that pass.
                final ArrayList<PendingRecord> records = queryRecords();
                if (records.size() > 0) {
                    for (int i = 0; i < records.size(); i++) {
                        // Payloads that fail the check are removed without being sent.
                        if (isInvalidData(records.get(i).jsonData)){
                            deleteRecord(records.get(i).recordId);
                            try {
                                Thread.sleep(200);
                            } catch (Exception e) {
                                LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
                                e.printStackTrace();
                            }
                        }else{
                            // The index is copied into a final local so that the anonymous
                            // Runnable can capture it.
                            final int index = i;
                            Runnable postRequest_ = new Runnable() {
                                @Override
                                public void run() {
                                    AppResult resultCode = new AppResult();
                                    HttpRequestUtil.post(null, records.get(index).url, records.get(index).jsonData, resultCode);
                                    // On 404 the row is removed only when more than 200 rows
                                    // follow it in the snapshot: with 250 rows, index 10 gives 240
                                    // and is deleted, while index 60 gives 190 and is kept for the
                                    // next pass. Any other outcome, including a null result code,
                                    // deletes the row.
                                    if (resultCode.mResult != null && (int) resultCode.mResult == 404) {
                                        if (records.size() - index > 200) {
                                            deleteRecord(records.get(index).recordId);
                                        }
                                    } else {
                                        deleteRecord(records.get(index).recordId);
                                    }
                                }
                            };

                            // Sync mode 3 always sends, mode 1 only when allowed, mode 2 only over Wi-Fi
                            if (syncMode == 3 || (syncMode == 1 && allowSync)) {
                                // The post runs on the worker thread itself, so queued rows go out
                                // one at a time, 200 ms apart.
                                postRequest_.run();
                            } else if (syncMode == 2) {
                                if (isWifiConnected(AppCore.getInstance().getAppContext())) {
                                    postRequest_.run();
                                }
                            } else {
                                // In any other mode, only rows stored with flag 1 are sent;
                                // requestData always stores 1.
                                if (records.get(i).syncFlag == 1) {
                                    postRequest_.run();
                                }
                            }
                            try {
                                Thread.sleep(200);
                            } catch (Exception e) {
                                LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }
                }
				try {
					// The worker waits ten seconds between passes, even when the table was empty.
					Thread.sleep(1000 * 10L);
				} catch (Exception e) {
					LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
					e.printStackTrace();
				}
            }
        }

        public void start() {
            running = true;
            AppCore.getInstance().getThreadManager().execute(this);
        }

        public void stop() {
            running = false;
        }
    }

    /**
     * queryRecords reads by position, so these columns must stay in this order to match its
     * indices 1 to 3.
     */
    public static void createTable() {
        ArrayList<DbColumn> columns = new ArrayList<DbColumn>();
        columns.add(new DbColumn(ConnectPdfConfig.urlColumnName, "VARCHAR"));
        columns.add(new DbColumn(ConnectPdfConfig.dataColumnName, "VARCHAR"));
        columns.add(new DbColumn(ConnectPdfConfig.everyTimeColumnName, "INTEGER"));
        AppCore.getInstance().getDatabaseHelper().createTable(ConnectPdfConfig.tableName, columns);
    }

    private void insertRecord(String url, String data, int flag) {
        ContentValues values = new ContentValues();
        values.put(ConnectPdfConfig.urlColumnName, url);
        values.put(ConnectPdfConfig.dataColumnName, data);
        values.put(ConnectPdfConfig.everyTimeColumnName, flag);

        // Each table access here, in queryRecords and in deleteRecord locks the same helper
        // object, so the worker and request threads do not interleave on the table.
        synchronized (AppCore.getInstance().getDatabaseHelper()) {
            AppCore.getInstance().getDatabaseHelper().insert(ConnectPdfConfig.tableName, values);
        }
    }

    private ArrayList<PendingRecord> queryRecords() {
        ArrayList<PendingRecord> records = new ArrayList<PendingRecord>();
        synchronized (AppCore.getInstance().getDatabaseHelper()) {
            Cursor c = AppCore.getInstance().getDatabaseHelper()
                    .query(ConnectPdfConfig.tableName, null, null, null, null, null, null);
            // An empty table yields an empty list; the cursor is closed in both cases.
            if (c.getCount() > 0) {
                for (int i = 0; i < c.getCount(); i++) {
                    c.moveToPosition(i);
                    PendingRecord record = new PendingRecord();
                    record.recordId = c.getString(0);
                    record.url = c.getString(1);
                    record.jsonData = c.getString(2);
                    record.syncFlag = c.getInt(3);
                    records.add(record);
                }
            }
            c.close();
        }
        return records;
    }

    private void deleteRecord(String recordId) {
        synchronized (AppCore.getInstance().getDatabaseHelper()) {
            ContentValues values = new ContentValues();
            // The row is matched on its _id column against the id read as column 0.
            values.put("_id", String.valueOf(recordId));
            AppCore.getInstance().getDatabaseHelper().delete(ConnectPdfConfig.tableName, values);
        }
    }

    /**
     * Keeps syncMode in step with the settings index; the worker and the request paths read the
     * field directly.
     */
    private IndexListener modeListener = new IndexListener() {
        @Override
        public void onIndexChanged(int index) {
            syncMode = index;
        }
    };
    private boolean allowSync = false;
    /**
     * Holds 3 until onBind loads the stored mode.
     */
    private int syncMode = 3;

    /**
     * Drops null input, failing payloads, and mode 1 without allowSync before spawning any thread.
     * Inside, mode 3, or mode 1 with allowSync, sends at once, and mode 2 needs Wi-Fi; other modes
     * send nothing. Nothing is queued on failure.
     */
    public void requestDataAsync(final String token, final String url, final String jsonData) {
 		if(url == null || jsonData == null || (syncMode == 1 && !allowSync)){
 			return;
 		}
 		
 		if(isInvalidData(jsonData)){
 			return;
 		}
 		
 		Runnable postEvent_ = new Runnable() {
            @Override
            public void run() {

                Runnable postRequest_ = new Runnable() {
                    @Override
                    public void run() {
                        AppResult resultCode = new AppResult();

                        String result = HttpRequestUtil.post(token, url, jsonData, resultCode);

 						if (resultCode.mResult != null && (int) resultCode.mResult == 404) {
 							return;
 						}
                        if (AppUtil.isEmpty(result)) {
                            return;
                        }

                        try {
                            // The reply is parsed only as a check and the result is discarded; a
                            // parse failure is just logged.
                            JSONObject jso = (JSONObject) new JSONTokener(result).nextValue();
                        } catch (Exception e) {
                            LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                };

                if (syncMode == 3 || (syncMode == 1 && allowSync)) {
                    postRequest_.run();
                } else if (syncMode == 2) {
                    if (isWifiConnected(AppCore.getInstance().getAppContext())) {
                        postRequest_.run();
                    }
                }
            }
        };
        AppCore.getInstance()
                .getThreadManager()
                .execute(postEvent_);
    }

    /**
     * Ignores the sync mode. With immediatelyRun true the post runs, and blocks, on the caller's
     * thread; otherwise it runs on the thread manager. A 404 queues the payload with flag 1 for
     * the worker.
     */
    public void requestData(final String token, final String url, final String jsonData, boolean immediatelyRun) {
		if(url == null || jsonData == null){
			return;
		}
		
		if(isInvalidData(jsonData)){
			return;
		}
		
		final Runnable postRequest_ = new Runnable() {
    		@Override
    		public void run() {
    			AppResult resultCode = new AppResult();
    			String result = HttpRequestUtil.post(token, url, jsonData, resultCode);
    			
				if(resultCode.mResult != null && (int)resultCode.mResult == 404){
					insertRecord(url, jsonData, 1);
					return;
				}
				if( AppUtil.isEmpty(result) ){
					return;
				}
				try {
					JSONObject jso = (JSONObject) new JSONTokener(result).nextValue();
				} catch (Exception e) {
					LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
					e.printStackTrace();
				}
    		}
    	};
    	if(immediatelyRun){
    		postRequest_.run();
    	}else{
    		AppCore.getInstance().getThreadManager().execute(postRequest_);
    	}
	}

	public boolean isWifiConnected(Context context) {
		// Returns false for a null context, a missing connectivity service or absent Wi-Fi info.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (mConnectivityManager != null) {
				NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (mWiFiNetworkInfo != null) {
					return mWiFiNetworkInfo.isConnected();
				}
			}
		}
		return false;
	}

    CTP_TaskManager taskManager = new CTP_TaskManager();

    public void startTask() {
        taskManager.start();
    }

    public void stopTask() {
        taskManager.stop();
    }

    public void handleSingleDocOpen() {
        int count = AppCore.getInstance().getReadModule().getOpenDocuments().getCount();
        // The task manager is told only when at most one document is open; handleNoDocOpen does
        // the same for zero.
        if (count <= 1) {
            taskManager.onSingleDocument();
        }
    }

    public void onDocChanged() {
        taskManager.onDocumentChanged();
    }

    public void onDocClosed() {
        taskManager.onDocumentClosed();
    }

    public void handleNoDocOpen() {
        int count = AppCore.getInstance().getReadModule().getOpenDocuments().getCount();
        if (count <= 0) {
            taskManager.onNoDocument();
        }
    }

    /**
     * Clearing allowSync stops mode 1 from sending in both request paths and in the worker.
     */
    public void clearPending() {
        this.allowSync = false;
    }
    
    /**
     * A non-null "os" makes a payload valid. Otherwise, with newVersion and cDocID both present,
     * it is valid only if cDocID is non-empty. Otherwise cAppID, cDocID and cVersionID must all be
     * non-empty, so {"cAppID":"a","cDocID":"","cVersionID":"v"} is invalid. Text that does not
     * parse to a JSON object also counts as invalid, since the failed parse or cast is caught.
     */
    private boolean isInvalidData(String data){
        try {
        	JSONObject jso = (JSONObject)new JSONTokener(data).nextValue();
        	if(!jso.isNull("os")){
        		return false;
        	}
        	if(!jso.isNull("newVersion") && !jso.isNull("cDocID")){
        		if(AppUtil.isEmpty(jso.getString("cDocID"))){
        			return true;
        		}
                return false;
        	}
        	if(jso.isNull("cAppID") || jso.isNull("cDocID") || jso.isNull("cVersionID") ||
        			AppUtil.isEmpty(jso.getString("cAppID")) || AppUtil.isEmpty(jso.getString("cDocID")) || AppUtil.isEmpty(jso.getString("cVersionID"))){
        		return true;
        	}
        	return false;
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！" + String.valueOf(this.getClass()) + e.getMessage());
			return true;
		}
    }
}
