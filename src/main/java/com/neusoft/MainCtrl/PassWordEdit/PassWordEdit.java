/*
 * Lets the user change their password by entering the old password and the new one twice, then
 * reports the server's answer in a dialog. Tapping OK runs toSendMsg, which checks the three
 * trimmed fields in order. It then sends both passwords as URL-encoded query parameters through a
 * NetGet with this activity as listener, and opens a progress dialog. onFinish, onError and
 * onCancel each close that dialog first through disPro; onFinish and onError then show the outcome
 * through showExitGameAlert. oNet and mProccessDialog hold the latest request and dialog and are
 * shared by the send, cancel and destroy paths.
 */
package com.neusoft.MainCtrl.PassWordEdit;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.c61x.neusoft.R;
import com.neusoft.AppInfo;
import com.neusoft.BaseActivity;
import com.neusoft.utils.NetGet;
import com.neusoft.utils.NetListener;

public class PassWordEdit extends BaseActivity implements NetListener {
	private LinearLayout lay00;
	private Button btok,btBack;
	private Context ctx;
	private NetGet oNet; // 发送请求
	private EditText oldpassword,newpassword,newpassword_ok;
	/**
	 * Null until the first send; disPro checks for that before dismissing.
	 */
	private ProgressDialog mProccessDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_edit);
		
		ctx = this;
		lay00 = (LinearLayout) this.findViewById(R.id.lay00);
		Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_bg);
		BitmapDrawable bg = new BitmapDrawable(bm);
		lay00.setBackgroundDrawable(bg);
		btBack = (Button) findViewById(R.id.btBack);
		btok = (Button) findViewById(R.id.btok);
		oldpassword= (EditText) findViewById(R.id.oldpassword);
		newpassword= (EditText) findViewById(R.id.newpassword);
		newpassword_ok= (EditText) findViewById(R.id.newpassword_ok);
		btok.setOnClickListener(onClickListener);
		btBack.setOnClickListener(onClickListener);
	}

	/**
	 * One listener serves both buttons and picks the action by view id; back finishes without
	 * sending.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
    		   if (v.getId() == R.id.btBack) {
   			  finish();
    		   }else if (v.getId() == R.id.btok){
    			   toSendMsg();
    		   }
	    }
	};	
	private void toSendMsg(){
		
		// Checks stop at the first failure with a toast and no request: old password, then new,
		// then confirmation, then equality of the last two.
		String s_old_password = oldpassword.getText().toString().trim();
		if(TextUtils.isEmpty(s_old_password)){
			Toast.makeText(this, "原密码不能为空！", Toast.LENGTH_LONG).show();
			return;
		}
		
		String s_new_password = newpassword.getText().toString().trim();
		if(TextUtils.isEmpty(s_new_password)){
			Toast.makeText(this, "新密码不能为空！", Toast.LENGTH_LONG).show();
			return;
		}
		
		String s_confirm_new_password = newpassword_ok.getText().toString().trim();
		if(TextUtils.isEmpty(s_confirm_new_password)){
			Toast.makeText(this, "确认新密码不能为空！", Toast.LENGTH_LONG).show();	
			return;
		}
		
		// Compared after trimming, so "abc " and "abc" count as equal and "abc" is what gets sent.
		if(!s_new_password.equals(s_confirm_new_password)){
			Toast.makeText(this, "新密码与确认密码不相同！", Toast.LENGTH_LONG).show();
			return;
		}
			// Uri.encode escapes reserved characters, so a password like a&b=c becomes a%26b%3Dc
			// and cannot split into extra parameters; the "19" below comes back in sid for
			// onFinish to match.
			String strUrl = AppInfo.url_service+"?Oldpass="+Uri.encode(s_old_password)+"&Newpass="+Uri.encode(s_new_password);
			oNet = new NetGet(strUrl, AppInfo.terminal_code, "19", AppInfo.security_key);
			oNet.setListener(this);
			oNet.requestData(this);
			Show_ProgressDialog("正在发送...");
		
	}
	private void showExitGameAlert(String msg, final boolean isShow,final String type) {
		// The dialog is built only while this activity is on top per AppInfo.isTopActivity;
		// otherwise the result is dropped silently.
		if(AppInfo.isTopActivity(ctx,getClass().getName())){
			final AlertDialog dlg = new AlertDialog.Builder(PassWordEdit.this)
					.create();
			dlg.show();
			Window window = dlg.getWindow();
			window.setGravity(Gravity.CENTER);
			// 设置窗口的内容页面
			window.setContentView(R.layout.dialog_show);
			// findViewById searches the dialog_show layout installed just above after show(), not
			// the default alert content.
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
					// The type decides what OK does: "0200" also finishes the activity after a
					// successful change, and any other value only closes the dialog.
					if("keydown".equals(type)){
						dlg.dismiss();
						Intent startMain = new Intent(Intent.ACTION_MAIN);
						startMain.addCategory(Intent.CATEGORY_HOME);
						startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(startMain);
						System.exit(0);
					}else if("0200".equals(type)){
						dlg.dismiss();
						finish();
					}else{
						dlg.dismiss();
					}
				}
			});
		}
	}
	@Override
	public void onFinish(byte[] ozData, String code, String sid) {
		disPro();
		// A limit of -1 keeps trailing empty pieces, so a value ending in ":" gives an empty
		// second element, and a value ending in ":19" yields "19".
		String[] _sid = sid.split(":", -1);
		String[] _code = code.split(":", -1);
		if (TextUtils.isEmpty(_sid[1]))
			return;
		// Besides the codes shared with other screens, "0206" and "0205" get messages specific to
		// changing a password; anything not recognised, including an empty code, reports failure.
		if ("19".equals(_sid[1].trim())) {
			if (TextUtils.isEmpty(_code[1].trim())){
				showExitGameAlert("修改密码失败！", false, "");	
			}else if("0200".equals(_code[1].trim())){
				showExitGameAlert("修改密码成功！", false, "0200");
			}else if("0204".equals(_code[1].trim())){
				showExitGameAlert("服务器处理了请求，但没有得到结果！", false, "");
			}else if("0400".equals(_code[1].trim())){
				showExitGameAlert("请求参数格式或参数内容错误！", false, "");
			}else if("0500".equals(_code[1].trim())){
				showExitGameAlert("服务器内部错误！", false, "");
			}else if("0402".equals(_code[1].trim())){
				showExitGameAlert("用户身份验证错误！", false, "");
			}else if("0403".equals(_code[1].trim())){
				showExitGameAlert("用户已经欠费，无法使用服务！", false, "");
			}else if("0404".equals(_code[1].trim())){
				showExitGameAlert("用户登录已超时，需要重新登录！", false, "");
			}else if("0405".equals(_code[1].trim())){
				showExitGameAlert("验证码错误！", false, "");
			}else if("0406".equals(_code[1].trim())){
				showExitGameAlert("机器码错误！", false, "");
			}else if("0206".equals(_code[1].trim())){
				showExitGameAlert("密码重复！", false, "");
			}else if("0205".equals(_code[1].trim())){
				showExitGameAlert("原密码错误！", false, "");
			}else{
				showExitGameAlert("修改密码失败！", false, "");
			}
		}
	}

	@Override
	public void onError() {
		// A network failure closes the progress dialog and shows an alert; the activity stays open
		// with the entered fields kept, so the user can try again.
		disPro();
		showExitGameAlert("网络错误！", false, "");
	}

	@Override
	public void onCancel() {
		// Cancellation only closes the progress dialog and shows no message.
		disPro();
	}
	/**
	 * 关闭进度条
	 */
	private void disPro(){
		if (mProccessDialog != null) {
			mProccessDialog.dismiss();
		}
	}
	
	/**
	 * 发送请求进度条
	 */
	private void Show_ProgressDialog(String message) {
		// A new dialog is built for each send; cancelling it asks the current oNet request to
		// cancel.
		mProccessDialog = new ProgressDialog(this);
		mProccessDialog.setMessage(message);
		mProccessDialog.show();
		mProccessDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (oNet != null) {
							oNet.cancelRequest();
						}
					}
				});
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		// A touch-down that no child view takes hides the soft keyboard before the default
		// handling runs.
		case MotionEvent.ACTION_DOWN:
			((InputMethodManager) getApplicationContext().getSystemService(
					Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
					getWindow().getDecorView().getWindowToken(), 0);
			break;
		case MotionEvent.ACTION_UP:
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}
	@Override
	protected void onDestroy() {
		// Any request still pending is cancelled before the superclass teardown, and AppInfo.gc
		// runs last.
		if(oNet != null){
			oNet.cancelRequest();
		}
		super.onDestroy();
		AppInfo.gc();
	}
}
