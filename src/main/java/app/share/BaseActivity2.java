package app.share;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import app.game.SdkBridge;
import resources.LayoutIds;
import resources.ViewIds;

/**
 * Plays the CG video named by the "videoName" extra from the SDK's folder; the video view ends it.
 * Finishing marks the video done for the scripts.
 */
public class BaseActivity2 extends Activity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activity_video);
		VideoView video = findViewById(ViewIds.VideoView_advView);
		video.setVideoPath(SdkBridge.instance.baseDir + getIntent().getStringExtra("videoName"));
		video.start();
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void finish() {
		SdkBridge.videoStatus = 2;
		super.finish();
	}
}
