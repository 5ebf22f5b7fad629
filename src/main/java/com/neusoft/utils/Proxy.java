package com.neusoft.utils;

/**
 * Proxy settings
 * 
 */
public class Proxy {
	
	/**
	 * Proxy IP
	 */
	public static final String IP = null;
	
	/**
	 * Proxy port
	 */
	public static final int PORT = 8080;
	
	/**
	 * User name
	 */
	public static final String USER_ID = null;
	
	/**
	 * Password
	 */
	public static final String PASSWORD = null;

	

}
