/*
 * A video view that closes its hosting Activity when playback completes, when back is pressed, or
 * on a touch, depending on stage. Back presses and touches count only while inputEnabled is true.
 * Each touch-down raises touchCount, which nothing here resets, and handleStage uses stage and
 * that count to decide whether to finish now, finish later or ask first.
 */
package com.zenravio;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

import dialog.CloseVideoDialog;

public class Snake_Year_GameVideoView extends VideoView implements MediaPlayer.OnCompletionListener {

	public boolean inputEnabled = true;
	public int stage = 0;
	public int touchCount = 0;

	public Snake_Year_GameVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView();
	}

	/**
	 * Assumes the view's context is an Activity; any other context makes this cast throw.
	 */
	public void finish() {
		((Activity) getContext()).finish();
	}

	public void handleStage(int stage, int click) {
		switch (stage) {
			case 1: {
				pause();
				CloseVideoDialog.Callback2 closeVideoCall = new CloseVideoDialog.Callback2() {

					@Override
					public void onConfirm() {
						finish();

					}

					@Override
					public void onCancel() {
						start();
					}
				};
				CloseVideoDialog dialog = new CloseVideoDialog(getContext(), closeVideoCall);
				dialog.show();
				break;
			}
			// touchCount adds up across all touches, so the first touch-down does nothing and the
			// second closes the Activity.
			case 2: {
				if (click >= 2) {
					finish();
				}
				break;
			}
			default: {
				finish();
				break;
			}
		}
	}


	public void setupView() {
		setFocusableInTouchMode(true);
		setFocusable(true);
		setOnCompletionListener(this);


	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && inputEnabled) {
			finish();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& inputEnabled){
			touchCount++;
			handleStage(stage, touchCount);

			return true;
		}

		return super.onTouchEvent(event);
	}

}
