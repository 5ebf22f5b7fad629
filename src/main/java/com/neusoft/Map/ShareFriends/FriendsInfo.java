/*
 * Plain accessors plus Parcelable support. writeToParcel writes six strings and then isChecked,
 * and CREATOR fills a new instance through readFromParcel in the same order. After unparcelling,
 * getBitmap returns null until setBitmap is called again.
 */
package com.neusoft.Map.ShareFriends;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A friend (SID 7), a user found by nickname (SID 22) or a phone contact. isChecked stays null
 * until a row is ticked. The photo is not parcelled.
 */
public class FriendsInfo implements Parcelable {

	private String FriendID;
	private String NickName;
	private String RealName;
	private String Mobile;
	private String Sex;
	private String SortLetters; //通讯录排序字母
	/**
	 * A Boolean with three states; unboxing the null default throws NullPointerException, so test
	 * it with Boolean.TRUE.equals.
	 */
	private Boolean isChecked;  //是否勾选
	private Bitmap bitmap;      //联系人头像

	public FriendsInfo() {
	}

	public String getFriendID() {
		return FriendID;
	}

	public void setFriendID(String friendID) {
		FriendID = friendID;
	}

	public String getNickName() {
		return NickName;
	}

	public void setNickName(String nickName) {
		NickName = nickName;
	}

	public void setRealName(String realName) {
		RealName = realName;
	}

	public String getMobile() {
		return Mobile;
	}

	public void setMobile(String mobile) {
		Mobile = mobile;
	}

	public String getSex() {
		return Sex;
	}

	public void setSex(String sex) {
		Sex = sex;
	}

	public String getSortLetters() {
		return SortLetters;
	}

	public void setSortLetters(String sortLetters) {
		SortLetters = sortLetters;
	}

	public Boolean getIsChecked() {
		return isChecked;
	}

	public void setIsChecked(Boolean isChecked) {
		this.isChecked = isChecked;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match readFromParcel; one field out of step misreads every field after
		// it.
		dest.writeString(FriendID);
		dest.writeString(NickName);
		dest.writeString(RealName);
		dest.writeString(Mobile);
		dest.writeString(Sex);
		dest.writeString(SortLetters);
		// writeValue stores a type tag with the value, which lets a null Boolean survive the trip
		// where writeInt could not.
		dest.writeValue(isChecked);
	}

	public void readFromParcel(Parcel in) {
		FriendID = in.readString();
		NickName = in.readString();
		RealName = in.readString();
		Mobile = in.readString();
		Sex = in.readString();
		SortLetters = in.readString();
		// readValue returns null for a written null, so all three states come back unchanged.
		isChecked = (Boolean) in.readValue(Boolean.class.getClassLoader());
	}

	public static final Parcelable.Creator<FriendsInfo> CREATOR =
			new Parcelable.Creator<FriendsInfo>() {

		@Override
		public FriendsInfo createFromParcel(Parcel source) {
			FriendsInfo info = new FriendsInfo();
			info.readFromParcel(source);
			return info;
		}

		@Override
		public FriendsInfo[] newArray(int size) {
			return new FriendsInfo[size];
		}
	};
}
