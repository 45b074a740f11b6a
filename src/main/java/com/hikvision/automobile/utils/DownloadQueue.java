/*
 * Holds one static, unsynchronized map from String keys to Integer values.
 */
package com.hikvision.automobile.utils;

import java.util.HashMap;

public class DownloadQueue {
  public static HashMap<String, Integer> isDownloading = new HashMap<String, Integer>();
	
}
