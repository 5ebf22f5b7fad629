package com.neusoft.NewsCenter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.neusoft.utils.NetGet;
import com.neusoft.utils.NetListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Started-only service: it polls on a timer and reports results to the app by broadcast.
 */
public class UpdateServer extends Service implements NetListener {
	
	private static final String TAG = "ServiceDemo";
	private Thread myThread;
	String rsqXML = "";
	private volatile boolean flag = false;
	private Timer mTimer = new Timer();

	@Override
	public void onStart(Intent intent, int startId) {
		// Each call to onStart schedules another task on the timer, so repeated start requests add
		// further 3-second schedules. onDestroy cancels them all.
		// 立即开始定时器,每3秒请求一次
		mTimer.schedule(new TimerTaskTest(), 0, 3000);
		super.onStart(intent, startId);
	}

	class TimerTaskTest extends TimerTask {
		public void run() {
			requestCount();
		}
	}

	public void requestCount() {
		NetGet oNet = new NetGet("", "", "", "");
		oNet.setListener(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null means clients cannot bind; the service is used only through startService.
		return null;
	}

	@Override
	public void onDestroy() {
		// Worker threads read this flag before broadcasting, so none that reads it after this point
		// broadcasts.
		flag = true;
		mTimer.cancel();
		Log.i(TAG, "ondestroy server is stop");
		super.onDestroy();
	}

	@Override
	public void onCancel() {

	}

	@Override
	public void onError() {

	}

	@Override
	public void onFinish(byte[] ozData, String code, String sid) {
		// Broadcasts the "updata" action only while the service is alive.
		myThread = new Thread(new Runnable() {
			public void run() {
				if (!flag) {
					sendBroadcast(new Intent("updata").putExtra("data", ""));
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

		});
		myThread.start();
	}

}
