/*
 * Runs a vehicle diagnosis screen: onCreate and the refresh button show a spinning scan graphic,
 * then toRequest sends a NetGet request whose outcome comes back through the NetListener callbacks
 * onFinish, onError and onCancel. onFinish parses a JSON body into a DiagnosisInfo with its
 * DiagnosisDetails rows and hands it to toDealResult, which swaps the scanning panel for the
 * result panel and fills a ListAdapter. The failure branches go through disPro instead, which
 * stops the animation and shows a failure image. toRequest disables the refresh button and both
 * toDealResult and disPro enable it again, so a new request can only be started from the button
 * after the previous one has reported back.
 */
package com.neusoft.CarCtr.Diagnosis;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.c61x.neusoft.R;
import com.neusoft.AppInfo;
import com.neusoft.BaseActivity;
import com.neusoft.Login.Login;
import com.neusoft.utils.NetGet;
import com.neusoft.utils.NetListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车辆诊断结果页面
 */
@SuppressLint("NewApi")
public class Diagnosis extends BaseActivity implements NetListener {

	private Context ctx;
	private Button btBack;
	private Button btUpdate;
	private ImageView imageViewd;
	private ImageView imageViewgl;
	/**
	 * Shows the scan circle while scanning and is switched to the failure bitmap by disPro.
	 */
	private ImageView circle;
	private TextView txtMsg;
	private LinearLayout laycircle;
	private LinearLayout layresult;
	private TextView textInfo,txtTime;
	/**
	 * The most recent request, kept so onDestroy can cancel it; each toRequest call replaces it.
	 */
	private NetGet oNet;
	/**
	 * Filled from AppInfo.getSim in onCreate and sent as the v query parameter of every request.
	 */
	private String _strSim = "";
	private ListView listView1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout holds both the scanning panel (laycircle) and the result panel (layresult);
		// only one is visible at a time, and scanning comes first.
		setContentView(R.layout.diagnosis_circle);
		ctx = this;
		txtMsg = (TextView) findViewById(R.id.txtMsg);
		btBack = (Button) findViewById(R.id.btBack);
		btUpdate = (Button) findViewById(R.id.btUpdate);
		circle = (ImageView) findViewById(R.id.imageView1);
		imageViewd = (ImageView) findViewById(R.id.imageViewd);
		imageViewgl = (ImageView) findViewById(R.id.imageViewgl);
		laycircle = (LinearLayout) findViewById(R.id.laycircle);
		layresult = (LinearLayout) findViewById(R.id.layresult);
		textInfo = (TextView) findViewById(R.id.textInfo);
		txtTime = (TextView) findViewById(R.id.txtTime);
		listView1 = (ListView) findViewById(R.id.listView1);
		laycircle.setVisibility(View.VISIBLE);
		layresult.setVisibility(View.GONE);
		btBack.setOnClickListener(onClickListener);
		btUpdate.setOnClickListener(onClickListener);
		_strSim = AppInfo.getSim(ctx);

		// 初始化
		laycircle.setVisibility(View.VISIBLE);
		layresult.setVisibility(View.GONE);
		imageViewd.setImageBitmap(AppInfo.readBitMap(this,
				R.drawable.saomiao_4));
		circle.setImageBitmap(AppInfo.readBitMap(this, R.drawable.saomiao_a));
		imageViewgl.setImageBitmap(AppInfo.readBitMap(this,
				R.drawable.saomiao_gaoguang));
		Drawable drawable = new BitmapDrawable(AppInfo.readBitMap(this,
				R.drawable.pic_zhenduanjieguo));
		layresult.setBackgroundDrawable(drawable);
		// Turns the image a full circle about its own centre every 1000 ms at constant speed and
		// repeats forever, until disPro clears it or toDealResult hides the scanning panel.
		RotateAnimation animation = new RotateAnimation(0, 360,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(1000);
		animation.setRepeatCount(Animation.INFINITE);
		imageViewd.startAnimation(animation);
		txtMsg.setText("正在诊断车辆...");
		// The diagnosis starts at once on entry, with "041" as the cmd parameter.
		toRequest("041");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a request still in flight so its callback does not reach the views of a
		// destroyed screen.
		if (oNet != null) {
			oNet.cancelRequest();
		}
		AppInfo.gc();
	}

	@Override
	public void onFinish(byte[] ozData, String code, String sid) {
		// Both strings are read as "prefix:value" and only the part after the first colon is
		// compared; the -1 limit keeps trailing empty parts, so "code:" gives an empty second
		// element and takes the 请求失败 branch.
		String[] _sid = sid.split(":", -1);
		String[] _code = code.split(":", -1);
		if (!TextUtils.isEmpty(_sid[1])) {
			if (!TextUtils.isEmpty(_code[1])) {
				if ("0200".equals(_code[1].trim())) {
					// "18" is the same tag toRequest passes to NetGet; a 0200 reply carrying any
					// other tag is ignored here.
					if ("18".equals(_sid[1].trim())) {
						if (ozData != null) {
							String soap = new String(ozData);
							Log.i("URL+++++++++++", soap);
							// dia is always null at this point, so each response builds a fresh
							// DiagnosisInfo.
							DiagnosisInfo dia = null;
							try {
								if (dia == null) {
									dia = new DiagnosisInfo();
								}
								JSONObject demoJson = new JSONObject(soap);
								// An empty object {} gives the no-data message, while a missing
								// Time, Advice, BrandNumber or Details key throws JSONException
								// and gives the data-error message.
								if (demoJson.length() != 0) {
									dia.setTime(demoJson.getString("Time"));
									dia.setAdvice(demoJson.getString("Advice"));
									dia.setBrandNumber(demoJson
											.getString("BrandNumber"));
									JSONArray numberList = demoJson
											.getJSONArray("Details");
									List<DiagnosisDetails> lstDetails = new ArrayList<DiagnosisDetails>();

									// Every element needs string Key, Part and Value fields.
									// setLstDetails hands over the same list on each pass, so
									// after the loop it holds all rows. With an empty Details
									// array the loop never runs and DiagnosisInfo keeps its own
									// empty list, so the result shows no rows.
									int sum = numberList.length();
									for (int i = 0; i < sum; i++) {
										DiagnosisDetails details = new DiagnosisDetails();
										details.setKey(numberList
												.getJSONObject(i).getString(
														"Key"));
										details.setPart(numberList
												.getJSONObject(i).getString(
														"Part"));
										details.setValue(numberList
												.getJSONObject(i).getString(
														"Value"));
										lstDetails.add(details);
										dia.setLstDetails(lstDetails);
									}
									toDealResult(dia);
								} else {
									disPro("没有查询到数据", R.drawable.saomiao_shibai,
											"");
								}
							} catch (JSONException e) {
								disPro("数据有误，无法进行查看",
										R.drawable.saomiao_shibai, "");
							}
						} else {
							disPro("没有查询到数据", R.drawable.saomiao_shibai, "");
						}
					}
				} else if ("0204".equals(_code[1].trim())) {
					disPro("服务器处理了请求，但没有得到结果",
							R.drawable.saomiao_shibai, "");
				} else if ("0400".equals(_code[1].trim())) {
					disPro("请求参数格式或参数内容错误",
							R.drawable.saomiao_shibai, "");
				} else if ("0500".equals(_code[1].trim())) {
					// 0500 reuses the 0400 message.
					disPro("请求参数格式或参数内容错误",
							R.drawable.saomiao_shibai, "");
				} else if ("0402".equals(_code[1].trim())) {
					disPro("用户身份验证错误", R.drawable.saomiao_shibai, "");
				} else if ("0403".equals(_code[1].trim())) {
					disPro("用户已经欠费，无法使用服务", R.drawable.saomiao_shibai, "");
				} else if ("0404".equals(_code[1].trim())) {
					disPro("用户登录已超时，需要重新登录", R.drawable.saomiao_shibai, "");
					// A timeout both shows the failure state and opens a dialog whose OK button
					// leads to Login.
					showExitGameAlert("用户登录已超时，需要重新登录！", false, "tologin");
				} else if ("0405".equals(_code[1].trim())) {
					disPro("验证码错误", R.drawable.saomiao_shibai, "");
				} else if ("0406".equals(_code[1].trim())) {
					disPro("机器码错误", R.drawable.saomiao_shibai, "");
				}
			} else {
				disPro("请求失败", R.drawable.saomiao_shibai, "");
			}
		} else {
			disPro("请求失败", R.drawable.saomiao_shibai, "");
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Back only finishes the screen; onDestroy then cancels any pending request.
			if (v.getId() == R.id.btBack) {
				finish();
			} else if (v.getId() == R.id.btUpdate) {
				// Repeats the reset from onCreate: scanning panel back on, the three images
				// reloaded (disPro set two of them to null), animation restarted and a new request
				// sent that replaces oNet.
				laycircle.setVisibility(View.VISIBLE);
				layresult.setVisibility(View.GONE);
				imageViewd.setImageBitmap(AppInfo.readBitMap(ctx,
						R.drawable.saomiao_4));
				circle.setImageBitmap(AppInfo.readBitMap(ctx,
						R.drawable.saomiao_a));
				imageViewgl.setImageBitmap(AppInfo.readBitMap(ctx,
						R.drawable.saomiao_gaoguang));
				RotateAnimation animation = new RotateAnimation(0, 360,
						Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				animation.setInterpolator(new LinearInterpolator());
				animation.setDuration(1000);
				animation.setRepeatCount(Animation.INFINITE);
				imageViewd.startAnimation(animation);
				txtMsg.setText("正在诊断车辆...");
				toRequest("041");
			}
		}
	};

	/**
	 * 详细列表adapter
	 */
	class ListAdapter extends BaseAdapter {
		/**
		 * Keeps the reference passed in; a null list is allowed, and getCount then reports 0 rows.
		 */
		private List<DiagnosisDetails> lstDetails = new ArrayList<DiagnosisDetails>();

		public ListAdapter(List<DiagnosisDetails> listDia) {
			this.lstDetails = listDia;
		}

		@Override
		public int getCount() {
			return lstDetails != null ? lstDetails.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the detail object.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final int index = position;
			LinearLayout layitem;
			TextView txttitle;
			// A recycled row is reused as is; a new one is inflated only when none is given, with
			// no parent attached.
			if (convertView == null) {
				LayoutInflater _LayoutInflater = LayoutInflater
						.from(getApplicationContext());
				convertView = _LayoutInflater.inflate(R.layout.dialog_item,
						null);
			}

			layitem = (LinearLayout) convertView.findViewById(R.id.layitem);
			txttitle = (TextView) convertView.findViewById(R.id.txtitem);

			// Stripes the rows: positions 0, 2, 4 get the fixed ARGB colour, positions 1, 3, 5
			// white.
			if (position % 2 == 0) {
				layitem.setBackgroundColor(0xfffaf0e6);
			} else {
				layitem.setBackgroundColor(Color.WHITE);
			}

			if (lstDetails != null && lstDetails.size() > 0) {

				// Part, Key and Value are joined with no separator, e.g. Part "A", Key "B", Value
				// "C" shows "ABC".
				txttitle.setText(new StringBuilder().append(
						lstDetails.get(index).getPart()).append(
						lstDetails.get(index).getKey())
						.append(lstDetails.get(index).getValue()).toString());

			}

			return convertView;
		}
	}

	@Override
	public void onError() {
		// "wl" differs from the other failures only in leaving the message text enabled.
		disPro("网络连接失败，请检查网络", R.drawable.saomiao_shibai, "wl");
	}

	@Override
	public void onCancel() {
		disPro("请求失败", R.drawable.saomiao_shibai, "");
	}

	/**
	 * 显示诊断结果
	 * 
	 * @param diagnosisInfo
	 */
	private void toDealResult(DiagnosisInfo diagnosisInfo) {
		laycircle.setVisibility(View.GONE);
		layresult.setVisibility(View.VISIBLE);
		String advice = "";
		// Maps the advice code to text, e.g. "2" shows "诊断建议：靠边停车!". Any other value, null
		// included, leaves advice empty and shows "诊断建议：!".
		if("1".equals(diagnosisInfo.getAdvice())){
			advice = "车辆正常";
		}else if("2".equals(diagnosisInfo.getAdvice())){
			advice = "靠边停车";
		}else if("3".equals(diagnosisInfo.getAdvice())){
			advice = "去4S店维修";
		}
		textInfo.setText("诊断建议：" + advice + "!");
		txtTime.setText("诊断时间：" + diagnosisInfo.getTime());
		// A new adapter is set on each result, so an earlier list is replaced, not appended to.
		listView1.setAdapter(new ListAdapter(diagnosisInfo.getLstDetails()));
		btUpdate.setEnabled(true);
	}

	/**
	 * 错误文字显示
	 * 
	 * @param msg
	 * @param resid
	 * @param msgtype
	 */
	private void disPro(String msg, int resid, String msgtype) {
		btUpdate.setEnabled(true);
		// Both branches clear the same images and show the same failure bitmap; only the enabled
		// flag on txtMsg differs. msgtype must not be null, since equals is called on it.
		if (msgtype.equals("wl")) {
			txtMsg.setText(msg);
			txtMsg.setEnabled(true);
			imageViewd.clearAnimation();
			// After this only circle shows anything, which is why the refresh handler reloads all
			// three images.
			imageViewd.setBackgroundDrawable(null);
			imageViewgl.setBackgroundDrawable(null);
			imageViewd.setImageDrawable(null);
			imageViewgl.setImageDrawable(null);
			circle.setImageBitmap(AppInfo.readBitMap(ctx,
					R.drawable.saomiao_shibai));
		} else {
			txtMsg.setText(msg);
			txtMsg.setEnabled(false);
			imageViewd.clearAnimation();
			imageViewd.setBackgroundDrawable(null);
			imageViewgl.setBackgroundDrawable(null);
			imageViewd.setImageDrawable(null);
			imageViewgl.setImageDrawable(null);
			circle.setImageBitmap(AppInfo.readBitMap(ctx,
					R.drawable.saomiao_shibai));
		}
	}

	private void toRequest(String type) {
		// Stays disabled until toDealResult or disPro runs.
		btUpdate.setEnabled(false);
		// Builds AppInfo.url_service + "?cmd=041&v=" + the SIM value when called with "041".
		String strUrl = new StringBuilder().append(AppInfo.url_service)
				.append("?cmd=").append(type).append("&v=").append(_strSim)
				.toString();
		// "18" is the tag onFinish expects to find after the colon in sid.
		oNet = new NetGet(strUrl, AppInfo.terminal_code, "18",
				AppInfo.security_key);
		oNet.setListener(this);
		// The outcome arrives through the listener set above, as one of onFinish, onError or
		// onCancel.
		oNet.requestData(this);
	}

	private void showExitGameAlert(String msg, boolean isShow, final String type) {
		// The dialog appears only when AppInfo.isTopActivity reports this screen is in front;
		// otherwise nothing is shown.
		if (AppInfo.isTopActivity(ctx, getClass().getName())) {
			final AlertDialog dlg = new AlertDialog.Builder(this).create();
			// show() comes before setContentView so the custom layout replaces the content the
			// dialog builds when it is first shown.
			dlg.show();
			// Not cancelable, so the OK button is the only way to close it.
			dlg.setCancelable(false);
			Window window = dlg.getWindow();
			window.setContentView(R.layout.dialog_show);
			RelativeLayout relayout = (RelativeLayout) window
					.findViewById(R.id.relayout);
			Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_tanchukuang3);
			BitmapDrawable bg = new BitmapDrawable(bm);
			relayout.setBackgroundDrawable(bg);
			TextView txtMsg = (TextView) window.findViewById(R.id.txtMsg);
			txtMsg.setText(msg);

			Button ok = (Button) window.findViewById(R.id.btOk);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// "tologin" closes this screen and opens Login; any other type just closes the
					// dialog and this screen.
					if ("tologin".equals(type)) {
						dlg.dismiss();
						finish();
						Intent oIntent = new Intent();
						oIntent.setClass(Diagnosis.this, Login.class);
						startActivity(oIntent);
					}else{
						finish();
						dlg.dismiss();
					}
					
				}
			});
		}
	}

}
