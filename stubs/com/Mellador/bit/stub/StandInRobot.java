/*
 * StandInRobot: a STAND-IN for the robot hardware, for tests and the start only. No robot or
 * radio is here, so this plays the robot's side of the Bluetooth LE link through Robolectric's
 * Bluetooth shadows. The app's BLEService stays the real GATT client and meets this robot only
 * through the shadows (scan callbacks, the GATT callback), as it would meet a real one.
 */
package com.Mellador.bit.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A robot with the UART service. It shows up in an LE scan when {@link #advertise()} is called,
 * accepts a connection (answering on the main looper, after connectGatt has returned), records
 * every frame the app writes, answers the four sensor polls, echoes the stop frame, and announces
 * its firmware (CMD|0A|nn|$) as soon as the app switches indications on.
 * Build it inside a Robolectric test: it takes the device for its address from the default adapter.
 */
public class StandInRobot {
    public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /** The app writes its frames here. */
    public static final UUID WRITE_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /** The robot indicates its frames here. */
    public static final UUID INDICATE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // 0A argument = base of the robot type (deviceNum 0..8) + (version - 0.9) * 10.
    private static final int[] TYPE_BASE = {80, 100, 120, 140, 20, 160, 60, 180, 200};

    /** Readings sent back to CMD|03|00|$, CMD|04|00|$, CMD|06|00|$ and CMD|07|00|$ (battery in mV). */
    public volatile int distance = 20;
    public volatile int temperature = 25;
    public volatile int light = 50;
    public volatile int battery = 7400;

    private final String address;
    private final int type;
    private final float version;
    private final BluetoothDevice device;
    private final BluetoothGattCharacteristic writeCharacteristic;
    private final BluetoothGattCharacteristic indicateCharacteristic;
    private final BluetoothGattService service;
    private final List<String> frames = Collections.synchronizedList(new ArrayList<String>());
    private final StringBuilder written = new StringBuilder();
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback appCallback;
    private volatile boolean indicating;
    private volatile boolean refuseNext;

    /**
     * @param type    the robot type as MainActivity.deviceNum numbers it: 0 Qtruck .. 7 NexbitAI, 8 none
     * @param version the firmware version the app should show, 1.0 .. 2.8 in steps of 0.1
     */
    public StandInRobot(String name, String address, int type, float version) {
        this.address = address;
        this.type = type;
        this.version = version;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });
        writeCharacteristic = new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        indicateCharacteristic = new BluetoothGattCharacteristic(INDICATE_UUID,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        indicateCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(writeCharacteristic);
        service.addCharacteristic(indicateCharacteristic);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The GATT of the latest connection attempt, or null before any. */
    public BluetoothGatt getGatt() {
        return gatt;
    }

    /** Reports this robot to every running LE scan; returns how many scans heard it. */
    public int advertise() {
        List<BluetoothAdapter.LeScanCallback> scans =
                new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
        for (BluetoothAdapter.LeScanCallback scan : scans) {
            scan.onLeScan(device, -60, new byte[0]);
        }
        return scans.size();
    }

    /** The next connection attempt fails (GATT_FAILURE, then disconnected) instead of coming up. */
    public void refuseNextConnection() {
        refuseNext = true;
    }

    /** The robot drops the link (switched off, out of range). */
    public void dropLink() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(address);
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** True once the app has written the indication value to the CCCD on this link. */
    public boolean isIndicating() {
        return indicating;
    }

    /** Every whole frame (ending in '$') the app has written, oldest first. */
    public List<String> getFrames() {
        return new ArrayList<>(frames);
    }

    public void clearFrames() {
        frames.clear();
    }

    /**
     * Indicates data to the app as one notification, verbatim: a frame, a part of one or several.
     * Returns false, sending nothing, while the link is down or indications are off.
     */
    public boolean send(String data) {
        BluetoothGatt current = gatt;
        if (current == null || !indicating || !shadowOf(current).isConnected()) {
            return false;
        }
        byte[] value = data.getBytes(StandardCharsets.US_ASCII);
        indicateCharacteristic.setValue(value);
        appCallback.onCharacteristicChanged(current, indicateCharacteristic, value);
        return true;
    }

    public String firmwareFrame() {
        return "CMD|0A|" + (TYPE_BASE[type] + Math.round((version - 0.9f) * 10)) + "|$";
    }

    private void accept(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(indicateCharacteristic);
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new RobotSide(appCallback));
        gatt = newGatt;
        indicating = false;
        synchronized (written) {
            written.setLength(0);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shadowGatt.isClosed() || gatt != newGatt) {
                    return;
                }
                if (refuseNext) {
                    refuseNext = false;
                    shadowGatt.getGattCallback().onConnectionStateChange(newGatt, BluetoothGatt.GATT_FAILURE,
                            BluetoothProfile.STATE_DISCONNECTED);
                } else {
                    shadowGatt.notifyConnection(address);
                }
            }
        });
    }

    // The app writes each frame in 20-byte chunks: join them and cut after each '$'.
    private void onWritten(byte[] value) {
        List<String> done = new ArrayList<>();
        synchronized (written) {
            written.append(new String(value, StandardCharsets.US_ASCII));
            int end;
            while ((end = written.indexOf("$")) >= 0) {
                done.add(written.substring(0, end + 1));
                written.delete(0, end + 1);
            }
        }
        for (String frame : done) {
            frames.add(frame);
            answer(frame);
        }
    }

    private void answer(String frame) {
        switch (frame) {
            case "CMD|03|00|$":
                send("CMD|03|" + distance + "|$");
                break;
            case "CMD|04|00|$":
                send("CMD|04|" + temperature + "|$");
                break;
            case "CMD|06|00|$":
                send("CMD|06|" + light + "|$");
                break;
            case "CMD|07|00|$":
                send("CMD|07|" + battery + "|$");
                break;
            case "CMD|01|00|$":
                send(frame);
                break;
        }
    }

    /** Passes every GATT event on to the app's callback and acts on what the app writes. */
    private class RobotSide extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        RobotSide(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                indicating = false;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(g, characteristic, status);
            if (WRITE_UUID.equals(characteristic.getUuid())) {
                onWritten(characteristic.getValue());
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
            if (CCCD_UUID.equals(descriptor.getUuid())) {
                indicating = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
                        || Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (indicating) {
                    send(firmwareFrame());
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(g, characteristic, value, status);
        }
    }
}
