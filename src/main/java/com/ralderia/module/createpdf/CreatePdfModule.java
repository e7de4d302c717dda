/*
 * Starts the create-PDF and merge-PDF flows, either directly or only after IabManager reports a
 * successful purchase. The merge dialog reports to eventListener, which runs doMerge on a new
 * thread. doMerge checks file sizes against memory, calls the native merge and reports each
 * outcome as an integer code sent to handler. handler is built with the no-argument constructor,
 * so it runs on the thread that creates the module, which needs a Looper. There it shows or closes
 * the spinner and shows toasts.
 */
package com.ralderia.module.createpdf;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.AppNativeUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.LogUtil;
import com.ralderia.app.util.SystemHelper;
import com.ralderia.doc.model.DM_Event;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.iab.AppSku;
import com.ralderia.iab.PurchaseCallback;
import com.ralderia.iab.upgrade.IabManager;
import com.ralderia.view.filebrowser.list.FileItem;
import com.readdle.PDFExpert5.R;

import java.io.File;
import java.util.ArrayList;

public class CreatePdfModule implements AppModule
{
	// 合并完成之前显示转圈
	private ProgressDialog progressDialog;

	public CreatePdfModule()
	{

	}

	@Override
	public String getName()
	{
		return "CreatePDFModule";
	}

	@Override
	public boolean loadModule()
	{
		return true;
	}

	@Override
	public boolean unloadModule()
	{
		return true;
	}

	public void startCreate(final String fileName)
	{
		// The dialog opens in the storage helper's current display mode and is given this module's
		// handler.
		new CreatePdfDialogHelper(handler).showDialog(AppCore.getInstance().getStorageHelper().getDisplayMode());
	}

	/**
	 * No purchase step; the dialog's result comes back through eventListener.
	 */
	public void startMerge(final String filePath)
	{
		// 非内购环节
		new MergePdfDialog(filePath, eventListener).show();
	}

	// The menus call these from a click they have already passed through AppUtil.isRepeatedClick,
	// so the purchase goes to IabManager directly: BillingFacade.purchase asks again and would drop
	// the click as a repeat.
	public void startCreateIfPurchased(final String fileName)
	{
		IabManager.getInstance().purchase(AppCore.getInstance().getHomeModule().getActivity(), AppSku.PUBKEY, new PurchaseCallback()
		{
			@Override
			public void onResult(boolean isSucc)
			{
				if (isSucc)
				{
					new CreatePdfDialogHelper(handler).showDialog(AppCore.getInstance().getStorageHelper().getDisplayMode());
				}
			}
		});
	}

	public void startMergeIfPurchased(final String filePath)
	{
		IabManager.getInstance().purchase(AppCore.getInstance().getHomeModule().getActivity(), AppSku.PUBKEY, new PurchaseCallback()
		{
			@Override
			public void onResult(boolean isSucc)
			{
				if (isSucc)
				{
					new MergePdfDialog(filePath, eventListener).show();
				}
			}
		});
	}

	// the names the home screen calls: start* once its login and VIP checks passed, open* from the
	// "+" menu through the purchase check
	public void startNewPdf(String folder) { startCreate(folder); }

	public void startMergePdf(String folder) { startMerge(folder); }

	public void openNewPdf(String folder) { startCreateIfPurchased(folder); }

	public void openMergePdf(String folder) { startMergeIfPurchased(folder); }

	/**
	 * A false success is dropped; a true one runs doMerge on its own thread, keeping the size
	 * checks and the native merge off the calling thread.
	 */
	private DM_Event.EventCallback eventListener = new DM_Event.EventCallback()
	{
		@Override
		public void onEvent(DM_Event event, boolean success, int type, DM_Page page)
		{
			if (success)
			{

				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						doMerge(event);
					}
				}).start();

			}
		}

	};

	// 发送消息，便于多线程操作
	public void postWhat(int what)
	{
		// Codes mean the same as in handler: 0 shows the spinner, 1 closes it, and any other value
		// closes it and shows a toast.
		Message message = new Message();
		message.what = what;
		handler.sendMessage(message);
	}

	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			if (msg.what == 0)
			{
				showProgressDialog();
			}
			else if (msg.what == 1)
			{
				// The merged document is opened by doMerge, so success here only closes the
				// spinner.
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
			else if (msg.what == 2)
			{
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				// error
				AppCore.getInstance().getToast().showMessage(AppResource.getAppStringRes("cloud_createfailed", R.string.cloud_createfailed));
			}
			else if (msg.what == -100)
			{
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				AppCore.getInstance().getToast().showMessage(AppResource.getAppStringRes("fx_string_merge_pdf_has_password", R.string.fx_string_merge_pdf_has_password));
			}
			// 内存不足
			else
			{
				// Every code not handled above lands here; doMerge sends 3 when the files exceed
				// its memory budget.
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				AppCore.getInstance().getToast().showMessage(AppResource.getAppStringRes("convert_merge_maxmem", R.string.convert_merge_maxmem));
			}

		}
	};

	// 显示转圈
	private void showProgressDialog()
	{
		// A new dialog is built on each code 0; it is not cancelable, so only a later code closes
		// it.
		progressDialog = new ProgressDialog(AppCore.getInstance().getHomeModule().getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(AppResource.getAppStringRes("cloud_confirmauth", R.string.cloud_confirmauth));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.show();
		AppLog.debug("jdoe", "progressDialog show");
	}

	// 合并
	private void doMerge(DM_Event event)
	{
		// Item 0 of the event data must be a non-empty FileItem list; its first entry is the file
		// opened after a merge, and only the entries after it are size-checked.
		final ArrayList<FileItem> files = (ArrayList<FileItem>) event.mDatas.getValue(0);
		AppLog.debug("jdoe", String.format("merge File to %s", files.get(0).path));
		for (FileItem item : files)
		{
			AppLog.debug("jdoe", String.format("%s  , %s", item.path, "******"));
		}
		// With a single file nothing is merged and no message is sent, so no spinner appears.
		if (files.size() > 1)
		{
			Message message0 = new Message();
			message0.what = 0;
			handler.sendMessage(message0);

			// The budget is half the free memory: each file from index 1 must fit alone and their
			// sum must fit too. Example: 400 MB free gives 200 MB; inputs of 120 MB and 90 MB pass
			// one by one, but their 210 MB total sends code 3.
			long availMem = SystemHelper.getAvailableMemory() / 2;
			long fileMem = 0;
			for (int i = 1; i < files.size(); i++)
			{
				File file = new File(files.get(i).path);
				AppLog.debug("jdoe", String.format("check merge Mem :  file %d --- availMem %d", file.length(), availMem));
				if (availMem < file.length())
				{
					Message message = new Message();
					message.what = 3;
					handler.sendMessage(message);
					return;
				}
				fileMem += file.length();
			}
			AppLog.debug("jdoe", String.format("check merge Mem :  total %d --- availMem %d", fileMem, availMem));
			if (availMem < fileMem)
			{
				Message message = new Message();
				message.what = 3;
				handler.sendMessage(message);
				return;
			}
			try
			{
				// 合并文件
				int code = AppNativeUtil.mergePDF(files);
				LogUtil.log("fx_merge", "合并返回的值是多少：------" + code);
				// 0 is success, -100 is forwarded as its own code, and any other result becomes 2.
				if (code == 0)
				{
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
					// The spinner close is sent first; opening the merged file goes through the
					// app's thread manager rather than this worker thread.
					AppCore.getInstance().getThreadManager().post(new Runnable()
					{
						@Override
						public void run()
						{
							AppCore.getInstance().getHomeModule().openDocument(files.get(0).path);
						}
					});
				}
				else if (code == -100)
				{
					Message message = new Message();
					message.what = -100;
					handler.sendMessage(message);
				}
				else
				{
					Message message = new Message();
					message.what = 2;
					handler.sendMessage(message);
				}
			}
			catch (Exception e)
			{
				// Any exception ends like a failed result, with code 2, so the spinner does not
				// stay up.
				LogUtil.log("fx_merge", "合并报错了" + e.getLocalizedMessage());
				// 合并文件报错啦
				e.printStackTrace();
				Message message = new Message();
				message.what = 2;
				handler.sendMessage(message);
			}
		}
	}
}
