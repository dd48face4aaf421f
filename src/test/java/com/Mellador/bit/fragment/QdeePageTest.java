package com.Mellador.bit.fragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Mellador.bit.RobotTestBase;
import com.Mellador.bit.stub.StandInRobot;
import com.tellavan.wonderbit.R;

import org.junit.Test;

/** Qdee (page 5) with a Qdee linked: its own frame forms. */
public class QdeePageTest extends RobotTestBase {
    private QdeeFragment page;

    @Override
    protected StandInRobot makeRobot() {
        return new StandInRobot("Qdee", "C4:4F:33:0A:12:05", 5, 1.4f);
    }

    @Test
    public void joystickSendsDirectionAtLevelFiveAndStopsOnRelease() {
        open();
        View pad = findView(page, R.id.handshake);
        // Up gives direction 1 at level 5, while the release sends the two-digit stop CMD|01|00|$
        // that the other pages also use.
        step(() -> stick(pad, MotionEvent.ACTION_DOWN, 0, -1), "CMD|01|1|5|$");
        step(() -> stick(pad, MotionEvent.ACTION_MOVE, -1, 0), "CMD|01|4|5|$");
        step(() -> stick(pad, MotionEvent.ACTION_MOVE, 0, 1), "CMD|01|2|5|$");
        step(() -> stick(pad, MotionEvent.ACTION_MOVE, 1, 0), "CMD|01|3|5|$");
        step(() -> stick(pad, MotionEvent.ACTION_UP, 1, 0), "CMD|01|00|$");
    }

    /** Each bar sends its servo's angle while held, then the release position once. */
    @Test
    public void servoBarsSendAngleWhileHeldAndOnRelease() {
        open();
        int[] bars = {R.id.seekbar_up, R.id.seekbar_down};
        for (int i = 0; i < bars.length; i++) {
            SeekBar bar = findView(page, bars[i]);
            // Bar index 0 is servo 01 and index 1 is servo 02. The far right end sends B4 hex
            // (180) and the left end sends 00.
            String servo = "CMD|02|0" + (i + 1) + "|";
            step(() -> {
                slideAndHold(bar, 1f);
                idleFor(50);
            }, servo + "B4|0032|$");
            step(() -> {
                touch(bar, MotionEvent.ACTION_MOVE, 0, bar.getHeight() / 2f);
                touch(bar, MotionEvent.ACTION_UP, 0, bar.getHeight() / 2f);
                idleFor(50);
            }, servo + "00|0032|$");
        }
    }

    /** A bar taken again to the same place within 50 ms of its release sends its angle, not 0. */
    @Test
    public void servoBarTakenAgainAtOnceKeepsItsAngle() {
        open();
        SeekBar bar = findView(page, R.id.seekbar_up);
        slideAndHold(bar, 1f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() - 1, bar.getHeight() / 2f);
        slideAndHold(bar, 1f);
        idleFor(50);
        // Both holds must give B4; a 00 from the release landing between them would break the
        // equality below.
        await(() -> framesStartingWith("CMD|02|01|").size() >= 2);
        assertEquals(asList("CMD|02|01|B4|0032|$", "CMD|02|01|B4|0032|$"), framesStartingWith("CMD|02|01|"));
    }

    /** Cells row by row; the bottom right one shows orange and sends 2, and no cell sends 6. */
    @Test
    public void ledGridSendsTheTappedColour() {
        open();
        View grid = findView(page, R.id.color_led_control_view);
        int[][] colours = {{0, 9, 3}, {1, 5, 4}, {7, 8, 2}};
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Cells are a quarter of the view's width apart around its centre.
                float x = grid.getWidth() / 2f + (col - 1) * grid.getWidth() / 4f;
                float y = grid.getHeight() / 2f + (row - 1) * grid.getWidth() / 4f;
                step(() -> {
                    touch(grid, MotionEvent.ACTION_DOWN, x, y);
                    touch(grid, MotionEvent.ACTION_UP, x, y);
                }, "CMD|08|" + colours[row][col] + "|$");
            }
        }
    }

    @Test
    public void batteryShowsRobotsVoltage() {
        open();
        idleFor(5000);
        TextView battery = activity.findViewById(R.id.tv_battery);
        await(() -> "7.4V".equals(battery.getText().toString()));
    }

    private void open() {
        page = openLinkedPage(R.id.cardview_qdee, QdeeFragment.class);
    }
}
