package com.neusoft.utils;

public abstract interface NetListener
{
	public abstract void onFinish(byte[] bzBuff,String code,String SID);
	public abstract void onCancel();
	public abstract void onError();

}
