/*
 * Loads parallel resource arrays of integer error codes and reasons, then maps a code to its index
 * and an index to its reason.
 */
package com.hikvision.automobile.utils;

import android.content.Context;

import com.hikvision.automobile.R;

public class ErrorInfo {
	private int[] error_code_list;
	private CharSequence[] error_reason_list;

	public ErrorInfo(Context context) {
		error_code_list = context.getResources().getIntArray(
				R.array.error_code_list);
		error_reason_list = context.getResources().getStringArray(
				R.array.error_reason_list);
	}

	/**
	 * Returns 0 when the code is absent, the same as a match at index 0.
	 */
	public int getErrorPositon(int error_code) {
		int position = 0;
		for (int i = 0; i < error_code_list.length; i++) {
			int code = error_code_list[i];
			if (error_code == code) {
				position = i;
				break;
			}
		}
		return position;
	}

	public String getErrorReason(int position) {
		return (String) error_reason_list[position];
	}
}
