/*
 * Builds short ASCII control frames of the form "CMD|<code>|<fields>|$" and sends each one over
 * BLE as a one-entry batch from Command.Builder, with delayTime (20) as the second argument of
 * every addCommand call. Nearly every method returns at once when ifUseBluetooth is false. Frame
 * code 01 carries drive and stop, 02 servo angles, 08 light colour, and 0B both avoidance and the
 * buzzer number. sendRgbCmd is the only method that goes through the shared throttler in
 * RgbCommandSender. Every other method sends on the calling thread straight away.
 */
package com.Mellador.bit.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.Mellador.bit.connect.BLEManager;
import com.Mellador.bit.connect.Command;

/**
 * 控制指令发送类
 */

public class SendCommand {
    //控制指令发送延迟时间
    public static  final int delayTime = 20;
    /**
     * Log tag used only by sendCmdServo_qdee; the other methods log under their own literal tags.
     */
    public static String TAG = "info";

    /**
     * Holder class: the Handler and throttler are created on the first sendRgbCmd call that passes
     * its guard, and all later RGB sends share that one throttler.
     */
    private static class RgbCommandSender {
        private static final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * The throttler is given 100 and a Scheduler that ties it to the uptime clock and the
         * main-thread Handler, so any work it defers runs on the main thread.
         */
        private static final CommandThrottler throttler = new CommandThrottler(100, new CommandThrottler.Scheduler() {
            @Override
            public long now() {
                // uptimeMillis is monotonic and is not changed by wall-clock adjustments, so time
                // differences taken from it cannot go negative.
                return SystemClock.uptimeMillis();
            }

            @Override
            public void postDelayed(Runnable runnable, long delayMs) {
                // Posting to a main-looper Handler means the sender's Runnable runs on the UI
                // thread, whatever thread called sendRgbCmd.
                handler.postDelayed(runnable, delayMs);
            }

            @Override
            public void removeCallbacks(Runnable runnable) {
                handler.removeCallbacks(runnable);
            }
        });
    }

    /**
     * RGB灯板指令
     * @param ifUseBluetooth
     * @param mBleManager
     * @param colorNum
     */
    public static void sendRgbCmd(boolean ifUseBluetooth, final BLEManager mBleManager, final int colorNum) {
        // A disabled flag, a null manager or a dropped link discards the colour before it ever
        // reaches the throttler.
        if (!ifUseBluetooth || mBleManager == null || !mBleManager.isConnected()) {
            return;
        }
        // Only the Runnable is handed over; the throttler decides when, or whether, it runs.
        RgbCommandSender.throttler.send(() -> {
            // Checked again because the Runnable may run later through postDelayed, by which time
            // the link can be gone.
            if (!mBleManager.isConnected()) {
                return;
            }
            // Decimal padding to at least two digits: colorNum 5 gives "CMD|08|05|$", and 12 gives
            // "CMD|08|12|$".
            String cmdStr = "CMD|08|" + String.format("%02d", colorNum);
            cmdStr = cmdStr + "|$";
            Command.Builder builder = new Command.Builder();
            builder.addCommand(cmdStr, delayTime);
            mBleManager.send(builder.createCommands());
        });
    }
    /**
     * 避障开启智能/关闭
     * @param ifUseBluetooth
     * @param mBleManager
     * @param isOn
     */
    public static void sendAvoidCmd(boolean ifUseBluetooth, BLEManager mBleManager, boolean isOn) {
        // Unlike sendRgbCmd there is no null or connection check; isOn true gives "CMD|0B|01|$"
        // and false gives "CMD|0B|00|$".
        if (ifUseBluetooth) {
            int hd = isOn? 1: 0;
            String cmdStr = "CMD|0B|" + String.format("%02d", hd);
            cmdStr = cmdStr + "|$";
            Log.i("tellavan123", cmdStr);
            Command.Builder builder = new Command.Builder();
            builder.addCommand(cmdStr, delayTime);
            mBleManager.send(builder.createCommands());
        }
    }

    public static void sendDiCmd(boolean ifUseBluetooth, BLEManager mBleManager, boolean isOn) {
        if (ifUseBluetooth) {
            int hd = isOn ? 1 : 0;
            // Same layout as sendAvoidCmd under code 09: isOn true gives "CMD|09|01|$".
            String cmdStr = "CMD|09|" + String.format("%02d", hd);
            cmdStr = cmdStr + "|$";
            Command.Builder builder = new Command.Builder();
            builder.addCommand(cmdStr, delayTime);
            mBleManager.send(builder.createCommands());
        }
    }

    public static void sendCheckCmd(boolean ifUseBluetooth, BLEManager mBleManager, int cmdCode) {
        if (ifUseBluetooth) {
            // The command code is padded decimal, not hex, so cmdCode 3 gives "CMD|03|00|$" and 11
            // gives "CMD|11|00|$".
            String str= "CMD|" + String.format("%02d", cmdCode) ;
            str =  str + "|00|$";
            Command.Builder builder = new Command.Builder();
            builder.addCommand(str, delayTime);
            mBleManager.send(builder.createCommands());
        }
    }


    /**
     *
     * 发送舵机角度指令
     * @param ifUseBluetooth
     * @param mBleManager
     * @param servoNum
     * @param angle
     */
    public static void sendServoAngleCmd(boolean ifUseBluetooth, BLEManager mBleManager, int servoNum, int angle) {
        if (ifUseBluetooth) {
            Log.d("HH_舵机","id : = " + servoNum);
            Log.d("HH_舵机","id : = " + angle);
            // The servo id is padded decimal, while the angle goes through algorismToHEXString
            // with width 2. Only the fixed last field "0032" sets this apart from
            // sendDeviceServoAngleResetCmd, which sends "01F4".
            String cmdStr = "CMD|02|"+String.format("%02d", servoNum);
            cmdStr = cmdStr + "|";
            cmdStr = cmdStr + HexConverter.algorismToHEXString(angle, 2);
            cmdStr = cmdStr + "|";
            cmdStr = cmdStr + "0032";
            cmdStr = cmdStr + "|$";
            Log.d("HH_舵机",cmdStr);
            Command.Builder builder = new Command.Builder();
            builder.addCommand(cmdStr, delayTime);
            mBleManager.send(builder.createCommands());
        }
    }

    /**
     * Same frame as sendServoAngleCmd, but the last field is fixed at "01F4" instead of "0032".
     */
    public static void sendDeviceServoAngleResetCmd(boolean ifUseBluetooth, BLEManager mBleManager, int servoNum, int angle) {
        if (ifUseBluetooth) {
            String cmdStr = "CMD|02|" + String.format("%02d", servoNum);
            cmdStr = cmdStr + "|";
            cmdStr = cmdStr + HexConverter.algorismToHEXString(angle, 2);
            cmdStr = cmdStr + "|";
            cmdStr = cmdStr + "01F4";
            cmdStr = cmdStr + "|$";
            Log.d("HH_舵机2", cmdStr);
            Command.Builder builder = new Command.Builder();
            builder.addCommand(cmdStr, delayTime);
            mBleManager.send(builder.createCommands());
        }
    }

    /**
     * The angle field is fixed at "5A". sendQdeeServoAngleResetCmd is the same frame with "78".
     */
    public static void sendServoAngleResetCmd(boolean ifUseBluetooth, BLEManager mBleManager, int servoNum) {
        if (ifUseBluetooth) {
            String cmdStr = "CMD|02|" + String.format("%02d", servoNum);
            // For servoNum 3 this yields "CMD|02|03|5A|01F4|$".
            cmdStr = cmdStr + "|5A|01F4|$";
            Log.d("HH_舵机2", cmdStr);
            Command.Builder builder = new Command.Builder();
            builder.addCommand(cmdStr, delayTime);
            mBleManager.send(builder.createCommands());
        }
    }


    //齐迪尔复位舵机
    public static void sendQdeeServoAngleResetCmd(boolean ifUseBluetooth, BLEManager mBleManager, int servoNum) {
        if (ifUseBluetooth) {
            String cmdStr = "CMD|02|"+String.format("%02d", servoNum);
            cmdStr = cmdStr + "|78|01F4|$";
            Log.d("HH_舵机2",cmdStr);
            Command.Builder builder = new Command.Builder();
            builder.addCommand(cmdStr, delayTime);
            mBleManager.send(builder.createCommands());
        }
    }

    /**
     * 摇杆控制小车发送指令
     * @param ifUseBluetooth
     * @param mBleManager
     * @param direction
     * @param percent
     */
    public static void sendHandShakeDirection(boolean ifUseBluetooth, BLEManager mBleManager, int direction, int percent) {
        if (ifUseBluetooth) {
            String cmdStr = "CMD|01|";
            // Both values pass through the one-argument converter, unlike the servo methods, which
            // pass width 2.
            cmdStr = cmdStr + HexConverter.algorismToHEXString(direction) + "|";
            cmdStr = cmdStr + HexConverter.algorismToHEXString(percent) + "|$";
            Command.Builder builder = new Command.Builder();
            builder.addCommand(cmdStr, delayTime);
            mBleManager.send(builder.createCommands());
        }
    }

    public static void sendHandShakeStop(boolean ifUseBluetooth, BLEManager mBleManager) {
        if (ifUseBluetooth) {
            // Connection is checked on BLEManager.getInstance(), while the frame goes out through
            // the mBleManager argument.
            if (!BLEManager.getInstance().isConnected()){
                return;
            }
            // Same stop frame as sendStopNoThread and as sendCmdUp_qdee with value 0.
            String cmdStr = "CMD|01|00|$";
            Command.Builder builder = new Command.Builder();
            builder.addCommand(cmdStr, delayTime);
            mBleManager.send(builder.createCommands());
        }
    }


    public static void sendCmdServo_qdee(boolean ifUseBluetooth, BLEManager mBleManager, String servoNum, int angle) {
        if (ifUseBluetooth) {
            String cmdStr = "CMD|02|";
            // servoNum is inserted exactly as given, with no padding, so the caller supplies the
            // two-character id.
            cmdStr = cmdStr + servoNum + "|";
            cmdStr = cmdStr + HexConverter.algorismToHEXString(angle,2) + "|";
            cmdStr = cmdStr + "0032|$";
            Log.e(TAG, "舵机的发送指令cmdStr:"+cmdStr);
            Log.e(TAG, "sendCmdServo: "+System.currentTimeMillis());
            Command.Builder builder = new Command.Builder();
            builder.addCommand(cmdStr, delayTime);
            mBleManager.send(builder.createCommands());
        }
    }
    /**
     *发送灯光指令
     * @param ifUseBluetooth
     * @param mBleManager
     * @param colorIndex
     */
    public static void sendCmdLight(boolean ifUseBluetooth, BLEManager mBleManager, int colorIndex) {
        if (ifUseBluetooth) {
            String cmdStr = "CMD|08|";
            // Same code 08 as sendRgbCmd, but sent at once without throttling or a connection
            // check, and the colour goes through HexConverter instead of decimal padding.
            cmdStr = cmdStr + HexConverter.algorismToHEXString(colorIndex);
            cmdStr = cmdStr + "|$";

            Command.Builder builder = new Command.Builder();
            builder.addCommand(cmdStr, delayTime);
            mBleManager.send(builder.createCommands());
        }
    }
    //发送语音命令给蜂鸣器
    public static void sendCmdNum(boolean ifUseBluetooth, BLEManager mBleManager, int num) {
        if (!ifUseBluetooth) {
            return;
        }
        String cmdStr;
        // 10 and 11 are spelled out as "0A" and "0B"; all other numbers go through HexConverter.
        if (num == 10) {
            cmdStr = "CMD|0B|0A|$";
        } else if (num == 11) {
            cmdStr = "CMD|0B|0B|$";
        } else {
            cmdStr = "CMD|0B|" + HexConverter.algorismToHEXString(num) + "|$";
        }
        Command.Builder builder = new Command.Builder();
        builder.addCommand(cmdStr, delayTime);
        mBleManager.send(builder.createCommands());
    }

    //视觉减速功能,小车行走命令/ 巡线行走减速
    public static void sendCmdUp_qdee(boolean ifUseBluetooth, BLEManager mBleManager,int value) {
        if (!ifUseBluetooth) {
            return;
        }
        String state;
        // Zero sends the plain stop frame; any other value sends an extra "01" field followed by
        // the converted value.
        if (value == 0) {
            state = "CMD|01|00|$";
        }else{
            state = "CMD|01|01|";
            state += HexConverter.algorismToHEXString(value);
            state = state + "|$";
        }

        Command.Builder builder = new Command.Builder();
        builder.addCommand(state, delayTime);
        mBleManager.send(builder.createCommands());
    }

    //发送小车停止指令
    public static void sendStopNoThread(boolean ifUseBluetooth, BLEManager mBleManager){
        if (!ifUseBluetooth){
            return;
        }
        // Sent at once on the calling thread, with no throttler and no connection check.
        String stopCommand="CMD|01|00|$";
        Command.Builder builder = new Command.Builder();
        builder.addCommand(stopCommand, delayTime);
        mBleManager.send(builder.createCommands());
    }
}
