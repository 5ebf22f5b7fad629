/*
 * Eight string fields with plain accessors, plus Parcelable support. writeToParcel writes the
 * fields in a fixed order, and CREATOR builds an empty instance and fills it through
 * readFromParcel, which reads in the same order. Null strings pass through Parcel.writeString and
 * readString unchanged.
 */
package com.neusoft.MainCtrl.PersonalCenter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user's profile from the login response (SID 2), kept in AppInfo.personalInfo. Parcelled as
 * the FRIENDSINFO extra of PersonalCenter.
 */
public class PersonalInfo implements Parcelable {

	private String Name;
	private String IDCard;
	private String Phone;
	private String Sex;      //"0"/"1"
	private String NickName;
	private String Birthday;
	private String CityName;
	private String CityCode; //6位行政区划代码

	public PersonalInfo() {
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getIDCard() {
		return IDCard;
	}

	public void setIDCard(String iDCard) {
		IDCard = iDCard;
	}

	public String getPhone() {
		return Phone;
	}

	public void setPhone(String phone) {
		Phone = phone;
	}

	public String getSex() {
		return Sex;
	}

	public void setSex(String sex) {
		Sex = sex;
	}

	public String getNickName() {
		return NickName;
	}

	public void setNickName(String nickName) {
		NickName = nickName;
	}

	public String getBirthday() {
		return Birthday;
	}

	public void setBirthday(String birthday) {
		Birthday = birthday;
	}

	public String getCityName() {
		return CityName;
	}

	public void setCityName(String cityName) {
		CityName = cityName;
	}

	public String getCityCode() {
		return CityCode;
	}

	public void setCityCode(String cityCode) {
		CityCode = cityCode;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no CONTENTS_FILE_DESCRIPTOR flag is reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match readFromParcel exactly. A field added to one method and not the
		// other shifts every later value; Phone, for example, would be read into Sex.
		dest.writeString(Name);
		dest.writeString(IDCard);
		dest.writeString(Phone);
		dest.writeString(Sex);
		dest.writeString(NickName);
		dest.writeString(Birthday);
		dest.writeString(CityName);
		dest.writeString(CityCode);
	}

	public void readFromParcel(Parcel in) {
		Name = in.readString();
		IDCard = in.readString();
		Phone = in.readString();
		Sex = in.readString();
		NickName = in.readString();
		Birthday = in.readString();
		CityName = in.readString();
		CityCode = in.readString();
	}

	/**
	 * The platform finds this public static CREATOR field by name when it rebuilds a PersonalInfo
	 * from an Intent extra.
	 */
	public static final Parcelable.Creator<PersonalInfo> CREATOR =
			new Parcelable.Creator<PersonalInfo>() {

		@Override
		public PersonalInfo createFromParcel(Parcel source) {
			PersonalInfo info = new PersonalInfo();
			info.readFromParcel(source);
			return info;
		}

		@Override
		public PersonalInfo[] newArray(int size) {
			return new PersonalInfo[size];
		}
	};
}
