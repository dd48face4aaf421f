/*
 * Runs one Bluetooth LE link as a singleton. It listens for broadcasts from BLEService, tracks
 * connection state and finds the UART send and notify characteristics once services are
 * discovered. Incoming text frames shaped like CMD|xx|arg|$ are parsed into values stored on
 * MainActivity, and status codes are posted to a caller-supplied handler. Outgoing text and binary
 * commands are queued as messages to a dedicated send thread, which writes them to the send
 * characteristic. Text is split into chunks of at most 20 bytes, and the thread sleeps after a
 * frame when a delay is given. Callers call setHandler, init with a BLEService and register with a
 * context before connecting; destroy tears down the thread, service, receiver and singleton in
 * that order.
 */
package com.Mellador.bit.connect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.Mellador.bit.activities.MainActivity;
import com.Mellador.bit.util.BigDecimalUtil;
import com.Mellador.bit.util.LogUtil;
import com.Mellador.bit.util.SendCommand;
import com.Mellador.bit.util.TimerLog;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

public class BLEManager {
    private static final String TAG = "hh_2";
    /**
     * Service discovery compares these by string against UUID.toString(), which yields lowercase
     * hex, so these constants must stay lowercase or the match fails.
     */
    public static String UART_SERVICE_UUID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static String UART_RX_CHARACTERISTIC_UUID = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static String UART_TX_CHARACTERISTIC_UUID = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String HC_08_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String HC_08_SEND_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * Descriptor looked up on the notify characteristic; its value is set to
     * ENABLE_INDICATION_VALUE when notifications are turned on.
     */
    public static final String CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Message code used only between the periodic runnable and the main-thread handler below; it
     * never reaches sendHandler or mHandler.
     */
    private static final int SEND_BATTERY_CMD = 9000;
    /**
     * Static, so it is shared by every instance the singleton creates; register and unregister are
     * the only places that set and clear it.
     */
    private static boolean isRegistered = false;
    /** The context the receiver is registered with, so that destroy() can unregister it. */
    private Context receiverContext;
    private static BLEManager instance = null;


    /*** {@link BLEService} */
    private BLEService mBleService;
    /**
     * Bound to the looper of the "sendThread" HandlerThread, so every GATT write and every
     * post-write sleep runs off the caller's thread, one message at a time.
     */
    private Handler sendHandler;
    /**
     * Supplied by setHandler; receives every status code this class posts. Most posts check it for
     * null, but the frame parsing in the receiver does not.
     */
    private Handler mHandler;

    /**
     * Both are null until a UART service is found during discovery; until then every write method
     * returns false without touching the service.
     */
    private BluetoothGattCharacteristic sendCharacteristic;
    private BluetoothGattCharacteristic readCharacteristic;
    private VolumeCallback volumeCallback;
    private TemperatureCallback temperatureCallback;
    private LightCallback lightCallback;
    private UltrasonicCallback ultrasonicCallback;
    private BatteryLowCallback batteryLowCallback;
    private BatteryCallback batteryCallback;

    /**
     * Set only by the GATT-connected broadcast. isConnected() also requires BLEService to report
     * STATE_CONNECTED, so this flag alone does not decide whether sends are queued.
     */
    private boolean isConnected = false;
    private HandlerThread mHandlerThread;
    /**
     * Chunk size used by separateData for text writes; binary ByteBuffer writes are not split.
     */
    private static final int DATA_MAX_LEN = 20;
    /**
     * Counts consecutive failed writes inside list sends (messages 9 and 10); any success,
     * connect, reconnect, stop or destroy resets it to 0.
     */
    private int writefailCnt = 0;

    /**
     * Once posted, each run sends SEND_BATTERY_CMD and reschedules itself 5000 ms later, so it
     * repeats until destroy removes its callbacks from the same handler.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {

            if (handler != null) {
                handler.sendEmptyMessage(SEND_BATTERY_CMD);
                handler.postDelayed(this, 5 * 1000);
            }
        }
    };

    /**
     * Built with the no-argument constructor, so it uses the looper of whichever thread first
     * calls getInstance().
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SEND_BATTERY_CMD) {
                sendBatteryCMD();
            }
        }
    };

    /**
     * Silently skips when not connected, so the periodic poll doesn't trigger the not-connected
     * message 11 that send() would otherwise post every five seconds.
     */
    private void sendBatteryCMD() {
        if (!getInstance().isConnected()) return;
        Command.Builder builder = new Command.Builder();
        // The device answers with a mark "07" frame, which the receiver turns into
        // MainActivity.battery.
        builder.addCommand("CMD|07|$", SendCommand.delayTime);
        Log.d("niubility", "cmd  :=  " + "CMD|07|$");
        send(builder.createCommands());
    }

    /**
     * Handles the five BLEService actions registered in register(). Data frames are dispatched by
     * the two-character mark after "CMD|"; most marks store a parsed value on MainActivity and
     * post a code to mHandler.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("hh","2");
            String action = intent.getAction();
            LogUtil.i(TAG, "receive action = " + action);
            // Connection success sets only the flag. isConnecting stays true until a failure,
            // disconnect or stop, so connect() refuses another attempt while linked.
            if (BLEService.ACTION_GATT_CONNECTED.equals(action)) {
                LogUtil.e(TAG, "connected !");
                isConnected = true;
                if (mHandler != null) {
                    mHandler.obtainMessage(3).sendToTarget();
                }
            } else if (BLEService.ACTION_GATT_CONNECT_FAIL.equals(action)) {
                LogUtil.e(TAG, "connect failed!");
                Log.d("niubility", "断开2  ：= ");
                isConnected = false;
                isConnecting = false;
                MainActivity.versionNum = 0;
                if (mHandler != null) {
                    mHandler.obtainMessage(6).sendToTarget();
                }
                // stop() also calls mBleService.disconnect(), so the service is told to drop the
                // link even when the broadcast reported a failure.
                stop();
            } else if (BLEService.ACTION_GATT_DISCONNECTED.equals(action)) {
                LogUtil.e(TAG, "connection break!");
                Log.d("niubility", "断开1  ：= ");
                isConnected = false;
                isConnecting = false;
                MainActivity.versionNum = 0;
                if (mHandler != null) {
                    mHandler.obtainMessage(6).sendToTarget();
                }
                stop();
            } else if (BLEService.ACTION_GATT_SERVICE_DISCOVERED.equals(action)) {
                if (mBleService == null) {
                    return;
                }
                List<BluetoothGattService> supportedGattServices = mBleService.getSupportedGattServices();
                if (supportedGattServices == null || supportedGattServices.isEmpty()) {
                    LogUtil.w(TAG, "No GATT services available after service discovery.");
                } else {
                    for (BluetoothGattService gattService : supportedGattServices) {
                        if (gattService == null) {
                            continue;
                        }

                        String serviceUuid = gattService.getUuid().toString();
                        // Only the UART service is used. If several services matched, the last
                        // one's characteristics would win, since each match overwrites both
                        // fields.
                        if (UART_SERVICE_UUID.equals(serviceUuid)) {
                            // The characteristic looked up with the RX constant becomes the write
                            // target, and the one looked up with the TX constant becomes the
                            // notify source.
                            sendCharacteristic = gattService.getCharacteristic(UUID.fromString(UART_RX_CHARACTERISTIC_UUID));
                            readCharacteristic = gattService.getCharacteristic(UUID.fromString(UART_TX_CHARACTERISTIC_UUID));
                            if (sendCharacteristic == null || readCharacteristic == null) {
                                LogUtil.w(TAG, "UART service is missing a required characteristic.");
                            } else {
                                // The listener writes the configuration descriptor with
                                // ENABLE_INDICATION_VALUE on the characteristic BLEService passes
                                // it.
                                mBleService.setCharacteristicNotification(readCharacteristic, true, new BLEService.NotificationListener() {
                                    @Override
                                    public void onNotification(BluetoothGattCharacteristic characteristic) {
                                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CONFIG_UUID));
                                        if (descriptor == null) {
                                            LogUtil.w(TAG, "UART notification descriptor is unavailable.");
                                        } else {
                                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                            mBleService.writeDescriptor(descriptor);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            } else if (BLEService.ACTION_DATA_AVAILABLE.equals(action)) {
                // Frames arrive as strings in EXTRA_DATA; a null extra fails the guard below and
                // is ignored after logging.
                String receivedData = intent.getStringExtra(BLEService.EXTRA_DATA);
                LogUtil.e(TAG, "data received = " + receivedData);

                // Accepts only a single whole frame: at least 10 characters, starting with CMD and
                // ending with $. Two frames joined together contain "$CMD" and are dropped whole.
                if (receivedData != null && receivedData.length() > 9 && receivedData.startsWith("CMD") && receivedData.endsWith("$") && !receivedData.contains("$CMD")) {

                    String head = receivedData.substring(0, 3);

                    // The last "|" ends the argument. For "CMD|07|3700|$" it is at 11, so mark =
                    // substring(4,6) = "07" and argStr = substring(7,11) = "3700".
                    int index = receivedData.lastIndexOf("|");

                    if (!(head.equals("CMD"))) {
                        return;
                    }

                    // Mark is always the two characters at positions 4 and 5, so the format
                    // assumes a one-character separator after "CMD".
                    String mark = receivedData.substring(4, 6);

                    String argStr;

                    switch (mark) {
                        // Arguments 1 through 7, with or without a leading zero, map to codes 42
                        // through 48; any other value posts nothing.
                        case "15": {
                            argStr = receivedData.substring(7, index);
                            if (argStr.equals("01") || argStr.equals("1")) {
                                mHandler.obtainMessage(42).sendToTarget();
                            } else if (argStr.equals("02") || argStr.equals("2")) {
                                mHandler.obtainMessage(43).sendToTarget();
                            } else if (argStr.equals("03") || argStr.equals("3")) {
                                mHandler.obtainMessage(44).sendToTarget();
                            } else if (argStr.equals("04") || argStr.equals("4")) {
                                mHandler.obtainMessage(45).sendToTarget();
                            } else if (argStr.equals("05") || argStr.equals("5")) {
                                mHandler.obtainMessage(46).sendToTarget();
                            } else if (argStr.equals("06") || argStr.equals("6")) {
                                mHandler.obtainMessage(47).sendToTarget();
                            } else if (argStr.equals("07") || argStr.equals("7")) {
                                mHandler.obtainMessage(48).sendToTarget();
                            }

                            break;
                        }
                        // Code 23 is posted for every mark "01" frame before the argument is
                        // checked. Arguments 0 through 4 then add codes 33 through 37.
                        case "01": {
                            mHandler.obtainMessage(23).sendToTarget();
                            argStr = receivedData.substring(7, index);
                            if (argStr.equals("00") || argStr.equals("0")) {
                                mHandler.obtainMessage(33).sendToTarget();
                            } else if (argStr.equals("01") || argStr.equals("1")) {
                                mHandler.obtainMessage(34).sendToTarget();
                            } else if (argStr.equals("02") || argStr.equals("2")) {
                                mHandler.obtainMessage(35).sendToTarget();
                            } else if (argStr.equals("03") || argStr.equals("3")) {
                                mHandler.obtainMessage(36).sendToTarget();
                            } else if (argStr.equals("04") || argStr.equals("4")) {
                                mHandler.obtainMessage(37).sendToTarget();
                            }
                            break;
                        }
                        case "03": {
                            argStr = receivedData.substring(7, index);
                            Log.d("超声波距离", "argStr 超声波距离: = " + argStr);
                            if (ultrasonicCallback != null) {
                                ultrasonicCallback.getUltrasonic();
                            }
                            // Integer.valueOf throws NumberFormatException for a non-integer
                            // argument such as "12.5", and nothing here catches it; marks "04" and
                            // "06" parse the same way.
                            MainActivity.curDistance = Integer.valueOf(argStr);
                            mHandler.obtainMessage(20).sendToTarget();
                            break;
                        }
                        case "04": {
                            argStr = receivedData.substring(7, index);
                            if (temperatureCallback != null) {
                                temperatureCallback.getTemperature();
                            }
                            MainActivity.temperature = Integer.valueOf(argStr);
                            mHandler.obtainMessage(25).sendToTarget();
                            break;
                        }
                        case "05": {
                            argStr = receivedData.substring(7, index);

                            // Only the callback is signalled here; no value is stored and no code
                            // is posted to mHandler for volume.
                            if (volumeCallback != null) {
                                volumeCallback.getVolume();
                            }
                            break;
                        }
                        case "06": {
                            argStr = receivedData.substring(7, index);

                            if (lightCallback != null) {
                                lightCallback.getLight();
                            }
                            MainActivity.light = Integer.valueOf(argStr);
                            mHandler.obtainMessage(27).sendToTarget();

                            break;
                        }
                        case "07": {
                            argStr = receivedData.substring(7, index);
                            Log.d("niubility", "argStr := " + argStr);
                            if (batteryCallback != null) {
                                batteryCallback.getBattery();
                            }
                            // The argument is in thousandths. For "3749", 3749/1000 = 3.749, which
                            // rounds half-up at one decimal to 3.7; "4200" gives 4.2.
                            float originBatter = Float.valueOf(argStr);
                            float batter = new BigDecimal(originBatter / 1000).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                            MainActivity.battery = batter;
                            mHandler.obtainMessage(28).sendToTarget();
                            break;
                        }
                        case "0A": {
                            argStr = receivedData.substring(7, index);

                            Log.e("hh", "argStr ： = " + argStr);
                            Log.e(TAG, "onReceive: argStr:" + argStr);

                            // the value encodes the device type range together with the version
                            if (Double.valueOf(argStr) >= 81 && Double.valueOf(argStr) <= 99) {
                                // For "85", 85 - 80 = 5.0, so argStr becomes "5.0" and deviceNum
                                // 0. Each range covers 19 values, and the ranges do not overlap,
                                // so their order does not matter.
                                argStr = String.valueOf(Double.valueOf(argStr) - 80);
                                MainActivity.deviceNum = 0;
                            } else if (Double.valueOf(argStr) >= 101 && Double.valueOf(argStr) <= 119) {
                                argStr = String.valueOf(Double.valueOf(argStr) - 100);


                                MainActivity.deviceNum = 1;
                            } else if (Double.valueOf(argStr) >= 121 && Double.valueOf(argStr) <= 139) {
                                argStr = String.valueOf(Double.valueOf(argStr) - 120);


                                MainActivity.deviceNum = 2;
                            } else if (Double.valueOf(argStr) >= 141 && Double.valueOf(argStr) <= 159) {
                                argStr = String.valueOf(Double.valueOf(argStr) - 140);


                                MainActivity.deviceNum = 3;
                            } else if (Double.valueOf(argStr) >= 21 && Double.valueOf(argStr) <= 39) {
                                argStr = String.valueOf(Double.valueOf(argStr) - 20);

                                MainActivity.deviceNum = 4;
                            } else if (Double.valueOf(argStr) >= 161 && Double.valueOf(argStr) <= 179) {
                                argStr = String.valueOf(Double.valueOf(argStr) - 160);

                                MainActivity.deviceNum = 5;
                            } else if (Double.valueOf(argStr) >= 61 && Double.valueOf(argStr) <= 79) {
                                argStr = String.valueOf(Double.valueOf(argStr) - 60);

                                MainActivity.deviceNum = 6;
                            } else if (Double.valueOf(argStr) >= 181 && Double.valueOf(argStr) <= 199) {
                                argStr = String.valueOf(Double.valueOf(argStr) - 180);

                                MainActivity.deviceNum = 7;
                            } else if (Double.valueOf(argStr) >= 201 && Double.valueOf(argStr) <= 219) {
                                argStr = String.valueOf(Double.valueOf(argStr) - 200);
                                MainActivity.deviceNum = 8;
                            }

                            // Stays 1 if BigDecimalUtil throws IllegalAccessException. versionNum
                            // is reset to 0 on disconnect or failure.
                            double version = 1;
                            try {
                                // argStr is the already reduced value, e.g. "5.0" for a raw "105",
                                // passed through BigDecimalUtil.div with 10 and 1 and then
                                // BigDecimalUtil.add with 0.9.
                                version = BigDecimalUtil.add(BigDecimalUtil.div(Double.valueOf(argStr), 10, 1), 0.9);
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                            // The double is converted to float through its string form, and code
                            // 21 then tells mHandler a new version was stored.
                            MainActivity.versionNum = Float.valueOf(String.valueOf(version));
                            mHandler.obtainMessage(21).sendToTarget();

                            break;
                        }
                    }
                }
            }

        }

    };


    /**
     * Lazily creates the manager. After destroy() sets instance to null, the next call builds a
     * fresh one with a new send thread and an unregistered receiver.
     */
    public static BLEManager getInstance() {
        if (instance == null) {
            instance = new BLEManager();
        }
        return instance;
    }

    /**
     * Private so that getInstance() is the only way in; each construction starts its own
     * "sendThread", which only destroy() quits.
     */
    private BLEManager() {
        mHandlerThread = new HandlerThread("sendThread");
        mHandlerThread.start();
        //noinspection BadHandlerDetector
        sendHandler = new Handler(mHandlerThread.getLooper(), new Handler.Callback() {
            @Override
            public synchronized boolean handleMessage(Message msg) {
                // Marked synchronized, but this locks the Callback object, not the BLEManager, so
                // it does not exclude the manager's synchronized send and stop methods.
                final int msgWhat = msg.what;
                // Every queued command is discarded when no status handler is set, so setHandler
                // must be called before sending.
                if (mHandler == null) {
                    return true;
                }

                // Code 13 is posted before each queued action with its arg1 and arg2. For
                // send(list, time) the time travels only here, as arg1.
                mHandler.obtainMessage(13, msg.arg1, msg.arg2).sendToTarget();
                switch (msgWhat) {
                    // A reconnect clears the failure count and is delegated to the service; it
                    // runs on the send thread behind any writes already queued.
                    case 5:
                        if (mBleService != null) {
                            writefailCnt = 0;
                            mBleService.reconnect();
                        }
                        break;
                    case 7: {
                        write((byte[]) msg.obj, 0L);
                        break;
                    }
                    case 8: {
                        // Messages from send(String) carry no bundle, so the delay falls back to 0
                        // and nothing sleeps after the write.
                        long delayMills = msg.getData().getLong("delayMills", 0);
                        write((String) msg.obj, delayMills);
                        break;
                    }
                    case 9:
                    case 10: {
                        // send(List<Command>) queues text frames; send(List<ByteCommand>, int) and
                        // sendNoRemove queue binary frames, written as message 19 writes one.
                        for (Object command : (List<?>) msg.obj) {
                            boolean written = command instanceof ByteCommand
                                    ? write(((ByteCommand) command).getCommandByteBuffer(), 100)
                                    : write(((Command) command).getCommandStr(), ((Command) command).getDelay());
                            // The counter carries over between list messages. The 11th consecutive
                            // failure while connected posts 29 and starts counting from zero
                            // again.
                            if (!written) {
                                writefailCnt++;
                                if (writefailCnt > 10 && isConnected) {
                                    mHandler.obtainMessage(29).sendToTarget();
                                    writefailCnt = 0;
                                }
                            } else {
                                writefailCnt = 0;
                            }
                        }
                        break;
                    }
                    // A single binary frame, always followed by a 100 ms sleep on the send thread.
                    case 19: {
                        ByteCommand bytecommand = (ByteCommand) msg.obj;
                        write(bytecommand.getCommandByteBuffer(), 100);
                        break;
                    }
                }
                return true;
            }
        });
    }


    /***
     * 设置接收公共消息的handler
     *
     * @param handler
     */
    public void setHandler(Handler handler) {
        // Replacing the handler affects messages posted later; messages already sent go to the
        // previous handler.
        mHandler = handler;
    }

    /*** init BLE manager */
    public void init(BLEService bleService) {
        // Must run before connect or send: connect() returns false and isConnected() is false
        // while mBleService is null.
        mBleService = bleService;
        mBleService.init();
    }

    public void register(Context context) {
        // The flag is static, so a second registration is skipped even from another instance. It
        // is cleared by unregister with a non-null context while registered, and by destroy().
        if (isRegistered) {
            return;
        }
        // The filter lists exactly the actions onReceive checks; other actions would reach the
        // receiver but match no branch.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLEService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BLEService.ACTION_GATT_CONNECT_FAIL);
        intentFilter.addAction(BLEService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BLEService.ACTION_GATT_SERVICE_DISCOVERED);
        intentFilter.addAction(BLEService.ACTION_DATA_AVAILABLE);
        /***包含：连接，断开，发现server，等action */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API level 26 and above the receiver is registered as not exported, so only
            // broadcasts sent from within the app reach it.
            context.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mReceiver, intentFilter);
        }
        // Remembered so destroy() can unregister without the caller passing the context again.
        receiverContext = context;
        isRegistered = true;
    }

    public void unregister(Context context) {
        // Does nothing for a null context or when not registered, so repeated calls are harmless.
        // The context must be the one passed to register, or unregisterReceiver throws
        // IllegalArgumentException.
        if (context != null && isRegistered) {
            context.unregisterReceiver(mReceiver);
            isRegistered = false;
            receiverContext = null;
        }
    }

    /*** connect to BLE device */
    public boolean connect(BluetoothDevice device) {
        // The null device is rejected before isConnecting is set, so a bad call doesn't block
        // later attempts.
        if (mBleService == null || device == null)
            return false;
        Log.e("hh_2", "连接：" + device.getName());
        // Only one attempt at a time: the flag is cleared only by the connect-fail or disconnect
        // broadcast, or by stop(), and not by success.
        if (isConnecting) {
            return false;
        } else {
            isConnecting = true;
        }
        writefailCnt = 0;
        // Only the address is passed; the outcome arrives later as an ACTION_GATT_CONNECTED or
        // ACTION_GATT_CONNECT_FAIL broadcast.
        mBleService.connect(device.getAddress());
        return true;
    }

    /*** reconnect to the last device, on the send thread (its message 5) */
    public void reconnect() {
        // Runs on the send thread, so it waits behind any writes already queued.
        sendHandler.obtainMessage(5).sendToTarget();
    }

    /**
     * Every send overload posts code 11 instead of queuing when isConnected() is false. Nothing is
     * buffered for later, so commands sent while disconnected are lost.
     */
    public synchronized void send(String string) {
        if (!isConnected()) {
            if (null != mHandler) {
                mHandler.obtainMessage(11).sendToTarget();
            }
        } else {
            // Uses message 8 without a bundle, so the text is written with no trailing delay.
            sendHandler.obtainMessage(8, string).sendToTarget();
        }
    }

    public synchronized void send(ByteCommand cmd) {
        if (!isConnected()) {
            if (null != mHandler) {
                mHandler.obtainMessage(11).sendToTarget();
            }
        } else {
            sendHandler.obtainMessage(19, cmd).sendToTarget();
        }
    }

    public synchronized void send(String string, long delayMills) {
        if (!isConnected()) {
            if (null != mHandler) {
                mHandler.obtainMessage(11).sendToTarget();
            }
            return;
        }
        // The delay goes in a bundle under "delayMills", the key case 8 reads; the send thread
        // sleeps that long after writing.
        Message msg = sendHandler.obtainMessage(8, string);
        Bundle bundle = new Bundle();
        bundle.putLong("delayMills", delayMills);
        msg.setData(bundle);
        sendHandler.sendMessage(msg);
    }

    /*** 发送队列指令 */
    public synchronized void send(List<Command> commands) {
        // Each Command is written as text and sleeps for its own getDelay() after writing, so list
        // order is preserved and frames are spaced out.
        if (!isConnected()) {
            if (null != mHandler) {
                mHandler.obtainMessage(11).sendToTarget();
            }
            return;
        }
        sendHandler.obtainMessage(9, commands).sendToTarget();
    }

    /**
     * Uses message 9 like send(List<Command>), so removeAll() also cancels these queued lists;
     * time does not change the fixed 100 ms pause per frame.
     */
    public synchronized void send(List<ByteCommand> list, int time) {
        if (!isConnected()) {
            if (null != mHandler) {
                mHandler.obtainMessage(11).sendToTarget();
            }
        } else {
            sendHandler.obtainMessage(9, time, -1, list).sendToTarget();
        }
    }

    /**
     * Identical to send(list, time) on the send thread except that it uses message 10, which
     * removeAll() leaves queued.
     */
    public synchronized void sendNoRemove(List<ByteCommand> list) {
        if (!isConnected()) {
            if (null != mHandler) {
                mHandler.obtainMessage(11).sendToTarget();
            }
            return;
        }
        sendHandler.obtainMessage(10, list).sendToTarget();
    }

    /*** 清楚执行动作 */
    public synchronized void removeAll() {
        // Drops only pending message-9 lists; a list already being written finishes, and single
        // sends (8, 19) and sendNoRemove lists (10) stay queued.
        sendHandler.removeMessages(9);
    }

    public boolean isConnected() {
        // All three must hold: a service exists, the service reports STATE_CONNECTED, and a
        // connected broadcast has been seen since the last stop or disconnect.
        return mBleService != null && mBleService.getConnectState() == BluetoothProfile.STATE_CONNECTED && isConnected;
    }


    /**
     * Called by the receiver on failure or disconnect and usable directly. It clears the flags
     * first, so sends are refused at once even before the service reports the link down.
     */
    public synchronized void stop() {
        LogUtil.e(TAG, "stop");
        isConnected = false;
        isConnecting = false;
        writefailCnt = 0;
        if (mBleService != null) {
            mBleService.disconnect();
        }
    }

    public synchronized void destroy() {
        // The send thread is quit first, so pending queued writes are discarded rather than run
        // against a closed service.
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }
        if (mBleService != null) {
            mBleService.close();
        }
        writefailCnt = 0;
        // Must run before mReceiver is nulled, since unregisterReceiver needs the same receiver
        // object that was registered.
        unregister(receiverContext);
        mReceiver = null;
        sendHandler = null;
        // Stops the periodic battery poll; without this the main-thread handler would keep calling
        // sendBatteryCMD.
        handler.removeCallbacks(runnable);
        mHandler = null;
        // Clearing the static instance makes the next getInstance() build a new manager rather
        // than return this torn-down one.
        instance = null;
    }

    /**
     * Text commands use the platform default charset (UTF-8 on Android) before chunking, so the
     * 20-byte limit counts encoded bytes, not characters.
     */
    public boolean write(String msg, long delayMills) {
        Log.d("hh_cmd", "data.getBytes().toString() : = " + msg.getBytes().toString());
        Log.d("hh_cmd", "data.getBytes() : = " + msg.getBytes().length);
        return write(msg.getBytes(), delayMills);

    }

    /**
     * Returns the result of the last chunk's write only. A failure on an earlier chunk is not
     * reported when the last succeeds, and an empty array writes nothing and returns false.
     */
    public boolean write(byte[] sendData, long delayMills) {
        boolean ret = false;
        if (null == sendCharacteristic) {
            LogUtil.w(TAG, "sendCharacteristic is null, send data[" + new String(sendData) + "] fail");
            return false;
        }

        // For a 45-byte command this yields three chunks of 20, 20 and 5 bytes, written in order
        // to the same characteristic.
        byte[][] dataArray = separateData(sendData);
        for (byte[] data : dataArray) {
            sendCharacteristic.setValue(data);
            // Each chunk reuses the one characteristic object, setting its value just before each
            // write.
            ret = mBleService.writeCharacteristic(sendCharacteristic);
        }
        TimerLog.logTime("send " + new String(sendData));
        // The sleep blocks the send thread, which is what spaces successive frames. An interrupt
        // ends the sleep early and is only logged.
        if (delayMills > 0) {
            try {
                Thread.sleep(delayMills);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Binary frames are written whole and are never split into 20-byte chunks, so the buffer's
     * capacity is the frame size.
     */
    public boolean write(ByteBuffer byteBuffer, long delayMills) {
        boolean ret = false;
        if (null == sendCharacteristic) {
            return false;
        }
        // Copies capacity bytes starting at the buffer's position, so the position must be 0 and
        // the limit equal to the capacity, or get() throws BufferUnderflowException.
        byte[] data = new byte[byteBuffer.capacity()];
        // The relative get advances the position to the end, so the same buffer object cannot be
        // written again without rewinding.
        byteBuffer.get(data, 0, byteBuffer.capacity());
        sendCharacteristic.setValue(data);
        ret = mBleService.writeCharacteristic(sendCharacteristic);
        if (delayMills > 0) {
            try {
                Thread.sleep(delayMills);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /*** 解析到的特征码转换为蓝牙的发送特征码*/
    public BluetoothGattCharacteristic buildWriteCharacteristic(byte[] value) {
        // Builds a standalone characteristic that belongs to no GATT service and uses the service
        // UUID as its own UUID; the write methods use sendCharacteristic instead.
        BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(UART_SERVICE_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        writeCharacteristic.setValue(value);
        return writeCharacteristic;
    }

    /*** 将发送的数据按最大长度分包 */
    private byte[][] separateData(byte[] data) {
        // i is the read offset into data and j the chunk index; every chunk except possibly the
        // last holds exactly DATA_MAX_LEN bytes.
        int commandLength = data.length;
        int i = 0, j = 0;
        byte[] temp;
        // Float division before ceil rounds up: 45 bytes gives ceil(2.25) = 3 chunks, 40 gives 2,
        // and 0 gives an empty array.
        int number = (int) Math.ceil(commandLength / (float) DATA_MAX_LEN);
        byte[][] dataArray = new byte[number][];

        while (j < number) {
            // A full chunk is taken while at least 20 bytes remain; the else branch takes the
            // remainder, which is 1 to 19 bytes.
            if (i + DATA_MAX_LEN <= commandLength) {
                temp = new byte[DATA_MAX_LEN];
                System.arraycopy(data, i, temp, 0, DATA_MAX_LEN);
                i += DATA_MAX_LEN;
            } else {
                temp = new byte[commandLength - i];
                System.arraycopy(data, i, temp, 0, commandLength - i);
                i += commandLength - i;
            }
            dataArray[j] = temp;
            j++;
        }
        return dataArray;
    }

    /**
     * None of these callbacks carry a value: the parsed reading is stored on MainActivity before
     * or after the callback runs, so listeners read it from there.
     */
    public interface UltrasonicCallback {
        void getUltrasonic();
    }

    public interface BatteryLowCallback {
        void batteryLow();
    }

    public interface TemperatureCallback {
        void getTemperature();
    }

    public interface VolumeCallback {
        void getVolume();
    }

    public interface LightCallback {
        void getLight();
    }


    public interface BatteryCallback {
        void getBattery();
    }

    /**
     * Each setter keeps a single listener, so a later call replaces the earlier one, and passing
     * null stops the notifications.
     */
    public void onBatteryLow(BatteryLowCallback batteryLowCallback) {
        this.batteryLowCallback = batteryLowCallback;
    }

    public void onUltrasonic(UltrasonicCallback ultrasonicCallback) {
        this.ultrasonicCallback = ultrasonicCallback;
    }

    public void onTemperature(TemperatureCallback temperatureCallback) {
        this.temperatureCallback = temperatureCallback;
    }

    public void onLight(LightCallback lightCallback) {
        this.lightCallback = lightCallback;
    }

    public void onBattery(BatteryCallback batteryCallback) {
        this.batteryCallback = batteryCallback;
    }

    public void onVolume(VolumeCallback volumeCallback) {
        this.volumeCallback = volumeCallback;
    }

    /**
     * Package-private; set by connect() and cleared only by the fail and disconnect broadcasts and
     * by stop(), so it guards against overlapping connect attempts.
     */
    boolean isConnecting = false;
}
