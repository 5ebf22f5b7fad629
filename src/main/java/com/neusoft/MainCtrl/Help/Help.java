/*
 * Shows the help layout; the back button only finishes this activity, returning to the screen
 * below it. As a BaseActivity it also records itself as the front screen while resumed.
 */
package com.neusoft.MainCtrl.Help;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.c61x.neusoft.R;
import com.neusoft.BaseActivity;

/**
 * 帮助: the help text with a back button.
 */
public class Help extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		Button btBack = (Button) findViewById(R.id.btBack);
		btBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
