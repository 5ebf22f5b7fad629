/*
 * Lets the user recover the login password (intent extra FLAG "1") or, for any other FLAG value,
 * the security password. The user gives a bound mobile number, VIN and ID card number. Tapping OK
 * checks the fields in order and sends one NetGet request under service id "28", with a progress
 * dialog shown while it runs. NetListener callbacks close that dialog and map the returned code to
 * an alert. The oNet and mProccessDialog fields tie these steps together, so cancelling the dialog
 * or destroying the activity cancels the request still in flight.
 */
package com.neusoft.MainCtrl.PassWordGet;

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

import java.text.ParseException;

        /**
         * 找回登录密码或安防密码
         */
public class PassWordGet  extends BaseActivity implements NetListener{
	
	private Button btBack ;
	private Button btok ;
	private TextView txtTitle ;
	private EditText txtmobile ;
	private EditText txtvin ;
	private EditText txtcard ;
	
	private LinearLayout lay00 ;
	private Context ctx = null ;
	
	/**
	 * Replaced on every valid submit, so the progress dialog's cancel listener and onDestroy
	 * always cancel the latest request.
	 */
	private NetGet oNet ;
	
	/**
	 * Created by Show_ProgressDialog and dismissed by disPro on finish, error or cancel.
	 */
	private ProgressDialog mProccessDialog = null;
    
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
		//接收传递过来的值
		flag = getIntent().getStringExtra("FLAG")  ;
        setContentView(R.layout.password_get);
        
		ctx = this ;
		
        lay00= (LinearLayout)findViewById(R.id.lay00) ;
		Bitmap bm=AppInfo.readBitMap(ctx, R.drawable.pic_bg);
		BitmapDrawable bg = new BitmapDrawable(bm);
		lay00.setBackgroundDrawable(bg);
		
		btBack=(Button)findViewById(R.id.btBack);
		btok=(Button)findViewById(R.id.btok);
		txtTitle=(TextView)findViewById(R.id.txtTitle);
		txtmobile=(EditText)findViewById(R.id.txtmobile);
		txtvin=(EditText)findViewById(R.id.txtvin);
		txtcard=(EditText)findViewById(R.id.txtcard); 
		
		btok.setOnClickListener(onClickListener);
		btBack.setOnClickListener(onClickListener);
	
		
		//判断
		if(flag.equals("1")){
			// Only the exact value "1" gives the login title; any other FLAG value gives the
			// security-password title.
			txtTitle.setText("找回登录密码") ;
		}else{
			txtTitle.setText("找回安防密码") ;
		}
	} 
     
	/**
	 * Read from the "FLAG" extra in onCreate, sent as the Flag query parameter, and used again to
	 * choose the success message.
	 */
	private String flag = "" ; //1 登录，否则 安防
	View.OnClickListener onClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			if (v.getId() == R.id.btBack) {
				finish();	
			} else  if (v.getId() == R.id.btok) {
				toSendMsg() ;
			} 
		}		
	};
	     
	/**
	 * 发送短信
	 */
	private void toSendMsg(){
			// The checks run in order (mobile empty, mobile format, VIN, card empty, card
			// validity), and the first failure shows a toast and stops, so one tap shows at most
			// one message.
			String s_mobile = txtmobile.getText().toString().trim() ;
			
			if(TextUtils.isEmpty(s_mobile)){
				Toast.makeText(PassWordGet.this, "绑定的手机号不能为空！", Toast.LENGTH_LONG).show();
			}else{
				//手机号码判断
				boolean b_mobile=AppInfo.isMobileNumber(s_mobile);
				if(!b_mobile){
					Toast.makeText(PassWordGet.this, "手机号格式不正确！", Toast.LENGTH_LONG).show();
				}else{
					String s_vin = txtvin.getText().toString().trim() ;	
					if(TextUtils.isEmpty(s_vin)){
						Toast.makeText(PassWordGet.this, "车辆的VIN不能为空！", Toast.LENGTH_LONG).show();
					}else{
						String s_card = txtcard.getText().toString().trim() ;	
						if(TextUtils.isEmpty(s_card)){
							Toast.makeText(PassWordGet.this, "身份证号码不能为空！", Toast.LENGTH_LONG).show();
						}else{
							
							//校验成功返回空字符串，失败返回错误信息
							String s_yanzheng = "" ;
							// If a ParseException is thrown, s_yanzheng keeps its empty value and
							// the card is treated as valid.
							try {
								s_yanzheng = AppInfo.IDCardValidate(s_card) ;//有效性验证
							} catch (ParseException e) {
								
							}
							
							//有信息，说明有问题
							if(!"".equals(s_yanzheng)){
								Toast.makeText(PassWordGet.this, s_yanzheng, Toast.LENGTH_LONG).show();
							}else{						
								// Trimmed field values are appended URL-encoded, e.g.
								// "?Flag=1&vin=V1&IdCard=C1&PhoneNum=M1".
								String strUrl =  AppInfo.url_service + "?Flag=" + flag +"&vin="+Uri.encode(s_vin)+"&IdCard="+Uri.encode(s_card)+"&PhoneNum="+Uri.encode(s_mobile) ;
								// 填写参数
								oNet = new NetGet(strUrl, AppInfo.terminal_code, "28",AppInfo.security_key);
								// The listener is set before requestData so the completion
								// callbacks reach this activity.
								oNet.setListener(this);			
							    //执行连接
								oNet.requestData(this);
								//显示进度提示框
								Show_ProgressDialog("正在发送...");	
							}				
						}	
					}
				}
			}
	}
     
	//新建dialog_show--用来展示需要的文字
	 /**
     * 确认框
     */
    private void showExitGameAlert(String msg,boolean isShow,final String type) {
    	// The alert is built only while this activity is on top; otherwise the message is dropped
    	// silently.
    	if(AppInfo.isTopActivity(ctx, this.getClass().getName())){
    		//如果按下了home键，弹出界面时 自动跳过
    		
	    	final AlertDialog dlg = new AlertDialog.Builder(PassWordGet.this).create();
			dlg.show();
			Window window = dlg.getWindow();
			window.setGravity(Gravity.CENTER);	
	        window.setContentView(R.layout.dialog_show);
	        
	        //背景
	        RelativeLayout relayout=(RelativeLayout) window.findViewById(R.id.relayout);
	        Bitmap bm=AppInfo.readBitMap(ctx, R.drawable.pic_tanchukuang3);
			BitmapDrawable bg = new BitmapDrawable(bm);
			relayout.setBackgroundDrawable(bg);
	        
			TextView txtMsg=(TextView) window.findViewById(R.id.txtMsg);
			txtMsg.setText(msg);
			
			Button  ok =(Button)window.findViewById(R.id.btOk);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// type picks what OK does: "keydown" opens the home screen and exits the
					// process, "0200" closes this screen after a successful request, and any other
					// value only dismisses the dialog.
					if("keydown".equals(type)){
						dlg.dismiss();	
						
						Intent startMain = new Intent(Intent.ACTION_MAIN);
						startMain.addCategory(Intent.CATEGORY_HOME);
						startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(startMain);
						System.exit(0);
					}else if("0200".equals(type)){
						dlg.dismiss();	
						finish() ;
					}else{
						dlg.dismiss();	
					}
				}
			});
    	}
	        
	}

	//通信结束时
	@Override
	public void onFinish(byte[] ozData, String code,String sid) {
		// The progress dialog is closed first, whatever the outcome.
		disPro() ;
		
		// sid and code are expected as "label:value"; a limit of -1 keeps a trailing empty part,
		// so a code of "code:" gives ["code", ""] and leads to the generic failure alert.
		String _sid[]=sid.split(":", -1);
		String _code[]=code.split(":", -1);
	
		if (!TextUtils.isEmpty(_sid[1]) && "28".equals(_sid[1].trim())) {
			if(TextUtils.isEmpty(_code[1].trim())){
				showExitGameAlert("获取密码失败！",false,"");//如果没有返回参数，则给出提示
			}else{
				// On success the alert's type is "0200", so pressing OK also finishes this
				// activity.
				if("0200".equals(_code[1].trim())){
					if(flag.equals("1")){
						showExitGameAlert("获取登录密码成功，稍后请查收短信！", false,"0200");	
					}else{
						showExitGameAlert("获取安防密码成功，稍后请查收短信！", false,"0200");	
					}	 
					
				}else if("0204".equals(_code[1].trim())){
					showExitGameAlert("服务器处理了请求，但没有得到结果！", false,"");	
				}else if("0400".equals(_code[1].trim())){
					showExitGameAlert("请求参数格式或参数内容错误！", false,"");	
				}else if("0500".equals(_code[1].trim())){
					showExitGameAlert("服务器内部错误！", false,"");	
				}else if("0402".equals(_code[1].trim())){
					showExitGameAlert("用户身份验证错误！", false,"");			
				}else if("0403".equals(_code[1].trim())){
					showExitGameAlert("用户已经欠费，无法使用服务！", false,"");		
			    }else if("0404".equals(_code[1].trim())){
			   	 	showExitGameAlert("用户登录已超时，需要重新登录！", false,"");				
			    }else if("0405".equals(_code[1].trim())){
			    	showExitGameAlert("验证码错误！", false,"");			
			    }else if("0406".equals(_code[1].trim())) {
			   	 	showExitGameAlert("机器码错误！", false,"");	
			    }else if("0206".equals(_code[1].trim())){
			   	 showExitGameAlert("密码重复！", false,"");	
			    }else if("0205".equals(_code[1].trim())){//原密码错误
				   	 showExitGameAlert("原密码错误！", false,"");	
				}else{
					 // Any code not listed above falls back to the generic failure message.
					 showExitGameAlert("获取密码失败！", false,"");	
				}
			}
		}		
	}

	@Override
	public void onError() {
		// Network failure: the progress dialog is closed and a plain alert is shown, leaving the
		// screen open for another try.
		disPro() ;	
		showExitGameAlert("网络错误！", false,"");
		
	}

	/**
	 * 取消请求
	 */
	@Override
	public void onCancel() {
		// No alert on cancel; the request was stopped on purpose through the dialog or onDestroy.
		disPro() ;	
		
	}
	

	   /**
         * 显示等待提示框
         *
         * @param message
         *            提示信息
         */
        private void Show_ProgressDialog(String message) {
        	
    		// A new dialog is made for each request; cancelling it (for example with Back) cancels
    		// the current oNet request.
    		mProccessDialog = new ProgressDialog(PassWordGet.this);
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
	
        private void disPro() {
    		// Null before the first submit, when no dialog exists yet.
    		if (mProccessDialog != null) {
    			mProccessDialog.dismiss();
    		}
    	}

		
		 @Override  
		    public boolean onTouchEvent(MotionEvent event) {  
		        // Only ACTION_DOWN on the activity's own touch handling is acted on;
		        // toggleSoftInput flips the keyboard, so it can show the keyboard as well as hide
		        // it.
		        switch (event.getAction()) {  
		        case MotionEvent.ACTION_DOWN:  
		            //切换软键盘 
		            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
		            imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);  
		            break;  
		        }  
		        return super.onTouchEvent(event);  
		    }
		 
		 @Override
		 protected void onDestroy() {
		 	// Cancelling before destruction keeps late network callbacks from trying to show
		 	// dialogs on a dead activity.
		 	if (oNet !=null){
		 		oNet.cancelRequest();
		 	}
		 	super.onDestroy();
		 	AppInfo.gc();
		 }
		 

}
