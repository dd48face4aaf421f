package com.Mellador.bit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Toast;

import com.Mellador.bit.activities.BluetoothActivity;
import com.Mellador.bit.activities.MainActivity;
import com.Mellador.bit.connect.BLEManager;
import com.Mellador.bit.connect.BLEService;
import com.Mellador.bit.stub.StandInRobot;
import com.tellavan.wonderbit.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * The host's part for tests through MainActivity: BLEService bound, Bluetooth on, permissions
 * granted, a stand-in robot; connect() links it the way a user does, through the device list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RobotTestBase.NullTextToast.class)
public abstract class RobotTestBase {
    /** MainActivity makes its toasts with null text and sets it after; Robolectric's shadow refuses null. */
    @Implements(Toast.class)
    public static class NullTextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }

    protected Application app;
    protected StandInRobot robot;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BLEService.class);
        BLEService service = Robolectric.buildService(BLEService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class), service.onBind(intent));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT);
        robot = makeRobot();
    }

    /** A Qtruck with firmware 1.4; a test class may announce another robot. */
    protected StandInRobot makeRobot() {
        return new StandInRobot("Robot", "C4:4F:33:0A:11:85", 0, 1.4f);
    }

    @After
    public void tearDownHost() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // The app keeps its link state in statics; a new test starts as a new process would.
        BLEManager.getInstance().destroy();
        MainActivity.isConnected = false;
        MainActivity.deviceNumn = -1;
        MainActivity.versionNum = 0;
    }

    /** Builds MainActivity; a first launch unless a test has set the preferences before. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Taps the Bluetooth icon, lets Bluetooth be switched on, picks the robot in the device list. */
    protected void connect() {
        activity.findViewById(R.id.iv_ble).performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
        Intent next = shadow.getNextStartedActivity();
        BluetoothActivity list = Robolectric.buildActivity(BluetoothActivity.class, next).setup().get();
        idle();
        robot.advertise();
        idle();
        ListView devices = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.listview_dialog);
        shadowOf(devices).performItemClick(0);
        idle();
        assertTrue(list.isFinishing());
        await(() -> MainActivity.isConnected && MainActivity.versionNum > 0);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Frames go out on BLEManager's own send thread: runs the main looper until the condition
     * holds, for at most five seconds.
     */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Waits until the stand-in robot has received this frame. */
    protected void awaitFrame(String frame) {
        await(() -> robot.getFrames().contains(frame));
    }
}
