/*
 * onCreate builds the tab bar: each addTab call inflates an indicator layout, gives it a two-state
 * icon and a label, and registers the tab's activity under its tag. The home tab is chosen before
 * the change listener is attached, so that first choice sends no broadcast. Later switches to
 * Query or News send ACTION_QUERY_CONTENT or ACTION_NEWS_CONTENT, and every other tab sends
 * nothing. The tags passed to addTab must match the strings tested in onTabChanged and
 * setCurrentTabByTag.
 */
package com.neusoft;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.c61x.neusoft.R;
import com.neusoft.CarCtr.Ctrl;
import com.neusoft.CarQuery.Query;
import com.neusoft.MainCtrl.MainCtrl;
import com.neusoft.Map.Map;
import com.neusoft.NewsCenter.News;

/**
 * The main screen after login: five tabs, car status, control, home (shown first), map and
 * messages. Choosing the status or message tab tells that screen to load its content. A tab's
 * screen starts afresh each time the tab is chosen (FLAG_ACTIVITY_CLEAR_TOP), as the screens are
 * written for: News begins with an empty list and Ctrl reads the selected car in onCreate.
 */
public class BaicMonitorActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		TabHost tabHost = getTabHost();
		addTab(tabHost, "Query", "车况", Query.class, R.layout.tab_button_one,
				R.drawable.tool_01_car, R.drawable.tool_01_car_sel);
		addTab(tabHost, "Ctrl", "控制", Ctrl.class, R.layout.tab_button_one,
				R.drawable.tool_02_control, R.drawable.tool_02_control_sel);
		addTab(tabHost, "MainCtrl", "首页", MainCtrl.class, R.layout.tab_button_two,
				R.drawable.tool_03_home, R.drawable.tool_03_home_sel);
		addTab(tabHost, "Map", "地图", Map.class, R.layout.tab_button_one,
				R.drawable.tool_04_map, R.drawable.tool_04_map_sel);
		// Any indicator layout, tab_button_one0 included, must contain imageView1 and textView1,
		// or addTab throws when it sets the icon or label.
		addTab(tabHost, "News", "消息", News.class, R.layout.tab_button_one0,
				R.drawable.tool_05_message, R.drawable.tool_05_message_sel);
		tabHost.setCurrentTabByTag("MainCtrl");
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if ("Query".equals(tabId)) {
					sendBroadcast(new Intent(AppInfo.ACTION_QUERY_CONTENT));
				} else if ("News".equals(tabId)) {
					sendBroadcast(new Intent(AppInfo.ACTION_NEWS_CONTENT));
				}
			}
		});
	}

	private void addTab(TabHost tabHost, String tag, String word, Class<?> activity, int layout,
			int normal, int selected) {
		View indicator = getLayoutInflater().inflate(layout, null);
		StateListDrawable icon = new StateListDrawable();
		// The selected state must be added before the empty state set. A StateListDrawable uses
		// the first matching entry and the empty set matches every state, so in the reverse order
		// the selected icon would never show.
		icon.addState(new int[] { android.R.attr.state_selected },
				new BitmapDrawable(getResources(), AppInfo.readBitMap(this, selected)));
		icon.addState(new int[] {},
				new BitmapDrawable(getResources(), AppInfo.readBitMap(this, normal)));
		((ImageView) indicator.findViewById(R.id.imageView1)).setImageDrawable(icon);
		((TextView) indicator.findViewById(R.id.textView1)).setText(word);
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator)
				.setContent(new Intent(this, activity).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
	}
}
