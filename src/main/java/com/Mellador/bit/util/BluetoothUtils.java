package com.Mellador.bit.util;

import android.bluetooth.BluetoothAdapter;

public class BluetoothUtils {

    /**
     * A device without Bluetooth has no default adapter.
     */
    public static boolean isSupport(BluetoothAdapter adapter) {
        return adapter != null;
    }
}
