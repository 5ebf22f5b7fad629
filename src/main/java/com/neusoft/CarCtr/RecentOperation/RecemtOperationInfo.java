/*
 * Holds a total string and a list of RecentOperationDetails rows, exposed only through plain
 * getters and setters.
 */
package com.neusoft.CarCtr.RecentOperation;

import java.util.ArrayList;
import java.util.List;

public class RecemtOperationInfo {
	private String Sum;
	/**
	 * Starts as an empty list, so getLstDetails returns a non-null list until setLstDetails
	 * replaces it.
	 */
	private List<RecentOperationDetails> lstDetails = new ArrayList<RecentOperationDetails>();
	public RecemtOperationInfo() {
		super();
	}
	public String getSum() {
		return Sum;
	}
	public void setSum(String sum) {
		Sum = sum;
	}
	public List<RecentOperationDetails> getLstDetails() {
		return lstDetails;
	}
	public void setLstDetails(List<RecentOperationDetails> lstDetails) {
		this.lstDetails = lstDetails;
	}
	
}
