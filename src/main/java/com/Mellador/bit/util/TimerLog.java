/*
 * Logs, under tag "TimerLog", the milliseconds since the previous logTime call, or since the class
 * was loaded for the first call.
 */
package com.Mellador.bit.util;

import android.util.Log;

/**
 * TimerLog
 * 打印时间log
 */

public class TimerLog {
    private static long lastLogTime = System.currentTimeMillis();

    /**
     *每次打印log并把当前的时间赋值给lastLogTime
     * @param label
     */
    public static void logTime(String label){
        long now = System.currentTimeMillis();
        Log.i("TimerLog",label+" cost "+(now-lastLogTime)+" ms");
        lastLogTime = now;
    }
}
