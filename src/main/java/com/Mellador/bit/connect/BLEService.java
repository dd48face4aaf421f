package com.Mellador.bit.connect;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

/**
 * The GATT client behind {@link BLEManager}. It reports the link through broadcasts that
 * BLEManager's receiver handles.
 */
public class BLEService extends Service {
    private static final String TAG = "BLEService";
    public static final String ACTION_GATT_CONNECTED = "com.lobot.microcar.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_CONNECT_FAIL = "com.lobot.microcar.le.ACTION_GATT_CONNECT_FAIL";
    public static final String ACTION_GATT_DISCONNECTED = "com.lobot.microcar.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICE_DISCOVERED = "com.lobot.microcar.le.ACTION_GATT_SERVICE_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.lobot.microcar.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.lobot.microcar.le.EXTRA_DATA";

    private final IBinder mBinder = new BLEBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private volatile int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    // Received bytes not yet ending a frame; a notification may hold part of a frame or several.
    private final StringBuilder received = new StringBuilder();

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "connection state " + newState + ", status " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                int previousState = mConnectionState;
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                // A link that was up has dropped; an attempt that never came up has failed.
                // BLEManager clears its connecting flag on either broadcast.
                if (previousState == BluetoothProfile.STATE_CONNECTED) {
                    broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
                } else if (previousState == BluetoothProfile.STATE_CONNECTING) {
                    broadcastUpdate(new Intent(ACTION_GATT_CONNECT_FAIL));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(new Intent(ACTION_GATT_SERVICE_DISCOVERED));
            } else {
                Log.w(TAG, "service discovery failed, status " + status);
            }
        }

        // Before API 33 only this form is called.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            receive(characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            receive(value);
        }
    };

    public class BLEBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    public interface NotificationListener {
        void onNotification(BluetoothGattCharacteristic characteristic);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void init() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        synchronized (this) {
            received.setLength(0);
        }
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        if (mBluetoothGatt == null) {
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
            broadcastUpdate(new Intent(ACTION_GATT_CONNECT_FAIL));
            return false;
        }
        return true;
    }

    public boolean reconnect() {
        if (mBluetoothGatt == null) {
            return false;
        }
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        return mBluetoothGatt.connect();
    }

    /** The link goes down in onConnectionStateChange, which then sends the DISCONNECTED broadcast. */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    public int getConnectState() {
        return mConnectionState;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable, NotificationListener listener) {
        if (mBluetoothGatt != null && mBluetoothGatt.setCharacteristicNotification(characteristic, enable) && listener != null) {
            listener.onNotification(characteristic);
        }
    }

    public void writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return mBluetoothGatt != null && mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /** Sends one DATA_AVAILABLE broadcast for each whole frame, i.e. up to and including each '$'. */
    private synchronized void receive(byte[] value) {
        if (value == null) {
            return;
        }
        received.append(new String(value));
        int end;
        while ((end = received.indexOf("$")) >= 0) {
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            intent.putExtra(EXTRA_DATA, received.substring(0, end + 1).trim());
            received.delete(0, end + 1);
            broadcastUpdate(intent);
        }
    }

    // The receiver is registered NOT_EXPORTED: the package keeps the broadcast inside the app.
    private void broadcastUpdate(Intent intent) {
        sendBroadcast(intent.setPackage(getPackageName()));
    }
}
