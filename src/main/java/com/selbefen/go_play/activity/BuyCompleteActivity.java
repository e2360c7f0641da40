package com.selbefen.go_play.activity;

import android.os.Bundle;
import android.view.View;

import com.selbefen.go_play.R;
import com.selbefen.go_play.activity.core.BaseActivity;

/**
 * The screen both purchase rows of NewFunctionActivity open. No payment exists: it grants nothing; its button closes it.
 */
public class BuyCompleteActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_complete);
	}

	@Override
	protected void init() {
		findViewById(R.id.buy_complete_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
