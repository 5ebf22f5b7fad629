/*
 * Holds one parsed diagnosis response: Diagnosis.onFinish fills it from the JSON fields, and
 * toDealResult reads the advice code, time and detail list back for display.
 */
package com.neusoft.CarCtr.Diagnosis;

import java.util.ArrayList;
import java.util.List;

/**
 * 诊断结果类
 * 
 */
public class DiagnosisInfo{
	private String Time;
	private String BrandNumber;
	private String Advice;
	/**
	 * Starts as an empty list, so a response whose Details array is empty still gives ListAdapter
	 * a non-null list.
	 */
	private List<DiagnosisDetails > lstDetails = new ArrayList<DiagnosisDetails >();
	public List<DiagnosisDetails > getLstDetails() {
		return lstDetails;
	}
	public void setLstDetails(List<DiagnosisDetails > lstDetails) {
		this.lstDetails = lstDetails;
	}
	public String getTime() {
		return Time;
	}
	public void setTime(String time) {
		Time = time;
	}
	public String getBrandNumber() {
		return BrandNumber;
	}
	public void setBrandNumber(String brandNumber) {
		BrandNumber = brandNumber;
	}
	public String getAdvice() {
		return Advice;
	}
	public void setAdvice(String advice) {
		Advice = advice;
	}
	
	
}
