/*
 * App-wide constants: animation tags, the server address and interface path, channel and version
 * strings, the private files directory that Global persists to, and the shared log tag.
 */
package com.weldenia.util;

import java.io.File;

public class Contants {
	public static  final int START_ANIMATION_TAG = 0xbe;
	public static  final int BACK_ANIMATION_TAG = 0xbf;
	public static  final int TOUCH_BACK_ANIMATION_TAG = 0xc0;
	public static final String SERVER_DOMAIN = "http://www.magazine.example";
	/**
	 * Resolved once at class initialisation by appending the interface path to SERVER_DOMAIN.
	 */
	public static final String SERVER_BASEURL = SERVER_DOMAIN+"/iphone/iphone_interface.php";
	public static final String ChannelCode  = "360market";
	public static final String VersionCode  = "1.2";
	
	/**
	 * This builds /data/data/com.weldenia.gq/files/ with a trailing separator, so file names are
	 * appended directly.
	 */
	public static final String OBJECT_URL = File.separator+"data"+File.separator+"data"+File.separator+"com.weldenia.gq"+File.separator+"files"+File.separator;

	/**
	 *  手机网络异常提示
	 */
	public static final String CONNECT_ERROR = "gq.connectError";
	
	/**
	 * The view classes log under this same literal tag.
	 */
	public static final String TAG = "gqTAG";

}
