/*
 * Screen that shows a fixed layout of recording properties. Its init method sets the back control
 * to close the screen with finish, and the remaining lifecycle overrides only call the superclass.
 */
package com.selbefen.go_play.activity;

import android.os.Bundle;
import android.view.View;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.BaseActivity;

public class RecordingPropertyOne extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recording_propertyone);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void init() {
		// The back control closes this screen with finish.
		findViewById(R.id.activity_recording_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
