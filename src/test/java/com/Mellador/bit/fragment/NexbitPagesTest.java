package com.Mellador.bit.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.Mellador.bit.RobotTestBase;
import com.Mellador.bit.stub.StandInRobot;
import com.Mellador.bit.util.PreferenceUtils;
import com.tellavan.wonderbit.R;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** Nexbit (page 6) and NexbitAI (page 7) with a robot of that type linked. */
public class NexbitPagesTest extends RobotTestBase {
    private static final String STOP = "CMD|01|00|$";
    private SensorManager sensors;

    @Test
    public void nexbitJoystickDrivesAndStopsOnRelease() {
        Fragment page = open(R.id.cardview_nexbit, 6, NexbitFragment.class);
        joystickDrives(find(page, R.id.hand_shake));
    }

    @Test
    public void nexbitAiJoystickDrivesAndStopsOnRelease() {
        Fragment page = open(R.id.cardview_nexbitai, 7, NexbitAIFragment.class);
        joystickDrives(find(page, R.id.hand_shake));
    }

    @Test
    public void nexbitTiltModeDrivesByPhoneTilt() {
        tiltDrives(open(R.id.cardview_nexbit, 6, NexbitFragment.class));
    }

    @Test
    public void nexbitAiTiltModeDrivesByPhoneTilt() {
        tiltDrives(open(R.id.cardview_nexbitai, 7, NexbitAIFragment.class));
    }

    @Test
    public void nexbitAiAvoidSwitchStopsCarAndEndsWhenDrivenByHand() {
        Fragment page = open(R.id.cardview_nexbitai, 7, NexbitAIFragment.class);
        CompoundButton avoid = find(page, R.id.avoid_switch);
        CompoundButton tilt = find(page, R.id.controlSwitch);
        step(avoid::performClick, "CMD|0B|01|$");
        assertTrue("stop goes out before avoidance", robot.getFrames().indexOf(STOP) >= 0
                && robot.getFrames().indexOf(STOP) < robot.getFrames().indexOf("CMD|0B|01|$"));
        step(avoid::performClick, "CMD|0B|00|$");
        // Pushing the joystick or switching tilt mode on ends avoidance.
        step(avoid::performClick, "CMD|0B|01|$");
        step(() -> stick(find(page, R.id.hand_shake), MotionEvent.ACTION_DOWN, 0, -1), "CMD|0B|00|$");
        assertFalse(avoid.isChecked());
        step(avoid::performClick, "CMD|0B|01|$");
        step(tilt::performClick, "CMD|0B|00|$");
        assertFalse(avoid.isChecked());
        // Avoidance switched on in tilt mode leaves tilt mode.
        step(avoid::performClick, "CMD|0B|01|$");
        assertFalse(tilt.isChecked());
    }

    @Test
    public void nexbitArmLeverCentresOnOpenAndMovesServo() {
        Fragment page = open(R.id.cardview_nexbit, 6, NexbitFragment.class);
        clock(300);
        awaitFrame("CMD|02|01|32|01F4|$");
        SeekBar lever = find(page, R.id.seekbar1);
        step(() -> slide(lever, 1f), "CMD|02|01|34|0032|$");
        touch(lever, MotionEvent.ACTION_UP, lever.getWidth() - 1, lever.getHeight() / 2f);
        assertEquals("the lever springs back", 9, lever.getProgress());
    }

    @Test
    public void nexbitAiArmControllerCentresOnOpenAndMovesServo() {
        Fragment page = open(R.id.cardview_nexbitai, 7, NexbitAIFragment.class);
        clock(300);
        awaitFrame("CMD|02|01|32|01F4|$");
        View controller = find(page, R.id.seekbar1);
        step(() -> touch(controller, MotionEvent.ACTION_DOWN, 1, controller.getHeight() / 2f), "CMD|02|01|30|0032|$");
        touch(controller, MotionEvent.ACTION_UP, 1, controller.getHeight() / 2f);
    }

    @Test
    public void nexbitLightSwitchAndPickerSendColour() {
        freshColourThrottler();
        Fragment page = open(R.id.cardview_nexbit, 6, NexbitFragment.class);
        CompoundButton single = find(page, R.id.singleSwitch);
        colour(single::performClick, "CMD|08|08|$");
        colour(() -> pick(find(page, R.id.color_picker), 20), "CMD|08|01|$");
        colour(single::performClick, "CMD|08|00|$");
    }

    @Test
    public void nexbitAiPickerSwitchesSingleColourOnAndSendsColour() {
        freshColourThrottler();
        Fragment page = open(R.id.cardview_nexbitai, 7, NexbitAIFragment.class);
        CompoundButton single = find(page, R.id.singleSwitch);
        colour(() -> pick(find(page, R.id.color_picker), 60), "CMD|08|02|$");
        assertTrue(single.isChecked());
        colour(() -> pick(find(page, R.id.color_picker), 20), "CMD|08|01|$");
        colour(single::performClick, "CMD|08|00|$");
    }

    @Test
    public void nexbitReadoutsShowRobotsDistanceLightAndTemperature() {
        readoutsShow(open(R.id.cardview_nexbit, 6, NexbitFragment.class));
    }

    @Test
    public void nexbitAiReadoutsShowRobotsDistanceLightAndTemperature() {
        readoutsShow(open(R.id.cardview_nexbitai, 7, NexbitAIFragment.class));
    }

    @Test
    public void nexbitServoNumberDialogSavesNumberAndRefusesEmptyOrTooLarge() {
        Fragment page = open(R.id.cardview_nexbit, 6, NexbitFragment.class);
        servoNumberRules(page);
        SeekBar lever = find(page, R.id.seekbar1);
        step(() -> slide(lever, 1f), "CMD|02|03|34|0032|$");
        touch(lever, MotionEvent.ACTION_UP, lever.getWidth() - 1, lever.getHeight() / 2f);
    }

    @Test
    public void nexbitAiServoNumberDialogSavesNumberAndRefusesEmptyOrTooLarge() {
        Fragment page = open(R.id.cardview_nexbitai, 7, NexbitAIFragment.class);
        servoNumberRules(page);
        View controller = find(page, R.id.seekbar1);
        step(() -> touch(controller, MotionEvent.ACTION_DOWN, 1, controller.getHeight() / 2f), "CMD|02|03|30|0032|$");
        touch(controller, MotionEvent.ACTION_UP, 1, controller.getHeight() / 2f);
    }

    // ---- shared steps ----

    /** Up, left, down, right: forward 01, left 04, back 02, right 03; the release stops. */
    private void joystickDrives(View stick) {
        step(() -> stick(stick, MotionEvent.ACTION_DOWN, 0, -1), "CMD|01|01|$");
        step(() -> stick(stick, MotionEvent.ACTION_MOVE, -1, 0), "CMD|01|04|$");
        step(() -> stick(stick, MotionEvent.ACTION_MOVE, 0, 1), "CMD|01|02|$");
        step(() -> stick(stick, MotionEvent.ACTION_MOVE, 1, 0), "CMD|01|03|$");
        step(() -> stick(stick, MotionEvent.ACTION_UP, 1, 0), STOP);
    }

    /** values[1] is pitch (left/right), values[2] roll (forward/back); dead zone roll -15..30, pitch -15..15. */
    private void tiltDrives(Fragment page) {
        CompoundButton tilt = find(page, R.id.controlSwitch);
        tilt.performClick();
        step(() -> tilt(0, -40), "CMD|01|01|$");
        step(() -> tilt(0, 50), "CMD|01|02|$");
        step(() -> tilt(40, 0), "CMD|01|03|$");
        step(() -> tilt(-40, 0), "CMD|01|04|$");
        step(() -> tilt(0, 0), STOP);
        step(() -> tilt(0, -40), "CMD|01|01|$");
        step(tilt::performClick, STOP);
    }

    private void readoutsShow(Fragment page) {
        robot.distance = 1234;
        robot.light = 567;
        robot.temperature = 89;
        clock(5000);
        awaitDigits(page, "1234", R.id.num1_imag, R.id.num2_imag, R.id.num3_imag, R.id.num4_imag);
        awaitDigits(page, "567", R.id.ivLightNum1, R.id.ivLightNum2, R.id.ivLightNum3);
        awaitDigits(page, "089", R.id.ivTempNum1, R.id.ivTempNum2, R.id.ivTempNum3);
    }

    /** Saves 3 for servo 1; an empty entry and 7 are refused with their toasts and change nothing. */
    private void servoNumberRules(Fragment page) {
        enterServoNumber(page, "3");
        assertEquals(3, PreferenceUtils.getPrefInt(activity, "number1", 0));
        enterServoNumber(page, "");
        assertEquals(activity.getString(R.string.enter_servo_number), ShadowToast.getTextOfLatestToast());
        enterServoNumber(page, "7");
        assertEquals(activity.getString(R.string.enter_correct_servo_number), ShadowToast.getTextOfLatestToast());
        assertEquals(3, PreferenceUtils.getPrefInt(activity, "number1", 0));
    }

    // ---- helpers ----

    /** Picks the page's card in the drawer, then links a robot of that type; returns the page shown. */
    private <T extends Fragment> T open(int card, int type, Class<T> kind) {
        robot = new StandInRobot(kind.getSimpleName(), "C4:4F:33:0A:12:0" + type, type, 1.4f);
        launch();
        sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        activity.findViewById(card).performClick();
        idle();
        connect();
        return shown(activity, kind);
    }

    /** The visible page of this kind (pages replaced earlier stay added, hidden). */
    static <T extends Fragment> T shown(Activity activity, Class<T> kind) {
        T found = null;
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (kind.isInstance(f) && !f.isHidden()) {
                found = kind.cast(f);
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    static <V extends View> V find(Fragment page, int id) {
        return (V) page.getView().findViewById(id);
    }

    /** Does the action on a clean frame record and waits for the robot to receive the frame. */
    private void step(Runnable action, String frame) {
        robot.clearFrames();
        action.run();
        try {
            awaitFrame(frame);
        } catch (AssertionError e) {
            throw new AssertionError(frame + " not in " + robot.getFrames());
        }
    }

    /**
     * SendCommand's colour throttler is static: a run left waiting when an earlier test ended (its
     * looper task is gone) or a run time from an earlier test's clock would hold back this test's
     * colours, so it starts fresh as in a new process.
     */
    private static void freshColourThrottler() {
        try {
            Field holder = Class.forName("com.Mellador.bit.util.SendCommand$RgbCommandSender").getDeclaredField("throttler");
            holder.setAccessible(true);
            Object throttler = holder.get(null);
            for (String name : new String[] {"pending", "hasRun"}) {
                Field field = throttler.getClass().getDeclaredField(name);
                field.setAccessible(true);
                field.set(throttler, name.equals("hasRun") ? (Object) false : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A colour step: the light frames are throttled to one per 100 ms, so the clock moves first. */
    private void colour(Runnable action, String frame) {
        clock(100);
        step(action, frame);
    }

    static void clock(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** Joystick touch at the centre plus (dx, dy) times half the pad's radius. */
    static void stick(View pad, int action, float dx, float dy) {
        float r = Math.min(pad.getWidth(), pad.getHeight()) / 4f;
        touch(pad, action, pad.getWidth() / 2f + dx * r, pad.getHeight() / 2f + dy * r);
    }

    /** Drags a seek bar from its middle to the given fraction of its width and holds it there. */
    static void slide(SeekBar bar, float to) {
        float y = bar.getHeight() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y);
        touch(bar, MotionEvent.ACTION_MOVE, Math.min(bar.getWidth() * to, bar.getWidth() - 1), y);
    }

    /** Taps the colour wheel's ring at this angle, clockwise from the top (40 degrees per colour). */
    private static void pick(View wheel, double degrees) {
        float r = (Math.min(wheel.getWidth(), wheel.getHeight()) / 2f - 2) * 0.8f;
        float x = wheel.getWidth() / 2f + r * (float) Math.sin(Math.toRadians(degrees));
        float y = wheel.getHeight() / 2f - r * (float) Math.cos(Math.toRadians(degrees));
        touch(wheel, MotionEvent.ACTION_DOWN, x, y);
        touch(wheel, MotionEvent.ACTION_UP, x, y);
    }

    private void tilt(float pitch, float roll) {
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {0, pitch, roll}).build());
    }

    private void enterServoNumber(Fragment page, String number) {
        find(page, R.id.iv_seek1).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_servo_number)).setText(number);
        dialog.findViewById(R.id.btn_confirm).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    private void awaitDigits(Fragment page, String expected, int... ids) {
        try {
            await(() -> expected.equals(digits(page, ids)));
        } catch (AssertionError e) {
            assertEquals(expected, digits(page, ids));
        }
    }

    private static String digits(Fragment page, int... ids) {
        int[] segments = {R.drawable.seg_0, R.drawable.seg_1, R.drawable.seg_2, R.drawable.seg_3, R.drawable.seg_4,
                R.drawable.seg_5, R.drawable.seg_6, R.drawable.seg_7, R.drawable.seg_8, R.drawable.seg_9};
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            int res = shadowOf(((ImageView) find(page, id)).getDrawable()).getCreatedFromResId();
            for (int d = 0; d < segments.length; d++) {
                if (segments[d] == res) {
                    shown.append(d);
                }
            }
        }
        return shown.toString();
    }
}
