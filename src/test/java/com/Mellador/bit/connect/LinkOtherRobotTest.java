package com.Mellador.bit.connect;

import static org.junit.Assert.assertEquals;

import com.Mellador.bit.RobotTestBase;
import com.Mellador.bit.activities.MainActivity;
import com.Mellador.bit.stub.StandInRobot;

import org.junit.Test;

/** A NexbitAI with the highest firmware: its announcement is the top of the 181..199 range. */
public class LinkOtherRobotTest extends RobotTestBase {

    @Override
    protected StandInRobot makeRobot() {
        return new StandInRobot("Robot", "C4:4F:33:0A:11:86", 7, 2.8f);
    }

    @Test
    public void theFirmwareFrameTellsTheRobotTypeAndVersion() {
        launch();
        connect();
        assertEquals(7, MainActivity.deviceNum);
        assertEquals(2.8f, MainActivity.versionNum, 0f);
    }
}
