/*
 * Remote-control screen that shows a five-cell grid of vehicle commands, sends the chosen command
 * to the service over HTTP and reports the server's answer in a dialog. The grid gets its adapter
 * only when the activity's own receiver hears the broadcast that onCreate sends. Touching a cell
 * opens a password dialog, a temperature dialog or another screen. The two dialog fragments call
 * toRequest on the hosting Ctrl, which starts a NetGet with the activity as listener and shows a
 * progress dialog. NetGet then calls onFinish, onError or onCancel, which close that dialog and
 * turn the result code into a message. oNet holds the latest request, and isExit with mHandler
 * implements press-back-twice-to-exit.
 */
package com.neusoft.CarCtr;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.c61x.neusoft.R;
import com.neusoft.AppInfo;
import com.neusoft.BaseActivity;
import com.neusoft.CarCtr.Diagnosis.Diagnosis;
import com.neusoft.CarCtr.RecentOperation.RecentOperation;
import com.neusoft.Login.Login;
import com.neusoft.utils.NetGet;
import com.neusoft.utils.NetListener;
import com.neusoft.utils.SharedPreferencesUtil;

/**
 * Description: 远程控制<br>
 */
@SuppressLint({ "NewApi", "HandlerLeak" })
public class Ctrl extends BaseActivity implements NetListener {

	// Empty until the broadcast receiver sets its adapter; nothing else fills it.
	private GridView settingGrid = null;
	// A new dialog is made for each request, so disPro only closes the most recent one.
	private ProgressDialog mProccessDialog = null;
	// SIM value read once in onCreate and sent as the v parameter of every command.
	private String _strSim = "";
	private IntentFilter filter;
	private Context ctx;
	private myBroadcastReceiver receiver = null;
	private LinearLayout lay00;
	private ImageAdapter imageAdapter = null;
	// True only during the two seconds after a first back press; mHandler sets it back to false.
	private boolean isExit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ctx = this;
		setContentView(R.layout.ctrl);

		lay00 = (LinearLayout) findViewById(R.id.lay00);
		Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_bg);
		BitmapDrawable bg = new BitmapDrawable(bm);
		lay00.setBackgroundDrawable(bg);

		settingGrid = (GridView) findViewById(R.id.settingGrid);
		_strSim = AppInfo.getSim(ctx);

		// The receiver is registered before the broadcast below is sent; in the other order the
		// first broadcast would be missed and the grid would stay empty.
		receiver = new myBroadcastReceiver();
		filter = new IntentFilter(AppInfo.ACTION_UPTE_CAR_NAME);
		registerReceiver(receiver, filter);

		Intent oIntent = new Intent(AppInfo.ACTION_UPTE_CAR_NAME);
		sendBroadcast(oIntent);
	}

	// Replaced by every toRequest call, so cancelling from the progress dialog or onDestroy stops
	// only the latest request.
	private NetGet oNet;

	/**
	 * 显示进度条
	 */
	private void Show_ProgressDialog(String message) {
		mProccessDialog = new ProgressDialog(this);
		mProccessDialog.setMessage(message);
		mProccessDialog.show();
		// Cancelling the progress dialog (back key) also stops the network request it stands for.
		mProccessDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (oNet != null) {
					oNet.cancelRequest();
				}
			}
		});
	}

	/**
	 * 关闭网络连接提示框
	 */
	private void disPro() {
		if (mProccessDialog != null) {
			mProccessDialog.dismiss();
		}
	}

	/**
	 * 发送命令
	 */
	private void toRequest(String type, String password) {
		// Builds service?cmd=<type>&v=<sim>&Password=<password, percent-encoded>. For example,
		// type "013" gives cmd=013.
		String strUrl = new StringBuilder().append(AppInfo.url_service)
				.append("?cmd=").append(type).append("&v=")
				.append(_strSim).append("&Password=").append(Uri.encode(password))
				.toString();
		// The "3" passed here is the same literal onFinish compares against the second field of
		// sid before it shows the success alert.
		oNet = new NetGet(strUrl, AppInfo.terminal_code, "3",
				AppInfo.security_key);
		oNet.setListener(this);
		oNet.requestData(this);
		Show_ProgressDialog("指令正在发送...");
	}

	private void toRequest(String type, int t) {
		// Same request as the password overload, but the parameter is Temperature; an int needs no
		// URL encoding, e.g. 25 gives "&Temperature=25".
		String strUrl = new StringBuilder().append(AppInfo.url_service)
				.append("?cmd=").append(type).append("&v=")
				.append(_strSim).append("&").append("Temperature=")
				.append(t).toString();
		Log.v("Ctrl", strUrl);
		oNet = new NetGet(strUrl, AppInfo.terminal_code, "3",
				AppInfo.security_key);
		oNet.setListener(this);
		oNet.requestData(this);
		Show_ProgressDialog("指令正在发送...");
	}

	private void initToast(String msg) {
		LayoutInflater oinflater = getLayoutInflater();
		View toastRoot = oinflater.inflate(R.layout.toast_view, null);
		TextView message = (TextView) toastRoot.findViewById(R.id.message);
		message.setText(msg);
		Toast toastStart = new Toast(this);
		// Shown at the bottom, 20 px up; the no-argument initToast sets no gravity and keeps the
		// default position.
		toastStart.setGravity(Gravity.BOTTOM, 0, 20);
		toastStart.setDuration(Toast.LENGTH_LONG);
		toastStart.setView(toastRoot);
		toastStart.show();
	}

	@Override
	public void onFinish(byte[] ozData, String code, String sid) {
		// The -1 limit keeps trailing empty fields, so "code:" splits into ["code", ""] and the
		// isEmpty checks below catch it; without the limit the empty part would be dropped. Index
		// 1 is the text after the first colon, e.g. "x:0404" gives "0404".
		String[] _sid = sid.split(":", -1);
		String[] _code = code.split(":", -1);
		// An empty second field of sid or code counts as a failed send.
		if (TextUtils.isEmpty(_sid[1])) {
			disPro();
			messsage();
			return;
		}
		if (TextUtils.isEmpty(_code[1])) {
			disPro();
			messsage();
			return;
		} else if ("0200".equals(_code[1].trim())) {// 成功
			// A 0200 code shows the success alert only when sid's second field is "3".
			if ("3".equals(_sid[1].trim())) {
				disPro();
				showExitGameAlert("指令发送成功，稍后请在消息中心查看结果。", false, "");
			}
		} else if ("0204".equals(_code[1].trim())) {// 暂无数据
			disPro();
			showExitGameAlert("服务器处理了请求，但没有得到结果！", false, "");
		} else if ("0400".equals(_code[1].trim())) {// 请求命令格式或参数内容错误
			disPro();
			showExitGameAlert("请求参数格式或参数内容错误！", false, "");
		} else if ("0500".equals(_code[1].trim())) {// 服务器内部错误
			disPro();
			showExitGameAlert("服务器内部错误！", false, "");
		} else if ("0402".equals(_code[1].trim())) {// 用户身份验证错误
			disPro();
			showExitGameAlert("用户身份验证错误！", false, "");
		} else if ("0403".equals(_code[1].trim())) {// 用户欠费
			disPro();
			showExitGameAlert("用户已经欠费，无法使用服务！", false, "");
		} else if ("0404".equals(_code[1].trim())) {// 用户身份令牌超时
			disPro();
			// The "tologin" type makes the alert's OK button close this screen and open Login.
			showExitGameAlert("用户登录已超时，需要重新登录！", false, "tologin");
		} else if ("0405".equals(_code[1].trim())) {// 验证码错误
			disPro();
			showExitGameAlert("验证码错误！", false, "");
		} else if ("0406".equals(_code[1].trim())) {// 机器码错误
			disPro();
			showExitGameAlert("机器码错误！", false, "");
		} else if ("0207".equals(_code[1].trim())) {// 安防密码错误
			disPro();
			showExitGameAlert("安防密码错误", false, "");
		} else if ("0701".equals(_code[1].trim())) {// 终端已经接收远程指令，没有处理完毕前，不能进行再次远程控制
			disPro();
			showExitGameAlert("终端已经接收远程指令，没有处理完毕前，不能进行再次远程控制", false, "");
		} else if ("0702".equals(_code[1].trim())) {// 远程启动状态下禁止操作
			disPro();
			showExitGameAlert("远程启动状态下禁止操作", false, "");
		} else if ("0703".equals(_code[1].trim())) {// 非远程启动状态下禁止操作
			disPro();
			showExitGameAlert("非远程启动状态下禁止操作", false, "");
		} else if ("0704".equals(_code[1].trim())) {// 您有远程控制指令正在执行，请稍后再试
			disPro();
			showExitGameAlert("您有远程控制指令正在执行，请稍后再试", false, "");
		} else {
			// Any code not listed above is reported with the generic failure message.
			messsage();
		}

	}

	@Override
	public void onError() {
		disPro();
		showExitGameAlert("网络连接失败，请检查网络!", false, "");
	}

	@Override
	public void onCancel() {
		disPro();
	}

	/**
	 * 显示提示窗口
	 * 
	 * @param msg
	 * @param isShow
	 */
	private void showExitGameAlert(String msg, boolean isShow,
			final String type) {
		// The alert is shown only while this activity is on top; a reply that arrives while
		// another screen is showing produces no dialog.
		if (AppInfo.isTopActivity(ctx, this.getClass().getName())) {
			final AlertDialog dlg = new AlertDialog.Builder(this).create();
			// The window content is replaced after show(), once the dialog's window exists.
			dlg.show();
			Window window = dlg.getWindow();
			window.setContentView(R.layout.dialog_show);
			RelativeLayout relayout = (RelativeLayout) window
					.findViewById(R.id.relayout);
			Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_tanchukuang3);
			BitmapDrawable bg = new BitmapDrawable(bm);
			relayout.setBackgroundDrawable(bg);
			// 设置窗口里的文字
			TextView txtMsg = (TextView) window.findViewById(R.id.txtMsg);
			txtMsg.setText(msg);
			// 确认
			Button ok = (Button) window.findViewById(R.id.btOk);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the token-timeout reply passes "tologin"; every other alert just
					// closes.
					if ("tologin".equals(type)) {
						dlg.dismiss();
						finish();
						Intent oIntent = new Intent();
						oIntent.setClass(Ctrl.this, Login.class);
						startActivity(oIntent);
					} else {
						dlg.dismiss();
					}
				}
			});
		}
	}

	/**
	 * 发送失败提示
	 */
	private void messsage() {

		disPro();// 关闭进度
		showExitGameAlert("发送失败！", false, "");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isDown;
		// Back is consumed here and returns true, so the default back handling (finishing the
		// activity) never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 点击退出键
			exit();
			isDown = true;
		} else {
			isDown = super.onKeyDown(keyCode, event);
		}
		return isDown;
	}

	public void exit() {
		// First press: show a hint and arm the flag for two seconds. A second press inside that
		// window, e.g. at 1.5 s, sends the user to the home screen and ends the process; a press
		// at 2.5 s just shows the hint again.
		if (!isExit) {
			isExit = true;
			initToast();
			// What = 0 has no meaning of its own; mHandler clears the flag for any message.
			mHandler.sendEmptyMessageDelayed(0, 2 * 1000);
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			System.exit(0);
		}
	}

	// Runs on the main thread and only disarms the double-back exit.
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};

	private void initToast() {
		LayoutInflater oinflater = getLayoutInflater();
		View toastRoot = oinflater.inflate(R.layout.toast_view, null);
		TextView message = (TextView) toastRoot.findViewById(R.id.message);
		message.setText("再按一次退出程序");
		Toast toastStart = new Toast(this);
		toastStart.setDuration(Toast.LENGTH_LONG);
		toastStart.setView(toastRoot);
		toastStart.show();
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered and the pending request is cancelled, so no broadcast or
		// network callback reaches an activity that has been destroyed.
		unregisterReceiver(receiver);
		if (oNet != null) {
			oNet.cancelRequest();
		}
		super.onDestroy();
	}

	private class myBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The adapter is made only once, with the type read at that moment; later broadcasts
			// attach the same adapter again, which rebuilds the grid's cells.
			if (intent.getAction().equals(AppInfo.ACTION_UPTE_CAR_NAME)) {

				String type = AppInfo.getType(ctx);
				if (imageAdapter == null) {
					imageAdapter = new ImageAdapter(ctx, type);
				}
				settingGrid.setAdapter(imageAdapter);
			}
		}
	}

	private class ImageAdapter extends BaseAdapter {

		private Context context;
		private String type = "";

		public ImageAdapter(Context context, String type) {
			this.context = context;
			this.type = type;
		}

		/**
		 * The cell count comes from this array, and texts is read by the same position, so both
		 * arrays must stay the same length and order.
		 */
		private Integer[] images = { R.drawable.seletor_yuancheng_start,
				R.drawable.selector_yuancheng_yinzhi,
				R.drawable.selector_yuancheng_zhengduan,
				R.drawable.selector_zuijin_caozuo, R.drawable.selector_kongtiao };

		private String[] texts = { "远程启动引擎", "远程关闭引擎", "远程诊断", "最近操作", "空调" };

		public int getCount() {
			return images.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			ImgTextWrapper wrapper;

			// View-holder reuse: a new cell is inflated only when the grid has none to recycle,
			// and its holder is kept in the tag.
			if (view == null) {
				wrapper = new ImgTextWrapper();
				view = LayoutInflater.from(context).inflate(
						R.layout.item_all_ctrl, null);
				view.setTag(wrapper);
				view.setPadding(6, 6, 6, 6);
			} else {
				wrapper = (ImgTextWrapper) view.getTag();
			}
			// The image, its bitmap and a new listener are set on every call, so a recycled cell
			// always matches its current position.
			wrapper.iamge = (ImageView) view.findViewById(R.id.iamge);
			if (position == 0) {
				wrapper.iamge.setImageBitmap(AppInfo.readBitMap(ctx,
						R.drawable.control_on));
				// One object serves as both click and touch listener; its index decides the action
				// and the pressed image.
				ButtonListener b = new ButtonListener(0, wrapper.iamge);
				wrapper.iamge.setOnClickListener(b);
				wrapper.iamge.setOnTouchListener(b);
				wrapper.iamge.setFocusable(false);
			} else if (position == 1) {
				wrapper.iamge.setImageBitmap(AppInfo.readBitMap(ctx,
						R.drawable.control_off));
				ButtonListener b = new ButtonListener(1, wrapper.iamge);
				wrapper.iamge.setOnClickListener(b);
				wrapper.iamge.setOnTouchListener(b);
			} else if (position == 2) {
				wrapper.iamge.setImageBitmap(AppInfo.readBitMap(ctx,
						R.drawable.control_zhenduan));
				ButtonListener b = new ButtonListener(2, wrapper.iamge);
				wrapper.iamge.setOnClickListener(b);
				wrapper.iamge.setOnTouchListener(b);
			} else if (position == 3) {
				wrapper.iamge.setImageBitmap(AppInfo.readBitMap(ctx,
						R.drawable.control_zuijincaozuo));
				ButtonListener b = new ButtonListener(3, wrapper.iamge);
				wrapper.iamge.setOnClickListener(b);
				wrapper.iamge.setOnTouchListener(b);
			} else if (position == 4) {
				wrapper.iamge.setImageBitmap(AppInfo.readBitMap(ctx,
						R.drawable.control_kongtiao));
				ButtonListener b = new ButtonListener(4, wrapper.iamge);
				wrapper.iamge.setOnClickListener(b);
				wrapper.iamge.setOnTouchListener(b);
			}
			wrapper.txt_name = (TextView) view.findViewById(R.id.txt_name);
			wrapper.txt_name.setText(texts[position]);
			return view;
		}
	}

	// Gives a grid cell its pressed look and runs that cell's action when the finger lifts.
	class ButtonListener implements View.OnClickListener, View.OnTouchListener {
		// 组件index
		private int index = 0;
		// 视图
		private ImageView iamgeView = null;

		public ButtonListener(int index, ImageView iamgeView) {
			this.index = index;
			this.iamgeView = iamgeView;
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.button1) {
				Log.d("test", "cansal button ---> click");

			}
		}

		/**
		 * Returning true consumes every touch event, so the actions run from ACTION_UP here and
		 * not from onClick. DOWN shows the _sel image; UP and CANCEL restore the normal one, and
		 * only UP acts.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			FragmentManager fragmentManager = null;
			CustomDialogFragment newFragment = null;
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Log.d("test", "cansal button ---> cancel");

				if (index == 0) {
					iamgeView.setImageBitmap(AppInfo.readBitMap(ctx,
							R.drawable.control_on));
					fragmentManager = getSupportFragmentManager();
					// Indexes 0 and 1 open the password dialog with 13 and 14, which become
					// commands "013" and "014"; 2 and 3 open other screens; 4 opens the
					// temperature dialog.
					newFragment = new CustomDialogFragment(13);
					newFragment.setStyle(R.style.myDialogTheme,
							R.style.myDialogTheme);
					newFragment.show(fragmentManager, "dialog");
				} else if (index == 1) {
					iamgeView.setImageBitmap(AppInfo.readBitMap(ctx,
							R.drawable.control_off));
					fragmentManager = getSupportFragmentManager();
					newFragment = new CustomDialogFragment(14);
					newFragment.setStyle(R.style.myDialogTheme,
							R.style.myDialogTheme);
					newFragment.show(fragmentManager, "dialog");
				} else if (index == 2) {
					iamgeView.setImageBitmap(AppInfo.readBitMap(ctx,
							R.drawable.control_zhenduan));
					Intent oIntent = new Intent();
					oIntent.setClass(ctx, Diagnosis.class);
					startActivity(oIntent);
				} else if (index == 3) {
					iamgeView.setImageBitmap(AppInfo.readBitMap(ctx,
							R.drawable.control_zuijincaozuo));
					Intent oIntent = new Intent();
					oIntent.setClass(ctx, RecentOperation.class);
					startActivity(oIntent);
				} else if (index == 4) {
					iamgeView.setImageBitmap(AppInfo.readBitMap(ctx,
							R.drawable.control_kongtiao));
					fragmentManager = getSupportFragmentManager();
					KongTiaoDialogFragment newFragment2 = new KongTiaoDialogFragment(
							1);
					newFragment2.setStyle(R.style.kongtiaoDialogTheme,
							R.style.kongtiaoDialogTheme);
					newFragment2.show(fragmentManager, "dialog");
				}
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Log.d("test", "cansal button ---> down");
				if (index == 0) {
					iamgeView.setImageBitmap(AppInfo.readBitMap(ctx,
							R.drawable.control_on_sel));
				} else if (index == 1) {
					iamgeView.setImageBitmap(AppInfo.readBitMap(ctx,
							R.drawable.control_off_sel));
				} else if (index == 2) {
					iamgeView.setImageBitmap(AppInfo.readBitMap(ctx,
							R.drawable.control_zhenduan_sel));
				} else if (index == 3) {
					iamgeView.setImageBitmap(AppInfo.readBitMap(ctx,
							R.drawable.control_zuijincaozuo_sel));
				} else if (index == 4) {
					iamgeView.setImageBitmap(AppInfo.readBitMap(ctx,
							R.drawable.control_kongtiao_sel));
				}
			}
			if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (index == 0) {
					iamgeView.setImageBitmap(AppInfo.readBitMap(ctx,
							R.drawable.control_on));
				} else if (index == 1) {
					iamgeView.setImageBitmap(AppInfo.readBitMap(ctx,
							R.drawable.control_off));
				} else if (index == 2) {
					iamgeView.setImageBitmap(AppInfo.readBitMap(ctx,
							R.drawable.control_zhenduan));
				} else if (index == 3) {
					iamgeView.setImageBitmap(AppInfo.readBitMap(ctx,
							R.drawable.control_zuijincaozuo));
				} else if (index == 4) {
					iamgeView.setImageBitmap(AppInfo.readBitMap(ctx,
							R.drawable.control_kongtiao));
				}
			}
			return true;
		}
	}

	// View holder kept in a grid cell's tag so getView can skip some lookups.
	class ImgTextWrapper {
		ImageView iamge;
		TextView txt_name;
	}

	// Dialog that asks for a password (index 13 or 14) or a phone number (any other index) and,
	// for 13 and 14, sends the command through the hosting Ctrl.
	@SuppressLint({ "NewApi", "ValidFragment" })
	public static class CustomDialogFragment extends DialogFragment {
		/** 输入密码 */
		private EditText txtPassword;
		/** 确定按钮 */
		private Button okBtn;
		/** dialog标题 */
		private TextView txtTitle;
		private String title = "请输入安防密码";
		private String title1 = "请输入电话号码";
		/** 区别发送指令类型 */
		private int index;

		// Needed by the framework to re-create the fragment; the index then comes from the saved
		// arguments.
		public CustomDialogFragment() {
		}

		// The index is kept in the arguments, so the fragment the framework rebuilds (after a
		// rotation) through the empty constructor has it too.
		public CustomDialogFragment(int index) {
			Bundle args = new Bundle();
			args.putInt("index", index);
			setArguments(args);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			index = getArguments().getInt("index");
			// The fragment has to be hosted by a Ctrl, because the OK button calls its private
			// toRequest and initToast.
			final Ctrl ctx = (Ctrl) getActivity();
			View view = inflater.inflate(R.layout.dialog_password, container,
					false);
			RelativeLayout layout = (RelativeLayout) view
					.findViewById(R.id.layout);
			Drawable drawable = new BitmapDrawable(AppInfo.readBitMap(ctx,
					R.drawable.pic_tanchukuang2));
			layout.setBackgroundDrawable(drawable);

			okBtn = (Button) view.findViewById(R.id.btOk);
			txtPassword = (EditText) view.findViewById(R.id.editPassword);
			txtTitle = (TextView) view.findViewById(R.id.txtTitle);
			// 启动请求密码和关闭请求密码
			if (index == 13 || index == 14) {
				// Password input is masked text; the phone-number branch below allows digits only.
				txtTitle.setText(title);
				txtPassword.setHint(title);
				txtPassword
						.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else {
				txtTitle.setText(title1);
				txtPassword.setHint(title1);
				txtPassword.setInputType(InputType.TYPE_CLASS_NUMBER);
			}

			okBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String password = txtPassword.getText().toString().trim();
					// An empty or all-space entry keeps the dialog open and shows the title as a
					// toast hint.
					if (!TextUtils.isEmpty(password)) {
						if (index == 13) {
							ctx.toRequest("013", password);
						} else if (index == 14) {
							ctx.toRequest("014", password);
						}
						// For an index other than 13 or 14, a non-empty entry closes the dialog
						// without sending anything.
						CustomDialogFragment.this.dismiss();
					} else {
						if (index == 13 || index == 14) {
							ctx.initToast(title);
						} else {
							ctx.initToast(title1);
						}
					}

				}
			});
			return view;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The title bar is removed here, before the fragment puts its view into the dialog.
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			return dialog;
		}

	}

	@SuppressLint({ "NewApi", "ValidFragment" })
	public static class KongTiaoDialogFragment extends DialogFragment {
		// Used when no temperature has been saved for this SIM.
		private int temperature = 25;// 默认是25
		/** 减按钮 */
		private Button btDown;
		/** 加按钮 */
		private Button btUp;
		/** dialog标题 */
		private TextView txtTitle;
		/** 区别发送指令类型 */
		private int index;
		/** 上下文 */
		private Ctrl mContext;
		/** 确定按钮 */
		private Button btOk;
		/** 取消按钮 */
		private Button btCancel;
		/** 显示温度图片 */
		private ImageView temperImageView;

		public KongTiaoDialogFragment() {
		}

		public KongTiaoDialogFragment(int index) {
			Bundle args = new Bundle();
			args.putInt("index", index);
			setArguments(args);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			index = getArguments().getInt("index");
			mContext = (Ctrl) getActivity();
			View view = inflater.inflate(R.layout.dialog_kongtiao, container,
					false);
			RelativeLayout layout = (RelativeLayout) view
					.findViewById(R.id.layout);
			Drawable drawable = new BitmapDrawable(AppInfo.readBitMap(mContext,
					R.drawable.kongtiao_bk));
			layout.setBackgroundDrawable(drawable);
			// Views are looked up and listeners set before setTemperImage runs, because it draws
			// on temperImageView, btUp and btDown.
			initView(view, layout);
			initListener();

			// The last temperature confirmed is stored per SIM; 0 means nothing has been saved, so
			// the default 25 stays.
			int t = SharedPreferencesUtil.getInt(mContext, AppInfo.getSim(mContext));
			if (t != 0) {
				temperature = t;
			}
			setTemperImage(temperature);
			return view;
		}

		private void initListener() {
			// 减
			btDown.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Stepping goes through setTemperImage, which clamps the result, so
					// temperature never leaves 17..31.
					temperature = setTemperImage(temperature - 1);
				}
			});
			// 加
			btUp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					temperature = setTemperImage(temperature + 1);
				}
			});
			// 确定
			btOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Sends command "015" with the value shown, then saves it as this SIM's next
					// starting value.
					mContext.toRequest("015", temperature);
					SharedPreferencesUtil.add(mContext, AppInfo.getSim(mContext),
							temperature);
					KongTiaoDialogFragment.this.dismiss();
				}
			});
			// 取消
			btCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					KongTiaoDialogFragment.this.dismiss();
				}
			});
		}

		private void initView(View view, RelativeLayout layout) {
			btOk = (Button) view.findViewById(R.id.btOk);
			btCancel = (Button) view.findViewById(R.id.btCancel);
			btDown = (Button) view.findViewById(R.id.btDown);
			btUp = (Button) view.findViewById(R.id.btUp);
			txtTitle = (TextView) layout.findViewById(R.id.txtTitle);
			txtTitle.setText("设定空调温度");
			temperImageView = (ImageView) view.findViewById(R.id.temper);
		}

		// Shows the image for 17..31, greys out the up button at 31 or above and the down button
		// at 17 or below, and returns the value clamped to that range. For example, 31 + 1 = 32
		// matches no case, so the 31 image stays and 31 is returned.
		private int setTemperImage(int temper) {
			switch (temper) {
			case 17:
				temperImageView.setImageResource(R.drawable.temper_17);
				break;
			case 18:
				temperImageView.setImageResource(R.drawable.temper_18);
				break;
			case 19:
				temperImageView.setImageResource(R.drawable.temper_19);
				break;
			case 20:
				temperImageView.setImageResource(R.drawable.temper_20);
				break;
			case 21:
				temperImageView.setImageResource(R.drawable.temper_21);
				break;
			case 22:
				temperImageView.setImageResource(R.drawable.temper_22);
				break;
			case 23:
				temperImageView.setImageResource(R.drawable.temper_23);
				break;
			case 24:
				temperImageView.setImageResource(R.drawable.temper_24);
				break;
			case 25:
				temperImageView.setImageResource(R.drawable.temper_25);
				break;
			case 26:
				temperImageView.setImageResource(R.drawable.temper_26);
				break;
			case 27:
				temperImageView.setImageResource(R.drawable.temper_27);
				break;
			case 28:
				temperImageView.setImageResource(R.drawable.temper_28);
				break;
			case 29:
				temperImageView.setImageResource(R.drawable.temper_29);
				break;
			case 30:
				temperImageView.setImageResource(R.drawable.temper_30);
				break;
			case 31:
				temperImageView.setImageResource(R.drawable.temper_31);
				break;
			}
			if (temper >= 31) {
				btUp.setBackgroundResource(R.drawable.btn_kongdiao_r_dis);
				temper = 31;
			} else {
				btUp.setBackgroundResource(R.drawable.selector_btn_kt_right);
				if (temper <= 17) {
					btDown.setBackgroundResource(R.drawable.btn_kongdiao_l_dis);
					temper = 17;
				} else {
					btDown.setBackgroundResource(R.drawable.selector_btn_kt_left);
				}
			}
			return temper;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			return dialog;
		}

	}

}
