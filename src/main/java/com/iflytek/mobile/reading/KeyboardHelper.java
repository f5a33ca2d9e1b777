package com.iflytek.mobile.reading;

/**
 * Called by the disabledKeyboard method on the doxent/battery channel.
 */
public class KeyboardHelper {
    public static void disableKeyboard() {
    }
}
