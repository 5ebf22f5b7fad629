/*
 * Plain holder of four strings, set one by one. Nothing here checks State against its three
 * values, and Time stays text, so ordering rows by time means parsing it first.
 */
package com.neusoft.CarCtr.RecentOperation;

/**
 * One recent remote operation (SID 21). State is "成功", "失败" or "超时".
 */
public class RecentOperationDetails {

	private String ID;
	private String Name;
	private String State;
	private String Time;

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getState() {
		return State;
	}

	public void setState(String state) {
		State = state;
	}

	public String getTime() {
		return Time;
	}

	public void setTime(String time) {
		Time = time;
	}
}
