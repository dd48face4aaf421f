package com.Mellador.bit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.Mellador.bit.activities.BluetoothActivity;
import com.Mellador.bit.activities.MainActivity;
import com.Mellador.bit.connect.BLEManager;
import com.Mellador.bit.connect.BLEService;
import com.Mellador.bit.stub.StandInRobot;
import com.Mellador.bit.util.SendCommand;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The host's part for tests through MainActivity: BLEService bound, Bluetooth on, permissions
 * granted, a stand-in robot; connect() links it the way a user does, through the device list.
 * Below the host part: the steps the page tests share (pages, touches, tilt, frames, readouts).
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
    private Set<Thread> threadsBefore;

    @Before
    public void setUpHost() {
        threadsBefore = Thread.getAllStackTraces().keySet();
        app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BLEService.class);
        BLEService service = Robolectric.buildService(BLEService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class), service.onBind(intent));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT);
        robot = makeRobot();
        freshColourThrottler();
    }

    /**
     * SendCommand's colour throttler is static: a send left waiting when an earlier test ended (its
     * looper task gone with that test) or a run time on an earlier test's clock would hold back this
     * test's colours, so every test starts with it fresh, as in a new process.
     */
    private static void freshColourThrottler() {
        try {
            Field holder = Class.forName(SendCommand.class.getName() + "$RgbCommandSender").getDeclaredField("throttler");
            holder.setAccessible(true);
            Object throttler = holder.get(null);
            Field pending = throttler.getClass().getDeclaredField("pending");
            Field hasRun = throttler.getClass().getDeclaredField("hasRun");
            pending.setAccessible(true);
            hasRun.setAccessible(true);
            pending.set(throttler, null);
            hasRun.set(throttler, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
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
        awaitPageThreads(); // else they would send into the next test's link
        // The app keeps its link state in statics; a new test starts as a new process would.
        BLEManager.getInstance().destroy();
        MainActivity.isConnected = false;
        MainActivity.deviceNum = -1;
        MainActivity.versionNum = 0;
    }

    /** Builds MainActivity; a first launch unless a test has set the preferences before. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Destroys MainActivity and builds it again, as a user's next start of the app. */
    protected void relaunch() {
        controller.pause().stop().destroy();
        idle(); // Robolectric then reports the service disconnected, which drops BLEManager.
        launch();
    }

    /** Taps the Bluetooth icon, lets Bluetooth be switched on, picks the robot in the device list. */
    protected void connect() {
        BluetoothActivity list = pickRobot();
        assertTrue(list.isFinishing());
        await(() -> MainActivity.isConnected && MainActivity.versionNum > 0);
        awaitPageThreads(); // the linked page's servo reset
    }

    /**
     * Waits for the pages' short send threads (servo resets, stop repeats) started in this test:
     * they run in real time, apart from the main looper's clock.
     */
    protected void awaitPageThreads() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!threadsBefore.contains(thread) && thread.getName().startsWith("Thread-")) {
                try {
                    thread.join(2000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** connect() without waiting for the link: the user's taps up to picking the robot; returns the device list. */
    protected BluetoothActivity pickRobot() {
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
        return list;
    }

    /** A stand-in announcing this robot type (MainActivity.deviceNum numbering) with firmware 1.4. */
    protected static StandInRobot standInOfType(int type) {
        return new StandInRobot("Robot", "C4:4F:33:0A:12:0" + type, type, 1.4f);
    }

    /** Launches MainActivity, picks this card in the drawer, links the stand-in robot; returns the page shown. */
    protected <T extends Fragment> T openLinkedPage(int card, Class<T> kind) {
        launch();
        click(card);
        connect();
        return shownPage(kind);
    }

    /** Adds a page that no drawer card opens to MainActivity's content, as setTabSelection adds the others. */
    protected <T extends Fragment> T addPage(T page) {
        activity.getFragmentManager().beginTransaction().add(R.id.layout_content, page).commit();
        idle();
        return page;
    }

    /** Clicks this view of MainActivity (a drawer card, a button) and runs what the click posts. */
    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * The one robot page shown in layout_content. MainActivity adds a new page on every page switch
     * (also when the robot announces itself) and hides the old one, which the next switch removes.
     */
    protected Fragment shownPage() {
        List<Fragment> shown = new ArrayList<>();
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f.getId() == R.id.layout_content && f.isAdded() && !f.isHidden()) {
                shown.add(f);
            }
        }
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    /** The page shown, which must be of this kind. */
    protected <T extends Fragment> T shownPage(Class<T> kind) {
        Fragment page = shownPage();
        assertTrue(kind.getSimpleName() + " not shown", kind.isInstance(page));
        return kind.cast(page);
    }

    @SuppressWarnings("unchecked")
    protected static <V extends View> V findView(Fragment page, int id) {
        return (V) page.getView().findViewById(id);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the fake clock on by this many milliseconds, running the main looper's work that falls due. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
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

    /** How many times the stand-in robot has received this frame. */
    protected int frameCount(String frame) {
        return Collections.frequency(robot.getFrames(), frame);
    }

    /** The frames the stand-in robot has received that start with this prefix, oldest first. */
    protected List<String> framesStartingWith(String prefix) {
        return robot.getFrames().stream().filter(frame -> frame.startsWith(prefix)).collect(Collectors.toList());
    }

    /** Does the action on a clean frame record and waits for the robot to receive the frame. */
    protected void step(Runnable action, String frame) {
        robot.clearFrames();
        action.run();
        try {
            awaitFrame(frame);
        } catch (AssertionError e) {
            throw new AssertionError(frame + " not in " + robot.getFrames());
        }
    }

    /** A touch, then runs what it posts, as when the user's touches come apart in time. */
    protected static void touch(View view, int action, float x, float y) {
        dispatchTouch(view, action, x, y);
        idle();
    }

    /**
     * Delivers a touch event to a laid-out view at (x, y) in its coordinates; what the view posts waits
     * for the main looper, so touches given one after another arrive as one quick gesture.
     */
    protected static void dispatchTouch(View view, int action, float x, float y) {
        assertTrue(view.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A joystick touch at the centre plus (dx, dy) times half the pad's radius. */
    protected static void stick(View pad, int action, float dx, float dy) {
        float r = Math.min(pad.getWidth(), pad.getHeight()) / 4f;
        touch(pad, action, pad.getWidth() / 2f + dx * r, pad.getHeight() / 2f + dy * r);
    }

    /** Drags a seek bar from its middle to the given fraction of its width and holds it there. */
    protected static void slideAndHold(SeekBar bar, float toFraction) {
        float y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y);
        touch(bar, MotionEvent.ACTION_MOVE, Math.min(bar.getWidth() * toFraction, bar.getWidth() - 1), y);
    }

    /** Taps the colour wheel's ring at this angle, clockwise from the top (40 degrees per colour). */
    protected static void tapColourWheel(View wheel, double degrees) {
        float r = (Math.min(wheel.getWidth(), wheel.getHeight()) / 2f - 2) * 0.8f;
        float x = wheel.getWidth() / 2f + r * (float) Math.sin(Math.toRadians(degrees));
        float y = wheel.getHeight() / 2f - r * (float) Math.cos(Math.toRadians(degrees));
        touch(wheel, MotionEvent.ACTION_DOWN, x, y);
        touch(wheel, MotionEvent.ACTION_UP, x, y);
    }

    /** Gives the phone an orientation sensor; add it before the page that reads it is built. */
    protected void addTiltSensor() {
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
    }

    /** An orientation reading: values[1] tilts left (below 0) or right, values[2] forward (below 0) or back. */
    protected void tilt(float leftRight, float forwardBack) {
        SensorManager sensors = sensorManager();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION))
                .setValues(new float[] {0, leftRight, forwardBack}).build());
        idle();
    }

    private SensorManager sensorManager() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    /** Enters this servo number in the dialog of the page's first servo icon and confirms; the dialog closes. */
    protected static void enterServoNumber(View page, String number) {
        page.findViewById(R.id.iv_seek1).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_servo_number)).setText(number);
        dialog.findViewById(R.id.btn_confirm).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    /** The digits the seg_0 .. seg_9 images with these ids show, in order. */
    protected static String digitsShown(View page, int... ids) {
        int[] segments = {R.drawable.seg_0, R.drawable.seg_1, R.drawable.seg_2, R.drawable.seg_3, R.drawable.seg_4,
                R.drawable.seg_5, R.drawable.seg_6, R.drawable.seg_7, R.drawable.seg_8, R.drawable.seg_9};
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            int res = shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
            for (int d = 0; d < segments.length; d++) {
                if (segments[d] == res) {
                    shown.append(d);
                }
            }
        }
        return shown.toString();
    }
}
