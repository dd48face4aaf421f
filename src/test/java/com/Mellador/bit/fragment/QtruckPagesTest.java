package com.Mellador.bit.fragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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
import java.util.ArrayList;
import java.util.List;

/** The Qtruck (page 0), QtruckAI (page 1) and Qbit (page 4) pages, each with a robot of its type linked. */
public class QtruckPagesTest extends RobotTestBase {
    private static final String STOP = "CMD|01|00|$";
    private SensorManager sensors;
    private Robot bot;

    @Test
    public void qtruckJoystickDrivesAndStopsOnRelease() {
        joystickDrives(qtruck());
    }

    @Test
    public void qtruckAiJoystickDrivesAndStopsOnRelease() {
        joystickDrives(qtruckAi());
    }

    @Test
    public void qbitJoystickDrivesAndStopsOnRelease() {
        joystickDrives(qbit());
    }

    @Test
    public void stopRepeatsTenTimesWhileTheRobotDoesNotEchoIt() {
        View page = qtruck();
        bot.echo = false;
        View stick = page.findViewById(R.id.hand_shake);
        stick(stick, MotionEvent.ACTION_DOWN, 0, -1);
        stick(stick, MotionEvent.ACTION_UP, 0, -1);
        await(() -> count(STOP) >= 11);
        quiet(300);
        assertEquals(11, count(STOP));
    }

    @Test
    public void qtruckTiltModeDrivesByPhoneTilt() {
        tiltDrives(qtruck());
    }

    @Test
    public void qtruckAiTiltModeDrivesByPhoneTilt() {
        tiltDrives(qtruckAi());
    }

    @Test
    public void qbitTiltModeDrivesByPhoneTilt() {
        tiltDrives(qbit());
    }

    /** Lever 1 held up turns servo number1 (3) from 90 by +5 every 100 ms; the release stops it at rest 9. */
    @Test
    public void qtruckLeverMovesItsServoWhileHeld() {
        SeekBar lever = qtruck().findViewById(R.id.seekbar1);
        float y = lever.getHeight() / 2f;
        touch(lever, MotionEvent.ACTION_DOWN, lever.getWidth() / 2f, y);
        touch(lever, MotionEvent.ACTION_MOVE, lever.getWidth() - 1, y);
        holdAndRelease(() -> touch(lever, MotionEvent.ACTION_UP, lever.getWidth() - 1, y));
        assertEquals(9, lever.getProgress());
    }

    @Test
    public void qtruckAiControllerMovesItsServoWhileHeld() {
        View controller = qtruckAi().findViewById(R.id.seekbar1);
        float y = controller.getHeight() / 2f;
        touch(controller, MotionEvent.ACTION_DOWN, controller.getWidth() - 1, y);
        holdAndRelease(() -> touch(controller, MotionEvent.ACTION_UP, controller.getWidth() - 1, y));
    }

    @Test
    public void qtruckSwitchAndPaletteSetTheLight() {
        lightFollows(qtruck());
    }

    @Test
    public void qtruckAiSwitchAndPaletteSetTheLight() {
        lightFollows(qtruckAi());
    }

    @Test
    public void qbitSwitchAndPaletteSetTheLight() {
        lightFollows(qbit());
    }

    @Test
    public void qtruckShowsTheRobotReadings() {
        readingsShow(qtruck());
    }

    @Test
    public void qtruckAiShowsTheRobotReadings() {
        readingsShow(qtruckAi());
    }

    @Test
    public void qbitShowsTheRobotReadings() {
        readingsShow(qbit());
    }

    @Test
    public void qtruckServoNumberIsSavedWithinOneToSix() {
        servoNumberRules(qtruck());
    }

    @Test
    public void qtruckAiServoNumberIsSavedWithinOneToSix() {
        servoNumberRules(qtruckAi());
    }

    // ---- shared steps ----

    /** Up, left, down, right: 01, 04, 02, 03; the release stops once, since the robot echoes the stop. */
    private void joystickDrives(View page) {
        View stick = page.findViewById(R.id.hand_shake);
        // each move is awaited, so the stop is not queued behind them when the echo is timed
        stick(stick, MotionEvent.ACTION_DOWN, 0, -1);
        awaitFrame("CMD|01|01|$");
        stick(stick, MotionEvent.ACTION_MOVE, -1, 0);
        awaitFrame("CMD|01|04|$");
        stick(stick, MotionEvent.ACTION_MOVE, 0, 1);
        awaitFrame("CMD|01|02|$");
        stick(stick, MotionEvent.ACTION_MOVE, 1, 0);
        awaitFrame("CMD|01|03|$");
        stick(stick, MotionEvent.ACTION_UP, 1, 0);
        awaitFrames("CMD|01|", "CMD|01|01|$", "CMD|01|04|$", "CMD|01|02|$", "CMD|01|03|$", STOP);
        quiet(400);
        assertEquals(1, count(STOP));
    }

    /**
     * values[2] < -15 forward, > 30 back; values[1] < -15 left, > 15 right; inside both, stop. Only changes
     * are sent, and the joystick is ignored in tilt mode.
     */
    private void tiltDrives(View page) {
        page.findViewById(R.id.controlSwitch).performClick();
        View stick = page.findViewById(R.id.hand_shake);
        stick(stick, MotionEvent.ACTION_DOWN, 0, -1);
        stick(stick, MotionEvent.ACTION_UP, 0, -1);
        tilt(0, -40);
        tilt(0, -50);
        tilt(-40, 0);
        tilt(0, 50);
        tilt(40, 0);
        tilt(0, 0);
        awaitFrames("CMD|01|", "CMD|01|01|$", "CMD|01|04|$", "CMD|01|02|$", "CMD|01|03|$", STOP);
    }

    /** Holds a servo control to the right; servo number1 = 3 goes 95 (5F), 100 (64) ... and stops on release. */
    private void holdAndRelease(Runnable release) {
        await(() -> servoMoves().size() >= 2);
        release.run();
        assertEquals(asList("CMD|02|03|5F|0032|$", "CMD|02|03|64|0032|$"), servoMoves().subList(0, 2));
        quiet(300);
        int sent = servoMoves().size();
        quiet(300);
        assertEquals(sent, servoMoves().size());
    }

    /** Servo frames other than the centring the page sends when it resumes linked. */
    private List<String> servoMoves() {
        List<String> moves = frames("CMD|02|");
        moves.removeIf(frame -> frame.endsWith("|5A|01F4|$"));
        return moves;
    }

    /**
     * The switch sends the current colour (8), each palette segment its number (orange is not one of this
     * page's colours and resends the last), the switch off sends 0. The clock moves past the 100 ms throttle.
     */
    private void lightFollows(View page) {
        freshColourThrottler();
        View single = page.findViewById(R.id.singleSwitch);
        View wheel = page.findViewById(R.id.color_picker);
        single.performClick();
        for (int segment = 0; segment < 9; segment++) {
            clock(100);
            pick(wheel, segment * 40 + 20);
        }
        clock(100);
        single.performClick();
        awaitFrames("CMD|08|", "CMD|08|08|$", "CMD|08|01|$", "CMD|08|01|$", "CMD|08|03|$", "CMD|08|04|$",
                "CMD|08|05|$", "CMD|08|06|$", "CMD|08|07|$", "CMD|08|08|$", "CMD|08|09|$", "CMD|08|00|$");
    }

    /** Distance on four digits, light and temperature on three, from the robot's answers to the polls. */
    private void readingsShow(View page) {
        robot.distance = 1234;
        robot.light = 567;
        robot.temperature = 89;
        clock(5000);
        String[] expected = {"1234", "567", "089"};
        try {
            await(() -> asList(expected).equals(readings(page)));
        } catch (AssertionError e) {
            assertEquals(asList(expected), readings(page));
        }
    }

    /** An empty entry and 7 are refused with their toasts and save nothing; 6 is saved as number1. */
    private void servoNumberRules(View page) {
        enterServoNumber(page, "");
        assertEquals(activity.getString(R.string.enter_servo_number), ShadowToast.getTextOfLatestToast());
        enterServoNumber(page, "7");
        assertEquals(activity.getString(R.string.enter_correct_servo_number), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, PreferenceUtils.getPrefInt(activity, "number1", -1));
        enterServoNumber(page, "6");
        assertEquals(6, PreferenceUtils.getPrefInt(activity, "number1", -1));
    }

    // ---- helpers ----

    private View qtruck() {
        return open(R.id.cardview_qtruck, 0, QtruckFragment.class);
    }

    private View qtruckAi() {
        return open(R.id.cardview_qtruckai, 1, QtruckAIFragment.class);
    }

    private View qbit() {
        return open(R.id.cardview_qbit, 4, QbitFragment.class);
    }

    /** A phone with a tilt sensor; picks the page's card in the drawer, links a robot of that type. */
    private View open(int card, int type, Class<? extends Fragment> kind) {
        robot = bot = new Robot(type);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        launch();
        activity.findViewById(card).performClick();
        idle();
        connect();
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (kind.isInstance(f) && !f.isHidden()) {
                return f.getView();
            }
        }
        throw new AssertionError(kind.getSimpleName() + " not shown");
    }

    /** A stand-in whose echo of the stop frame can be switched off. */
    private static class Robot extends StandInRobot {
        volatile boolean echo = true;

        Robot(int type) {
            super("Robot", "C4:4F:33:0A:13:0" + type, type, 1.4f);
        }

        @Override
        public boolean send(String data) {
            return (echo || !STOP.equals(data)) && super.send(data);
        }
    }

    private List<String> frames(String prefix) {
        List<String> found = new ArrayList<>();
        for (String frame : robot.getFrames()) {
            if (frame.startsWith(prefix)) {
                found.add(frame);
            }
        }
        return found;
    }

    private int count(String frame) {
        return (int) robot.getFrames().stream().filter(frame::equals).count();
    }

    /** Waits until as many frames with this prefix have arrived as expected; then they must be these. */
    private void awaitFrames(String prefix, String... expected) {
        try {
            await(() -> frames(prefix).size() >= expected.length);
        } catch (AssertionError timedOut) {
            // the comparison below tells what is missing
        }
        assertEquals(asList(expected), frames(prefix));
    }

    /** Runs the main looper for this long in real time: the stop repeats run on their own thread. */
    private static void quiet(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void clock(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View view, int action, float x, float y) {
        assertTrue(view.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** A joystick touch at the centre plus (dx, dy) times half the pad's radius. */
    private static void stick(View pad, int action, float dx, float dy) {
        float r = Math.min(pad.getWidth(), pad.getHeight()) / 4f;
        touch(pad, action, pad.getWidth() / 2f + dx * r, pad.getHeight() / 2f + dy * r);
    }

    /** Taps the colour wheel's ring at this angle, clockwise from the top. */
    private static void pick(View wheel, double degrees) {
        float r = (Math.min(wheel.getWidth(), wheel.getHeight()) / 2f - 2) * 0.8f;
        float x = wheel.getWidth() / 2f + r * (float) Math.sin(Math.toRadians(degrees));
        float y = wheel.getHeight() / 2f - r * (float) Math.cos(Math.toRadians(degrees));
        touch(wheel, MotionEvent.ACTION_DOWN, x, y);
        touch(wheel, MotionEvent.ACTION_UP, x, y);
    }

    /** values[1] left/right, values[2] forward/back. */
    private void tilt(float side, float pitch) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION))
                .setValues(new float[] {0, side, pitch}).build());
        idle();
    }

    private void enterServoNumber(View page, String number) {
        page.findViewById(R.id.iv_seek1).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_servo_number)).setText(number);
        dialog.findViewById(R.id.btn_confirm).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    /** The digits shown for distance, light and temperature. */
    private static List<String> readings(View page) {
        return asList(digits(page, R.id.num1_imag, R.id.num2_imag, R.id.num3_imag, R.id.num4_imag),
                digits(page, R.id.ivLightNum1, R.id.ivLightNum2, R.id.ivLightNum3),
                digits(page, R.id.ivTempNum1, R.id.ivTempNum2, R.id.ivTempNum3));
    }

    private static String digits(View page, int... ids) {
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

    /**
     * SendCommand's colour throttler is static: a run left waiting when an earlier test ended (its looper
     * task gone) or a run time on an earlier test's clock would hold back this test's colours.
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
}
