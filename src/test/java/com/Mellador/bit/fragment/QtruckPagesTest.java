package com.Mellador.bit.fragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.Mellador.bit.RobotTestBase;
import com.Mellador.bit.stub.StandInRobot;
import com.Mellador.bit.util.PreferenceUtils;
import com.tellavan.wonderbit.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The Qtruck (page 0), QtruckAI (page 1) and Qbit (page 4) pages, each with a robot of its type linked. */
public class QtruckPagesTest extends RobotTestBase {
    private static final String STOP = "CMD|01|00|$";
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
        await(() -> frameCount(STOP) >= 11);
        quiet(300);
        assertEquals(11, frameCount(STOP));
    }

    @Test
    public void qtruckPushSoonAfterAnUnansweredStopKeepsTheCarMoving() {
        pushEndsStopRepeats(qtruck());
    }

    @Test
    public void qbitPushSoonAfterAnUnansweredStopKeepsTheCarMoving() {
        pushEndsStopRepeats(qbit());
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

    /** Tilt steering switched off while the tilt drives the car stops it. */
    @Test
    public void qbitTiltSteeringOffStopsTheCar() {
        View mode = qbit().findViewById(R.id.controlSwitch);
        mode.performClick();
        tilt(0, -40);
        awaitFrame("CMD|01|01|$");
        mode.performClick();
        awaitFrame(STOP);
    }

    /** Lever 1 held up turns servo number1 (3) from 90 by +5 every 100 ms; the release stops it at rest 9. */
    @Test
    public void qtruckLeverMovesItsServoWhileHeld() {
        SeekBar lever = qtruck().findViewById(R.id.seekbar1);
        slideAndHold(lever, 1f);
        holdAndRelease(() -> touch(lever, MotionEvent.ACTION_UP, lever.getWidth() - 1, lever.getHeight() / 2f));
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
        assertEquals(1, frameCount(STOP));
    }

    /** The stop's repeats wait 150 ms for an echo; a push within that time ends them, so it is the last frame. */
    private void pushEndsStopRepeats(View page) {
        bot.echo = false;
        View stick = page.findViewById(R.id.hand_shake);
        stick(stick, MotionEvent.ACTION_DOWN, 0, -1);
        stick(stick, MotionEvent.ACTION_UP, 0, -1);
        stick(stick, MotionEvent.ACTION_DOWN, 0, -1);
        quiet(400);
        assertEquals(asList("CMD|01|01|$", STOP, "CMD|01|01|$"), framesStartingWith("CMD|01|"));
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
        List<String> moves = framesStartingWith("CMD|02|");
        moves.removeIf(frame -> frame.endsWith("|5A|01F4|$"));
        return moves;
    }

    /**
     * The switch sends the current colour (8), each palette segment its number (orange is not one of this
     * page's colours and resends the last), the switch off sends 0. The clock moves past the 100 ms throttle.
     */
    private void lightFollows(View page) {
        View single = page.findViewById(R.id.singleSwitch);
        View wheel = page.findViewById(R.id.color_picker);
        single.performClick();
        for (int segment = 0; segment < 9; segment++) {
            idleFor(100);
            tapColourWheel(wheel, segment * 40 + 20);
        }
        idleFor(100);
        single.performClick();
        awaitFrames("CMD|08|", "CMD|08|08|$", "CMD|08|01|$", "CMD|08|01|$", "CMD|08|03|$", "CMD|08|04|$",
                "CMD|08|05|$", "CMD|08|06|$", "CMD|08|07|$", "CMD|08|08|$", "CMD|08|09|$", "CMD|08|00|$");
    }

    /** Distance on four digits, light and temperature on three, from the robot's answers to the polls. */
    private void readingsShow(View page) {
        robot.distance = 1234;
        robot.light = 567;
        robot.temperature = 89;
        idleFor(5000);
        String[] expected = {"1234", "567", "089"};
        try {
            await(() -> asList(expected).equals(readings(page)));
        } catch (AssertionError e) {
            assertEquals(asList(expected), readings(page));
        }
    }

    /** An empty entry, 0 and 7 are refused with their toasts and save nothing; 6 is saved as number1. */
    private void servoNumberRules(View page) {
        enterServoNumber(page, "");
        assertEquals(activity.getString(R.string.enter_servo_number), ShadowToast.getTextOfLatestToast());
        enterServoNumber(page, "0");
        assertEquals(activity.getString(R.string.enter_correct_servo_number), ShadowToast.getTextOfLatestToast());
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
        addTiltSensor();
        return openLinkedPage(card, kind).getView();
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

    /** Waits until as many frames with this prefix have arrived as expected; then they must be these. */
    private void awaitFrames(String prefix, String... expected) {
        try {
            await(() -> framesStartingWith(prefix).size() >= expected.length);
        } catch (AssertionError timedOut) {
            // the comparison below tells what is missing
        }
        assertEquals(asList(expected), framesStartingWith(prefix));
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

    /** The digits shown for distance, light and temperature. */
    private static List<String> readings(View page) {
        return asList(digitsShown(page, R.id.num1_imag, R.id.num2_imag, R.id.num3_imag, R.id.num4_imag),
                digitsShown(page, R.id.ivLightNum1, R.id.ivLightNum2, R.id.ivLightNum3),
                digitsShown(page, R.id.ivTempNum1, R.id.ivTempNum2, R.id.ivTempNum3));
    }
}
