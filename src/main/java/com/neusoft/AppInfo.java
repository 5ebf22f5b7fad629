/*
 * Static state and helpers shared by every screen through public static fields. The selected car
 * is the VIN saved under "baicsim" in the private preferences file "data", looked up in
 * lstCarInfos. So getType gives "" and vinIsSendtoCar gives false until that list holds a car with
 * the same Vin. IDCardValidate returns "" or the first rule broken, checked in the order length,
 * digits, birthday, check character.
 */
package com.neusoft;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.neusoft.Login.CarInfo;
import com.neusoft.MainCtrl.PersonalCenter.PersonalInfo;

/**
 * Application-wide state: the service address, the session, the logged-in user and cars, the
 * last GPS position, the broadcast actions and the small helpers the screens share.
 */
public class AppInfo {

	/** The car service. The system property neusoft.url_service points it elsewhere. */
	public static String url_service = System.getProperty("neusoft.url_service",
			"http://127.0.0.1:8080/service");
	public static String terminal_code = "";
	public static String security_key = "";
	public static String imei;
	public static String imsi;
	public static PersonalInfo personalInfo = new PersonalInfo();
	/**
	 * Shared mutable list; selectedCar reads it on every call, so a change shows at once without
	 * any refresh.
	 */
	public static List<CarInfo> lstCarInfos = new ArrayList<CarInfo>();
	public static double LON;
	public static double LAT;
	public static int NUM;

	public static final String ACTION_UPTE_CAR_NAME = "com.neusoft.action.UPTE_CAR_NAME";
	public static final String ACTION_QUERY_CONTENT = "com.neusoft.action.QUERY_CONTENT";
	public static final String ACTION_NEWS_CONTENT = "com.neusoft.action.NEWS_CONTENT";
	public static final String ACTION_NEWS_TIP = "com.neusoft.action.NEWS_TIP";
	public static final String ACTION_CHANGE_SENDTOCAR_STATE = "com.neusoft.action.CHANGE_SENDTOCAR_STATE";
	/**
	 * The platform action for an arriving SMS, whose extras carry the "pdus" that SmsRecevier
	 * reads.
	 */
	public static final String ACTION_MSM = "android.provider.Telephony.SMS_RECEIVED";

	private static final int[] ID_WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final String ID_CHECK_CODES = "10X98765432";

	public static Bitmap readBitMap(Context context, int resId) {
		InputStream is = context.getResources().openRawResource(resId);
		return BitmapFactory.decodeStream(is);
	}

	/** True when the activity of that class is the one in front (see BaseActivity.onResume). */
	public static boolean isTopActivity(Context context, String className) {
		return className != null && className.equals(BaseActivity.resumedActivity);
	}

	public static void gc() {
		System.gc();
	}

	/** The VIN of the selected car, "" when none is saved. */
	public static String getSim(Context context) {
		return context.getSharedPreferences("data", Context.MODE_PRIVATE).getString("baicsim", "");
	}

	/** The CarType of the selected car, "" when it is not one of the user's cars. */
	public static String getType(Context context) {
		CarInfo car = selectedCar(context);
		return car == null || car.getCarType() == null ? "" : car.getCarType();
	}

	/** A position can be sent to the car only when the selected car is one of the user's. */
	public static boolean vinIsSendtoCar(Context context) {
		return selectedCar(context) != null;
	}

	private static CarInfo selectedCar(Context context) {
		String vin = getSim(context);
		for (CarInfo car : lstCarInfos) {
			// An empty saved VIN never matches, not even a car whose Vin is also empty; the first
			// car with an equal Vin wins.
			if (vin.length() > 0 && vin.equals(car.getVin())) {
				return car;
			}
		}
		return null;
	}

	public static boolean isMobileNumber(String mobiles) {
		// matches needs the whole string to fit: 11 digits, a leading 1 and a second digit from 3
		// to 9. So "13800000001" passes and "12800000001" fails.
		return mobiles != null && mobiles.matches("1[3-9]\\d{9}");
	}

	/**
	 * Checks a 15- or 18-digit ID card number: "" when valid, else the reason.
	 */
	public static String IDCardValidate(String IDStr) throws ParseException {
		// A null IDStr throws NullPointerException here.
		if (IDStr.length() != 15 && IDStr.length() != 18) {
			return "身份证号码长度应该为15位或18位。";
		}
		// A 15-digit number gets "19" inserted before its birthday, so both forms give 17
		// characters with an 8-digit date at 6..13; "110105491231002" becomes "11010519491231002".
		// The 18th character stays out of the digit test, so it may be X.
		String ai = IDStr.length() == 18 ? IDStr.substring(0, 17)
				: IDStr.substring(0, 6) + "19" + IDStr.substring(6, 15);
		if (!ai.matches("\\d+")) {
			return "身份证15位号码都应为数字 ; 18位号码除最后一位外，都应为数字。";
		}
		String birthday = ai.substring(6, 14);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		// Non-lenient parsing rejects a date such as 19490230 instead of rolling it into March.
		format.setLenient(false);
		Date date;
		try {
			date = format.parse(birthday);
		} catch (ParseException e) {
			return "身份证生日无效。";
		}
		if (date.after(new Date()) || Integer.parseInt(birthday.substring(0, 4)) < 1900) {
			return "身份证生日不在有效范围。";
		}
		if (IDStr.length() == 18) {
			int sum = 0;
			for (int i = 0; i < 17; i++) {
				sum += (ai.charAt(i) - '0') * ID_WEIGHTS[i];
			}
			// Example: for "11010519491231002X" the weighted sum is 167, and 167 % 11 = 2.
			// charAt(2) is 'X', which matches; toUpperCase lets a lower-case x pass too.
			char check = ID_CHECK_CODES.charAt(sum % 11);
			if (Character.toUpperCase(IDStr.charAt(17)) != check) {
				return "身份证无效，不是合法的身份证号码";
			}
		}
		return "";
	}
}
