/*
 * Wraps the Baidu SpeechSynthesizer behind a per-process singleton. initEngine must run first,
 * because synthesizer stays null until an initialisation succeeds. Synthesizer.speak reports start
 * or error to the speech listener as soon as the engine's speak call returns. release clears the
 * manager's synthesizer, so stopSpeaking does nothing until initEngine runs again.
 */
package com.ralderia.tts;

import android.content.Context;

import com.baidu.tts.client.SpeechSynthesizer;

/**
 * Keeps the Baidu speech engine for reading aloud: initEngine starts it and reports "success" or
 * "fail" to the init callback; speaking goes through synthesizer, whose progress reaches the
 * speech listener.
 */
public class BaiduTtsManager {

	public interface InitCallback {
		/**
		 * initEngine ignores the returned string.
		 */
		String onInitResult(String status);
	}

	public interface SpeechListener {
		void onSpeechStart(String utteranceId);

		void onSpeechFinish(String utteranceId);

		void onSpeechError(String utteranceId);
	}

	/** Wraps the engine; null until initEngine succeeded. */
	public class Synthesizer {
		private final SpeechSynthesizer engine;

		Synthesizer(SpeechSynthesizer engine) {
			this.engine = engine;
		}

		public SpeechSynthesizer getSpeechSynthesizer() {
			return engine;
		}

		public int setParam(String key, String value) {
			return engine.setParam(key, value);
		}

		public int speak(String text, String utteranceId) {
			int result = engine.speak(text, utteranceId);
			if (speechListener != null) {
				// A return code of 0 counts as started, and any other value as an error.
				if (result == 0)
					speechListener.onSpeechStart(utteranceId);
				else
					speechListener.onSpeechError(utteranceId);
			}
			return result;
		}

		public int stop() {
			return engine.stop();
		}

		public int release() {
			int result = engine.release();
			// Clears the outer field, so callers must check for null or initialise again.
			synthesizer = null;
			return result;
		}
	}

	private static BaiduTtsManager instance;

	public Synthesizer synthesizer;
	private final Context context;
	private InitCallback initCallback;
	private SpeechListener speechListener;

	private BaiduTtsManager(Context context) {
		this.context = context;
	}

	/**
	 * Only the first context is kept, and contexts passed on later calls are ignored.
	 */
	public static synchronized BaiduTtsManager getInstance(Context context) {
		if (instance == null)
			instance = new BaiduTtsManager(context);
		return instance;
	}

	public void setInitCallback(InitCallback callback) {
		initCallback = callback;
	}

	public void setSpeechListener(SpeechListener listener) {
		speechListener = listener;
	}

	/** starts the engine; the init callback hears "success" or "fail" */
	public void initEngine() {
		SpeechSynthesizer engine = SpeechSynthesizer.getInstance();
		engine.setContext(context);
		// Only a return value of 0 from initTts counts as success.
		boolean ok = engine.initTts() == 0;
		// A failed initialisation also drops any synthesizer from an earlier success.
		synthesizer = ok ? new Synthesizer(engine) : null;
		if (initCallback != null)
			initCallback.onInitResult(ok ? "success" : "fail");
	}

	public void stopSpeaking() {
		if (synthesizer != null)
			synthesizer.stop();
	}
}
