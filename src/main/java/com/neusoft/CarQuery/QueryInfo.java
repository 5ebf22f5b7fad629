/*
 * Holds one car-status reply as strings, one field for each key of the server's JSON object. Query
 * fills every field from the key of the same name and passes the object to its display method. To
 * clear the screen, Query sets every field to an empty string. The fixed serialVersionUID keeps
 * serialized instances compatible.
 */
package com.neusoft.CarQuery;

import java.io.Serializable;

/**
 * Json数据格式包
 *
 */
public class QueryInfo implements Serializable{
	
	private static final long serialVersionUID = 1L;

	//消息包结构={"Time":"发送时间","Mileage":"总里程数","LF":"左前轮状态","RF":"右前轮状态","LB":"左后轮状态","RB":"右后轮状态","Tire":"胎压状态","OIL":"剩余油量","MaintenanceMileage":"距离保养里程数"}
	private String Time;
	private String Mileage;
	private String LF;
	private String RF;
	private String LB;
	private String RB;
	private String Tire;
	/**
	 * Query divides this value by 100 to set the fuel needle, so it must be a number string.
	 */
	private String OIL;
	private String MaintenanceMileage;
	public String getTime() {
		return Time;
	}
	public void setTime(String time) {
		Time = time;
	}
	public String getMileage() {
		return Mileage;
	}
	public void setMileage(String mileage) {
		Mileage = mileage;
	}
	public String getLF() {
		return LF;
	}
	public void setLF(String lF) {
		LF = lF;
	}
	public String getRF() {
		return RF;
	}
	public void setRF(String rF) {
		RF = rF;
	}
	public String getLB() {
		return LB;
	}
	public void setLB(String lB) {
		LB = lB;
	}
	public String getRB() {
		return RB;
	}
	public void setRB(String rB) {
		RB = rB;
	}
	public String getTire() {
		return Tire;
	}
	public void setTire(String tire) {
		Tire = tire;
	}
	public String getOIL() {
		return OIL;
	}
	public void setOIL(String oIL) {
		OIL = oIL;
	}
	public String getMaintenanceMileage() {
		return MaintenanceMileage;
	}
	public void setMaintenanceMileage(String maintenanceMileage) {
		MaintenanceMileage = maintenanceMileage;
	}
	
}
