/*
 * Plays the video at the "uri" extra full-screen with standard media controls; without the extra
 * it shows an empty player.
 */
package com.zenrivo.easysquare.usecases.service.video;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays the video whose address comes in the extra "uri".
 */
public class VideoViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        String uri = getIntent().getStringExtra("uri");
        // Playback starts at once, without waiting for the video to be prepared.
        if (uri != null) {
            videoView.setVideoURI(Uri.parse(uri));
            videoView.start();
        }
    }
}
