/*
 * Keeps one list of session entries, each with a numeric id from a shared counter, an optional
 * document name and a soft reference to a DefaultDocumentSession. Viewing sessions are found by
 * document name and reloaded when their reference has been cleared. New and editing sessions get
 * entries with no name. Removing a document or calling cancelLoading clears the entry's name, so
 * the next request for that document creates a fresh entry. An id maps back to a session only
 * while the soft reference still holds it.
 */
package com.lorronor.mobile.scanning;

import com.pellenia.android.appframework.BitmapWithMetadata;
import com.pellenia.android.appframework.Document;
import com.pellenia.android.appframework.DocumentManager;
import com.pellenia.android.appframework.DocumentManagerListener;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class SessionManagerImpl implements DocumentSessionManager, DocumentManagerListener {
	@Override
	public void onDocumentAdded(Document document) {

	}

	@Override
	public void onThumbnailGenerated(Document document) {

	}

	@Override
	public void onDocumentUpdated(Document document) {

	}

	@Override
	public void onDocumentRemoved(Document document) {
		// Only the name is cleared; the entry and its id stay in the list, so getSessionById still
		// resolves while the session is reachable.
		SessionEntry entry = findEntryByDocument(document);
		if (entry != null)
			entry.documentName = null;
	}

	private class SessionEntry {
		private String documentName;
		/**
		 * The first entry takes 0 and each later one the next counter value, so ids are unique
		 * within this manager.
		 */
		private int sessionId = sessionIdCounter.getAndIncrement();
		/**
		 * It starts cleared, so an entry with no session yet looks like one whose session was
		 * collected; callers replace it once a session exists.
		 */
		private Reference<DefaultDocumentSession> sessionRef = new SoftReference<DefaultDocumentSession>(null);
	}

	private static final String tag = "a";
	private static DocumentSessionManager instance = null;
	private final List<SessionEntry> sessions = new ArrayList<SessionEntry>();
	private final AtomicInteger sessionIdCounter = new AtomicInteger();

	/**
	 * The constructor registers the new instance with DocumentManager to get removal
	 * notifications.
	 */
	public static DocumentSessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManagerImpl();
		}
		return instance;
	}

	private SessionManagerImpl() {
		DocumentManager.get().addDocumentManagerListener(this);
	}

	private SessionEntry findEntryBySession(DefaultDocumentSession session) {
		for (SessionEntry entry : sessions) {
			// Entries are matched by reference identity, not equals.
			if (entry.sessionRef.get() == session)
				return entry;
		}
		return null;
	}

	private SessionEntry findEntryByDocument (Document document) {
		String documentName = document.getDocumentName();
		for (SessionEntry entry : sessions) {
			// Calling equals on the argument's name means entries whose name is null never match,
			// which is how cleared entries are skipped; a document with a null name throws
			// NullPointerException here.
			if (documentName.equals(entry.documentName))
				return entry;
		}
		return null;
	}

	public void cancelLoading(Document inputDocument) {
		SessionEntry entry = findEntryByDocument(inputDocument);
		if (entry == null)
			throw new InvalidParameterException("invalid input document");
		// The session may already be collected; the name is cleared either way, so the next
		// viewing request for this document loads it again.
		DefaultDocumentSession session = entry.sessionRef.get();
		if (session != null)
			session.cancelLoading();
		//cancelled, make known that this is finished
		entry.documentName = null;
	}

	public DocumentEditingSession createSession() {
		DefaultDocumentSession result = DefaultDocumentSession.createNewSession();
		SessionEntry entry = new SessionEntry();
		entry.sessionRef = new SoftReference<DefaultDocumentSession>(result);
		sessions.add(entry);
		return result;
	}

	public DocumentEditingSession getEditingSession (DocumentSession session) {
		if (session == null)
			throw new InvalidParameterException("invalid input session");
		DefaultDocumentSession inputSession = (DefaultDocumentSession) session;
		SessionEntry entry = new SessionEntry();
		sessions.add(entry);

		DefaultDocumentSession result = DefaultDocumentSession.createEditingSessionFrom(inputSession);
		// The copy gives the editing session its own map, so adding, moving or removing pages
		// there leaves the original session's cache keys unchanged.
		result.setImageCache(new HashMap<Integer, Reference<BitmapWithMetadata>>(inputSession.getImageCache()));
		entry.sessionRef = new SoftReference<DefaultDocumentSession>(result);
		return result;
	}


	public DocumentEditingSession getSessionById(int sessionId) {
		DefaultDocumentSession targetSession = null;
		for (SessionEntry entry : sessions) {
			if (entry.sessionId == sessionId) {
				targetSession = entry.sessionRef.get();
				break;
			}
		}

		// Both an unknown id and an entry whose session was collected end here.
		if (targetSession == null)
			throw new InvalidParameterException("SessionId unknown!");

		return targetSession;
	}

	@Override
	public DocumentSession getSessionForId(int sessionId) {
		return this.getSessionById(sessionId);
	}

	@Override
	public int getSessionId(DocumentSession session) {
		DefaultDocumentSession defaultSession = (DefaultDocumentSession) session;

		int sessionId = -1;
		SessionEntry entry = findEntryBySession(defaultSession);
		if (entry == null)
			throw new InvalidParameterException("unknown session");
		sessionId = entry.sessionId;
		return sessionId;
	}

	public DocumentSession getViewingSessionForDocument(Document document, DocumentSessionManager.ProgressListener progressDelegate) {
		SessionEntry entry = findEntryByDocument(document);
		if (entry == null) {
			// new session entry needed
			entry = new SessionEntry();
			entry.documentName = document.getDocumentName();
			sessions.add(entry);
		}
		DefaultDocumentSession session = entry.sessionRef.get();
		// A load runs when the entry is new or its soft reference was cleared; otherwise the
		// session is reused and the delegate gets onFinishedAction at once, with no
		// onStartedAction.
		if (session == null) {
			// load required
			session = DefaultDocumentSession.openForEditing();
			session.load(document, progressDelegate);
			entry.sessionRef = new SoftReference<DefaultDocumentSession>(session);
		} else {
			progressDelegate.onFinishedAction(session, document);
		}
		return session;
	}

	public void saveSessionAsDocument (DocumentSession inputSession, String outputDocument, Document.DocumentType documentType, DocumentSessionManager.ProgressListener progressDelegate) {
		DefaultDocumentSession session = (DefaultDocumentSession) inputSession;

		SessionEntry entry = findEntryBySession(session);
		if (entry == null)
			throw new InvalidParameterException("unknown session");
		// Image and ImageSeries both go through saveAsImages; any other type throws before a save
		// starts.
		switch (documentType) {
			case PDF:
				session.saveAsPdf(outputDocument, progressDelegate);
				break;
			case Image:
			case ImageSeries:
				session.saveAsImages(outputDocument, progressDelegate);
				break;
			default:
				throw new InvalidParameterException("unsupported document type");
		}
	}
}
