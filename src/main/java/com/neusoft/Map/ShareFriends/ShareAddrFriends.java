/*
 * Lists the phone's contacts as tappable rows and sends a place description and reason by SMS to
 * the checked contacts. onCreate loads every phone entry through getPhoneContacts and binds
 * ListAdapter, whose row clicks flip each entry's checked flag. The send button joins the checked
 * numbers into addrNum, then showExitGameAlert shows either a warning or a confirmation. Only the
 * confirmed "send" dialog opens the system SMS screen and closes this activity. lstContactInfos
 * and addrNum are shared by the adapter, the send button and the dialog.
 */
package com.neusoft.Map.ShareFriends;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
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
import com.neusoft.GB2Alpha;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 描述:通讯录
 */
public class ShareAddrFriends extends BaseActivity {
	private Context ctx;
	private LinearLayout lay00;
	private TextView txttitle;
	private ListAdapter listAdapter;
	/**
	 * Request code passed to startActivityForResult when the SMS screen is opened.
	 */
	public final int ACTIVITY_ADDRFRIENDS = 9;

	/**
	 * Holds one entry per phone row that has a non-empty number. Row clicks change the checked
	 * flag on these entries, and the send button reads those flags.
	 */
	private List<FriendsInfo> lstContactInfos = new ArrayList<FriendsInfo>();
	private ListView listView = null;

	PinyinComparator pinyinComparator;/* 拼音比较器 */
	private String strAddr = null;
	private String strReason = null;
	/**
	 * Semicolon-separated recipient numbers, built by the send button and read by the dialog's OK
	 * handler.
	 */
	private String addrNum = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends);

		ctx = this;
		lay00 = (LinearLayout) findViewById(R.id.lay00);
		Bitmap bm = AppInfo.readBitMap(ctx, R.drawable.pic_bg);
		BitmapDrawable bg = new BitmapDrawable(bm);
		lay00.setBackgroundDrawable(bg);

		txttitle = (TextView) findViewById(R.id.txttitle);
		txttitle.setText("通讯录");

		lstContactInfos.clear();
		// getPhoneContacts returns a new list, already sorted, that replaces the field.
		lstContactInfos = getPhoneContacts();// 获取联系人信息

		Intent oIntent = getIntent();
		// These two extras become the two lines of the SMS body, joined by a newline.
		strAddr = oIntent.getStringExtra("Description");
		strReason = oIntent.getStringExtra("Reason");
		listView = (ListView) findViewById(R.id.listView1);
		if (listAdapter == null) {
			listAdapter = new ListAdapter();
			listView.setAdapter(listAdapter);
		}

		final Button btBack = (Button) findViewById(R.id.btBack);
		Button btSend = (Button) findViewById(R.id.btSend);
		btSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset on every press so numbers from an earlier press are not appended again.
				addrNum = "";
				if (lstContactInfos.size() > 0) {
					for (FriendsInfo addr : lstContactInfos) {
						if (addr != null && addr.getIsChecked() != null
								&& addr.getIsChecked()) {
							// Example: checked numbers 111 and 222 build "111;222;" here, and the
							// trailing separator is cut below.
							addrNum = addrNum + addr.getMobile() + ";";
						}

					}
				} else {
					// Warnings pass isShow false, so the dialog shows only its OK button.
					showExitGameAlert("您沒有通讯录好友进行分享!", false, "");
					return;
				}

				if (TextUtils.isEmpty(addrNum)) {
					showExitGameAlert("请勾选通讯录好友进行分享!", false, "");
					return;
				} else {
					// Drops the last ";". The string is non-empty at this point because isEmpty
					// was checked just above.
					addrNum = addrNum.substring(0, addrNum.length() - 1);
				}

				// The "send" type makes the OK button launch SMS, and isShow true also shows
				// Cancel.
				showExitGameAlert("是否确认发送？", true, "send");

			}
		});
		btBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/* List适配器 */
	class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (lstContactInfos != null) {
				return lstContactInfos.size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the FriendsInfo at that position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final int p = position;
			LinearLayout linearLayout;
			// Rows are recycled, so every child view is looked up again and its content reset on
			// each bind.
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.friends_item, null);
				linearLayout = (LinearLayout) convertView;
			} else {
				linearLayout = (LinearLayout) convertView;
			}

			ImageView image = (ImageView) linearLayout.findViewById(R.id.imge);
			TextView txtName = (TextView) linearLayout
					.findViewById(R.id.txtname);
			TextView txtNum = (TextView) linearLayout
					.findViewById(R.id.txtnum);
			ImageView checkBox = (ImageView) linearLayout
					.findViewById(R.id.btcheck);

			// 设置好友昵称文字颜色
			SpannableString msp = new SpannableString(
					lstContactInfos.get(position).getNickName());
			msp.setSpan(
					new ForegroundColorSpan(Color.rgb(13, 206, 231)),
					0,
					lstContactInfos.get(position).getNickName().length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			txtName.setText(msp);
			// 设置好友号码
			txtNum.setText(lstContactInfos.get(position).getMobile());
			// 设置好友头像
			if (lstContactInfos.get(position).getBitmap() != null)
				image.setImageBitmap(lstContactInfos.get(position).getBitmap());

			// 判断checkbox是否被勾选
			if (lstContactInfos.get(p).getIsChecked() != null
					&& lstContactInfos.get(p).getIsChecked()) {
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setBackgroundResource(R.drawable.btn_xuanzhong_sel);
			} else {
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setBackgroundResource(R.drawable.btn_xuanzhong);
			}

			// The listener is set again on every bind so that it captures this row's current
			// position, which matters because the view is reused.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Toggles the flag, so null or false becomes true. notifyDataSetChanged then
					// redraws the rows so the icon matches the flag.
					if (lstContactInfos.get(p).getIsChecked() != null
							&& lstContactInfos.get(p).getIsChecked()) {
						lstContactInfos.get(p).setIsChecked(false);
					} else {
						lstContactInfos.get(p).setIsChecked(true);
					}

					listAdapter.notifyDataSetChanged();
				}
			});

			return convertView;
		}

	}

	/**
	 * Queries Phone data rows, which hold one row per phone number, so a contact with two numbers
	 * appears twice.
	 */
	private ArrayList<FriendsInfo> getPhoneContacts() {
		ContentResolver resolver = getContentResolver();
		ArrayList<FriendsInfo> list = new ArrayList<FriendsInfo>();
		// 查询的列:名称、号码、头像ID、联系人ID
		String column[] = { Phone.DISPLAY_NAME, Phone.NUMBER,
				Phone.PHOTO_ID, Phone.CONTACT_ID };
		Cursor phoneCursor = resolver
				.query(Phone.CONTENT_URI, column, null, null, null);
		Bitmap photo_default = BitmapFactory.decodeResource(this
				.getResources(), R.drawable.pic_men);

		// 通过移动游标实现联系人信息的读取
		while (phoneCursor.moveToNext()) {

			FriendsInfo pc = new FriendsInfo();

			String phoneName = phoneCursor.getString(phoneCursor
					.getColumnIndex(Phone.DISPLAY_NAME));
			String phoneNumber = phoneCursor.getString(phoneCursor
					.getColumnIndex(Phone.NUMBER));

			// Entries without a number are skipped and never added to the list.
			if (TextUtils.isEmpty(phoneNumber)) {
				continue;
			}

			Bitmap photo = null;
			long photoid = phoneCursor.getLong(phoneCursor
					.getColumnIndex(Phone.PHOTO_ID));

			long contactId = phoneCursor.getLong(phoneCursor
					.getColumnIndex(Phone.CONTACT_ID));

			// 有头像时读取联系人头像，否则使用默认头像
			if (photoid > 0) {

				Uri uri1 = ContentUris.withAppendedId(Contacts.CONTENT_URI,
						contactId);
				InputStream input1 = Contacts.openContactPhotoInputStream(
						resolver, uri1);
				photo = BitmapFactory.decodeStream(input1);
			} else {
				// Every contact without a photo shares this single decoded default bitmap.
				photo = photo_default;
			}

			pc.setNickName(phoneName);
			pc.setMobile(phoneNumber);

			// The first-letter spelling of the name is stored for the comparator to sort on.
			pc.setSortLetters(GB2Alpha.getFirstSpell(phoneName));
			pc.setBitmap(photo);
			list.add(pc);
		}
		phoneCursor.close();

		pinyinComparator = new PinyinComparator();

		// 根据sortLetters属性对联系人列表进行排序
		Collections.sort(list, pinyinComparator);

		return list;
	}

	/* 提示dialog */
	private void showExitGameAlert(String msg, boolean isShow,
			final String type) {
		// The dialog is built only when AppInfo.isTopActivity reports this activity on top.
		// Otherwise the message is not shown.
		if (AppInfo.isTopActivity(ctx, getClass().getName())) {
			final AlertDialog dlg = new AlertDialog.Builder(this).create();
			// The dialog is shown before its window content is replaced with the custom layout.
			dlg.show();
			dlg.setCancelable(false);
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
					// Only the "send" type launches SMS. Every other type just closes the dialog.
					if ("send".equals(type)) {
						Intent it = new Intent(Intent.ACTION_VIEW);
						// 向SMS发送信息的Intent中添加额外信息
						it.putExtra("sms_body", strAddr + "\n" + strReason);
						// 向SMS发送信息的Intent中添加收件人号码
						it.putExtra("address", addrNum);

						// 设置intent的数据类型
						it.setType("vnd.android-dir/mms-sms");
						startActivityForResult(it, ACTIVITY_ADDRFRIENDS);
						// 点击操作结束后，退出当前界面
						finish();
						dlg.dismiss();
					} else {
						dlg.dismiss();
					}
				}
			});

			Button cancel = (Button) window.findViewById(R.id.btCancel);
			// Because the dialog is not cancelable, hiding Cancel leaves OK as the only way to
			// close a warning.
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppInfo.gc();
	}

}
