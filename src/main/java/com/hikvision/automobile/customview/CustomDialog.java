package com.hikvision.automobile.customview;

import android.app.Dialog;
import android.content.Context;

/**
 * The app's dialog: a plain Dialog with the given theme (R.style.dialog, R.style.progress_dialog);
 * the caller sets its content view.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
