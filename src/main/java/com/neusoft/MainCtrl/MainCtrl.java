/*
 * Runs the main vehicle-control screen: a ring of press-and-release image buttons, a drop-down
 * menu that opens the account and settings screens, and a label naming the current car. A short
 * press on lock, unlock, trunk or whistle opens a password dialog whose OK calls toRequest, and
 * the reply arrives in onFinish, which closes the progress dialog and shows a result alert through
 * showExitGameAlert. The location button starts an AMap location request, and a fix opens NewsWeb
 * unless the user has cancelled the progress dialog. A broadcast on AppInfo.ACTION_UPTE_CAR_NAME
 * makes the receiver re-read the selected SIM and refresh the car label. Both the first-login car
 * chooser and the car list page send that broadcast.
 */
package com.neusoft.MainCtrl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.c61x.neusoft.R;
import com.neusoft.AppInfo;
import com.neusoft.BaseActivity;
import com.neusoft.Login.CarInfo;
import com.neusoft.Login.Login;
import com.neusoft.MainCtrl.ChangeCar.ChangeCar;
import com.neusoft.MainCtrl.Friends.Friends;
import com.neusoft.MainCtrl.Help.Help;
import com.neusoft.MainCtrl.OpinionFeedback.OpinionFeedback;
import com.neusoft.MainCtrl.PassWordEdit.PassWordEdit;
import com.neusoft.MainCtrl.PassWordGet.PassWordGet;
import com.neusoft.MainCtrl.PersonalCenter.PersonalCenter;
import com.neusoft.MainCtrl.PoiCollection.PoiCollection;
import com.neusoft.Map.ShareFriends.NewsWeb;
import com.neusoft.utils.NetGet;
import com.neusoft.utils.NetListener;

/**
 * Acts as the NetListener for every remote command, so onFinish, onError and onCancel all report
 * on the single request held in oNet.
 */
public class MainCtrl extends BaseActivity implements NetListener {
	private TextView txtName, txtCarName;
	private LinearLayout lay00, manager;
	private Context ctx;
	private ImageButton btMy, btMy0;
	private LinearLayout personInfo;
	private LinearLayout carChange;
	private LinearLayout passwordget; // 密码重置
	private LinearLayout feedBack; // 意见反馈
	private LinearLayout update; // 点击无响应
	private LinearLayout friend;
	private LinearLayout password;
	private LinearLayout help;
	/**
	 * The six outer buttons are identified elsewhere by the indexes 0 to 5 and the centre button
	 * zhongxinyuan by 6, in changeBackColor and changeBackColor0; waiyuan_bt is the overlay whose
	 * image changes to show which button is pressed.
	 */
	private ImageView lock, location, unlock, trunkOpen, whistle, poiSearch,
			zhongxinyuan, waiyuan_bt, waiyuan;
	private IntentFilter filter;
	private NetGet oNet;
	/**
	 * Request code passed to startActivityForResult when an expired login sends the user to Login.
	 */
	public final int ACTIVITY_CTRL = 7;
	/**
	 * Holds only the most recently created progress dialog, because each Show_ProgressDialog call
	 * replaces it, and disPro dismisses that one.
	 */
	private ProgressDialog mProccessDialog = null;
	/**
	 * Sent as the "v" parameter of every command; it is read once in onCreate and read again each
	 * time the car-name broadcast arrives.
	 */
	private String _strSim = "";
	/**
	 * Null until the menu is first opened; the touch handler on the menu content sets it back to
	 * null after dismissing it.
	 */
	private PopupWindow popupwindow = null;

	private myBroadcastReceiver receiver;

	/**
	 * Builds the button images, wires the touch handlers, shows the car chooser on first login and
	 * registers the receiver before broadcasting once, so the car label is filled in as soon as
	 * the screen starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mai_ctrl);
		ctx = MainCtrl.this;
		lay00 = (LinearLayout) findViewById(R.id.lay00);
		// The backgrounds and button images are decoded through AppInfo.readBitMap by resource id,
		// and the same helper is used again whenever a button is pressed or released.
		Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.home_bg);
		BitmapDrawable bg = new BitmapDrawable(bm);
		lay00.setBackgroundDrawable(bg);

		btMy = (ImageButton) findViewById(R.id.btMy);
		txtName = (TextView) findViewById(R.id.txtName);
		txtCarName = (TextView) findViewById(R.id.txtCarName);
		waiyuan_bt = (ImageView) findViewById(R.id.waiyuan_bt);
		bm = AppInfo.readBitMap(ctx, R.drawable.home_round);
		waiyuan_bt.setImageBitmap(bm);
		// 锁定
		lock = (ImageView) findViewById(R.id.lock);
		bm = AppInfo.readBitMap(ctx, R.drawable.btn_home_lock);
		lock.setImageBitmap(bm);
		// 定位
		location = (ImageView) findViewById(R.id.location);
		bm = AppInfo.readBitMap(ctx, R.drawable.btn_home_location);
		location.setImageBitmap(bm);
		// 解锁
		unlock = (ImageView) findViewById(R.id.unlock);
		bm = AppInfo.readBitMap(ctx, R.drawable.btn_home_unlock);
		unlock.setImageBitmap(bm);
		// 打开后备箱
		trunkOpen = (ImageView) findViewById(R.id.trunkOpen);
		bm = AppInfo.readBitMap(ctx, R.drawable.btn_home_open);
		trunkOpen.setImageBitmap(bm);
		// 鸣笛闪灯
		whistle = (ImageView) findViewById(R.id.whistle);
		bm = AppInfo.readBitMap(ctx, R.drawable.btn_home_light);
		whistle.setImageBitmap(bm);
		// POI收藏夹
		poiSearch = (ImageView) findViewById(R.id.poiSearch);
		bm = AppInfo.readBitMap(ctx, R.drawable.btn_home_poi);
		poiSearch.setImageBitmap(bm);
		// 中间圆
		zhongxinyuan = (ImageView) findViewById(R.id.zhongxinyuan);
		bm = AppInfo.readBitMap(ctx, R.drawable.home_nova);
		zhongxinyuan.setImageBitmap(bm);
		// 外圆
		waiyuan = (ImageView) findViewById(R.id.waiyuan);
		bm = AppInfo.readBitMap(ctx, R.drawable.home_round);
		waiyuan.setImageBitmap(bm);

		// Only btMy uses a click listener; the ring buttons use a touch listener because it needs
		// both the press and the release to time the gesture.
		btMy.setOnClickListener(listener);
		lock.setOnTouchListener(onTouchListener);
		location.setOnTouchListener(onTouchListener);
		unlock.setOnTouchListener(onTouchListener);
		trunkOpen.setOnTouchListener(onTouchListener);
		whistle.setOnTouchListener(onTouchListener);
		poiSearch.setOnTouchListener(onTouchListener);
		zhongxinyuan.setOnTouchListener(onTouchListener);
		_strSim = AppInfo.getSim(ctx);
		SharedPreferences sh = ctx.getSharedPreferences("SETTINGS",
				Activity.MODE_PRIVATE);
		// A missing value or any value other than "1" counts as first login, so the flag is
		// written as "1" and committed before the chooser appears, and the chooser is not shown on
		// later starts.
		String s_isFirstLogin = sh.getString("ISFIRSTLOGIN_KEY", null);
		if (TextUtils.isEmpty(s_isFirstLogin) || !"1".equals(s_isFirstLogin)) {
			SharedPreferences.Editor editor = sh.edit();
			editor.putString("ISFIRSTLOGIN_KEY", "1");
			editor.commit();
			showChangeCar();
		}

		// The receiver must be registered before the broadcast on the next lines goes out, or this
		// first label update would be missed; onDestroy unregisters it.
		receiver = new myBroadcastReceiver();
		filter = new IntentFilter(AppInfo.ACTION_UPTE_CAR_NAME);
		registerReceiver(receiver, filter);
		sendBroadcast(new Intent(AppInfo.ACTION_UPTE_CAR_NAME));
	}

	/**
	 * Shows the car chooser dialog with the app dialog theme under the tag "dialog".
	 */
	private void showChangeCar() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		CustomDialogFragmentChangeCar newFragment = new CustomDialogFragmentChangeCar();
		newFragment.setStyle(R.style.myDialogTheme, R.style.myDialogTheme);
		newFragment.show(fragmentManager, "dialog");
	}

	/**
	 * Car chooser built from the shared list AppInfo.lstCarInfos, which the adapter and the OK
	 * button both read and change in place through each CarInfo's check flag.
	 */
	@SuppressLint({"NewApi", "ValidFragment"})
	public static class CustomDialogFragmentChangeCar extends DialogFragment {
		private ListView listView;
		private Button okBtn;
		private Dialog dialog;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.change_car1, container, false);
			okBtn = (Button) view.findViewById(R.id.btOk);
			listView = (ListView) view.findViewById(R.id.listView);
			listView.setAdapter(new ListAdapter());
			okBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only the first checked car is saved. If no car is checked the loop ends
					// without a match, so the dialog stays open and no broadcast is sent.
					for (CarInfo c : AppInfo.lstCarInfos) {
						if (c.isCheck()) {
							SharedPreferences.Editor sharedata = getActivity().getSharedPreferences(
									"data", Context.MODE_PRIVATE).edit();
							sharedata.putString("baicsim", c.getVin());
							sharedata.commit();
							// Sending the broadcast after the VIN has been committed lets
							// MainCtrl's receiver find the new car when it recomputes the label.
							dialog.dismiss();
							getActivity().sendBroadcast(new Intent(
									AppInfo.ACTION_UPTE_CAR_NAME));
							break;
						}
					}

				}
			});
			return view;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The dialog is kept in a field so the OK handler can dismiss it; requestWindowFeature
			// has to run before the dialog's content is set up to take effect.
			dialog = super.onCreateDialog(savedInstanceState);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			return dialog;
		}

		// Shows one row per car; getItem and getItemId are unused placeholders, because each row
		// reads its data straight from AppInfo.lstCarInfos by position.
		class ListAdapter extends BaseAdapter {

			@Override
			public int getCount() {
				// A null list counts as zero rows, but getView and its click handler assume the
				// list is non-null.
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
			public View getView(final int p, View convertView, ViewGroup parent) {
				LinearLayout linearLayout = null;
				// Reuses a recycled row when one is passed in, and rebinds every field below so
				// that a reused row shows the current car, not the old one.
				if (convertView == null) {
					linearLayout = (LinearLayout) LayoutInflater.from(
							getActivity().getApplicationContext()).inflate(
							R.layout.change_car_item1, null);
					convertView = linearLayout;
				} else {
					linearLayout = (LinearLayout) convertView;
				}
				TextView txtType = (TextView) linearLayout
						.findViewById(R.id.txtType);
				TextView txtCard = (TextView) linearLayout
						.findViewById(R.id.txtCard);
				TextView txtVin = (TextView) linearLayout
						.findViewById(R.id.txtVin);
				Button check = (Button) linearLayout.findViewById(R.id.check);
				txtType.setText("车型：" + AppInfo.lstCarInfos.get(p).getCarType());
				txtCard.setText("车牌号："
						+ AppInfo.lstCarInfos.get(p).getBrandNumber());
				txtVin.setText("VIN码：" + AppInfo.lstCarInfos.get(p).getVin());
				// The check state is drawn only as the button background; the Button itself has no
				// click handler, so taps go to the row.
				if (AppInfo.lstCarInfos.get(p).isCheck()) {
					check.setBackgroundResource(R.drawable.btn_xuanzhong_sel);
				} else {
					check.setBackgroundResource(R.drawable.btn_xuanzhong);
				}
				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Moves the check to the tapped car: it unchecks the first checked car
						// (car 0 if none is checked) and then checks position p. For example, with
						// car 1 checked, tapping car 2 unchecks car 1 and checks car 2; tapping
						// car 1 again unchecks it and checks it again, so it stays selected.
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

	/**
	 * Shared by all seven ring buttons. On press it highlights the button, shows its label and
	 * records timeStart; on release it restores the image, clears the label, and acts only if the
	 * press lasted less than TOUCH_TIME.
	 */
	private OnTouchListener onTouchListener = new OnTouchListener() {

		@SuppressWarnings("deprecation")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_DOWN and ACTION_UP are handled; moves and cancels fall through, so a
			// cancelled gesture leaves the button highlighted until its next release.
			int ea = event.getAction();
			if (v.getId() == R.id.lock) {
				switch (ea) {
				case MotionEvent.ACTION_DOWN:
					changeBackColor(0);
					timeStart = System.currentTimeMillis();
					txtName.setText("车辆加锁");
					break;
				case MotionEvent.ACTION_UP:
					changeBackColor0(0);
					txtName.setText("");
					timeEnd = System.currentTimeMillis();
					// Duration check: with TOUCH_TIME 1200, a press from 0 ms to 800 ms opens the
					// dialog, while one released at 1500 ms only resets the button.
					if (timeEnd - timeStart < TOUCH_TIME) {
						FragmentManager fragmentManager = getSupportFragmentManager();
						// The index selects the command sent later: 11 maps to "011", 10 to "010",
						// 12 to "012" and 20 to "020" in CustomDialogFragment's OK handler.
						CustomDialogFragment newFragment = new CustomDialogFragment(
								11);
						newFragment.setStyle(R.style.myDialogTheme,
								R.style.myDialogTheme);
						newFragment.show(fragmentManager, "dialog");
					}
					break;
				}
			} else if (v.getId() == R.id.location) {
				switch (ea) {
				case MotionEvent.ACTION_DOWN:
					changeBackColor(1);
					timeStart = System.currentTimeMillis();
					txtName.setText("车辆定位");
					break;
				case MotionEvent.ACTION_UP:
					changeBackColor0(1);
					txtName.setText("");
					timeEnd = System.currentTimeMillis();
					if (timeEnd - timeStart < TOUCH_TIME) {
						// Location needs no password; it checks GPS and then starts a location
						// request.
						openGPSSettings();
					}
					break;
				}
			} else if (v.getId() == R.id.unlock) {
				switch (ea) {
				case MotionEvent.ACTION_DOWN:
					changeBackColor(2);
					timeStart = System.currentTimeMillis();
					txtName.setText("车辆解锁");
					break;
				case MotionEvent.ACTION_UP:
					changeBackColor0(2);
					txtName.setText("");
					timeEnd = System.currentTimeMillis();
					if (timeEnd - timeStart < TOUCH_TIME) {
						FragmentManager fragmentManager = getSupportFragmentManager();
						CustomDialogFragment newFragment = new CustomDialogFragment(
								10);
						newFragment.setStyle(R.style.myDialogTheme,
								R.style.myDialogTheme);
						newFragment.show(fragmentManager, "dialog");
					}
					break;
				}
			} else if (v.getId() == R.id.trunkOpen) {
				switch (ea) {
				case MotionEvent.ACTION_DOWN:
					changeBackColor(3);
					timeStart = System.currentTimeMillis();
					txtName.setText("打开后备箱");
					break;
				case MotionEvent.ACTION_UP:
					changeBackColor0(3);
					txtName.setText("");
					timeEnd = System.currentTimeMillis();
					if (timeEnd - timeStart < TOUCH_TIME) {
						FragmentManager fragmentManager = getSupportFragmentManager();
						CustomDialogFragment newFragment = new CustomDialogFragment(
								12);
						newFragment.setStyle(R.style.myDialogTheme,
								R.style.myDialogTheme);
						newFragment.show(fragmentManager, "dialog");
					}
					break;
				}
			} else if (v.getId() == R.id.whistle) {
				switch (ea) {
				case MotionEvent.ACTION_DOWN:
					txtName.setText("鸣笛闪灯");
					timeStart = System.currentTimeMillis();
					changeBackColor(4);
					break;
				case MotionEvent.ACTION_UP:
					changeBackColor0(4);
					txtName.setText("");
					timeEnd = System.currentTimeMillis();
					if (timeEnd - timeStart < TOUCH_TIME) {
						FragmentManager fragmentManager = getSupportFragmentManager();
						CustomDialogFragment newFragment = new CustomDialogFragment(
								20);
						newFragment.setStyle(R.style.myDialogTheme,
								R.style.myDialogTheme);
						newFragment.show(fragmentManager, "dialog");
					}
					break;
				}
			} else if (v.getId() == R.id.poiSearch) {
				switch (ea) {
				case MotionEvent.ACTION_DOWN:
					changeBackColor(5);
					timeStart = System.currentTimeMillis();
					txtName.setText("POI收藏");
					break;
				case MotionEvent.ACTION_UP:
					changeBackColor0(5);
					txtName.setText("");
					timeEnd = System.currentTimeMillis();
					if (timeEnd - timeStart < TOUCH_TIME) {
						Intent oIntent = new Intent();
						oIntent.setClass(MainCtrl.this, PoiCollection.class);
						startActivity(oIntent);
					}
					break;
				}
			} else if (v.getId() == R.id.zhongxinyuan) {
				switch (ea) {
				case MotionEvent.ACTION_DOWN:
					changeBackColor(6);
					timeStart = System.currentTimeMillis();
					txtName.setText("打电话");
					break;
				case MotionEvent.ACTION_UP:
					changeBackColor0(6);
					txtName.setText("");
					timeEnd = System.currentTimeMillis();
					if (timeEnd - timeStart < TOUCH_TIME) {
						// Passing isShow true shows the cancel button, and type "tel" makes OK
						// dial the number in R.string.tel.
						showExitGameAlert("您是否拨打客服电话？", true, "tel");
					}
					break;
				}
			}
			// Returns true for every event so the view keeps receiving the rest of the gesture;
			// without it the ACTION_UP would not arrive.
			return true;
		}
	};

	/**
	 * Toggles the drop-down menu: a visible menu is dismissed, otherwise a new one is built and
	 * shown.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btMy) {
				// 点击菜单
				if (popupwindow != null && popupwindow.isShowing()) {
					popupwindow.dismiss();
				} else {
					initmPopupWindowView();
					// The negative y offset of the button height plus 7 pixels moves the menu up
					// over btMy instead of below it.
					popupwindow.showAsDropDown(v, 0,
							-(btMy.getHeight() + 7));
				}
			}
		}
	};

	/**
	 * Creates a new PopupWindow and its content view on each open, then binds every menu row to
	 * onClickListener.
	 */
	public void initmPopupWindowView() {

		// 获取自定义布局文件popuwindow_menu.xml的视图
		View customView = getLayoutInflater().inflate(
				R.layout.popuwindow_menu, null, false);
		// 创建PopupWindow实例
		popupwindow = new PopupWindow(customView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		popupwindow.setAnimationStyle(R.style.AnimationFade);
		// PopupWindow needs a background set for outside touches to dismiss it, so an empty
		// BitmapDrawable is used together with setOutsideTouchable.
		popupwindow.setBackgroundDrawable(new BitmapDrawable());
		popupwindow.setOutsideTouchable(true);
		customView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches that reach the menu content itself, not a row, close the menu and clear
				// the reference, so the next btMy tap builds a new one.
				if (popupwindow != null && popupwindow.isShowing()) {
					popupwindow.dismiss();
					popupwindow = null;
				}
				return true;
			}
		});
		manager = (LinearLayout) customView.findViewById(R.id.lManager);
		btMy0 = (ImageButton) customView.findViewById(R.id.btMy0);
		personInfo = (LinearLayout) customView.findViewById(R.id.lPersonInfo);
		friend = (LinearLayout) customView.findViewById(R.id.lHaoyou);
		password = (LinearLayout) customView.findViewById(R.id.lMima);
		carChange = (LinearLayout) customView.findViewById(R.id.lCar);
		passwordget = (LinearLayout) customView.findViewById(R.id.lMimaget);
		feedBack = (LinearLayout) customView.findViewById(R.id.lFankui);
		update = (LinearLayout) customView.findViewById(R.id.lJiacha);
		help = (LinearLayout) customView.findViewById(R.id.lHelp);

		btMy0.setOnClickListener(onClickListener);
		personInfo.setOnClickListener(onClickListener);
		friend.setOnClickListener(onClickListener);
		password.setOnClickListener(onClickListener);
		carChange.setOnClickListener(onClickListener);
		passwordget.setOnClickListener(onClickListener);
		feedBack.setOnClickListener(onClickListener);
		update.setOnClickListener(onClickListener);
		help.setOnClickListener(onClickListener);
	}

	/**
	 * Sends each menu row to its screen. lJiacha does nothing, and btMy0 only closes the menu.
	 * Opening a screen does not close the menu.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.lPersonInfo) {
				Intent oIntent = new Intent();
				oIntent.putExtra("WHERE_ACTIVITY", "MainCtrl");
				oIntent.setClass(MainCtrl.this, PersonalCenter.class);
				startActivity(oIntent);
			} else if (v.getId() == R.id.lHaoyou) {
				Intent oIntent = new Intent();
				oIntent.setClass(MainCtrl.this, Friends.class);
				startActivity(oIntent);
			} else if (v.getId() == R.id.lMima) {
				Intent oIntent = new Intent();
				oIntent.setClass(MainCtrl.this, PassWordEdit.class);
				startActivity(oIntent);
			} else if (v.getId() == R.id.lCar) {
				Intent oIntent = new Intent();
				oIntent.setClass(MainCtrl.this, ChangeCar.class);
				startActivity(oIntent);
			} else if (v.getId() == R.id.lMimaget) {
				Intent oIntent = new Intent();
				// PassWordGet receives FLAG "2", and PersonalCenter receives WHERE_ACTIVITY
				// "MainCtrl"; each target reads its own extra.
				oIntent.putExtra("FLAG", "2");
				oIntent.setClass(MainCtrl.this, PassWordGet.class);
				startActivity(oIntent);
			} else if (v.getId() == R.id.lFankui) {
				Intent oIntent = new Intent();
				oIntent.setClass(MainCtrl.this, OpinionFeedback.class);
				startActivity(oIntent);
			} else if (v.getId() == R.id.lJiacha) {
				// 无操作
			} else if (v.getId() == R.id.lHelp) {
				Intent oIntent = new Intent();
				oIntent.setClass(MainCtrl.this, Help.class);
				startActivity(oIntent);
			} else if (v.getId() == R.id.btMy0) {
				if (popupwindow != null && popupwindow.isShowing()) {
					popupwindow.dismiss();
				}
			}
		}
	};

	/**
	 * Shared by all ring buttons; an UP on one button is timed against the most recent DOWN on any
	 * of them.
	 */
	long timeStart, timeEnd;
	/**
	 * Press threshold in milliseconds: only releases within 1200 ms of the press trigger an
	 * action.
	 */
	private int TOUCH_TIME = 1200;

	/**
	 * Pressed look: index 0 to 5 swaps that button to its _sel image and puts a matching yuan_N
	 * image on waiyuan_bt (0→yuan_1, 1→yuan_6, 2→yuan_3, 3→yuan_4, 4→yuan_2, 5→yuan_5); index 6
	 * swaps only the centre image.
	 */
	private void changeBackColor(int i) {
		Bitmap bm = null;
		if (i == 0) {
			lock.setImageBitmap(AppInfo.readBitMap(ctx,
					R.drawable.btn_home_lock_sel));
			bm = AppInfo.readBitMap(ctx, R.drawable.yuan_1);
			waiyuan_bt.setImageBitmap(bm);
		} else if (i == 1) {
			location.setImageBitmap(AppInfo.readBitMap(ctx,
					R.drawable.btn_home_location_sel));
			bm = AppInfo.readBitMap(ctx, R.drawable.yuan_6);
			waiyuan_bt.setImageBitmap(bm);
		} else if (i == 2) {
			unlock.setImageBitmap(AppInfo.readBitMap(ctx,
					R.drawable.btn_home_unlock_sel));
			bm = AppInfo.readBitMap(ctx, R.drawable.yuan_3);
			waiyuan_bt.setImageBitmap(bm);
		} else if (i == 3) {
			trunkOpen.setImageBitmap(AppInfo.readBitMap(ctx,
					R.drawable.btn_home_open_sel));
			bm = AppInfo.readBitMap(ctx, R.drawable.yuan_4);
			waiyuan_bt.setImageBitmap(bm);
		} else if (i == 4) {
			whistle.setImageBitmap(AppInfo.readBitMap(ctx,
					R.drawable.btn_home_light_sel));
			bm = AppInfo.readBitMap(ctx, R.drawable.yuan_2);
			waiyuan_bt.setImageBitmap(bm);
		} else if (i == 5) {
			poiSearch.setImageBitmap(AppInfo.readBitMap(ctx,
					R.drawable.btn_home_poi_sel));
			bm = AppInfo.readBitMap(ctx, R.drawable.yuan_5);
			waiyuan_bt.setImageBitmap(bm);
		} else if (i == 6) {
			zhongxinyuan.setImageBitmap(AppInfo.readBitMap(ctx,
					R.drawable.home_nova_sel));
		}
	}

	/**
	 * Reverse of changeBackColor for the same indexes; an index outside 0 to 6 still clears the
	 * overlay.
	 */
	private void changeBackColor0(int i) {
		if (i == 0) {
			lock.setImageBitmap(AppInfo.readBitMap(ctx,
					R.drawable.btn_home_lock));
		} else if (i == 1) {
			location.setImageBitmap(AppInfo.readBitMap(ctx,
					R.drawable.btn_home_location));
		} else if (i == 2) {
			unlock.setImageBitmap(AppInfo.readBitMap(ctx,
					R.drawable.btn_home_unlock));
		} else if (i == 3) {
			trunkOpen.setImageBitmap(AppInfo.readBitMap(ctx,
					R.drawable.btn_home_open));
		} else if (i == 4) {
			whistle.setImageBitmap(AppInfo.readBitMap(ctx,
					R.drawable.btn_home_light));
		} else if (i == 5) {
			poiSearch.setImageBitmap(AppInfo.readBitMap(ctx,
					R.drawable.btn_home_poi));
		} else if (i == 6) {
			zhongxinyuan.setImageBitmap(AppInfo.readBitMap(ctx,
					R.drawable.home_nova));
		}
		// Clears both the background and the image, so after any release waiyuan_bt shows nothing,
		// not the home_round image set in onCreate.
		waiyuan_bt.setBackgroundDrawable(null);
		waiyuan_bt.setImageBitmap(null);
	}

	/**
	 * One dialog handles both the security password prompt and a phone-number prompt; the index
	 * from its arguments picks the prompt, the input type and what OK does.
	 */
	@SuppressLint({"NewApi", "ValidFragment"})
	public static class CustomDialogFragment extends DialogFragment {
		private EditText txtPassword;
		private Button okBtn;
		private int index;
		private TextView txtTitle;
		private String title = "请输入安防密码";
		private String title1 = "请输入电话号码";

		// The fragment manager uses the no-argument constructor when it restores the dialog; in
		// that case the index still comes from the saved arguments.
		public CustomDialogFragment() {
		}

		// The index is kept in the arguments, which the fragment manager restores when it builds
		// the dialog again after the activity is recreated.
		public CustomDialogFragment(int index) {
			Bundle args = new Bundle();
			args.putInt("index", index);
			setArguments(args);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// getArguments is assumed non-null, so the fragment must be created through the int
			// constructor.
			index = getArguments().getInt("index");
			// The cast means this dialog can only be hosted by MainCtrl, whose private toRequest
			// and initToast it calls.
			final MainCtrl ctx = (MainCtrl) getActivity();
			View view = inflater
					.inflate(R.layout.dialog_password, container, false);
			RelativeLayout layout = (RelativeLayout) view
					.findViewById(R.id.layout);
			Drawable drawable = new BitmapDrawable(AppInfo
					.readBitMap(ctx, R.drawable.pic_tanchukuang2));
			layout.setBackgroundDrawable(drawable);

			okBtn = (Button) view.findViewById(R.id.btOk);
			txtPassword = (EditText) view.findViewById(R.id.editPassword);
			txtTitle = (TextView) view.findViewById(R.id.txtTitle);
			// Indexes 10, 11, 12 and 20 get a masked text field with the password prompt; any
			// other index gets a numeric field with the phone prompt.
			if (index == 11 || index == 10 || index == 12 || index == 20) {
				txtTitle.setText(title);
				txtPassword.setHint(title);
				txtPassword.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else {
				txtTitle.setText(title1);
				txtPassword.setHint(title1);
				txtPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			okBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The trimmed text is used as the password, and an all-space entry counts as
					// empty: a toast repeats the prompt and the dialog stays open.
					String password = txtPassword.getText().toString().trim();
					if (!TextUtils.isEmpty(password)) {
						if (index == 11) {
							ctx.toRequest("011", password);
						} else if (index == 10) {
							ctx.toRequest("010", password);
						} else if (index == 12) {
							ctx.toRequest("012", password);
						} else if (index == 20) {
							ctx.toRequest("020", password);
						} else if (index == 1000) {
							// Index 1000 dials the typed number with ACTION_CALL. Other
							// non-command indexes send nothing but still close the dialog.
							Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
									+ txtPassword.getText().toString().trim()));
							ctx.startActivity(intent);
						}
						dismiss();
					} else {
						if (index == 11 || index == 10 || index == 12
								|| index == 20) {
							ctx.initToast(title);
						} else
							ctx.initToast(title1);
					}
				}
			});
			return view;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 此处去除标题
			return dialog;
		}
	}

	/**
	 * Only starts locating when the GPS provider is enabled; otherwise an alert of type "GPS"
	 * offers to open the system settings.
	 */
	private void openGPSSettings() {
		LocationManager alm = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		if (alm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Show_ProgressDialog("正在获取当前位置");
			// Setting the flag false before the listener starts allows a fix to open NewsWeb;
			// cancelling the progress dialog sets it to true.
			isFirstGetGps = false;
			new MultyLocation();
		} else {
			showExitGameAlert("您的GPS未打开，请打开设置！", false, "GPS");
		}
	}

	/**
	 * 发送远程控制指令
	 */
	private void toRequest(String type, String password) {
		// Each value is Uri-encoded on its own, so a password such as "a&b" is sent as "a%26b"
		// instead of splitting the query.
		String strUrl = AppInfo.url_service + "?" + "cmd=" + Uri.encode(type)
				+ "&" + "v=" + Uri.encode(_strSim) + "&" + "Password="
				+ Uri.encode(password);
		// Each command replaces oNet with a new request, so later cancellation from the progress
		// dialog or onDestroy affects only the latest one.
		oNet = new NetGet(strUrl, AppInfo.terminal_code, "3",
				AppInfo.security_key);
		oNet.setListener(this);
		oNet.requestData(MainCtrl.this);
		// The progress dialog opens after requestData returns. Its cancel listener and the
		// NetListener callbacks both close it through disPro.
		Show_ProgressDialog("指令正在发送...");
	}

	/**
	 * Creates a new cancelable progress dialog each time. Cancelling it stops any pending network
	 * request and sets isFirstGetGps to true, so a later location fix is ignored.
	 */
	private void Show_ProgressDialog(String message) {
		mProccessDialog = new ProgressDialog(this);
		mProccessDialog.setMessage(message);
		mProccessDialog.show();
		mProccessDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (oNet != null) {
					oNet.cancelRequest();
				}
				isFirstGetGps = true;
			}
		});
	}

	/**
	 * Dismisses only the most recent progress dialog; a null field, before any has been shown, is
	 * skipped.
	 */
	private void disPro() {
		if (mProccessDialog != null) {
			mProccessDialog.dismiss();
		}
	}

	/**
	 * Both strings must contain a colon, since only the part after the first colon is examined. A
	 * 0200 code is a success only when the sid value is "3"; any other sid, an unlisted code or an
	 * empty field leads to the send-failed alert.
	 */
	@Override
	public void onFinish(byte[] ozData, String code, String sid) {
		// The limit -1 keeps trailing empty parts, so "code:" splits into two elements with an
		// empty second one, which the empty checks below treat as a failure.
		final String[] _sid = sid.split(":", -1);
		final String[] _code = code.split(":", -1);
		if (!TextUtils.isEmpty(_sid[1])) {
			if (!TextUtils.isEmpty(_code[1])) {
				if ("0200".equals(_code[1].trim())) {
					// Example: code "x:0200" and sid "y:3" give the success alert; code "x:0200"
					// with sid "y:1" goes to messsage.
					if ("3".equals(_sid[1].trim())) {
						disPro();
						showExitGameAlert("指令发送成功，稍后请在消息中心查看结果。", false,
								"");
					} else {
						messsage();
					}
				} else if ("0204".equals(_code[1].trim())) {
					disPro();
					showExitGameAlert("服务器处理了请求，但没有得到结果！", false, "");
				} else if ("0400".equals(_code[1].trim())) {
					disPro();
					showExitGameAlert("请求参数格式或参数内容错误！", false, "");
				} else if ("0500".equals(_code[1].trim())) {
					disPro();
					showExitGameAlert("服务器内部错误！", false, "");
				} else if ("0402".equals(_code[1].trim())) {
					disPro();
					showExitGameAlert("用户身份验证错误！", false, "");
				} else if ("0403".equals(_code[1].trim())) {
					disPro();
					showExitGameAlert("用户已经欠费，无法使用服务！", false, "");
				} else if ("0404".equals(_code[1].trim())) {
					disPro();
					// Only this reply uses type "tologin", so OK closes this screen and opens
					// Login.
					showExitGameAlert("用户登录已超时，需要重新登录！", false, "tologin");
				} else if ("0405".equals(_code[1].trim())) {
					disPro();
					showExitGameAlert("验证码错误！", false, "");
				} else if ("0406".equals(_code[1].trim())) {
					disPro();
					showExitGameAlert("机器码错误！", false, "");
				} else if ("0207".equals(_code[1].trim())) {
					disPro();
					showExitGameAlert("安防密码错误", false, "");
				} else if ("0701".equals(_code[1].trim())) {
					disPro();
					showExitGameAlert("终端已经接收远程指令，没有处理完毕前，不能进行再次远程控制", false, "");
				} else if ("0702".equals(_code[1].trim())) {
					disPro();
					showExitGameAlert("远程启动状态下禁止操作", false, "");
				} else if ("0703".equals(_code[1].trim())) {
					disPro();
					showExitGameAlert("非远程启动状态下禁止操作", false, "");
				} else if ("0704".equals(_code[1].trim())) {
					disPro();
					showExitGameAlert("您有远程控制指令正在执行，请稍后再试", false, "");
				} else {
					// Unrecognised codes, including any not listed above, fall back to the generic
					// send-failed alert.
					messsage();
				}
			} else {
				disPro();
				messsage();
			}
		} else {
			disPro();
			messsage();
		}
	}

	/**
	 * Network failure: the progress dialog closes and a connection alert is shown.
	 */
	@Override
	public void onError() {
		disPro();
		showExitGameAlert("网络连接失败，请检查网络!", false, "");
	}

	/**
	 * Called for a cancelled request; the dialog is closed without any alert.
	 */
	@Override
	public void onCancel() {
		disPro();
	}

	/**
	 * When true, location fixes are ignored; openGPSSettings sets it to false and cancelling the
	 * progress dialog sets it to true.
	 */
	public boolean isFirstGetGps = false;

	/**
	 * Starts AMap location updates as soon as it is constructed, and handles the result through
	 * this listener; the instance is not stored in a field.
	 */
	private class MultyLocation implements AMapLocationListener {
		private LocationManagerProxy mAMapLocationManager;

		public MultyLocation() {
			mAMapLocationManager = LocationManagerProxy
					.getInstance(MainCtrl.this);
			// Registers this object with LocationManagerProxy under the "lbs" provider, so the
			// results arrive in the AMapLocation callback below.
			mAMapLocationManager.requestLocationData(
					"lbs", -1, 10, this);
		}

		@Override
		public void onLocationChanged(Location arg0) {
		}

		@Override
		public void onProviderDisabled(String arg0) {
		}

		@Override
		public void onProviderEnabled(String arg0) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Out-of-service and temporarily-unavailable statuses both end the wait with the same
			// failure alert; an available status is ignored.
			if (status == LocationProvider.OUT_OF_SERVICE) {
				disPro();
				showExitGameAlert("获取GPS失败，无法进行下一步操作", false, "");
			} else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
				disPro();
				showExitGameAlert("获取GPS失败，无法进行下一步操作", false, "");
			}
		}

		@Override
		public void onLocationChanged(AMapLocation aMapLocation) {
			// A fix counts as usable only if it is non-null and its AMap error code is 0; anything
			// else closes the progress dialog and shows the failure alert.
			if (aMapLocation != null
					&& aMapLocation.getAMapException().getErrorCode() == 0) {
				// Skipped after the user cancels the progress dialog, so a late fix does not open
				// NewsWeb.
				if (!isFirstGetGps) {
					// 获取位置信息
					double wLong = aMapLocation.getLongitude();// 经度
					double wLat = aMapLocation.getLatitude();// 纬度
					AppInfo.LON = wLong;
					AppInfo.LAT = wLat;
					disPro();
					Intent oIntent = new Intent();
					oIntent.setClass(MainCtrl.this, NewsWeb.class);
					startActivity(oIntent);
				}
			} else {

				disPro();
				showExitGameAlert("获取GPS失败，无法进行下一步操作", false, "");
			}
		}
	}

	/**
	 * Shared failure path: closes the progress dialog and reports that the command was not sent.
	 */
	private void messsage() {
		disPro();
		showExitGameAlert("指令发送失败！", false, "");
	}

	/**
	 * Shows a yes/no style alert, but only while AppInfo.isTopActivity reports this screen on top;
	 * otherwise the message is dropped. isShow controls whether the cancel button appears, and
	 * type decides what OK does.
	 */
	private void showExitGameAlert(String msg, boolean isShow,
			final String type) {
		if (AppInfo.isTopActivity(ctx, getClass().getName())) {
			final AlertDialog dlg = new AlertDialog.Builder(MainCtrl.this)
					.create();
			// The custom layout is set on the window after show(), because the dialog builds its
			// default content when it is first shown and would otherwise replace this layout.
			dlg.show();
			Window window = dlg.getWindow();
			window.setContentView(R.layout.dialog_show_yes_no);
			RelativeLayout relayout = (RelativeLayout) window
					.findViewById(R.id.relayout);
			Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_tanchukuang3);
			BitmapDrawable bg = new BitmapDrawable(bm);
			relayout.setBackgroundDrawable(bg);
			TextView txtMsg = (TextView) window.findViewById(R.id.txtMsg);
			txtMsg.setText(msg);
			Button ok = (Button) window.findViewById(R.id.btOk);
			ok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// "tologin" finishes this screen before starting Login, "GPS" opens the system
					// settings, "tel" calls R.string.tel, and any other type just closes the
					// alert.
					if ("tologin".equals(type)) {
						dlg.dismiss();
						MainCtrl.this.finish();
						Intent oIntent = new Intent();
						oIntent.setClass(MainCtrl.this, Login.class);
						startActivityForResult(oIntent, ACTIVITY_CTRL);
					} else if ("GPS".equals(type)) {
						dlg.dismiss();
						Intent myIntent = new Intent(
								Settings.ACTION_SETTINGS);
						MainCtrl.this.startActivity(myIntent);
					} else if ("tel".equals(type)) {
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(getString(R.string.tel)));
						startActivity(intent);
						dlg.dismiss();
					} else {
						dlg.dismiss();
					}
				}
			});
			Button cancel = (Button) window.findViewById(R.id.btCancel);
			// The cancel button is hidden with GONE, not INVISIBLE, so a single OK button takes no
			// space next to an empty slot.
			if (isShow) {
				cancel.setVisibility(View.VISIBLE);
			} else {
				cancel.setVisibility(View.GONE);
			}
			cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dlg.dismiss();
				}
			});
		}
	}

	/**
	 * Shows msg in the custom toast layout at the bottom, 20 pixels up; CustomDialogFragment uses
	 * it to repeat the input prompt.
	 */
	private void initToast(String msg) {
		View toastRoot = getLayoutInflater().inflate(R.layout.toast_view, null);
		TextView message = (TextView) toastRoot.findViewById(R.id.message);
		message.setText(msg);
		Toast toastStart = new Toast(MainCtrl.this);
		toastStart.setGravity(Gravity.BOTTOM, 0, 20);
		toastStart.setDuration(Toast.LENGTH_LONG);
		toastStart.setView(toastRoot);
		toastStart.show();
	}

	/**
	 * Undoes onCreate's registration and stops any request still in flight before the activity
	 * goes away.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		if (oNet != null) {
			oNet.cancelRequest();
		}
		super.onDestroy();
	}

	/**
	 * Back is always consumed and sent to exit(); every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isDown = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			isDown = true;
		} else {
			isDown = super.onKeyDown(keyCode, event);
		}
		return isDown;
	}

	private boolean isExit = false;

	/**
	 * Two-step exit: the first Back shows a toast and arms isExit for 2000 ms. A second Back
	 * within that time moves to the home screen and ends the process. For example, presses at 0 ms
	 * and 1500 ms exit, while presses at 0 ms and 2500 ms only show the toast twice.
	 */
	public void exit() {
		if (!isExit) {
			isExit = true;
			initToast();
			// The delayed message is what clears isExit, so the exit window is exactly this delay.
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			MainCtrl.this.startActivity(intent);
			// System.exit ends the whole process after the home intent is sent, not just this
			// activity.
			System.exit(0);
		}
	}

	/**
	 * Exit-prompt toast, shown with the toast's default position.
	 */
	private void initToast() {
		View toastRoot = this.getLayoutInflater().inflate(R.layout.toast_view,
				null);
		TextView message = (TextView) toastRoot.findViewById(R.id.message);
		message.setText("再按一次退出程序");
		Toast toastStart = new Toast(MainCtrl.this);
		toastStart.setDuration(Toast.LENGTH_LONG);
		toastStart.setView(toastRoot);
		toastStart.show();
	}

	/**
	 * Receives the delayed message from exit() on the main thread and clears isExit whatever the
	 * message contains.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};

	/**
	 * Updates the SIM used for commands and the car label whenever the car-name broadcast arrives,
	 * from onCreate, the chooser or elsewhere.
	 */
	private class myBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AppInfo.ACTION_UPTE_CAR_NAME)) {
				_strSim = AppInfo.getSim(ctx);
				String carnameString = "";
				// Uses the brand number of the first car whose VIN equals the current SIM; no
				// match or an empty list leaves the name empty, which shows the unknown-plate
				// text.
				if (AppInfo.lstCarInfos.size() > 0) {
					for (CarInfo c : AppInfo.lstCarInfos) {
						if (c.getVin().equals(_strSim)) {
							carnameString = c.getBrandNumber();
							break;
						}
					}
				}
				// Guards against the label view not having been found, in which case only _strSim
				// is updated.
				if (txtCarName != null) {
					if (!TextUtils.isEmpty(carnameString)) {
						txtCarName.setText("当前使用车辆/" + carnameString);
					} else {
						txtCarName.setText("当前使用车辆/车牌号未知");
					}
				}
			}
		}
	}
}
