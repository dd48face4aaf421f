package com.Mellador.bit.util;

import android.util.Log;

/**
 * TimerLog
 * 打印时间log
 */

public class TimerLog {
    /**
     * Set when the class is first loaded, so the first logTime reports time since class load.
     */
    private static long currentTime = System.currentTimeMillis();

    /**
     *每次打印log并把当前的时间赋值给currentTime
     * @param Tag
     */
    public static void logTime(String Tag){
        long now = System.currentTimeMillis();
        Log.i("TimerLog",Tag+" cost "+(now-currentTime)+" ms");
        // One shared timestamp serves every tag and caller, so each reading is the time since the
        // previous logTime call from anywhere.
        currentTime = now;
    }
}
