/*
 * Shows a setup video. Tutorial's third card and the Tips setup row start it with the raw video's
 * resource id in the "videoID" extra and a heading in "titleText". The views are built here: the
 * heading above a VideoView that plays android.resource://<package>/<videoID> once it opens.
 */
package com.talvovex.bxlauncher;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

public class PermissionApp extends Activity {

    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView titleView = new TextView(this);
        titleView.setText(getIntent().getStringExtra("titleText"));
        layout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        videoView = new VideoView(this);
        layout.addView(videoView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(layout);

        // An id of 0 means no video was given, so nothing is played
        int videoID = getIntent().getIntExtra("videoID", 0);
        if (videoID != 0) {
            videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + videoID));
            videoView.start();
        }
    }
}
