/*
 * Plain holder of three strings with getters and setters and no checks; each field stays null
 * until its setter runs, so readers must allow for null.
 */
package com.neusoft.CarCtr.Diagnosis;

/**
 * One fault line of a remote diagnosis (SID 18 Details).
 */
public class DiagnosisDetails {

	private String Key;
	private String Part;
	private String Value;

	public String getKey() {
		return Key;
	}

	public void setKey(String key) {
		Key = key;
	}

	public String getPart() {
		return Part;
	}

	public void setPart(String part) {
		Part = part;
	}

	public String getValue() {
		return Value;
	}

	public void setValue(String value) {
		Value = value;
	}
}
