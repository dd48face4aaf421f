/*
 * Tests of the Bluetooth link through BLEManager against the test robot, seen through
 * MainActivity's static fields. The link is set up and refused, and dropped and made again. Robot
 * notifications are split into whole frames and parsed into readings, and the timed polls, both
 * their schedule and their stop when a screen is destroyed, are checked. Tests step the
 * Robolectric clock with idleFor and then await the effect, because replies arrive asynchronously.
 * They also count the frames the robot received, keyed by their exact text.
 */
package com.Mellador.bit.connect;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.Mellador.bit.RobotTestBase;
import com.Mellador.bit.activities.MainActivity;
import com.tellavan.wonderbit.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LinkTest extends RobotTestBase {

    /**
     * These readings are statics that outlive a test, so each test starts from -1. A value that
     * stays -1 shows a frame was ignored rather than parsed.
     */
    @Before
    public void clearReadings() {
        MainActivity.curDistance = -1;
        MainActivity.temperature = -1;
        MainActivity.light = -1;
        MainActivity.battery = -1;
    }

    @Test
    public void pickingTheRobotInTheDeviceListConnectsIt() {
        launch();
        connect();
        assertTrue(BLEManager.getInstance().isConnected());
        // A successful link is confirmed to the user with the bluetooth_state_connected toast.
        assertEquals(activity.getString(R.string.bluetooth_state_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pollsReachTheRobotAndItsRepliesUpdateMainActivity() {
        // The robot's replies are set before linking. Battery 7400 is expected to come back as
        // 7.4f, that is divided by 1000.
        robot.distance = 123;
        robot.temperature = 31;
        robot.light = 77;
        robot.battery = 7400;
        launch();
        connect();
        // The default robot's firmware frame announces type 0 and version 1.4.
        assertEquals(0, MainActivity.deviceNum);
        assertEquals(1.4f, MainActivity.versionNum, 0f);
        // Clearing here leaves only the polls sent after linking in the counts below.
        robot.clearFrames();

        // The clock is stepped to each poll's due time and the reply is then awaited, since a
        // reply is handled only after the robot answers.
        idleFor(300);
        await(() -> MainActivity.curDistance == 123);
        idleFor(1700); // 2 s
        await(() -> MainActivity.light == 77);
        idleFor(3000); // 5 s
        await(() -> MainActivity.temperature == 31 && MainActivity.battery == 7.4f);
        // Distance at 0.3, 1.1, 1.9, 2.7, 3.5, 4.3 s; light at 2 and 4 s; the others at 5 s.
        assertEquals(6, frameCount("CMD|03|00|$"));
        assertEquals(2, frameCount("CMD|06|00|$"));
        assertEquals(1, frameCount("CMD|04|00|$"));
        assertEquals(1, frameCount("CMD|07|00|$"));
    }

    @Test
    public void aRefusedConnectionEndsDisconnectedAndAllowsANewAttempt() {
        launch();
        // Only the next connection is refused; the one after it succeeds.
        robot.refuseNextConnection();
        pickRobot();
        // A refused link must still end in the fully disconnected state, with both flags false and
        // the disconnect toast shown.
        assertDisconnected();
        idleFor(1000); // the Bluetooth icon ignores a second click within a second
        connect();
        assertTrue(BLEManager.getInstance().isConnected());
    }

    @Test
    public void aDroppedLinkEndsDisconnectedAndAllowsANewConnection() {
        launch();
        connect();
        // This half frame sits in the receive buffer when the link drops. If the buffer survived,
        // the new link's "CMD|03|55|$" would be appended to it and 55 would not be read.
        robot.send("CMD|03|9"); // a frame cut off by the drop: the next link must not glue onto it
        robot.dropLink();
        idle();
        assertDisconnected();
        idleFor(1000);
        connect(); // waits for the firmware frame of the new link
        robot.send("CMD|03|55|$");
        idle();
        assertEquals(55, MainActivity.curDistance);
    }

    @Test
    public void notificationsAreCutIntoWholeFrames() {
        launch();
        connect();
        // A frame split over two notifications is joined: "CMD|03|4" plus "2|$" gives distance 42.
        // Two frames in one notification are cut apart at each "$".
        robot.send("CMD|03|4");
        robot.send("2|$");
        robot.send("CMD|04|31|$CMD|06|77|$");
        idle();
        assertEquals(42, MainActivity.curDistance);
        assertEquals(31, MainActivity.temperature);
        assertEquals(77, MainActivity.light);
    }

    @Test
    public void framesTooShortOrNotCmdAreIgnored() {
        launch();
        connect();
        // "CMD|03|$" lacks a value field and "XYZ" is not the CMD prefix, so only the light frame
        // changes a reading.
        robot.send("CMD|03|$");
        robot.send("XYZ|03|77|$");
        robot.send("CMD|06|5|$");
        idle();
        assertEquals(5, MainActivity.light);
        assertEquals(-1, MainActivity.curDistance);
    }

    @Test
    public void binaryFrameListsReachTheRobot() {
        launch();
        connect();
        // One frame goes through send and one through sendNoRemove; the robot must receive both,
        // in that order.
        BLEManager.getInstance().send(asList(new ByteCommand("CMD|08|03|$".getBytes())), 0);
        BLEManager.getInstance().sendNoRemove(asList(new ByteCommand("CMD|08|05|$".getBytes())));
        awaitFrame("CMD|08|05|$");
        assertEquals(asList("CMD|08|03|$", "CMD|08|05|$"), framesStartingWith("CMD|08|"));
    }

    @Test
    public void aDestroyedScreenStopsItsPolls() {
        launch();
        connect();
        // Recreating the activity links a second screen. Only one distance poll must reach the
        // robot in 800 ms, so the destroyed screen's timer has stopped.
        relaunch(); // as on a rotation: the old screen's polls must not go on beside the new one's
        connect();
        robot.clearFrames();
        idleFor(800); // one distance poll for each screen that polls
        BLEManager.getInstance().send("CMD|01|00|$"); // queued behind the polls
        // Waiting for a frame queued after the polls ensures any poll sent in the window has
        // already arrived before the list is read.
        awaitFrame("CMD|01|00|$");
        assertEquals(asList("CMD|03|00|$"), framesStartingWith("CMD|03|"));
    }

    private void assertDisconnected() {
        assertFalse(MainActivity.isConnected);
        assertFalse(BLEManager.getInstance().isConnected());
        assertEquals(activity.getString(R.string.disconnect_tips_succeed), ShadowToast.getTextOfLatestToast());
    }
}
