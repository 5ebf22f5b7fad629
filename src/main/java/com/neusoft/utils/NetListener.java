/*
 * Receives results of an asynchronous NetGet request on the UI thread.
 */
package com.neusoft.utils;

public interface NetListener
{
	/**
	 * bzBuff is never null here; code and SID hold the header strings from the response.
	 */
	public void onFinish(byte[] bzBuff,String code,String SID);
	public void onCancel();
	public void onError();

}
