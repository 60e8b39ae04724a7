/*
 * Builds and shows a confirmation dialog in one call. The resource-id form resolves each id to
 * text and hands it to the text form.
 */
package com.elvera.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Confirmation dialogs with an OK and a cancel button, given as resource ids or as texts.
 */
public class DialogHelper {

	public static AlertDialog Confirm(Context ctx, int titleId, int msgId, int okTextId,
			DialogInterface.OnClickListener okListener, int cancelTextId,
			DialogInterface.OnClickListener cancelListener) {
		// Each id goes through ctx.getText, so styled string resources keep their styling.
		return Confirm(ctx, ctx.getText(titleId), ctx.getText(msgId), ctx.getText(okTextId),
				okListener, ctx.getText(cancelTextId), cancelListener);
	}

	public static AlertDialog Confirm(Context ctx, CharSequence title, CharSequence msg,
			CharSequence okText, DialogInterface.OnClickListener okListener,
			CharSequence cancelText, DialogInterface.OnClickListener cancelListener) {
		// show() both creates the dialog and displays it, so the returned dialog is already on
		// screen.
		return new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(okText, okListener)
				.setNegativeButton(cancelText, cancelListener)
				.show();
	}
}
