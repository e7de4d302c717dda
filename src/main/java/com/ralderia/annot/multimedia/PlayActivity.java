/*
 * Plays the file named by the "Path" extra in a VideoView with media controls; MediaFileHelper
 * starts it. Playback begins in onCreate. onPause pauses and stores the position, and onResume
 * seeks back to it and starts again, so playback continues where it stopped.
 */
package com.ralderia.annot.multimedia;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.readdle.PDFExpert5.R;
import com.umeng.message.PushAgent;

public class PlayActivity extends FragmentActivity {

    private String path;
    private VideoView videoView;
    private int position;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._50400_annot_videoplay);
        path = getIntent().getStringExtra("Path");
        initVideoView();
        videoView.start();

        PushAgent.getInstance(this).onAppStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) {
            videoView.pause();
            position = videoView.getCurrentPosition();
        }
    }

    private void initVideoView() {
        videoView = (VideoView) findViewById(R.id.annot_videoplayer);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(path);
        videoView.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            // On the first resume the position is still 0, so playback continues from the start
            // that onCreate began.
            videoView.seekTo(position);
            videoView.start();
        }
    }
}
