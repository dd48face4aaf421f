package com.Mellador.bit.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.Mellador.bit.RobotTestBase;
import com.Mellador.bit.util.PreferenceUtils;
import com.tellavan.wonderbit.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Nexbit (page 6) and NexbitAI (page 7) with a robot of that type linked. */
public class NexbitPagesTest extends RobotTestBase {
    private static final String STOP = "CMD|01|00|$";

    @Test
    public void nexbitJoystickDrivesAndStopsOnRelease() {
        Fragment page = open(R.id.cardview_nexbit, 6, NexbitFragment.class);
        joystickDrives(findView(page, R.id.hand_shake));
    }

    @Test
    public void nexbitAiJoystickDrivesAndStopsOnRelease() {
        Fragment page = open(R.id.cardview_nexbitai, 7, NexbitAIFragment.class);
        joystickDrives(findView(page, R.id.hand_shake));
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
        CompoundButton avoid = findView(page, R.id.avoid_switch);
        CompoundButton tilt = findView(page, R.id.controlSwitch);
        step(avoid::performClick, "CMD|0B|01|$");
        // Both indexOf calls must find their frames and compare the right way round: a stop
        // recorded after the avoidance frame, or none at all, fails this check.
        assertTrue("stop goes out before avoidance", robot.getFrames().indexOf(STOP) >= 0
                && robot.getFrames().indexOf(STOP) < robot.getFrames().indexOf("CMD|0B|01|$"));
        step(avoid::performClick, "CMD|0B|00|$");
        // Pushing the joystick or switching tilt mode on ends avoidance.
        step(avoid::performClick, "CMD|0B|01|$");
        // Pushing the stick up would otherwise send CMD|01|01|$; here the expected frame is the
        // avoidance-off frame, and the switch must uncheck.
        step(() -> stick(findView(page, R.id.hand_shake), MotionEvent.ACTION_DOWN, 0, -1), "CMD|0B|00|$");
        assertFalse(avoid.isChecked());
        step(avoid::performClick, "CMD|0B|01|$");
        step(tilt::performClick, "CMD|0B|00|$");
        assertFalse(avoid.isChecked());
        // Avoidance switched on in tilt mode leaves tilt mode.
        step(avoid::performClick, "CMD|0B|01|$");
        // No frame is awaited here; the check is only that the tilt switch, turned on at the step
        // before, is now unchecked.
        assertFalse(tilt.isChecked());
    }

    @Test
    public void nexbitArmLeverCentresOnOpenAndMovesServo() {
        Fragment page = open(R.id.cardview_nexbit, 6, NexbitFragment.class);
        // Moves the clock 300 ms so the centring frame sent when the page opens linked can arrive:
        // servo 01 to 32 hex (50), with 01F4 hex (500) as the last field.
        idleFor(300);
        awaitFrame("CMD|02|01|32|01F4|$");
        SeekBar lever = findView(page, R.id.seekbar1);
        // Holding the lever at its right end sends 34 hex (52) for servo 01, two above the centre
        // value 32.
        step(() -> slideAndHold(lever, 1f), "CMD|02|01|34|0032|$");
        touch(lever, MotionEvent.ACTION_UP, lever.getWidth() - 1, lever.getHeight() / 2f);
        assertEquals("the lever springs back", 9, lever.getProgress());
    }

    @Test
    public void nexbitAiArmControllerCentresOnOpenAndMovesServo() {
        Fragment page = open(R.id.cardview_nexbitai, 7, NexbitAIFragment.class);
        idleFor(300);
        awaitFrame("CMD|02|01|32|01F4|$");
        View controller = findView(page, R.id.seekbar1);
        // The AI controller is touched at its left edge, x = 1, and sends 30 hex (48), two below
        // the centre 32, where the Nexbit lever held right sends 34.
        step(() -> touch(controller, MotionEvent.ACTION_DOWN, 1, controller.getHeight() / 2f), "CMD|02|01|30|0032|$");
        touch(controller, MotionEvent.ACTION_UP, 1, controller.getHeight() / 2f);
    }

    @Test
    public void nexbitLightSwitchAndPickerSendColour() {
        Fragment page = open(R.id.cardview_nexbit, 6, NexbitFragment.class);
        CompoundButton single = findView(page, R.id.singleSwitch);
        colour(single::performClick, "CMD|08|08|$");
        colour(() -> tapColourWheel(findView(page, R.id.color_picker), 20), "CMD|08|01|$");
        colour(single::performClick, "CMD|08|00|$");
    }

    @Test
    public void nexbitAiPickerSwitchesSingleColourOnAndSendsColour() {
        Fragment page = open(R.id.cardview_nexbitai, 7, NexbitAIFragment.class);
        CompoundButton single = findView(page, R.id.singleSwitch);
        // With the single-colour switch still off, a tap at 60 sends colour 02 and also turns the
        // switch on, which the Nexbit test does by clicking it instead.
        colour(() -> tapColourWheel(findView(page, R.id.color_picker), 60), "CMD|08|02|$");
        assertTrue(single.isChecked());
        colour(() -> tapColourWheel(findView(page, R.id.color_picker), 20), "CMD|08|01|$");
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
        SeekBar lever = findView(page, R.id.seekbar1);
        // servoNumberRules left 3 saved as number1, so the same lever hold that sent to servo 01
        // in the arm test now addresses servo 03.
        step(() -> slideAndHold(lever, 1f), "CMD|02|03|34|0032|$");
        touch(lever, MotionEvent.ACTION_UP, lever.getWidth() - 1, lever.getHeight() / 2f);
    }

    @Test
    public void nexbitAiServoNumberDialogSavesNumberAndRefusesEmptyOrTooLarge() {
        Fragment page = open(R.id.cardview_nexbitai, 7, NexbitAIFragment.class);
        servoNumberRules(page);
        View controller = findView(page, R.id.seekbar1);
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
        CompoundButton tilt = findView(page, R.id.controlSwitch);
        tilt.performClick();
        step(() -> tilt(0, -40), "CMD|01|01|$");
        step(() -> tilt(0, 50), "CMD|01|02|$");
        step(() -> tilt(40, 0), "CMD|01|03|$");
        step(() -> tilt(-40, 0), "CMD|01|04|$");
        // (0, 0) lies inside both dead zones, so the car stops; the next tilt forward restarts it,
        // and turning the switch off then stops it again.
        step(() -> tilt(0, 0), STOP);
        step(() -> tilt(0, -40), "CMD|01|01|$");
        step(tilt::performClick, STOP);
    }

    private void readoutsShow(Fragment page) {
        robot.distance = 1234;
        robot.light = 567;
        robot.temperature = 89;
        idleFor(5000);
        awaitDigits(page, "1234", R.id.num1_imag, R.id.num2_imag, R.id.num3_imag, R.id.num4_imag);
        awaitDigits(page, "567", R.id.ivLightNum1, R.id.ivLightNum2, R.id.ivLightNum3);
        awaitDigits(page, "089", R.id.ivTempNum1, R.id.ivTempNum2, R.id.ivTempNum3);
    }

    /** Saves 3 for servo 1; an empty entry, 0 and 7 are refused with their toasts and change nothing. */
    private void servoNumberRules(Fragment page) {
        enterServoNumber(page.getView(), "3");
        // number1 holds the servo number for lever 1; reading it with default 0 tells a saved 3
        // apart from nothing saved.
        assertEquals(3, PreferenceUtils.getPrefInt(activity, "number1", 0));
        enterServoNumber(page.getView(), "");
        assertEquals(activity.getString(R.string.enter_servo_number), ShadowToast.getTextOfLatestToast());
        enterServoNumber(page.getView(), "0");
        assertEquals(activity.getString(R.string.enter_correct_servo_number), ShadowToast.getTextOfLatestToast());
        // The refused entry leaves the earlier 3 in place; this is checked after both 0 and 7.
        assertEquals(3, PreferenceUtils.getPrefInt(activity, "number1", 0));
        enterServoNumber(page.getView(), "7");
        assertEquals(activity.getString(R.string.enter_correct_servo_number), ShadowToast.getTextOfLatestToast());
        assertEquals(3, PreferenceUtils.getPrefInt(activity, "number1", 0));
    }

    // ---- helpers ----

    /** A phone with a tilt sensor; picks the page's card in the drawer, links a robot of that type. */
    private <T extends Fragment> T open(int card, int type, Class<T> kind) {
        robot = standInOfType(type);
        addTiltSensor();
        return openLinkedPage(card, kind);
    }

    /** A colour step: the light frames are throttled to one per 100 ms, so the clock moves first. */
    private void colour(Runnable action, String frame) {
        idleFor(100);
        step(action, frame);
    }

    private void awaitDigits(Fragment page, String expected, int... ids) {
        try {
            await(() -> expected.equals(digitsShown(page.getView(), ids)));
        } catch (AssertionError e) {
            // If the wait times out, the comparison runs again so that it fails with the expected
            // and shown digits side by side instead of a bare timeout.
            assertEquals(expected, digitsShown(page.getView(), ids));
        }
    }
}
