/*
 * onReceive does nothing until setReceiveSmsListener has been called. After that it decodes every
 * part of a message, joins the bodies and passes at most one digit run to onRefresh, calling the
 * listener directly from onReceive.
 */
package com.neusoft.Login;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

/**
 * Reads an arriving SMS and hands the verification code's digits to the listener.
 */
public class SmsRecevier extends BroadcastReceiver {

	public interface ReceiveSmsListener {
		void onRefresh(String content);
	}

	/**
	 * Four or more digits in a row, and the first such run wins. So "code 123456, 5 min" gives
	 * "123456", and a three-digit run is skipped.
	 */
	private static final Pattern CODE = Pattern.compile("\\d{4,}");
	private ReceiveSmsListener listener;

	public void setReceiveSmsListener(ReceiveSmsListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null || listener == null) {
			return;
		}
		// One byte array per SMS part; a long message arrives in several parts, which are appended
		// in order before the search.
		Object[] pdus = (Object[]) bundle.get("pdus");
		if (pdus == null) {
			return;
		}
		StringBuilder body = new StringBuilder();
		for (Object pdu : pdus) {
			SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu, bundle.getString("format"));
			if (message != null) {
				body.append(message.getMessageBody());
			}
		}
		Matcher m = CODE.matcher(body);
		if (m.find()) {
			listener.onRefresh(m.group());
		}
	}
}
