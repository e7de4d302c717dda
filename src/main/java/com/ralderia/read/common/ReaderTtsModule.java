/*
 * Reads document text aloud in read mode 8, through the platform TextToSpeech engine or the
 * synthesizer held by ttsHelper, chosen at each call by the isSystemTtsEnabled setting. loadModule
 * builds the top and bottom toolbars and registers its listeners with the reader core and document
 * view; entering mode 8 resets the engines and leaving it stops reading. A page's combined text
 * rects go into pendingRects, each rect's text is split into sentences paired with locales, and
 * each completion callback moves on to the next sentence, rect or page. Buttons, engine callbacks
 * and the highlight draw listener share currentPage, currentRect, the sentence lists and the
 * reading, paused and stopAfterPage flags.
 */
package com.ralderia.read.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.baidu.tts.client.SpeechSynthesizer;
import com.ralderia.app.AppCore;
import com.ralderia.app.AppModule;
import com.ralderia.app.common.TaggedResultAdapter;
import com.ralderia.app.event.ActivityEventListener;
import com.ralderia.app.event.ActivityLifecycleAdapter;
import com.ralderia.app.event.DefaultActivityListener;
import com.ralderia.app.logger.AppLogger;
import com.ralderia.app.util.AppNativeUtil;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.doc.DocView;
import com.ralderia.doc.PageView;
import com.ralderia.doc.model.DM_Page;
import com.ralderia.doc.model.DM_TextPage;
import com.ralderia.module.connectpdf.ConnectPdfHelper;
import com.ralderia.read.ReadStateListener;
import com.ralderia.read.ReaderCore;
import com.ralderia.status.ConfigSection;
import com.ralderia.tts.BaiduTtsManager;
import com.ralderia.view.propertybar.PropertyBar;
import com.ralderia.view.toolbar.ITB_BaseBar;
import com.ralderia.view.toolbar.ITB_BaseItem;
import com.readdle.PDFExpert5.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Module that owns the read-aloud toolbars, both speech engines and the reading position. All of
 * its listeners are built in the constructor but registered only in loadModule. Several of them
 * dereference readerController, propertyBar and the toolbar items, which loadModule and initViews
 * assign, so no listener may run before loadModule has completed.
 */
public class ReaderTtsModule implements AppModule {
    private Context context;
    private ReaderCore readerController;
    private TextToSpeech textToSpeech;
    /**
     * Holds the utterance id of the sentence the platform engine is speaking in document mode.
     * speakUtterance's onDone and onError handlers only act when the reported id equals the stored
     * one, so clearing this map makes any callback still in flight a no-op.
     */
    private HashMap<String, String> utteranceParams = new HashMap<>();
    /**
     * Wrapper around the second synthesizer. Its synthesizer field can be null, and
     * initBaiduEngine replaces it, so every use here checks it first.
     */
    private BaiduTtsManager ttsHelper;
    /**
     * For the platform engine this is passed to setSpeechRate as a multiplier. For the other
     * synthesizer it is sent as the string form of the float through PARAM_SPEED, so 4.0f becomes
     * "4.0".
     */
    private float speechRate;
    private float pitch;
    /**
     * Set only by the synthesizer's init callback. Once it is true, onMoonEvent no longer starts
     * another initialisation.
     */
    private boolean baiduEngineReady;
    /**
     * Together with languageAvailable this feeds isTtsAvailable. Until onInit has run,
     * availability is reported as true.
     */
    private boolean engineInitialized;
    private boolean languageAvailable;
    /**
     * reading is true from the first speakUtterance until stop, reset or the end of text. paused
     * marks a reading session stopped by the start button and waiting to resume.
     */
    private boolean reading;
    private boolean paused;
    /**
     * When set, running out of rects on currentPage reloads the same page instead of moving to the
     * next one.
     */
    private boolean repeatCycle;
    /**
     * When true, a completion callback from speakUtterance ends the session instead of advancing.
     * speakUtterance clears it, and stop, reset, pause-of-activity and end-of-text set it.
     */
    private boolean stopAfterPage;
    /**
     * Rects of currentPage not yet read, consumed from the front with remove(0).
     */
    private ArrayList<DM_TextPage.TextRect> pendingRects;
    /**
     * The rect being read. The draw listener highlights it, and resuming from pause re-splits its
     * whole text, so a paused rect restarts from its first sentence.
     */
    private DM_TextPage.TextRect currentRect;
    /**
     * sentences and sentenceLocales are parallel lists: index i of one pairs with index i of the
     * other. Both are popped from the front together, and a size mismatch makes the play methods
     * refuse to speak.
     */
    private ArrayList<String> sentences;
    private ArrayList<Locale> sentenceLocales;
    /**
     * Index of the page being read, or -1 when no session is active. The draw listener never
     * matches -1, so nothing is highlighted then.
     */
    private int currentPage;
    /**
     * Gates the error toast in the synthesizer's onSpeechError. The toast appears only while this
     * is false, then the flag is set true so repeated errors show it once. Activity create and
     * stop re-arm it; activity pause and the back key suppress it.
     */
    private boolean ttsIdle;
    private ITB_BaseBar topBar;
    private ITB_BaseItem backButton;
    private ITB_BaseItem titleItem;
    private ITB_BaseBar bottomBar;
    private ITB_BaseItem previousPageItem;
    private ITB_BaseItem speedDownItem;
    private ITB_BaseItem startItem;
    private ITB_BaseItem stopItem;
    private ITB_BaseItem speedUpItem;
    private ITB_BaseItem nextPageItem;
    private ITB_BaseItem cycleItem;
    private PropertyBar propertyBar;
    private ActivityLifecycleAdapter activityLifecycleListener;
    private PropertyBar.PropertyChangeListener propertyBarListener;

    private TextToSpeech.OnInitListener initListener;
    private Paint highlightPaint;
    private DocView.DrawListener drawListener;
	private ReadStateListener pageChangeListener;

    /**
     * Starts with rate and pitch 1.0, no active page (-1), stopAfterPage true and every flag off.
     * It then builds the listeners that loadModule registers later.
     */
    public ReaderTtsModule()
    {
        utteranceParams = new HashMap<>();
        speechRate = 1.0f;
        pitch = 1.0f;
        baiduEngineReady = false;
        engineInitialized = false;
        languageAvailable = false;
        reading = false;
        paused = false;
        repeatCycle = false;
        stopAfterPage = true;
        pendingRects = new ArrayList<>();
        currentRect = null;
        sentences = new ArrayList<>();
        sentenceLocales = new ArrayList<>();
        currentPage = -1;
        ttsIdle = true;

        // Ties the platform engine to the host activity. Create builds an engine when none exists,
        // and pause shuts it down and wipes every piece of reading state.
        activityLifecycleListener = new ActivityLifecycleAdapter() {
            @Override
            public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
                super.onActivityCreate(activity, savedInstanceState);
                // Skips creation when an engine survived, so two engines never report to
                // initListener at once.
                if (textToSpeech == null) {
                    textToSpeech = new TextToSpeech(activity, initListener);
                }
                ttsIdle = false;
                // The initial rate depends on the engine: 1.0 for the platform engine and 5.0 for
                // the other synthesizer, whose PARAM_SPEED uses a different scale.
                if (AppCore.getInstance().getSettings().isSystemTtsEnabled()) {
                    speechRate = 1.0F;
                } else {
                    speechRate = 5.0F;
                }
            }

            @Override
            public void onActivityStop(Activity activity) {
                super.onActivityStop(activity);
                ttsIdle = false;
            }

            @Override
            public void onActivityPause(Activity activity) {
                super.onActivityPause(activity);
                ttsIdle = true;
                // stop then shutdown releases the engine, and the reference is dropped afterwards.
                // If onInit for this engine arrives later, it sees a null textToSpeech and returns
                // early. The next onActivityCreate or resetEngine builds a fresh engine.
                if (textToSpeech != null) {
                    textToSpeech.stop();
                    textToSpeech.shutdown();
                }
                textToSpeech = null;
                // Any exception from stopping the synthesizer is logged and swallowed, so the
                // reading state below is still reset.
                try {
                    if (ttsHelper != null && ttsHelper.synthesizer != null) {
                        ttsHelper.synthesizer.stop();
                    }
                } catch (Exception e) {
                    LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
                    e.printStackTrace();
                }
                // Leaves the module as after a stop, with no queued rects, so nothing resumes when
                // the activity returns.
                reading = false;
                paused = false;
                stopAfterPage = true;
                pendingRects.clear();
                currentRect = null;
                sentences.clear();
                sentenceLocales.clear();
                currentPage = -1;
            }
        };

        // Listens to the shared property bar for property 10 only. A Boolean true value switches
        // the reader into mode 8. Any change to that property, true or not, dismisses the bottom
        // popups.
        propertyBarListener = new PropertyBar.PropertyChangeListener() {

            @Override
            public int getSupportedProperty() {
                return 10;
            }

            @Override
            public void onValueChanged(int property, Object value) {
                if (property == 10) {
                    if (value instanceof Boolean && (Boolean) value) {
                        // read mode 8 is the text-to-speech mode
                        AppCore.getInstance().getReaderCore().setReadMode(8);
                    }
                    readerController.getMainFrame().dismissBottomPopups();
                }
            }

            @Override
            public void onDismiss() {
                // Not Used.
            }
        };

        // Runs when a platform engine finishes initialising. It returns early if the engine was
        // already dropped by pause or reset. Otherwise it sets engineInitialized and decides
        // languageAvailable, which also sets whether the start button is enabled.
        initListener = new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int i) {
                if (textToSpeech == null) {
                    return;
                }
                engineInitialized = true;
                AppLogger.info("--tts", "onInit in:" + i);
                if (i == TextToSpeech.SUCCESS) {
                    // On success it applies pitch and rate to whichever engine the setting
                    // selects. The synthesizer only gets the rate, and only if it exists.
                    if (AppCore.getInstance().getSettings().isSystemTtsEnabled()) {
                        textToSpeech.setPitch(pitch);
                        textToSpeech.setSpeechRate(speechRate);
                    } else if (ttsHelper != null && ttsHelper.synthesizer != null) {
                        ttsHelper.synthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, speechRate + "");
                    }
					// result is reused across both checks. If isLanguageAvailable(Locale.US)
					// reports missing data or not supported, that value reaches the test below
					// unchanged. Otherwise the value from setLanguage is tested. For example, an
					// available language followed by a setLanguage result other than those two
					// codes makes languageAvailable true.
					int result = textToSpeech.isLanguageAvailable(Locale.US);
					if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
						AppLogger.info("TTS","onInit isLanguageAvailable US:" + result);
					}
					else {
						if (textToSpeech != null) {
							result = textToSpeech.setLanguage(Locale.US);
						}
						AppLogger.info("TTS","onInit setLanguage US:" + result);
					}
					// One of two places that enable the start button; the synthesizer init
					// callback is the other. updateButtons and the page-state listener only ever
					// disable it.
					if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        languageAvailable = false;
                        propertyBar.update(10, 1);
                        startItem.setEnable(false);
                    } else {
                        languageAvailable = true;
                        propertyBar.update(10, 1);
                        startItem.setEnable(true);
                    }
                } else {
                    languageAvailable = false;
                    propertyBar.update(10, 1);
                    startItem.setEnable(false);
                }
            }
        };

        highlightPaint = new Paint();
        // Highlights the rect being spoken. It draws only on the page view whose index equals
        // currentPage, and only while currentRect is set.
        drawListener = new DocView.DrawListener() {
            @Override
            public void onDrawPage(PageView pageView, Canvas canvas) {
                if (currentRect == null || currentPage != pageView.getPageIndex()) {
                    return;
                }

                // The rect is stored in page coordinates. convertPageToViewRect is passed
                // wordRectF and its return value is not used, so it converts that rect itself
                // before it is drawn.
                RectF wordRectF = currentRect.rect.toRectF();
                readerController.getDocView().convertPageToViewRect(currentPage, wordRectF);
                canvas.drawRect(wordRectF, highlightPaint);
            }

            @Override
            public void onDrawView(DocView docView, Canvas canvas) {
                // Not Used.
            }
        };

        // Reacts to read-mode changes. It refreshes toolbar visibility, then resets the engines
        // when mode 8 is entered or stops reading when it is left.
        pageChangeListener = new ReadStateListener() {
            @Override
            public void onStateChanged(int oldState, int newState) {
                updateVisibility(oldState, newState);

                // Only transitions into or out of mode 8 act here. A change between two other
                // modes, or from 8 to 8, leaves the engines alone.
                if (newState == 8 && oldState != 8) {
                    resetEngine();
                } else if (newState != 8 && oldState == 8) {
                    stopReading();
                }

                // The start button is disabled when TTS is unavailable, there is no document, the
                // document disallows copying, or its file descriptor's page field equals 3.
                // Otherwise the button is not changed here.
                if (!isTtsAvailable() || readerController.getDocView().getDocument() == null || !readerController.getDocView().getDocument().canCopy() || readerController.getDocView().getDocument().getFileDescriptor().page == 3) {
                    propertyBar.update(10, 1);
                    startItem.setEnable(false);
                } else {
                    propertyBar.update(10, 1);
                }
            }
        };
    }

    /**
     * Order matters: context and readerController must be set before initViews, which builds the
     * bars with context and adds them to the main frame layout. initPaint must run before the draw
     * listener is registered. Always returns true.
     */
    @Override
    public boolean loadModule() {
        context = AppCore.getInstance().getApplicationContext();
        readerController = AppCore.getInstance().getReaderCore();
        initViews();
        initPaint();

        ttsHelper = BaiduTtsManager.getInstance(context);
        propertyBar = readerController.getMainFrame().getPropertyBar();
        propertyBar.registerListener(propertyBarListener);
        try {
            // The class subscribes to a sticky ConfigSection event, so registering can deliver the
            // last posted event straight away and trigger synthesizer init. A failure to register
            // is logged and loading continues.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
        }
        AppCore.getInstance().getReaderCore().registerKeyListener(keyListener);
        AppCore.getInstance().getReaderCore().registerPageListener(pageChangeListener);
        AppCore.getInstance().getReaderCore().registerActivityListener(activityLifecycleListener);
        AppCore.getInstance().getReaderCore().getDocView().addDrawListener(drawListener);
        return true;
    }

    /**
     * Unregisters the bus subscription, key, property-bar, page-state and draw listeners, then
     * releases the synthesizer if one exists. Always returns true.
     */
    @Override
    public boolean unloadModule() {
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
        }
        AppCore.getInstance().getReaderCore().unregisterKeyListener(keyListener);
        propertyBar.unregisterListener(propertyBarListener);
        AppCore.getInstance().getReaderCore().unregisterPageListener(pageChangeListener);
        AppCore.getInstance().getReaderCore().getDocView().removeDrawListener(drawListener);
        if (ttsHelper != null && ttsHelper.synthesizer != null) {
            ttsHelper.synthesizer.release();
        }
        return true;
    }

    /**
     * Called when mode 8 is entered. It stops the engine the setting selects, restores the default
     * state and disables every control. After a 200 ms delay it builds a new platform engine on
     * the current activity if none exists. That engine is created in both modes, because
     * playNextSentenceQueued applies sentence locales through textToSpeech even when the
     * synthesizer speaks. Its onInit is what enables the start button again.
     */
    private void resetEngine() {
        if (AppCore.getInstance().getSettings().isSystemTtsEnabled()) {
            if (textToSpeech != null) {
                textToSpeech.stop();
                textToSpeech.shutdown();
                textToSpeech = null;
            }
        } else if (ttsHelper.synthesizer != null) {
            ttsHelper.stopSpeaking();
        }
        // resetState also shuts down and drops any platform engine still held, so the delayed
        // runnable below always finds textToSpeech null in system mode.
        resetState();
        updateButtons();

        AppCore.getInstance().getThreadManager().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
				if (textToSpeech == null) {
					textToSpeech = new TextToSpeech(ConnectPdfHelper.getCurrentActivity(), initListener);
					AppLogger.info("--tts", "init() start init");
				}
            }
        }, 200);
    }

    /**
     * Disables all controls, start included, and shows the start icon. Afterwards only onInit or
     * the synthesizer init callback can enable start again. The cycle icon still reflects
     * repeatCycle.
     */
    private void updateButtons() {
        startItem.setImageResource(R.drawable._50400_tts_start_selector);
        previousPageItem.setEnable(false);
        nextPageItem.setEnable(false);
        speedUpItem.setEnable(false);
        speedDownItem.setEnable(false);
        startItem.setEnable(false);
        stopItem.setEnable(false);

        if (repeatCycle) {
            cycleItem.setImageResource(R.drawable._50400_tts_cycle_selector);
        } else {
            cycleItem.setImageResource(R.drawable._50400_rd_speak_cycle_preesed);
        }
    }

    /**
     * Restores session defaults. Repeat is turned off, pitch goes back to 1.0, and the rate
     * becomes 1.0 for the platform engine or 4.0 for the synthesizer. Any platform engine is torn
     * down.
     */
    private void resetState() {
        reading = false;
        paused = false;
        stopAfterPage = true;
        repeatCycle = false;

        if (AppCore.getInstance().getSettings().isSystemTtsEnabled()) {
            speechRate = 1.0f;
        } else {
            speechRate = 4.0f;
        }

        pitch = 1.0f;
        currentRect = null;
        sentences.clear();
        sentenceLocales.clear();
        currentPage = -1;
        // Any live engine is shut down before the reference is dropped, so a later resetEngine
        // builds a new engine.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        textToSpeech = null;
    }

    /**
     * Derives every button from the current state. While reading and not paused, the start item
     * shows the pause icon and audio focus is requested. When paused, the start icon returns and
     * focus is abandoned.
     */
    private void refreshControls() {
        if (reading) {
            if (paused) {
                startItem.setImageResource(R.drawable._50400_tts_start_selector);
                setMusicMuted(context, false);
            } else {
                startItem.setImageResource(R.drawable._50400_tts_paused_selector);
                setMusicMuted(context, true);
            }

            // Previous is enabled only past the first page. Next needs currentPage below pageCount
            // - 1: with 10 pages, page 8 enables it and page 9 does not.
            if (currentPage > 0) {
                previousPageItem.setEnable(true);
            } else {
                previousPageItem.setEnable(false);
            }

            if (readerController.getDocView().getDocument() != null && currentPage < readerController.getDocView().getDocument().getPageCount() - 1) {
                nextPageItem.setEnable(true);
            } else {
                nextPageItem.setEnable(false);
            }

            // Speed limits: up stays enabled while the rate is at most 8.0, down while it is at
            // least 0.125. They match the guards in the speed click handlers, so each button
            // disables after the step that crosses its limit.
            if (speechRate <= 8.0f) {
                speedUpItem.setEnable(true);
            } else {
                speedUpItem.setEnable(false);
            }

            if (speechRate >= 0.125) {
                speedDownItem.setEnable(true);
            } else {
                speedDownItem.setEnable(false);
            }

            stopItem.setEnable(true);
        } else {
            startItem.setImageResource(R.drawable._50400_tts_start_selector);
            previousPageItem.setEnable(false);
            nextPageItem.setEnable(false);
            speedUpItem.setEnable(false);
            speedDownItem.setEnable(false);
            stopItem.setEnable(false);
            setMusicMuted(context, false);
        }

        if (repeatCycle) {
            cycleItem.setImageResource(R.drawable._50400_tts_cycle_selector);
        } else {
            cycleItem.setImageResource(R.drawable._50400_rd_speak_cycle_preesed);
        }
    }

    /**
     * Called when mode 8 is left. pendingRects is emptied and stopAfterPage set, so a completion
     * callback that still arrives ends the session instead of advancing. The platform engine is
     * only stopped if it is speaking.
     */
    private void stopReading() {
        pendingRects.clear();
        stopAfterPage = true;
        if (AppCore.getInstance().getSettings().isSystemTtsEnabled()) {
            if (textToSpeech != null && textToSpeech.isSpeaking()) {
                textToSpeech.stop();
            }
        } else if (ttsHelper.synthesizer != null) {
            ttsHelper.synthesizer.stop();
        }

        currentRect = null;
        sentences.clear();
        sentenceLocales.clear();
        currentPage = -1;
        updateButtons();
    }

    /**
     * Multiply blending darkens the page under the rect, so the text stays visible through the
     * highlight. The colour comes from blendColor, which gives an opaque tint.
     */
    private void initPaint() {
        highlightPaint.setAntiAlias(true);
        highlightPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        highlightPaint.setColor(blendColor(0x0073C1E1, 150));
    }

    /**
     * Public entry point that speaks arbitrary text outside the page flow. It stops the selected
     * engine, splits the text and plays it through playNextSentence and speakText. Those chain
     * sentences without touching currentPage, currentRect or the rect queue. In system mode
     * textToSpeech must be non-null, since isSpeaking is called on it directly.
     */
    public void speak(String text) {
        if (AppCore.getInstance().getSettings().isSystemTtsEnabled()) {
            if (textToSpeech.isSpeaking()) {
                textToSpeech.stop();
            }
        } else {
            // A missing synthesizer, or inner synthesizer, shows the read tip with suffix "1".
            // Execution continues, and splitting still happens.
            if (ttsHelper.synthesizer == null || ttsHelper.synthesizer.getSpeechSynthesizer() == null) {
                AppCore.getInstance().getToaster().show(AppResource.getString("fx_string_voice_pdf_read_tip", R.string.fx_string_voice_pdf_read_tip) + "1", 100);
                Log.i("reader_", "获取的错误1111");
            }

            if (ttsHelper.synthesizer != null) {
                ttsHelper.synthesizer.stop();
            }
        }

        splitSentences(text);
        playNextSentence();
    }

    /**
     * Speaks one sentence for the speak path. The progress listener installed here replaces any
     * listener set by speakUtterance, since both register on the same engine. Its onDone and
     * onError chain to playNextSentence without checking ids. When no sentence is left, audio
     * focus is released. Every exception in this method is swallowed.
     */
    private void speakText(final String text) {
        try {
            if (com.sohu.snsbridge.StringUtil2.isNotEmpty(text)) {
                // setOnUtteranceProgressListener requires API 15. On older devices no listener is
                // set here, so nothing chains to the following sentences.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

                    if (AppCore.getInstance().getSettings().isSystemTtsEnabled() && textToSpeech != null) {
                        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {
                                AppLogger.info("--tts", "tts onStart utteranceId: " + utteranceId);
                                setMusicMuted(context, true);
                            }

                            @Override
                            public void onDone(String utteranceId) {
                                AppLogger.info("--tts", "tts onDone utteranceId: " + utteranceId);
                                utteranceParams.clear();
                                if (playNextSentence()) {
                                    return;
                                }
                                setMusicMuted(context, false);
                            }

                            @Override
                            public void onError(String utteranceId) {
                                AppLogger.info("--tts", "tts onError utteranceId: " + utteranceId);
                                utteranceParams.clear();
                                if (playNextSentence()) {
                                    return;
                                }
                                setMusicMuted(context, false);
                            }
                        });
                    } else {
                        ttsHelper.setSpeechListener(new BaiduTtsManager.SpeechListener() {
                            @Override
                            public void onSpeechStart(String s) {
                                AppLogger.info("--tts", "tts onStart utteranceId: " + s);
                                setMusicMuted(context, true);
                            }

                            @Override
                            public void onSpeechFinish(String s) {
                                AppLogger.info("--tts", "tts onDone utteranceId: " + s);
                                utteranceParams.clear();
                                if (playNextSentence()) {
                                    return;
                                }
                                setMusicMuted(context, false);
                            }

                            @Override
                            public void onSpeechError(String s) {
                                AppLogger.info("--tts", "tts onError utteranceId: " + s);
                                // The synthesizer error toast, with suffix "2", needs a blank id
                                // and ttsIdle false. Setting ttsIdle afterwards limits it to one
                                // showing until the flag is re-armed.
                                if (!ttsIdle && com.sohu.snsbridge.StringUtil2.isBlank(s))
                                {
                                    AppCore.getInstance().getToaster().show(AppResource.getString("fx_string_voice_pdf_read_tip",R.string.fx_string_voice_pdf_read_tip) + "2",100);
                                    Log.i("reader_", "获取的错误2222");
                                    ttsIdle = true;
                                }
                                utteranceParams.clear();
                                if (playNextSentence()) {
                                    return;
                                }
                                setMusicMuted(context, false);
                            }
                        });
                    }
                }

                // From API 21 the id is passed directly to the four-argument speak. Below that,
                // the map carrying the id goes to the older overload. The synthesizer receives a
                // separate random id in both branches.
                utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UniqueID:" + Math.random());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (!AppCore.getInstance().getSettings().isSystemTtsEnabled()) {
                        ttsHelper.synthesizer.speak(text, "UniqueID:" + Math.random());
                    } else {
                        if (textToSpeech != null) {
                            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "UniqueID:" + Math.random());
                        }
                    }
                } else {
                    if (!AppCore.getInstance().getSettings().isSystemTtsEnabled()) {
                        ttsHelper.synthesizer.speak(text, "UniqueID:" + Math.random());
                    } else {
                        if (textToSpeech != null) {
                            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, utteranceParams);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plays the next sentence for the speak path. It returns false when the lists are empty or
     * unequal in length, when no platform engine exists, or when anything throws.
     */
    private boolean playNextSentence() {
        try {
            if (sentences.size() == 0 || sentences.size() != sentenceLocales.size() || textToSpeech == null) {
                return false;
            }
            // The locale and the sentence are popped as a pair. If the engine lacks the language,
            // that sentence is dropped and false is returned, so the chain ends there and does not
            // skip ahead to the remaining sentences.
            int setLanguageResult = textToSpeech.setLanguage(sentenceLocales.remove(0));
            if (setLanguageResult == TextToSpeech.LANG_MISSING_DATA || setLanguageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                sentences.remove(0);
                return false;
            }
            speakText(sentences.remove(0));
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Speaks one sentence of the document flow and marks the session active. stopAfterPage is
     * cleared so the completion handlers below advance. All state and UI changes from engine
     * callbacks are posted to the main handler, keeping them on the main thread.
     */
    private void speakUtterance(final String utterance) {
        reading = true;
        paused = false;
        stopAfterPage = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {

            if (AppCore.getInstance().getSettings().isSystemTtsEnabled() && textToSpeech != null) {
                textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        AppLogger.info("--tts", "tts onStart utteranceId: " + utteranceId);
                        AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                refreshControls();
                                readerController.getDocView().invalidate(null);
                            }
                        });
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        // A completion only counts if its id is still the one stored in
                        // utteranceParams. For example, pause clears the map and stops the engine.
                        // A later onDone for the old id then finds null, returns, and reading does
                        // not advance while paused.
                        if (AppUtil.isEmpty(utteranceId) || !utteranceId.equals(utteranceParams.get(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID))) {
                            return;
                        }
                        AppLogger.info("--tts", "tts onDone utteranceId: " + utteranceId);
                        AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                utteranceParams.clear();
                                // stopAfterPage decides between ending the session and moving on
                                // with advanceToNextRect. Either way the controls and highlight
                                // are refreshed.
                                if (stopAfterPage) {
                                    reading = false;
                                    paused = false;
                                    currentRect = null;
                                    sentences.clear();
                                    sentenceLocales.clear();
                                    currentPage = -1;
                                } else {
                                    advanceToNextRect();
                                }
                                refreshControls();
                                readerController.getDocView().invalidate(null);
                            }
                        });
                    }

                    @Override
                    public void onError(String utteranceId) {
                        AppLogger.info("--tts", "tts onError utteranceId: " + utteranceId);
                        // Errors go through the same id check and the same end-or-advance step as
                        // onDone, so a failed sentence is skipped rather than retried.
                        if (AppUtil.isEmpty(utteranceId) || !utteranceId.equals(utteranceParams.get(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID))) {
                            return;
                        }
                        AppLogger.info("--tts", "tts onDone utteranceId: " + utteranceId);
                        AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                utteranceParams.clear();
                                if (stopAfterPage) {
                                    reading = false;
                                    paused = false;
                                    currentRect = null;
                                    sentences.clear();
                                    sentenceLocales.clear();
                                    currentPage = -1;
                                } else {
                                    advanceToNextRect();
                                }
                                refreshControls();
                                readerController.getDocView().invalidate(null);
                            }
                        });
                    }
                });
            } else {
                // The synthesizer callbacks below compare no ids. Clearing utteranceParams does
                // not stop them, so only stopAfterPage and paused keep a stopped session from
                // advancing.
                ttsHelper.setSpeechListener(new BaiduTtsManager.SpeechListener() {
                    @Override
                    public void onSpeechStart(String s) {
                        AppLogger.info("--tts", "tts onStart utteranceId: " + s);
                        AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                refreshControls();
                                readerController.getDocView().invalidate(null);
                            }
                        });
                    }

                    @Override
                    public void onSpeechFinish(String s) {
                        AppLogger.info("--tts", "tts onDone utteranceId: " + s);
                        AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                utteranceParams.clear();
                                if (stopAfterPage) {
                                    reading = false;
                                    paused = false;
                                    currentRect = null;
                                    sentences.clear();
                                    sentenceLocales.clear();
                                    currentPage = -1;
                                } else {
                                    advanceToNextRect();
                                }
                                refreshControls();
                                readerController.getDocView().invalidate(null);
                            }
                        });
                    }

                    @Override
                    public void onSpeechError(String s) {
                        // Shares the once-only toast rule with speakText but shows suffix "3". An
                        // empty id then returns without advancing, so the session stays where it
                        // was.
                        if (!ttsIdle && com.sohu.snsbridge.StringUtil2.isBlank(s))
                        {
                            AppCore.getInstance().getToaster().show(AppResource.getString("fx_string_voice_pdf_read_tip",R.string.fx_string_voice_pdf_read_tip) + "3",100);
                            Log.i("reader_", "获取的错误3333"); ttsIdle = true;
                        }
                        AppLogger.info("--tts", "tts onError utteranceId: " + s);
                        if (AppUtil.isEmpty(s)) {
                            return;
                        }

                        AppLogger.info("--tts", "tts onDone utteranceId: " + s);
                        AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                utteranceParams.clear();
                                if (stopAfterPage) {
                                    reading = false;
                                    paused = false;
                                    currentRect = null;
                                    sentences.clear();
                                    sentenceLocales.clear();
                                    currentPage = -1;
                                } else {
                                    advanceToNextRect();
                                }
                                refreshControls();
                                readerController.getDocView().invalidate(null);
                            }
                        });
                    }
                });
            }
        }

        // The id stored here is the same one passed to the platform engine from API 21, which
        // makes the equality check in onDone possible. The synthesizer gets a fresh random id
        // instead.
        utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UniqueID:" + Math.random());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (!AppCore.getInstance().getSettings().isSystemTtsEnabled()) {
                ttsHelper.synthesizer.speak(utterance, "UniqueID:" + Math.random());
            } else {
                if (textToSpeech != null) {
                    textToSpeech.speak(utterance, TextToSpeech.QUEUE_FLUSH, null, utteranceParams.get(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
                }
            }
        } else {
            if (!AppCore.getInstance().getSettings().isSystemTtsEnabled()) {
                ttsHelper.synthesizer.speak(utterance, "UniqueID:" + Math.random());
            } else {
                if (textToSpeech != null) {
                    textToSpeech.speak(utterance, TextToSpeech.QUEUE_FLUSH, utteranceParams);
                }
            }
        }
    }

    /**
     * Moves the session forward after a sentence ends. Checks run in this order: a paused session
     * stays put, then the next sentence of currentRect, then the next queued rect, then the same
     * page again if repeatCycle is set, otherwise the next page, loaded asynchronously. Example:
     * page 3 with rects r1 and r2 reads all of r1's sentences, then r2's, then requests page 4.
     */
    private void advanceToNextRect() {
        if (paused) {
            return;
        }

        if (playNextSentenceQueued()) {
            return;
        }

        if (pendingRects.size() != 0) {
            currentRect = pendingRects.remove(0);
            splitSentences(currentRect.text);
            // A rect that yields no playable sentence, for instance unsupported languages
            // throughout, is passed over by recursing. The recursion is bounded by the rects left
            // in pendingRects.
            if (!playNextSentenceQueued()) {
                advanceToNextRect();
            }
        } else if (repeatCycle) {
            // Repeat mode reloads the page synchronously. A missing page, or one without rects,
            // ends the session with the same reset as a stop.
            DM_Page page = readerController.getDocView().getDocument().getPage(currentPage);
            if (page == null || page.getTextPage().getAllRectsAfterCombine() == null || page.getTextPage().getAllRectsAfterCombine().size() == 0) {
                reading = false;
                paused = false;
                stopAfterPage = true;
                currentRect = null;
                sentences.clear();
                sentenceLocales.clear();
                currentPage = -1;
            } else {
                pendingRects.addAll(page.getTextPage().getAllRectsAfterCombine());
                currentRect = pendingRects.remove(0);
                splitSentences(currentRect.text);
                playNextSentenceQueued();
            }
        } else {
            final int nextPage = currentPage + 1;
            readerController.getDocView().getDocument().getPage(nextPage, new TaggedResultAdapter() {
                @Override
                public void onResult(boolean success, Object page, Object tag1, Object tag2) {
                    onPageLoaded(success, (DM_Page) page, (Void) tag1, (Void) tag2);
                }

                public void onPageLoaded(boolean success, DM_Page page, Void tag1, Void tag2) {
                    // A null page ends the session. A page that loads but has no text rects is
                    // stepped over: currentPage moves to it and the recursion requests the page
                    // after it.
                    if (page == null || page.getTextPage().getAllRectsAfterCombine() == null || page.getTextPage().getAllRectsAfterCombine().size() == 0) {
                        if (page == null) {
                            reading = false;
                            paused = false;
                            stopAfterPage = true;
                            currentRect = null;
                            sentences.clear();
                            sentenceLocales.clear();
                            currentPage = -1;
                        } else {
                            currentPage = nextPage;
                            advanceToNextRect();
                        }
                        return;
                    }

                    currentPage = nextPage;
                    // The view follows the reading by jumping to the new page before its rects are
                    // queued. The emptiness check above guarantees remove(0) has an element.
                    readerController.getDocView().gotoPage(nextPage, 0.0F, 0.0F, true);
                    pendingRects.addAll(page.getTextPage().getAllRectsAfterCombine());
                    currentRect = pendingRects.remove(0);
                    splitSentences(currentRect.text);
                    playNextSentenceQueued();
                }

            });
        }
    }

    /**
     * Plays the next sentence for the document flow. A missing synthesizer, in synthesizer mode,
     * shows the read tip with suffix "4". In both modes a platform engine is required, because the
     * sentence's locale is set through textToSpeech.
     */
    private boolean playNextSentenceQueued() {
        if (AppCore.getInstance().getSettings().isSystemTtsEnabled()) {
            if (textToSpeech == null) {
                return false;
            }
        } else {
            if (ttsHelper.synthesizer == null || ttsHelper.synthesizer.getSpeechSynthesizer() == null) {
                AppCore.getInstance().getToaster().show(AppResource.getString("fx_string_voice_pdf_read_tip", R.string.fx_string_voice_pdf_read_tip) + "4", 100);
                Log.i("reader_", "获取的错误4444");
                return false;
            }
        }

        if (textToSpeech == null || sentences.size() == 0 || sentences.size() != sentenceLocales.size()) {
            return false;
        }

        // Locale and sentence are popped together to keep the two lists aligned. On an unsupported
        // language the sentence is dropped and false is returned, and advanceToNextRect then moves
        // on to the next rect.
        int setLanguageResult = textToSpeech.setLanguage(sentenceLocales.remove(0));
        if (setLanguageResult == TextToSpeech.LANG_MISSING_DATA || setLanguageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
            sentences.remove(0);
            return false;
        }

        speakUtterance(sentences.remove(0));
        return true;
    }

    /**
     * Empty text returns before clearing, so the previous sentence lists stay as they were.
     * Otherwise both lists are refilled from the native splitter, which fills sentences and
     * reports one encoding per entry in order.
     */
    private void splitSentences(String text) {
        if (AppUtil.isEmpty(text)) {
            return;
        }

        sentences.clear();
        sentenceLocales.clear();

        ArrayList<Integer> encodings = new ArrayList<Integer>();
        AppNativeUtil.splitSentenceByLanguage(text, sentences, encodings);

        // The locale list is built in the same order as the encodings. If the native call returns
        // a different number of encodings than sentences, the play methods see unequal sizes and
        // speak nothing.
        for (int encoding : encodings) {
            sentenceLocales.add(localeForCodePage(encoding));
        }
    }

    // Maps a code page to a locale the engine can speak, falling back to the default locale.
    private Locale localeForCodePage(int codePage) {
        Locale locale;

        // Windows and Mac code pages of the same language map to the same locale. Any unlisted
        // code page, 0 for example, goes straight to defaultLocale.
        switch (codePage) {
            case 1254: /* TURKISH_CODEPAGE */
                locale = new Locale("tr", "TR", "TR");
                break;

            case 874: /* THAI_CODEPAGE */
                locale = new Locale("th", "TH", "TH");
                break;

            case 932: /* JAPANESE_CODEPAGE */
                locale = Locale.JAPANESE;
                break;

            case 949: /* KOREAN_CODEPAGE */
                locale = Locale.KOREAN;
                break;

            case 1253: /* GREEK_CODEPAGE */
                locale = new Locale("el", "GR", "GR");
                break;

            case 1255: /* HEBREW_CODEPAGE */
                locale = new Locale("he", "IL", "IL");
                break;

            case 950: /* CHINESE_BIG5_CODEPAGE */
                locale = Locale.TAIWAN;
                break;

            case 936: /* CHINESE_GB_CODEPAGE */
                locale = Locale.CHINA;
                break;

            case 1256: /* ARABIC_CODEPAGE */
                locale = new Locale("ar");
                break;

            case 1258: /* VIETNAMESE_CODEPAGE */
                locale = new Locale("vi", "VN", "VN");
                break;

            case 1251: /* CYRILLIC_CODEPAGE */
                locale = new Locale("ru", "RU");
                break;

            case 10081: /* MAC_TURKISH_LANGUAGE_CODEPAGE */
                locale = new Locale("tr", "TR", "TR");
                break;

            case 10021: /* MAC_THAI_LANGUAGE_CODEPAGE */
                locale = new Locale("th", "TH", "TH");
                break;

            case 10001: /* MAC_JAPANESE_LANGUAGE_CODEPAGE */
                locale = Locale.JAPANESE;
                break;

            case 10002: /* MAC_TRAD_CHINESE_LANGUAGE_CODEPAGE */
                locale = Locale.TAIWAN;
                break;

            case 10003: /* MAC_KOREAN_LANGUAGE_CODEPAGE */
                locale = Locale.KOREAN;
                break;

            case 10004: /* MAC_ARABIC_LANGUAGE_CODEPAGE */
                locale = new Locale("ar");
                break;

            case 10005: /* MAC_HEBREW_LANGUAGE_CODEPAGE */
                locale = new Locale("he", "IL", "IL");
                break;

            case 10006: /* MAC_GREEK_LANGUAGE_CODEPAGE */
                locale = new Locale("el", "GR", "GR");
                break;

            case 10007: /* MAC_CYRILLIC_LANGUAGE_CODEPAGE */
                locale = new Locale("ru", "RU");
                break;

            case 10008: /* MAC_SIMPLE_CHINESE_LANGUAGE_CODEPAGE */
                locale = Locale.CHINA;
                break;

            default:
                return defaultLocale();
        }

        // A mapped locale is still checked against the engine. For example, 932 gives
        // Locale.JAPANESE, but if the engine reports LANG_MISSING_DATA the system locale or US is
        // used instead.
        if (locale == null || textToSpeech == null)
            return defaultLocale();
		int available = textToSpeech.isLanguageAvailable(locale);
		if (available == TextToSpeech.LANG_MISSING_DATA || available == TextToSpeech.LANG_NOT_SUPPORTED) {
			AppLogger.info("TTS","getLocaleLanguageByPageCode isLanguageAvailable:" + available);
			return defaultLocale();
		}
        return locale;
    }

    /**
     * Prefers the device's configured locale when the engine supports it, and otherwise falls back
     * to Locale.US. Without an engine it returns Locale.US without checking anything.
     */
    private Locale defaultLocale() {
        if (textToSpeech != null) {
			Locale systemLocale = AppCore.getInstance().getApplicationContext().getResources().getConfiguration().locale;
			int available = textToSpeech.isLanguageAvailable(systemLocale);
			if (available == TextToSpeech.LANG_MISSING_DATA || available == TextToSpeech.LANG_NOT_SUPPORTED) {
				AppLogger.info("TTS","getDefaultLocaleLanguage isLanguageAvailable:" + available);
				return Locale.US;
			}
			return systemLocale;
        } else {
            return Locale.US;
        }
    }

    /**
     * The bars must exist before they are added, so the create methods run first. Both are pinned
     * to the top and bottom of the main frame's content layout and start invisible until
     * updateVisibility shows them in mode 8.
     */
    private void initViews() {
        createTopBar();
        createBottomBar();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        readerController.getMainFrame().getContentLayout().addView(topBar.getContentView(), params);
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        readerController.getMainFrame().getContentLayout().addView(bottomBar.getContentView(), params);
        topBar.getContentView().setVisibility(View.INVISIBLE);
        bottomBar.getContentView().setVisibility(View.INVISIBLE);
    }

    private void createTopBar() {
        topBar = new com.ralderia.view.toolbar.imp.TopToolbar(context);
        backButton = new com.ralderia.view.toolbar.imp.ToolbarItem((context));
        titleItem = new com.ralderia.view.toolbar.imp.ToolbarItem(context);
        backButton.setImageResource(AppResource.getIdentifier(AppResource.R2.drawable, "cloud_back", R.drawable._30500_cloud_back));
        titleItem.setText(AppResource.getString(context, "rd_tts_speak_title", R.string.rd_tts_speak_title));
        // The title size comes from a dimension in pixels, converted to dp for setTextSize.
        titleItem.setTextSize(AppCore.getInstance().getDisplay().px2dp(AppCore.getInstance().getApplicationContext().getResources().getDimensionPixelOffset(
                R.dimen.ux_text_height_title)));
        titleItem.setTextColorResource(AppResource.getIdentifier(AppResource.R2.color, "ui_color_white", R.color.ui_color_white));

        bindBackClick();

        topBar.addView(backButton, ITB_BaseBar.TB_Position.Position_LT);
        topBar.addView(titleItem, ITB_BaseBar.TB_Position.Position_LT);
        topBar.setBackgroundColor(AppCore.getInstance().getApplicationContext().getResources().getColor(
                AppResource.getIdentifier(AppResource.R2.color, "ui_color_blue_ff179cd8",R.color.ui_color_blue_ff179cd8)));
    }

    /**
     * The back item ignores rapid repeated taps and then switches the reader to mode 1, leaving
     * mode 8.
     */
    private void bindBackClick() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }

                readerController.setReadMode(1);
            }
        });
    }

    /**
     * Seven items are created, drawn from selector drawables, given click handlers, and only then
     * added to the bar in the centre position.
     */
    private void createBottomBar() {
        bottomBar = new com.ralderia.view.toolbar.imp.BottomToolbar(context);
        bottomBar.setFullWidthMode(true);
        previousPageItem = new com.ralderia.view.toolbar.imp.ToolbarItem(context);
        speedDownItem = new com.ralderia.view.toolbar.imp.ToolbarItem(context);
        startItem = new com.ralderia.view.toolbar.imp.ToolbarItem(context);
        stopItem = new com.ralderia.view.toolbar.imp.ToolbarItem(context);
        speedUpItem = new com.ralderia.view.toolbar.imp.ToolbarItem(context);
        nextPageItem = new com.ralderia.view.toolbar.imp.ToolbarItem(context);
        cycleItem = new com.ralderia.view.toolbar.imp.ToolbarItem(context);

        previousPageItem.setImageResource(AppResource.getIdentifier(AppResource.R2.drawable, "_50400_tts_previous_page_selector", R.drawable._50400_tts_previous_page_selector));
        speedDownItem.setImageResource(AppResource.getIdentifier(AppResource.R2.drawable, "_50400_tts_speed_down_selector", R.drawable._50400_tts_speed_down_selector));
        startItem.setImageResource(AppResource.getIdentifier(AppResource.R2.drawable, "_50400_tts_start_selector", R.drawable._50400_tts_start_selector));
        stopItem.setImageResource(AppResource.getIdentifier(AppResource.R2.drawable, "_50400_tts_stop_selector", R.drawable._50400_tts_stop_selector));
        speedUpItem.setImageResource(AppResource.getIdentifier(AppResource.R2.drawable, "_50400_tts_speed_up_selector", R.drawable._50400_tts_speed_up_selector));
        nextPageItem.setImageResource(AppResource.getIdentifier(AppResource.R2.drawable, "_50400_tts_next_page_selector", R.drawable._50400_tts_next_page_selector));
        cycleItem.setImageResource(AppResource.getIdentifier(AppResource.R2.drawable, "_50400_tts_cycle_selector", R.drawable._50400_tts_cycle_selector));

        bindBottomListeners();

        bottomBar.addView(previousPageItem, ITB_BaseBar.TB_Position.Position_CENTER);
        bottomBar.addView(speedDownItem, ITB_BaseBar.TB_Position.Position_CENTER);
        bottomBar.addView(startItem, ITB_BaseBar.TB_Position.Position_CENTER);
        bottomBar.addView(stopItem, ITB_BaseBar.TB_Position.Position_CENTER);
        bottomBar.addView(speedUpItem, ITB_BaseBar.TB_Position.Position_CENTER);
        bottomBar.addView(nextPageItem, ITB_BaseBar.TB_Position.Position_CENTER);
        bottomBar.addView(cycleItem, ITB_BaseBar.TB_Position.Position_CENTER);
        bottomBar.setBackgroundColor(AppCore.getInstance().getApplicationContext().getResources().getColor(AppResource.getIdentifier(AppResource.R2.color, "ui_color_grey_fffafafa", R.color.ui_color_grey_fffafafa)));
    }

    private void bindBottomListeners() {
        // Jumps one page back while reading. The page is loaded asynchronously, and a page without
        // text rects is ignored, leaving the current reading untouched.
        previousPageItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int targetPage = currentPage - 1;
                readerController.getDocView().getDocument().getPage(targetPage,
                        new TaggedResultAdapter() {
                            @Override
                            public void onResult(boolean success, Object page, Object tag1, Object tag2) {
                                onPageLoaded(success, (DM_Page) page, (Void) tag1, (Void) tag2);
                            }

                            public void onPageLoaded(boolean success, final DM_Page page, Void tag1, Void tag2) {
                                if (page == null || page.getTextPage().getAllRectsAfterCombine() == null ||
                                        page.getTextPage().getAllRectsAfterCombine().size() == 0) {
                                    return;
                                }

                                // Both engines are stopped whatever the setting, and the id map is
                                // cleared. Any platform callback from the stopped utterance then
                                // fails the id check.
                                if (textToSpeech != null && textToSpeech.isSpeaking()) {
                                    utteranceParams.clear();
                                    textToSpeech.stop();
                                }

                                if (ttsHelper.synthesizer != null) {
                                    utteranceParams.clear();
                                    ttsHelper.synthesizer.stop();
                                }

                                // The restart runs 200 ms later on the main handler. reading is
                                // cleared, old rects are dropped, the view moves, and reading
                                // starts from the page's first rect. The check above ensures
                                // remove(0) succeeds.
                                AppCore.getInstance().getThreadManager().getMainHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        reading = false;
                                        pendingRects.clear();
                                        // The target page is the page loaded above, taken from
                                        // currentPage when the button was pressed.
                                        currentPage = targetPage;
                                        readerController.getDocView().gotoPage(targetPage, 0.0F, 0.0F, true);
                                        pendingRects.addAll(page.getTextPage().getAllRectsAfterCombine());
                                        currentRect = pendingRects.remove(0);
                                        splitSentences(currentRect.text);
                                        playNextSentenceQueued();
                                    }
                                }, 200);
                            }
                        });
            }
        });

        // Halves the rate on each tap. Platform example: 1.0, 0.5, 0.25, 0.125, 0.0625; once the
        // rate is below 0.125 the guard rejects further taps and refreshControls disables the
        // button. The synthesizer path halves from 4.0 the same way and sends the new value as a
        // string.
        speedDownItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }

                if (AppCore.getInstance().getSettings().isSystemTtsEnabled()) {
                    if (textToSpeech == null || speechRate < 0.125) {
                        return;
                    }

                    speechRate *= 0.5f;
                    textToSpeech.setSpeechRate(speechRate);
                    refreshControls();
                } else if (ttsHelper.synthesizer != null && speechRate >= 0.125) {
                    speechRate *= 0.5f;
                    ttsHelper.synthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, speechRate + "");
                    refreshControls();
                }
            }
        });

        // One button for three actions. While speaking it pauses. While paused with a current rect
        // it resumes. Otherwise it starts reading from the page the view shows.
        startItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (reading && !paused) {
                    paused = true;
                    // Clearing the id before stopping makes the platform engine's callback for the
                    // interrupted sentence return without advancing. For the synthesizer, the
                    // paused check in advanceToNextRect stops the session from moving on.
                    utteranceParams.clear();
                    if (AppCore.getInstance().getSettings().isSystemTtsEnabled()) {
                        if (textToSpeech != null) {
                            textToSpeech.stop();
                        }
                    } else {
                        if (ttsHelper != null && ttsHelper.synthesizer != null) {
                            ttsHelper.synthesizer.stop();
                        }
                    }
                    refreshControls();
                    readerController.getDocView().invalidate(null);
                } else if (paused && currentRect != null) {
                    // Resume re-splits the whole current rect, so speech restarts at the rect's
                    // first sentence. speakUtterance clears paused again.
                    splitSentences(currentRect.text);
                    playNextSentenceQueued();
                } else {
                    readerController.getDocView().getDocument().getPage(readerController.getDocView().getCurrentPage(),
                            new TaggedResultAdapter() {
                                @Override
                                public void onResult(boolean success, Object page, Object tag1, Object tag2) {
                                    onPageLoaded(success, (DM_Page) page, (Void) tag1, (Void) tag2);
                                }

                                public void onPageLoaded(boolean success, DM_Page page, Void tag1, Void tag2) {
                                    // A page without text rects only advances when its rect list
                                    // is empty, not null, and repeat is off. A null page or null
                                    // list does nothing.
                                    if (page == null || page.getTextPage().getAllRectsAfterCombine() == null ||
                                            page.getTextPage().getAllRectsAfterCombine().size() == 0) {

                                        if (page != null && page.getTextPage().getAllRectsAfterCombine() != null &&
                                                page.getTextPage().getAllRectsAfterCombine().size() == 0 && !repeatCycle) {
                                            advanceToNextRect();
                                            refreshControls();
                                            readerController.getDocView().invalidate(null);
                                        }
                                        return;
                                    }

                                    pendingRects.addAll(page.getTextPage().getAllRectsAfterCombine());
                                    currentPage = readerController.getDocView().getCurrentPage();
                                    currentRect = pendingRects.remove(0);
                                    // Skips leading rects that are null or have no text. The loop
                                    // stops when the queue runs out, leaving currentRect as the
                                    // last rect it examined.
                                    while (currentRect == null || AppUtil.isEmpty(currentRect.text)) {
                                        if (pendingRects.size() == 0) {
                                            break;
                                        }

                                        currentRect = pendingRects.remove(0);
                                    }

                                    // When no readable rect is found, repeat mode ends the
                                    // session, because replaying the same page would find nothing.
                                    // Without repeat it hands off to advanceToNextRect.
                                    if (currentRect == null || AppUtil.isEmpty(currentRect.text)) {
                                        if (repeatCycle) {
                                            reading = false;
                                            paused = false;
                                            stopAfterPage = true;
                                            currentPage = -1;
                                            currentRect = null;
                                            sentences.clear();
                                            sentenceLocales.clear();
                                            refreshControls();
                                            return;
                                        } else {
                                            advanceToNextRect();
                                            refreshControls();
                                            readerController.getDocView().invalidate(null);
                                            return;
                                        }
                                    }

                                    splitSentences(currentRect.text);
                                    playNextSentenceQueued();
                                    refreshControls();
                                    readerController.getDocView().invalidate(null);
                                }
                            });
                }
            }
        });

        stopItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }

                // Clearing the queue and setting stopAfterPage means a synthesizer callback that
                // arrives later ends the session rather than reading on. Both engines are stopped
                // whatever the setting.
                pendingRects.clear();
                stopAfterPage = true;
                // Stop ends reading at once, whether an engine is speaking or reading is paused.
                utteranceParams.clear();
                if (textToSpeech != null && textToSpeech.isSpeaking()) {
                    textToSpeech.stop();
                }
                if (ttsHelper != null && ttsHelper.synthesizer != null) {
                    ttsHelper.synthesizer.stop();
                }
                reading = false;
                paused = false;
                currentRect = null;
                sentences.clear();
                sentenceLocales.clear();
                currentPage = -1;
                refreshControls();
                readerController.getDocView().invalidate(null);
            }
        });

        // Platform path doubles the rate: 1.0, 2.0, 4.0, 8.0, 16.0, after which the guard above
        // 8.0 blocks further taps. The synthesizer path multiplies by 1.5 from 4.0: 6.0, 9.0,
        // 13.5. At 9.0 refreshControls has already disabled the button, since 9.0 exceeds 8.0.
        speedUpItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtil.isRepeatedClick()) {
                    return;
                }

                if (AppCore.getInstance().getSettings().isSystemTtsEnabled()) {
                    if (textToSpeech == null || speechRate > 8.0f) {
                        return;
                    }

                    speechRate *= 2;
                    textToSpeech.setSpeechRate(speechRate);
                    refreshControls();
                } else {
                    if (ttsHelper.synthesizer == null || speechRate > 9.0f) {
                        return;
                    }
                    speechRate *= 1.5f;
                    ttsHelper.synthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, speechRate + "");
                    refreshControls();
                }
            }
        });

        // Mirrors the previous-page handler one page forward. refreshControls enables it only
        // while currentPage is below the last page index.
        nextPageItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The target comes from currentPage at tap time, before the page loads. Later
                // changes to currentPage do not move it.
                final int targetPage = currentPage + 1;
                readerController.getDocView().getDocument().getPage(targetPage,
                        new TaggedResultAdapter() {
                            @Override
                            public void onResult(boolean success, Object page, Object tag1, Object tag2) {
                                onPageLoaded(success, (DM_Page) page, (Void) tag1, (Void) tag2);
                            }

                            public void onPageLoaded(boolean success, final DM_Page page, Void tag1, Void tag2) {
                                if (page == null || page.getTextPage().getAllRectsAfterCombine() == null ||
                                        page.getTextPage().getAllRectsAfterCombine().size() == 0) {
                                    return;
                                }

                                if (textToSpeech != null && textToSpeech.isSpeaking()) {
                                    utteranceParams.clear();
                                    textToSpeech.stop();
                                }

                                if (ttsHelper.synthesizer != null) {
                                    utteranceParams.clear();
                                    ttsHelper.synthesizer.stop();
                                }

                                AppCore.getInstance().getThreadManager().getMainHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        reading = false;
                                        pendingRects.clear();
                                        currentPage = targetPage;
                                        readerController.getDocView().gotoPage(targetPage, 0.0F, 0.0F, true);
                                        pendingRects.addAll(page.getTextPage().getAllRectsAfterCombine());
                                        currentRect = pendingRects.remove(0);
                                        splitSentences(currentRect.text);
                                        playNextSentenceQueued();
                                    }
                                }, 200);
                            }
                        });
            }
        });

        // Toggling takes effect the next time the current page runs out of rects. Sentences
        // already queued are unaffected.
        cycleItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                repeatCycle = !repeatCycle;
                refreshControls();
            }
        });
    }

    /**
     * Before any engine has initialised, this reports true. After that it reports the result of
     * the last language check or synthesizer init.
     */
    public boolean isTtsAvailable() {
        if (engineInitialized) {
            return languageAvailable;
        }

        return true;
    }

    /**
     * Ignores both states and reads the reader's current mode instead. In mode 8 the bars follow
     * the main frame's toolbar visibility; in every other mode they are hidden.
     */
    private void updateVisibility(int oldState, int newState) {
        if (readerController.getDocView().getDocument() == null) {
            return;
        }

        if (readerController.getReadMode() == 8) {
            if (readerController.getMainFrame().isToolbarsVisible()) {
                bottomBar.getContentView().setVisibility(View.VISIBLE);
                topBar.getContentView().setVisibility(View.VISIBLE);
            } else {
                bottomBar.getContentView().setVisibility(View.INVISIBLE);
                topBar.getContentView().setVisibility(View.INVISIBLE);
            }
        } else {
            bottomBar.getContentView().setVisibility(View.INVISIBLE);
            topBar.getContentView().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does not change volume. Muting requests transient audio focus for the music stream, and
     * unmuting abandons focus, both with a null listener. It returns true only when the request is
     * granted, and false for a null context.
     */
    public static boolean setMusicMuted(Context pContext, boolean bMute) {
        if (pContext == null)
            return false;

        AudioManager audioManager = (AudioManager) pContext.getSystemService(Context.AUDIO_SERVICE);
        boolean result = false;
		if (bMute) {
			int status = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			if (status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				result = true;
			}

		} else {
			int status = audioManager.abandonAudioFocus(null);
			if (status == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				result = true;
			}
		}

        AppLogger.info("ANDROID_LAB", "pauseMusic bMute=" + bMute + " result=" + result);
        return result;
    }

    /**
     * Sticky and asynchronous, so it runs off the main thread and also fires at registration with
     * the last posted event. The event's contents are ignored. It only starts synthesizer init
     * when the platform engine is not selected and the synthesizer is not ready yet.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC, sticky = true)
    public void onMoonEvent(final ConfigSection event) {
        Log.i("reader_", "百度语音开始发送广播收到了广播了");
        if (AppCore.getInstance().getSettings().isSystemTtsEnabled() || baiduEngineReady) {
            return;
        }
        initBaiduEngine();
    }

    private void initBaiduEngine() {
        try {
            // Any existing synthesizer is released and nulled first, so the condition below always
            // holds and initialisation always runs.
            if (ttsHelper != null && ttsHelper.synthesizer != null) {
                ttsHelper.synthesizer.release();
                ttsHelper.synthesizer = null;
            }

            if (ttsHelper == null || ttsHelper.synthesizer == null || ttsHelper.synthesizer.getSpeechSynthesizer() == null) {
                if (ttsHelper == null) {
                    ttsHelper = BaiduTtsManager.getInstance(context);
                }
                ttsHelper.setInitCallback(new BaiduTtsManager.InitCallback() {
                    @Override
                    public String onInitResult(String status) {
                        // Only the exact strings "success" and "fail" change anything. On success
                        // the defaults are restored (which also drops any platform engine), the
                        // rate is applied, and start is enabled. Any other status leaves the state
                        // as it was.
                        if ("success".equals(status)) {
                            baiduEngineReady = true;
                            resetState();
                            updateButtons();
                            if (ttsHelper != null && ttsHelper.synthesizer != null) {
                                ttsHelper.synthesizer.setParam(SpeechSynthesizer.PARAM_SPEED, speechRate + "");
                            }
                            languageAvailable = true;
                            propertyBar.update(10, 1);
                            startItem.setEnable(true);
                        } else if ("fail".equals(status)) {
                            baiduEngineReady = false;
                            languageAvailable = false;
                            propertyBar.update(10, 1);
                            startItem.setEnable(false);
                        }

                        return null;
                    }
                });
                ttsHelper.initEngine();
            }
        } catch (Exception e) {
            LogUtil.log("Exception", "报错啦1！！！" + getClass() + e.getMessage());
			Log.i("reader_", "获取的错误" + e.getMessage());
        }
    }

    /**
     * Intercepts only the first back-key press, with repeat count 0, while in mode 8. It
     * suppresses the error toast, leaves the mode and consumes the event. Every other key returns
     * false so others can handle it.
     */
    ActivityEventListener keyListener = new DefaultActivityListener() {
        @Override
        public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                if (readerController.getReadMode() == 8) {
                    ttsIdle = true;
                    readerController.setReadMode(1);
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onConfigurationChanged(Activity activity, Configuration newConfig) {
            // Not Used.
        }

        @Override
        public void onUserInteraction(Activity activity) {
            // Not Used.
        }

        @Override
        public boolean onPrepareOptionsMenu(Activity activity) {
            // Not Used.
            return false;
        }

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // Not Used.
        }

        @Override
        public void onLanguageChanged(Activity activity) {
            // Not Used.
        }
    };

    // Blends the opaque colour with white by the given alpha.
    private int blendColor(int rgb, int alpha) {
        // Forcing the alpha byte to FF keeps the result opaque. Example: 0x0073C1E1 with alpha 150
        // gives factor 0.588 and white share 105. Red 115 becomes 172, green 193 becomes 218 and
        // blue 225 becomes 237, so the result is 0xFFACDAED.
        rgb |= 0xFF000000;
        float af = alpha / 255.0f;
        float bf = (1.0f - af) * 255.0f;
        int red = (int) (((rgb & 0xFF0000) >> 16) * af + bf);
        int green = (int) (((rgb & 0xFF00) >> 8) * af + bf);
        int blue = (int) ((rgb & 0xFF) * af + bf);
        return red << 16 | green << 8 | blue | (rgb & 0xFF000000);
    }

    @Override
    public String getName() {
        // Name under which this module is known to the app's module system.
        return "Zaltero_TTS";
    }
}
