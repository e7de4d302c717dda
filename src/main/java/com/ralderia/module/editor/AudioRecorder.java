/*
 * Records microphone audio into one fixed file in the app cache through a single shared
 * MediaRecorder. getInstance hands out the one instance. startRecording builds and configures the
 * recorder on first use, then prepares and starts it. stopRecording stops and releases it, so the
 * next start builds a new recorder, which deletes the previous file first.
 */
package com.ralderia.module.editor;

import android.media.MediaRecorder;

import com.ralderia.app.AppCore;
import com.ralderia.app.util.AppUtil;

import java.io.File;

public class AudioRecorder
{
    private static AudioRecorder instance = null;
    private MediaRecorder recorder;
    private boolean recording = false;
    private String filePath;

    public static synchronized AudioRecorder getInstance()
    {
        if (instance == null)
            instance = new AudioRecorder();
        return instance;
    }

    /**
     * Returns 0 once recording has started, 1 if a recording is already running, and 2 if prepare
     * or start threw.
     */
    public int startRecording()
    {
        if (recording)
            return 1;
        if(recorder == null)
            prepareRecorder();
        try
        {
            recorder.prepare();
            recorder.start();
            recording = true;
            return 0;
        }
        catch (Exception e)
        {
            // If start fails, the recorder is released so the next attempt builds a fresh one.
            e.printStackTrace();
            recorder.release();
            recorder = null;
        }
        return 2;
    }

    public void stopRecording()
    {
        if(recorder != null)
        {
            try
            {
                // The flag is cleared before stop, so it stays false even when stop throws.
                recording = false;
                recorder.stop();
                recorder.release();
                recorder = null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                recorder = null;
            }
        }
    }

    private void prepareRecorder()
    {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        // Called for its side effect: it fills filePath on first use.
        getFilePath();
        File file = new File(filePath);
        if(file.exists())
            file.delete();
        recorder.setOutputFile(filePath);
    }

    public String getFilePath()
    {
        if(AppUtil.isEmpty(filePath))
        {
            filePath = AppCore.getInstance().getStorageHelper().getCacheDir().getPath() + "/acmeRecordFile.mp3";
        }
        return filePath;
    }
}
