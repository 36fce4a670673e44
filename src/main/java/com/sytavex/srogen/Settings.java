/*
 * Holds the host prefix that FragmentWeb puts before request paths starting with "/"; setHost
 * changes it for all later requests.
 */
package com.sytavex.srogen;

public class Settings {

	static String _hostName = "http://www.app-host.example/mobile";
	
	public Settings(){
	
	}
	
	
	public static void setHost(String h){
		
		_hostName = h;
	
	}
	
	
	public static String getHost()
	{
	
		return _hostName;
	
	}
}
