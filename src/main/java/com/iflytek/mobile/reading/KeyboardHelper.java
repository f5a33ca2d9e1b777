package com.iflytek.mobile.reading;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Called by the disabledKeyboard method on the doxent/battery channel. Hides the soft keyboard of
 * the activity's window and keeps it hidden.
 */
public class KeyboardHelper {
    public static void disableKeyboard(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(decor.getWindowToken(), 0);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
