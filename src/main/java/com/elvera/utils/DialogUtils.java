package com.elvera.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * The "please wait" dialog shown while a request is running.
 */
public class DialogUtils {

	public static Dialog buildLoadingDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage("正在加载，请稍候...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		return dialog;
	}
}
