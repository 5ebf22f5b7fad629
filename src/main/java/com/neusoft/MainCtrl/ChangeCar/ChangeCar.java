/*
 * Lets the user pick one car from the shared AppInfo.lstCarInfos list and save it as the current
 * car. On create, each car's check flag is set by comparing its VIN with the one from
 * AppInfo.getSim, and the inner adapter draws every entry with a selected or unselected button
 * background. Tapping a row moves the check flag to that row and redraws the list. OK writes the
 * checked car's VIN under "baicsim" in the "data" preferences, broadcasts ACTION_UPTE_CAR_NAME and
 * closes; the selection itself lives on the shared CarInfo objects, not in the adapter.
 */
package com.neusoft.MainCtrl.ChangeCar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.c61x.neusoft.R;
import com.neusoft.AppInfo;
import com.neusoft.BaseActivity;
import com.neusoft.Login.CarInfo;

public class ChangeCar extends BaseActivity {

	private Button btBack, btOK;
	private Context ctx;
	private LinearLayout lay00;

	private ListView listView = null;
	private ListAdapter listAdapter = null;

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btBack) {
				finish();
			} else if (v.getId() == R.id.btOK) {
				// Only the first checked car is saved; if none is checked, nothing is written or
				// broadcast and the screen just closes.
				for (CarInfo c : AppInfo.lstCarInfos) {
					if (!c.isCheck())
						continue;

					SharedPreferences.Editor sharedata = getSharedPreferences(
							"data", Context.MODE_PRIVATE).edit();
					sharedata.putString("baicsim", c.getVin());
					// commit writes synchronously, so the new VIN is already stored when the
					// broadcast below is sent.
					sharedata.commit();

					sendBroadcast(new Intent(AppInfo.ACTION_UPTE_CAR_NAME));
					break;
				}

				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_car2);

		ctx = this;
		lay00 = (LinearLayout) findViewById(R.id.lay00);

		Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_bg);
		BitmapDrawable bg = new BitmapDrawable(bm);
		lay00.setBackgroundDrawable(bg);

		listView = (ListView) findViewById(R.id.listView1);

		btBack = (Button) findViewById(R.id.btBack);
		btBack.setOnClickListener(onClickListener);
		btOK = (Button) findViewById(R.id.btOK);
		btOK.setOnClickListener(onClickListener);

		String sim = AppInfo.getSim(ctx);

		// Every car whose VIN matches the stored one is checked and all others are cleared, so the
		// list opens showing the saved car, or nothing selected if no VIN matches.
		for (CarInfo car : AppInfo.lstCarInfos) {
			if (sim.equals(car.getVin())) {
				car.setCheck(true);
				continue;
			}

			car.setCheck(false);
		}

		if (listAdapter == null)
			listAdapter = new ListAdapter();

		listView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 整理内存
		AppInfo.gc();
	}

	class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A null list yields zero rows.
			return AppInfo.lstCarInfos != null ? AppInfo.lstCarInfos.size()
					: 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Copied into a final local so the row click listener below can use this row's index.
			final int p = position;
			LinearLayout linearLayout;
			// Recycled row views are reused and only inflated when none is passed in.
			if (convertView == null) {
				linearLayout = (LinearLayout) LayoutInflater.from(
						getApplicationContext()).inflate(
						R.layout.change_car_item1, null);
				convertView = linearLayout;
			} else {
				linearLayout = (LinearLayout) convertView;
			}

			TextView txtType = (TextView) linearLayout
					.findViewById(R.id.txtType);
			TextView txtCard = (TextView) linearLayout
					.findViewById(R.id.txtCard);
			TextView txtVin = (TextView) linearLayout.findViewById(R.id.txtVin);
			Button check = (Button) linearLayout.findViewById(R.id.check);

			txtType.setText("车型：" + AppInfo.lstCarInfos.get(p).getCarType());
			txtCard.setText("车牌号：" + AppInfo.lstCarInfos.get(p).getBrandNumber());
			txtVin.setText("VIN码：" + AppInfo.lstCarInfos.get(p).getVin());

			if (AppInfo.lstCarInfos.get(p).isCheck()) {
				check.setBackgroundResource(R.drawable.btn_xuanzhong_sel);
			} else {
				check.setBackgroundResource(R.drawable.btn_xuanzhong);
			}

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Defaults to 0 when no car is checked, so clearing index 0 then changes
					// nothing. Example: car 2 checked, row 4 tapped, so car 2 is cleared, car 4
					// set, and the list redraws. Tapping the already checked row clears it and
					// sets it again, leaving it checked.
					int checkPosition = 0;

					for (int i = 0; i < AppInfo.lstCarInfos.size(); i++) {
						if (AppInfo.lstCarInfos.get(i).isCheck()) {
							checkPosition = i;
							break;
						}
					}

					AppInfo.lstCarInfos.get(checkPosition).setCheck(false);
					AppInfo.lstCarInfos.get(p).setCheck(true);
					notifyDataSetChanged();
				}
			});

			return convertView;
		}
	}
}
