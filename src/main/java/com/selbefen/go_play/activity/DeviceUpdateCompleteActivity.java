/*
 * Shows the firmware-update-finished layout; init wires its back button, which needs the layout
 * that onCreate sets.
 */
package com.selbefen.go_play.activity;

import android.os.Bundle;
import android.view.View;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.BaseActivity;

/**
 * "Firmware update finished" screen; its button closes it.
 */
public class DeviceUpdateCompleteActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_update_complete);
	}

	@Override
	protected void init() {
		findViewById(R.id.device_update_complete_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The screen only finishes; nothing is returned to the caller.
				finish();
			}
		});
	}
}
