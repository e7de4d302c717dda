package com.lorronor.mobile.scanning;

/**
 * Factory class to acquire a DocumentSessionManager instance.
 *
 */
public class DocumentSessionManagerFactory {
	/**
	 * Created when this class is initialised, which also registers the manager as a
	 * DocumentManager listener.
	 */
	private static DocumentSessionManager instance = SessionManagerImpl.getInstance();

	private DocumentSessionManagerFactory() {
	}
	/**
	 * Provides a document session manager instance (singleton).
	 *
	 * @return DocumentSessionManager instance
	 */
	public static DocumentSessionManager getInstance () {
		return instance;
	}
}
