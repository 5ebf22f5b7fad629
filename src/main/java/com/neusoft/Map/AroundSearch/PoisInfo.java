/*
 * Plain holder filled through setters, one per field; every string is null until set. Lon, Lat and
 * Distance are never converted here, so a caller needing numbers must parse them and handle null
 * or malformed text.
 */
package com.neusoft.Map.AroundSearch;

/**
 * A place from the keyword (SID 16) or nearby (SID 17) search, or a favourite (SID 14). Lon and
 * Lat are kept as the strings the server sent. isCheck marks a favourite chosen for deletion.
 */
public class PoisInfo {

	private String POIID;
	private String Name;
	private String Lon;
	private String Lat;
	private String Province;
	private String City;
	private String District;
	private String Address;
	private String Tel;
	private String Distance;
	private String CollectionID;
	private String Time;
	/**
	 * A primitive boolean, so a new place starts unchecked; nothing here resets it, so a reused
	 * object keeps its tick.
	 */
	private boolean isCheck;

	public String getPOIID() {
		return POIID;
	}

	public void setPOIID(String pOIID) {
		POIID = pOIID;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getLon() {
		return Lon;
	}

	public void setLon(String lon) {
		Lon = lon;
	}

	public String getLat() {
		return Lat;
	}

	public void setLat(String lat) {
		Lat = lat;
	}

	public String getProvince() {
		return Province;
	}

	public void setProvince(String province) {
		Province = province;
	}

	public String getCity() {
		return City;
	}

	public void setCity(String city) {
		City = city;
	}

	public String getDistrict() {
		return District;
	}

	public void setDistrict(String district) {
		District = district;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}

	public String getTel() {
		return Tel;
	}

	public void setTel(String tel) {
		Tel = tel;
	}

	public String getDistance() {
		return Distance;
	}

	public void setDistance(String distance) {
		Distance = distance;
	}

	public String getCollectionID() {
		return CollectionID;
	}

	public void setCollectionID(String collectionID) {
		CollectionID = collectionID;
	}

	public void setTime(String time) {
		Time = time;
	}

	public boolean isCheck() {
		return isCheck;
	}

	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}
}
