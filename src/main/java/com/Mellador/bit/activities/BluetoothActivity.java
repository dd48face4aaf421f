package com.Mellador.bit.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;

import com.Mellador.bit.connect.BLEManager;
import com.Mellador.bit.widget.SetDialog;

/**
 * Scans for LE devices and lists them in a {@link SetDialog}; a tap connects one through
 * BLEManager and returns to MainActivity. Dismissing the list (back key, outside touch) closes the page.
 */
public class BluetoothActivity extends AppCompatActivity implements SetDialog.OnSetDialogClickListener {
    /** MainActivity sets it false when the user ends a link, just before opening this page. */
    public static boolean connectBluetoothAuto;
    private static final long SCAN_PERIOD = 10 * 1000;

    private BluetoothAdapter mBluetoothAdapter;
    private SetDialog mDialog;
    private Handler mHandler = new Handler();

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Results may come on another thread, and a device is reported many times.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!SetDialog.devices.contains(device)) {
                        mDialog.addDevice(device);
                    }
                }
            });
        }
    };

    private Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            scan(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mDialog = SetDialog.createDialog(this, getResources().getDisplayMetrics().widthPixels / 2,
                ViewGroup.LayoutParams.MATCH_PARENT, this);
        mDialog.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                finish();
            }
        });
        // The device list is static: empty what an earlier page left in it.
        mDialog.addDevice(null);
        // The popup needs the window's token, which exists once the decor view is attached.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                mDialog.showDialog();
            }
        });
        scan(true);
    }

    private void scan(boolean enable) {
        mHandler.removeCallbacks(stopScan);
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        if (enable) {
            mHandler.postDelayed(stopScan, SCAN_PERIOD);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    @Override
    public void onSetDialogClick(int which) {
        if (which == 0) {
            mDialog.addDevice(null);
            scan(true);
        } else if (which == 1) {
            finish();
        }
    }

    @Override
    public void onSetDialogItemClick(int position) {
        scan(false);
        BLEManager.getInstance().connect(SetDialog.devices.get(position));
        finish();
    }

    @Override
    protected void onDestroy() {
        scan(false);
        mDialog.dismiss();
        super.onDestroy();
    }
}
