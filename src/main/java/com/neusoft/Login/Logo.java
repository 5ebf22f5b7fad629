/*
 * Splash screen that checks whether a newer app build exists before letting the user reach Login.
 * onCreate starts a network request whose reply arrives in onFinish, which compares the server's
 * "Ver" with the number in the bundled version.txt asset. If the local build is current, close()
 * fills in device identity in AppInfo and opens Login; otherwise a dialog forces a download of the
 * APK to external storage. The download runs on a background thread while DelayThread polls
 * mHandle to update a progress bar. pRunnable then offers the installer or exits. Every dialog's
 * OK action is chosen by the type string passed to showExitGameAlert.
 */
package com.neusoft.Login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.c61x.neusoft.R;
import com.neusoft.AppInfo;
import com.neusoft.BaseActivity;
import com.neusoft.Tools;
import com.neusoft.utils.Common;
import com.neusoft.utils.FileUtils;
import com.neusoft.utils.NetGet;
import com.neusoft.utils.NetListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动画面
 * 
 */
public class Logo extends BaseActivity implements NetListener {

	/**
	 * Request code used when close() starts Login with startActivityForResult.
	 */
	public final int ACTIVITY_LOGO=2;
	private static final long DELAY=2000;
	private  Context ctx;
	ProgressDialog mProgressDialog = null;
	private TextView textView1;
	/**
	 * Both are filled by onFinish from the server reply, and strVersionUrl is the address
	 * reqDownVersion later downloads from.
	 */
	private String strVersion="";
	private String strVersionUrl="";
	/**
	 * Started with a 100 ms period when the update download begins and interrupted by pRunnable
	 * once it ends.
	 */
	DelayThread dThread = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.logo);
		ctx=this;
		textView1=(TextView)findViewById(R.id.textView1);
		// Everything after this continues from the onFinish or onError callbacks.
		toRequest();
	}
	
	private void toRequest() {
		String strUrl= AppInfo.url_service;
		// The "20" sent here is the value onFinish expects after the colon in sid, and the reply
		// must also carry code "0200".
		NetGet oNet = new NetGet(strUrl, AppInfo.terminal_code, "20", AppInfo.security_key);
		oNet.setListener(this);
		oNet.requestData(this);
		textView1.setText("正在检测版本信息...");
	}

	private void returnLogin() {
		close();
	}
	//读取本地版本号
	private String readVersionFile() throws IOException{
		String sStr = "";
		 try {
			 // Any failure leaves an empty string, which Float.parseFloat in onFinish rejects with
			 // NumberFormatException, leading to the error dialog.
			 InputStream oStream = this.getAssets().open("version.txt");
			sStr = Common.readString(oStream);
			} catch (Exception e) {
				e.printStackTrace();
			}
		return sStr;
	}
	
    /**
     * Runs on the download thread. On any exception m_dwDataSize is reset to 0, and pRunnable
     * reads that value to choose between the success and failure dialogs.
     */
    private void reqDownVersion()
    { 
   		   try {
   			File SDFile = Environment.getExternalStorageDirectory();
 			String sPath = SDFile.getAbsolutePath() + "/" +"BaicMonitorC61"+"/";
			// Java evaluates arguments left to right, so streampost sets m_dwDataSize before it is
			// read as readByteStream's buffer size.
			FileUtils.writeToFile(sPath,sFileName, readByteStream(streampost(strVersionUrl),m_dwDataSize));
		        } catch (Exception e) {
				m_dwDataSize = 0;//下载或写入失败
			}
    }
    
    String sFileName="BaicMonitorC61.apk";
    /**
     * Created on the main thread, so posting pRunnable here moves the end of the download back
     * onto the UI thread.
     */
    public Handler pHandler = new Handler(){
    	@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

		}
    }; 
    
    /**
     * Sends one final progress refresh so the bar reflects the finished file size before the
     * result dialog is shown.
     */
    private Runnable pRunnable = new Runnable(){
		public void run(){
			try{
			dThread.interrupt();//下载结束，停止进度轮询
			mHandle.sendEmptyMessage(0);
			if(m_dwDataSize > 0 )		
				showExitGameAlert("下载成功,请安装","buide");
			else
				showExitGameAlert("下载失败！","exitApp");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		}
    };
 //获取输入流  
    public InputStream streampost(String remote_addr) {
        URL infoUrl = null;
        InputStream inStream = null;  
        try {  
            infoUrl = new URL(remote_addr);
            URLConnection connection = infoUrl.openConnection();  
            HttpURLConnection httpConnection = (HttpURLConnection) connection;  
            int responseCode = httpConnection.getResponseCode();  
            if (responseCode == HttpURLConnection.HTTP_OK) {
            	inStream = httpConnection.getInputStream();
            	m_dwDataSize = httpConnection.getContentLength();
            	System.out.println("m_dwDataSize----------------"+m_dwDataSize);
            }  
        } catch (MalformedURLException e) {
            // 这个异常是URL infoUrl = new URL(path)抛出来的  
            e.printStackTrace();  
        } catch (IOException e) {
            e.printStackTrace();  
        }  
        return inStream; 
    } 
 /**
  * Shared across threads: written by the download thread and read by mHandle and pRunnable on the
  * main thread.
  */
 int m_dwDataSize=0;  
 /**
  * Reads until end of stream. dwSize only sizes the chunk buffer, so a 5,000,000-byte body uses
  * one 5,000,000-byte buffer, while an unknown size (0 or -1) uses 1024 bytes. A null stream
  * yields null.
  */
 private byte[] readByteStream(InputStream oInputStream,int dwSize) throws Exception {
		if (oInputStream != null) {
			int wMid = 0;
			int dwBufSize = 1024;
			if (dwSize > 0)
				dwBufSize = dwSize;
			ByteArrayOutputStream oBos = new ByteArrayOutputStream();
			byte[] bzBuf = new byte[dwBufSize];
			    while ((wMid = oInputStream.read(bzBuf, 0, dwBufSize)) != -1) {
				   oBos.write(bzBuf, 0, wMid);
			    }
				oBos.flush();
			return oBos.toByteArray();
		}
		return null;
	}
 
 /**
  * Loops until interrupted, asking mHandle to refresh the progress bar on each tick.
  */
 public  class DelayThread extends Thread {
	  

     int milliseconds;

     public DelayThread(int milliseconds) {
       this.milliseconds=milliseconds;
     }

     public void run() {
       while(true){
         try {
           sleep(milliseconds);
         } catch(InterruptedException e) {
           return;
         }

         try {
           mHandle.sendEmptyMessage(0);
         } catch(Exception e) {
           e.printStackTrace();
         }
       }

     }
   }

 /**
  * Progress is the size of the APK file on disk relative to m_dwDataSize, read again on every
  * tick.
  */
 private Handler mHandle = new Handler() {

     @Override

     public void handleMessage(Message msg) {

       try {
    	   File SDFile = Environment.getExternalStorageDirectory();
   		File apkFile = new File(SDFile.getAbsolutePath() + "/" +"BaicMonitorC61"+"/"+sFileName);
   		
   			int cur_size=FileUtils.getFileSize(apkFile);
   			// For example, 2,500,000 of 10,000,000 bytes gives 25. The long multiply keeps
   			// cur_size*100 from overflowing int on files above about 21 MB.
   			if(cur_size>0&&m_dwDataSize>0)
	    	mProgressDialog.setProgress((int) (cur_size*100L/m_dwDataSize)); 
       } catch (Exception e) {
    	   e.printStackTrace();
       }

     }

   };
   
	/**
	 * The maximum of 100 matches the percentage mHandle computes. Making the dialog non-cancelable
	 * keeps the back key from dismissing it during the download.
	 */
	private void showProgress() {
		mProgressDialog = new ProgressDialog(Logo.this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);     //水平进度条

		mProgressDialog.setMax(100);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		
	}
	public void onCancel() {
	}

	public void onError() {
		showExitGameAlert("网络请求错误，\n请退出重新登录程序！", "exitApp");

	}

	/**
	 * sid and code arrive as "label:value" strings. A limit of -1 keeps trailing empty fields, so
	 * an empty value after the colon still occupies index 1. If the sid value is not "20", nothing
	 * happens.
	 */
	public void onFinish(byte[] ozData,String code,String sid) {
		
		String[] _sid=sid.split(":", -1);
		String[] _code=code.split(":", -1);
		if(!TextUtils.isEmpty(_sid[1])){
			if("20".equals(_sid[1].trim())){
				if(!TextUtils.isEmpty(_code[1].trim())){
					if("0200".equals(_code[1].trim())){
						if (ozData != null) {
							String soap = new String(ozData);
							JSONObject demoJson;
							try {
								demoJson = new JSONObject(soap);
								if(demoJson.length()==0){
									showExitGameAlert("网络请求错误，\n请退出重新登录程序！", "exitApp");
								}else {
									LogoContent logoContent = new LogoContent();
									logoContent.setVersion(demoJson.getString("Ver"));
									logoContent.setUrl(demoJson.getString("AppURL"));
									strVersion=logoContent.getVersion();
									strVersionUrl=logoContent.getUrl();
									// Versions are compared as floats: server "1.2" against local
									// "1.1" forces the update, while an equal or lower value
									// proceeds to Login.
									if(Float.parseFloat(strVersion)>Float.parseFloat(readVersionFile())){
										showExitGameAlert("有新版本，请下载，\n否则无法使用此系统！", "updateapk");
										textView1.setText("有最新版本，请下载更新");
									}else{
									  returnLogin();	
									}
								}
							} catch (JSONException |NumberFormatException| IOException e) { 
								showExitGameAlert("网络请求错误，\n请退出重新登录程序！", "exitApp");
							}
						} else {
							showExitGameAlert("网络请求错误，\n请退出重新登录程序！", "exitApp");
						} 
						
					}else{
						showExitGameAlert("网络请求错误，\n请退出重新登录程序！", "exitApp");
					}
				}else{
					showExitGameAlert("网络请求错误，\n请退出重新登录程序！", "exitApp");
				}
				
			}
		}
		
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press opens the confirm dialog, and key repeats fall through to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitGameAlert("点击确定退出程序！","keydown");
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	private void showExitGameAlert(String msg,final String type) {
		// The dialog appears only when AppInfo.isTopActivity reports this activity on top;
		// otherwise the message is dropped.
		if (AppInfo.isTopActivity(ctx,this.getClass().getName())) {
			final AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.show();
			Window window = dlg.getWindow();
			window.setContentView(R.layout.dialog_show);
			RelativeLayout relayout = (RelativeLayout) window.findViewById(R.id.relayout);
			Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_tanchukuang3);
			BitmapDrawable bg = new BitmapDrawable(bm);
			relayout.setBackgroundDrawable(bg);
			TextView txtMsg = (TextView) window.findViewById(R.id.txtMsg);
			txtMsg.setText(msg);
			Button ok = (Button) window.findViewById(R.id.btOk);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if("keydown".equals(type)){
						dlg.dismiss();
						exitApp();
					}else if ("updateapk".equals(type)) {
						// The update path leaves this dialog open and starts the progress bar, the
						// poller and the download thread together.
						showProgress();
						dThread = new DelayThread(100);
						dThread.start();
						Thread thread = new Thread(){
							@Override
							public void run() {
								try{
								reqDownVersion();
								pHandler.post(pRunnable);
								}catch(Exception ex){
									textView1.setText("下载版本失败");
								}
							}
						};
						thread.start(); 
					}else if("exitApp".equals(type)){
						dlg.dismiss();
						exitApp();
					}else if("buide".equals(type)){
						File SDFile = Environment.getExternalStorageDirectory();
				   		File apkFile = new File(SDFile.getAbsolutePath() + "/" +"BaicMonitorC61"+"/"+sFileName);
						openFile(apkFile);
					}else{
						dlg.dismiss();
					}
				}
			});

			// Cancelling the dialog exits the app whatever its type.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					exitApp();
				}
			});
		}
	}
	
	/**
	 * Sends the user to the home screen, then ends the whole process with System.exit.
	 */
	private void exitApp() {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(startMain);
		System.exit(0);
	}
	
	/**
	 * Hands the file to the system installer through a VIEW intent with the package-archive MIME
	 * type.
	 */
	private void openFile(File file) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		//设置intent的Action属性
		intent.setAction(Intent.ACTION_VIEW);
		//设置intent的data和Type属性。
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		//跳转
		startActivity(intent);
	}
	

	/**
	 * Reads IMSI and IMEI, substitutes fixed fallbacks when either is empty, stores the
	 * Tools.encode result in AppInfo.terminal_code, then opens Login and finishes this activity.
	 */
	private void close() {
		Intent oIntent = new Intent();

		TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		AppInfo.imsi  = mTelephonyMgr.getSubscriberId();
		AppInfo.imei  = mTelephonyMgr.getDeviceId();
		
		if (TextUtils.isEmpty(AppInfo.imei))AppInfo.imei = "654321";
		if (TextUtils.isEmpty(AppInfo.imsi))AppInfo.imsi = "123456";
		AppInfo.terminal_code = Tools.encode(new String[]{AppInfo.imei , AppInfo.imsi });
		
		this.setResult(RESULT_OK, oIntent);
		oIntent.setClass(this, Login.class);
		this.startActivityForResult(oIntent, ACTIVITY_LOGO);
		this.finish();
	}
}
