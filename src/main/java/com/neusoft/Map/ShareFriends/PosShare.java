/*
 * Shows a dialog-style share screen with the received description in one field and a reason field
 * to fill in. Each button finishes this screen and starts the next one. The map button opens
 * NewsWeb on the map URL. The address-friends button sends labelled text to ShareAddrFriends. The
 * car-friends button sends the raw text plus Point to ShareFriends. A result of RESULT_OK also
 * closes the screen, and a touch down outside lay00 dismisses it.
 */
package com.neusoft.Map.ShareFriends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.c61x.neusoft.R;
import com.neusoft.AppInfo;

public class PosShare extends Activity
{
	public final int ACTIVITY_POSSHARE = 5;
	private Context ctx;
	private LinearLayout lay00;
	private RelativeLayout relayoutcontent;
	private EditText eDes;
	private EditText eReason;
	private Button btaddfriends;
	private Button btcarfriends;
	private Button btMap;
	/**
	 * Extras received at start, null when absent: strdes fills eDes, strmapurl decides whether the
	 * map button shows, and strPoint is passed on to ShareFriends.
	 */
	private String strdes = null;
	private String strmapurl = null;
	private String strPoint = null;
	private LinearLayout title;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ctx = this;
		setContentView(R.layout.postion_share);
		lay00 = (LinearLayout) findViewById(R.id.lay00);
		// lay00 consumes every touch on itself, so only touches that no view consumes reach
		// onTouchEvent, which closes the screen.
		lay00.setOnTouchListener(touchListener);
		relayoutcontent = (RelativeLayout) findViewById(R.id.layUp);
		title = (LinearLayout) findViewById(R.id.title);
		// 设置背景图
		Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_tanchukuang31);
		BitmapDrawable bg = new BitmapDrawable(bm);
		relayoutcontent.setBackgroundDrawable(bg);
		// 设置背景图
		Bitmap bmtitle = AppInfo.readBitMap(ctx, R.drawable.pic_tanchukuang1);
		BitmapDrawable bgtitle = new BitmapDrawable(bmtitle);
		title.setBackgroundDrawable(bgtitle);

		Intent oIntent = getIntent();
		strdes = oIntent.getStringExtra("Description");
		strmapurl = oIntent.getStringExtra("MapURL");
		strPoint = oIntent.getStringExtra("Point");
		eDes = (EditText) findViewById(R.id.editText1);
		eDes.setText(strdes);
		eReason = (EditText) findViewById(R.id.editText2);
		btaddfriends = (Button) findViewById(R.id.btaddfriends);
		btcarfriends = (Button) findViewById(R.id.btcarfriends);
		btMap = (Button) findViewById(R.id.btMap);
		// A null or empty MapURL extra hides the map button.
		if (TextUtils.isEmpty(strmapurl))
		{
			btMap.setVisibility(View.GONE);
		}
		else
		{
			btMap.setVisibility(View.VISIBLE);
			btMap.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					PosShare.this.finish();
					
					Intent oIntent = new Intent();
					oIntent.putExtra("url", strmapurl);
					// Type "PosShare" makes NewsWeb only show the page, without its locate request
					// or its update button.
					oIntent.putExtra("Type", "PosShare");
					oIntent.setClass(PosShare.this, NewsWeb.class);
					startActivityForResult(oIntent, ACTIVITY_POSSHARE);
				}
			});
		}
		btaddfriends.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PosShare.this.finish();
				Intent oIntent = new Intent();
				// Each value gets a label and a line break before its text; concatenating the
				// Editable gives its current text, e.g. reason "hi" becomes the reason label, a
				// newline, then "hi".
				oIntent.putExtra("Description", "地址：" + "\n" + strdes);
				oIntent.putExtra("Reason", "分享理由：" + "\n" + eReason.getText());
				oIntent.setClass(PosShare.this.getApplicationContext(), ShareAddrFriends.class);
				startActivityForResult(oIntent, ACTIVITY_POSSHARE);
			}
		});
		btcarfriends.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PosShare.this.finish();
				Intent oIntent = new Intent();
				oIntent.putExtra("Description", strdes);
				// Here Reason is the EditText's text alone, without the label used in the other
				// branch.
				oIntent.putExtra("Reason", eReason.getText()+"");
				oIntent.putExtra("Point", strPoint);
				oIntent.setClass(PosShare.this.getApplicationContext(), ShareFriends.class);
				startActivityForResult(oIntent, ACTIVITY_POSSHARE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any started screen that returns RESULT_OK closes this one as well.
		if (resultCode == Activity.RESULT_OK)
		{
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View arg0, MotionEvent arg1)
		{
			return true;
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A touch down that no view consumed closes the screen; up and other actions fall through
		// to the default handling.
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:

			finish();
			break;

		case MotionEvent.ACTION_UP:
			break;
		}

		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		AppInfo.gc();
	}
}
