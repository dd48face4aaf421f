/*
 * Robolectric tests of the Alienbot and uHand:bit pages against a robot of the matching type. They
 * cover the custom action lists kept in action.db, the uHand:bit action resend and finger
 * switches, and Alienbot's joystick, colour band and tilt drive. The helpers drive the list and
 * form dialogs through their views and read rows back from the ListView and straight from the
 * database. Touches are dispatched with coordinates derived from view sizes. Frames are checked by
 * exact text, often after marker(), which sends a known frame and waits for it so that earlier
 * frames have arrived.
 */
package com.Mellador.bit.fragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.Mellador.bit.RobotTestBase;
import com.Mellador.bit.entity.ActionInfo;
import com.Mellador.bit.sql.DBHelper;
import com.Mellador.bit.util.ScreenUtil;
import com.tellavan.wonderbit.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The custom action lists, the uHand:bit resend loop and finger switches, Alienbot's drive, tilt and colour band. */
public class ActionPagesTest extends RobotTestBase {
    /**
     * Robot type numbers passed to standInOfType; stored() also uses them to pick the Alienbot or
     * uHand:bit table.
     */
    private static final int ALIENBOT = 2;
    private static final int UHAND = 3;

    @Test
    public void alienbotActionsAreSavedSentEditedAndDeleted() {
        keepsActions(R.id.cardview_alienbot, ALIENBOT, R.id.rl_action6, "CMD|01|E6|$");
        assertEquals(asList(), stored(UHAND));
    }

    @Test
    public void uHandActionsAreSavedSentEditedAndDeleted() {
        keepsActions(R.id.cardview_uhandbit, UHAND, R.id.btn_custom, "CMD|0F|FF|$");
        assertEquals(asList(), stored(ALIENBOT));
    }

    /**
     * Adds the page's lowest and highest numbers, taps the second row, edits the first and deletes
     * the second by swiping; the list and action.db agree once the page is built again.
     */
    private void keepsActions(int card, int type, int customButton, String secondRowFrame) {
        // Number ranges differ by page: Alienbot accepts 5..230 and uHand:bit 0..255, so each page
        // adds its own lowest and highest values.
        boolean alienbot = type == ALIENBOT;
        robot = standInOfType(type);
        Class<? extends Fragment> kind = alienbot ? AlienbotFragment.class : UHandbitFragment.class;
        openLinkedPage(card, kind);
        add(customButton, "Wave", alienbot ? "5" : "0");
        add(customButton, "Bow", alienbot ? "230" : "255");
        ListView list = openList(customButton);
        assertEquals(asList(alienbot ? "Wave 5" : "Wave 0", alienbot ? "Bow 230" : "Bow 255"), rows(list));
        // Tapping a row sends its number in hex: Bow 230 gives "CMD|01|E6|$" on Alienbot, and Bow
        // 255 gives "CMD|0F|FF|$" on uHand:bit.
        tap(list, 1);
        awaitFrame(secondRowFrame);

        // Menu index 0 is update, and it opens the form filled with the row's current name, here
        // "Wave".
        swipeMenu(list, 0, 0);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wave", text(form, R.id.et_action_name));
        fill(form, "Dance", "200");
        list = openList(customButton);
        // The list has to be reopened after the edit; index 1 then deletes "Bow", leaving only
        // "Dance 200".
        swipeMenu(list, 1, 1);
        assertEquals(asList("Dance 200"), rows(list));

        // A new MainActivity builds the page again, so the list read here comes from action.db and
        // not from the old adapter.
        relaunch(); // built again in a new MainActivity
        assertEquals(asList("Dance 200"), rows(openList(customButton)));
        assertEquals(asList("Dance 200"), stored(type));
    }

    @Test
    public void outOfRangeNumbersAndEmptyNamesAreRefused() {
        launch();
        click(R.id.cardview_alienbot);
        refused(R.id.rl_action6, "Wave", "4", R.string.please_input_action_number);
        refused(R.id.rl_action6, "Wave", "231", R.string.please_input_action_number);
        refused(R.id.rl_action6, "  ", "20", R.string.please_input_action_name);
        click(R.id.cardview_uhandbit);
        refused(R.id.btn_custom, "Wave", "256", R.string.please_input_action_number);
        refused(R.id.btn_custom, "Wave", "", R.string.please_input_action_number);
        refused(R.id.btn_custom, "", "20", R.string.please_input_action_name);
        assertEquals(asList(), stored(ALIENBOT));
        assertEquals(asList(), stored(UHAND));
    }

    /**
     * A refused form stays open as the same dialog with a toast. After a number error its number
     * field is also cleared.
     */
    private void refused(int customButton, String name, String number, int toast) {
        openList(customButton);
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.btn_add);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        fill(form, name, number);
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
        assertSame(form, ShadowAlertDialog.getLatestAlertDialog());
        if (toast == R.string.please_input_action_number) {
            assertEquals("", text(form, R.id.et_action_number));
        }
        form.dismiss();
    }

    @Test
    public void uHandActionButtonResendsUntilTheRobotAnswers() {
        // With no reply the action is sent once, then again every 300 ms up to five sends in all,
        // and 900 ms later there is still no sixth.
        openConnectedUHand();
        findView(shownPage(), R.id.btn_action_one).performClick();
        awaitCount("CMD|0F|01|$", 1);
        for (int sent = 2; sent <= 5; sent++) {
            idleFor(300);
            awaitCount("CMD|0F|01|$", sent);
        }
        idleFor(900);
        marker();
        assertEquals(5, frameCount("CMD|0F|01|$"));

        robot.clearFrames();
        findView(shownPage(), R.id.btn_action_one).performClick();
        awaitFrame("CMD|0F|01|$");
        // A CMD|15 reply from the robot stops the resends, so 1.5 s later only the first send has
        // gone out.
        robot.send("CMD|15|01|$");
        idle();
        idleFor(1500);
        marker();
        assertEquals(1, frameCount("CMD|0F|01|$"));
    }

    @Test
    public void robotRepliesSetTheFingerSwitches() {
        openConnectedUHand();
        // switch_1..5 after CMD|15|01|$ .. CMD|15|07|$
        String[] expected = {"10111", "10011", "10001", "10000", "00000", "11111", "11111"};
        for (int n = 1; n <= 7; n++) {
            robot.send("CMD|15|0" + n + "|$");
            idle();
            assertEquals("CMD|15|0" + n + "|$", expected[n - 1], switches());
        }
        marker();
        // Switches changed by a reply must not send a CMD|02 frame back to the robot.
        assertEquals("switches set by the robot send nothing back", asList(), framesStartingWith("CMD|02|"));
    }

    @Test
    public void alienbotJoystickAndColourBandSendTheirFrames() {
        robot = standInOfType(ALIENBOT);
        openLinkedPage(R.id.cardview_alienbot, AlienbotFragment.class);
        View stick = findView(shownPage(), R.id.hand_shake);
        // From the stick's centre, touching at (cx, cy - cx) is straight up at distance cx, and
        // (0, cy) is its left edge.
        float cx = stick.getWidth() / 2f;
        float cy = stick.getHeight() / 2f;
        dispatchTouch(stick, MotionEvent.ACTION_DOWN, cx, cy - cx); // up
        dispatchTouch(stick, MotionEvent.ACTION_MOVE, 0, cy); // left
        dispatchTouch(stick, MotionEvent.ACTION_UP, 0, cy);
        await(() -> framesStartingWith("CMD|01|").size() >= 4);
        // forward, stop before the new direction, left, stop on release
        assertEquals(asList("CMD|01|01|$", "CMD|01|00|$", "CMD|01|04|$", "CMD|01|00|$"),
                framesStartingWith("CMD|01|").subList(0, 4));

        View band = findView(shownPage(), R.id.color_band);
        // The band's ends are inset by half its height. Touching radius + (end - radius) * 4/9,
        // four ninths along, picks green, sent as CMD|08|04.
        float radius = band.getHeight() / 2f;
        float end = band.getWidth() - radius; // the white end of the band
        dispatchTouch(band, MotionEvent.ACTION_DOWN, radius + (end - radius) * 4 / 9, radius); // green
        dispatchTouch(band, MotionEvent.ACTION_MOVE, end, radius);
        dispatchTouch(band, MotionEvent.ACTION_UP, end, radius);
        awaitFrame("CMD|08|04|$");
        assertEquals(asList("CMD|08|04|$"), framesStartingWith("CMD|08|"));
        // Moving to the white end sends nothing at once; CMD|08|09 arrives only after another 100
        // ms on the clock.
        idleFor(100);
        awaitFrame("CMD|08|09|$");
        assertEquals(asList("CMD|08|04|$", "CMD|08|09|$"), framesStartingWith("CMD|08|"));
    }

    /** Half a degree past the back bound with level sides drives back; tilt off stops the robot. */
    @Test
    public void alienbotTiltJustPastABoundDrivesAndTiltOffStops() {
        robot = standInOfType(ALIENBOT);
        // A tilt sensor is added before the page is opened, so the page finds it when tilt control
        // is switched on.
        addTiltSensor();
        View tiltSwitch = findView(openLinkedPage(R.id.cardview_alienbot, AlienbotFragment.class), R.id.controlSwitch);
        tiltSwitch.performClick();
        // Pitch 30.5 with roll 0 sends CMD|01|02, the back drive, and switching tilt off sends the
        // stop frame CMD|01|00.
        step(() -> tilt(0, 30.5f), "CMD|01|02|$");
        step(tiltSwitch::performClick, "CMD|01|00|$");
    }

    // --- helpers ---

    /** uHand:bit with its robot linked; the page, built anew for it, has sent its servo centre. */
    private void openConnectedUHand() {
        // The page sends its servo centre when it opens; waiting for it and then clearing leaves
        // the frame log empty for the test.
        robot = standInOfType(UHAND);
        openLinkedPage(R.id.cardview_uhandbit, UHandbitFragment.class);
        awaitFrame("CMD|0F|06|$");
        robot.clearFrames();
    }

    /**
     * Clicks the page's custom button, idles so the dialog is shown, then returns that dialog's
     * list.
     */
    private ListView openList(int customButton) {
        findView(shownPage(), customButton).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listview_action);
    }

    private void add(int customButton, String name, String number) {
        openList(customButton);
        click(ShadowAlertDialog.getLatestAlertDialog(), R.id.btn_add);
        fill(ShadowAlertDialog.getLatestAlertDialog(), name, number);
    }

    /**
     * Writes both fields and then presses confirm, so validation runs on exactly these values.
     */
    private void fill(AlertDialog form, String name, String number) {
        ((TextView) form.findViewById(R.id.et_action_name)).setText(name);
        ((TextView) form.findViewById(R.id.et_action_number)).setText(number);
        click(form, R.id.btn_confrim);
    }

    private static void click(AlertDialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** "name number" of each row the list shows. */
    private static List<String> rows(ListView list) {
        // Idling first lets adapter changes lay out; only rows that currently exist as child views
        // are read.
        idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tv_action_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_action_number)).getText());
        }
        return rows;
    }

    private List<String> stored(int type) {
        // Opens action.db at version 1 directly, so what is stored is checked apart from any list
        // the UI shows.
        DBHelper db = new DBHelper(app, "action.db", null, 1);
        List<String> rows = new ArrayList<>();
        for (ActionInfo info : type == ALIENBOT ? db.queryAllAlienbot() : db.queryAllUHandbit()) {
            rows.add(info.getName() + " " + info.getNumber());
        }
        return rows;
    }

    /**
     * Taps at x = 20 at the row's vertical centre. The 200 ms on the clock lets the click and the
     * frame it sends go through.
     */
    private static void tap(ListView list, int position) {
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        dispatchTouch(list, MotionEvent.ACTION_DOWN, 20, y);
        dispatchTouch(list, MotionEvent.ACTION_UP, 20, y);
        idleFor(200);
    }

    /** Swipes the row left past half its menu, then taps menu button index (0 update, 1 delete). */
    private void swipeMenu(ListView list, int position, int index) {
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        float start = list.getWidth() - 5;
        // The menu has two buttons of 90 dp each. The tap x lands in the middle of button index:
        // if dp2px gives 180, menuWidth is 360, and on a 1000 px list index 0 is tapped at 730 and
        // index 1 at 910.
        int menuWidth = 2 * ScreenUtil.dp2px(activity, 90);
        dispatchTouch(list, MotionEvent.ACTION_DOWN, start, y);
        dispatchTouch(list, MotionEvent.ACTION_MOVE, start - 20, y);
        dispatchTouch(list, MotionEvent.ACTION_MOVE, start - menuWidth, y);
        dispatchTouch(list, MotionEvent.ACTION_UP, start - menuWidth, y);
        float x = list.getWidth() - menuWidth + menuWidth / 4f + index * menuWidth / 2f;
        dispatchTouch(list, MotionEvent.ACTION_DOWN, x, y);
        dispatchTouch(list, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    private String switches() {
        StringBuilder states = new StringBuilder();
        for (int id : new int[]{R.id.switch_1, R.id.switch_2, R.id.switch_3, R.id.switch_4, R.id.switch_5}) {
            states.append(((Checkable) shownPage().getView().findViewById(id)).isChecked() ? '1' : '0');
        }
        return states.toString();
    }

    /** Sends a frame of its own (servo centre) and waits for it: frames sent before it have arrived. */
    private void marker() {
        findView(shownPage(), R.id.btn_servo_center).performClick();
        awaitFrame("CMD|0F|06|$");
    }

    /**
     * Waits until at least n frames arrive and then asserts exactly n, so an extra send fails the
     * test.
     */
    private void awaitCount(String frame, int n) {
        await(() -> frameCount(frame) >= n);
        assertEquals(n, frameCount(frame));
    }
}
