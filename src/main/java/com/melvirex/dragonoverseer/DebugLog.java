/*
 * Writes verbose log entries only while StartScreen.wasPaused is true; a null tag or message is
 * logged as the text "null".
 */
package com.melvirex.dragonoverseer;

import android.util.Log;

public class DebugLog {

    public static void logVerbose(String tag, String msg) {
        if(StartScreen.wasPaused){
            Log.v(String.valueOf(tag), String.valueOf(msg));
        }
    }
}
