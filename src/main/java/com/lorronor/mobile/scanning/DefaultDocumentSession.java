/*
 * Wraps a native document session holding pages, with a Java-side cache of page images keyed by
 * page index. Factory methods build an instance through newInstance, where the license check may
 * reject it, and then call one native create method. load, saveAsPdf and saveAsImages store a
 * progress listener and report the start at once; the jni_notify methods later post progress,
 * finish or cancel to the main thread. Page edits go to native code first, then the cache keys are
 * shifted to match the new page order, and then the edit listener is told.
 */
package com.lorronor.mobile.scanning;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pellenia.android.appframework.BitmapWithMetadata;
import com.pellenia.android.appframework.CompressionParameter;
import com.pellenia.android.appframework.Document;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

class DefaultDocumentSession implements DocumentEditingSession {
	private static final String tag = DefaultDocumentSession.class.getSimpleName();
	/**
	 * Each load or save call replaces this listener; the jni_notify methods use whichever one is
	 * set when they run, and they post nothing when it is null.
	 */
	private transient DocumentSessionManager.ProgressListener progressListener;
	private LinkedNativeObject linkedNativeObject = new LinkedNativeObject();
	private transient DocumentEditingSession.EditListener editListener;
	/**
	 * Maps page index to a soft reference, so the garbage collector may clear cached images under
	 * memory pressure; getImageForPage then fetches a cleared or missing entry again from native
	 * code.
	 */
	private transient Map<Integer, Reference<BitmapWithMetadata>> imageCache;

	/**
	 * Creates an empty, new document session. This session can be used to create a scanned document by adding
	 * pages to it.
	 *
	 * @return Document session for unsaved, newly scanned document.
	 */
	public static DefaultDocumentSession createNewSession() {
		if (Log.isLoggable(tag, Log.DEBUG))
			Log.d(tag, "createNewSession()");
		// The constructor's license check runs before any native create call, so an unlicensed
		// caller gets a RuntimeException and no native session is made.
		DefaultDocumentSession session = newInstance();
		session.createNew_native();
		return session;
	}

	/**
	 * Native state is built from the other session, but the image cache starts empty;
	 * getEditingSession supplies a copy of the original's cache afterwards through setImageCache.
	 */
	static DefaultDocumentSession createEditingSessionFrom(DefaultDocumentSession originalSession) {
		DefaultDocumentSession session = newInstance();
		session.createEditingSession_native(originalSession);
		return session;
	}

	private native void addPage_native(BitmapWithMetadata bitmapWithMetadata, CompressionParameter parameter);
	/** Creates an instance that can be used to view an existing document. */
	public static DefaultDocumentSession openForEditing() {
		if (Log.isLoggable(tag, Log.DEBUG))
			Log.d(tag, "createEditingSession()");
		DefaultDocumentSession session = newInstance();
		session.createEditing_native();
		return session;
	}
	private native void cancelLoading_native();
	private native void createEditingSession_native(DefaultDocumentSession originalSession);
	private native void createEditing_native();
	private native void createNew_native();
	/**
	 * Every factory method goes through here, so each session has a non-null cache before its
	 * first use.
	 */
	private static DefaultDocumentSession newInstance() {
		DefaultDocumentSession session = new DefaultDocumentSession();
		session.imageCache = new HashMap<Integer, Reference<BitmapWithMetadata>>();
		return session;
	}
	private native Document getEditedDocument_native();
	private native BitmapWithMetadata getPageImage_native(int index);
	private native Bitmap getThumbnail_native(int index);

	private native boolean hasChanges_native();
	private native boolean isNewDocument_native();
	/**
	 * The field is copied into a final local, so the posted Runnable keeps the listener set at
	 * call time even if a later load or save replaces it; posting to the main looper runs the
	 * callback on the main thread.
	 */
	private void jni_notifyCanceled() {
		final DocumentSessionManager.ProgressListener listener = progressListener;
		if (listener != null) {
			new Handler(Looper.getMainLooper())
					.post(new Runnable() {
						@Override
						public void run() {
							listener.onCanceledAction(DefaultDocumentSession.this);
						}
					});
		}
	}

	private void jni_notifyFinished(final Document document) {
		final DocumentSessionManager.ProgressListener listener = progressListener;
		if (listener != null) {
			new Handler(Looper.getMainLooper())
					.post(new Runnable() {
						@Override
						public void run() {
							listener.onFinishedAction(DefaultDocumentSession.this, document);
						}
					});
		}
	}

	private void jni_notifyProgress(final int page, final int numPages) {
		final DocumentSessionManager.ProgressListener listener = progressListener;
		if (listener != null) {
			new Handler(Looper.getMainLooper())
					.post(new Runnable() {
						@Override
						public void run() {
							listener.onUpdateProgress(DefaultDocumentSession.this, page,numPages);
						}
					});
		}
	}
	private native void loadDocument_native(Document sourceDocument);
	private native void movePage_native(int oldIndex, int newIndex);
	private native int pageCount_native();
	private native void removePage_native(int index);
	private native void replacePage_native(int index, BitmapWithMetadata newImage);
	private native void saveAsImages_native(String targetPath);
	private native void saveAsPdf_native(String targetPath);
	/**
	 * Calling Library here also runs its static block, which loads the native library; when the
	 * check fails, no session object is returned.
	 */
	private DefaultDocumentSession() {
		if (!Library.licenseValidOrDemo()) {
			throw new RuntimeException("Invalid license!");
		}
	}

	/**
	 * Loads all pages of the given source document to this session.
	 *
	 * @param sourceDocument Document to be loaded to this session.
	 * @param progressListener1 ProgressListener to be notified upon progress, finalization or cancellation.
	 */
	public void load(Document sourceDocument, DocumentSessionManager.ProgressListener progressListener1) {
		// The listener is stored before onStartedAction and the native call so that callbacks
		// fired during loading reach it; the document name is read only when a listener is given.
		this.progressListener = progressListener1;
		if (progressListener1 != null) {
			progressListener1.onStartedAction(this, sourceDocument.getDocumentName());
		}
		loadDocument_native(sourceDocument);
	}

	/**
	 * Saves the content of this session as PDF document.
	 *
	 * @param targetPath Path where the PDF document should be saved.
	 * @param progressListener1 ProgressListener to get notified. progress, upon completion or cancellation.
	 */
	public void saveAsPdf(String targetPath, DocumentSessionManager.ProgressListener progressListener1) {
		this.progressListener = progressListener1;
		if (progressListener1 != null) {
			progressListener1.onStartedAction(this, targetPath);
		}
		saveAsPdf_native(targetPath);
	}

	/**
	 * getEditingSession passes a HashMap copy here, so edits in this session do not rekey the
	 * original session's map.
	 */
	void setImageCache (Map<Integer, Reference<BitmapWithMetadata>> imageCache) {
		this.imageCache = imageCache;
	}

	@Override
	public void addPage(BitmapWithMetadata image) {
		addPage(image, null);
	}

	@Override
	public void addPage(BitmapWithMetadata image, CompressionParameter parameter) {
		// A null image or bitmap throws before the native call, so no page is added and the cache
		// is untouched.
		if(image == null || image.getBitmap() == null) {
			throw new IllegalArgumentException("Bitmap must not be null!");
		}
		if (parameter == null) {
			parameter = new CompressionParameter();
		}
		addPage_native(image, parameter);
		// The new page is taken to be the last one: with 3 pages after the add, pageCount_native
		// returns 3 and the image is cached under index 2.
		int addedPageIndex = pageCount_native() - 1;
		imageCache.put(addedPageIndex, new SoftReference<BitmapWithMetadata>(image));
		if (editListener != null) {
			editListener.onPageAdded(this, addedPageIndex);
		}
	}

	/**
	 * Saves the content of this session as image documents.
	 *
	 * @param targetPath	Target path where the images should be saved.
	 * @param progressListener1 ProgressListener to get notified. progress, upon completion or cancellation.
	 */
	public void saveAsImages(String targetPath, DocumentSessionManager.ProgressListener progressListener1) {
		this.progressListener = progressListener1;
		if (progressListener1 != null) {
			progressListener1.onStartedAction(this, targetPath);
		}
		saveAsImages_native(targetPath);
	}

	void cancelLoading() {
		cancelLoading_native();
	}
	/**
	 * Provides the raw image cache (used internally).
	 */
	Map<Integer, Reference<BitmapWithMetadata>>  getImageCache () {
		return imageCache;
	}

	@Override
	public BitmapWithMetadata getImageForPage(int index){
		BitmapWithMetadata image = null;
		// A present key can still yield null when its soft reference was cleared; that case and a
		// missing key both fall through to the native fetch, and the result is cached again under
		// the same index.
		if (imageCache.containsKey(index)) {
			Reference<BitmapWithMetadata> reference = imageCache.get(index);
			image = reference.get();
		}
		if (image == null) {
			image = getPageImage_native(index);
			// put in the image cache
			imageCache.put(index,
					new SoftReference<BitmapWithMetadata>(image));
		}

		return image;
	}
	@Override
	public int getPageCount() {
		return pageCount_native();
	}
	@Override
	public Document getSourceDocument() {
		return getEditedDocument_native();
	}

	@Override
	public Bitmap getThumbnailForPage(int index) {
		return getThumbnail_native(index);
	}

	@Override
	public boolean hasChanges() {
		return hasChanges_native();
	}

	@Override
	public boolean isNewDocument() {
		return isNewDocument_native();
	}

	@Override
	public void movePage(int originalPosition, int destinationPosition) {
		movePage_native(originalPosition, destinationPosition);
		// The moved page's entry is rekeyed and entries of pages shifted between the two
		// positions are rekeyed by one.
		Reference<BitmapWithMetadata> moved = imageCache.remove(originalPosition);
		// Example: moving 1 to 3 sets entry 1 aside, shifts 2 to 1 and 3 to 2, then stores the
		// moved entry at 3; moving 3 to 1 shifts 2 to 3 and 1 to 2. Missing entries are skipped,
		// so gaps move with their pages.
		if (originalPosition < destinationPosition) {
			for (int i = originalPosition + 1; i <= destinationPosition; i++) {
				Reference<BitmapWithMetadata> ref = imageCache.remove(i);
				if (ref != null) {
					imageCache.put(i - 1, ref);
				}
			}
		} else {
			for (int i = originalPosition - 1; i >= destinationPosition; i--) {
				Reference<BitmapWithMetadata> ref = imageCache.remove(i);
				if (ref != null) {
					imageCache.put(i + 1, ref);
				}
			}
		}
		// A page that was never cached leaves destinationPosition empty, so the next
		// getImageForPage loads it natively.
		if (moved != null) {
			imageCache.put(destinationPosition, moved);
		}
		if (editListener != null) {
			editListener.onDidMovePage(this, originalPosition, destinationPosition);
		}
	}

	@Override
	public void removePage(int index) {
		removePage_native(index);
		// Entries above index are shifted down after removal.
		imageCache.remove(index);
		// This is read after the native removal, so it equals the old highest index: with 5 pages
		// and index 1, count is 4 and entries 2 to 4 become 1 to 3.
		int count = pageCount_native();
		for (int i = index + 1; i <= count; i++) {
			Reference<BitmapWithMetadata> ref = imageCache.remove(i);
			if (ref != null) {
				imageCache.put(i - 1, ref);
			}
		}
		if (editListener != null) {
			editListener.onDidRemovePage(this, index);
		}
	}

	@Override
	public void replacePage(int index, BitmapWithMetadata newImage) {
		if(newImage == null || newImage.getBitmap() == null) {
			throw new IllegalArgumentException("Bitmap must not be null!");
		}
		replacePage_native(index, newImage);
		// This overwrites any cached image at the index, so getImageForPage returns the
		// replacement, not the old bitmap.
		imageCache.put(index, new SoftReference<BitmapWithMetadata>(newImage));
		if (editListener != null) {
			editListener.onDidReplacePage(this, index);
		}
	}

	@Override
	public void setEditListener(EditListener listener) {
		if (Log.isLoggable(tag, Log.DEBUG))
			Log.d(tag, "DocumentEditingSession.setEditListener(" + listener + ")");
		editListener = listener;
	}
}
