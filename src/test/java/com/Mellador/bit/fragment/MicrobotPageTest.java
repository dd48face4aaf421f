package com.Mellador.bit.fragment;

import android.widget.CompoundButton;

import com.Mellador.bit.RobotTestBase;
import com.tellavan.wonderbit.R;

import org.junit.Test;

/** MicrobotFragment, which no drawer card opens, added to MainActivity's content with a robot linked. */
public class MicrobotPageTest extends RobotTestBase {
    private static final String STOP = "CMD|01|00|$";

    /** values[2] forward below -15, back above 30; a reading on a bound counts as level. */
    @Test
    public void tiltJustPastABoundDrivesThatWayAndTiltOffStops() {
        addTiltSensor();
        launch();
        connect();
        MicrobotFragment page = addPage(new MicrobotFragment());
        CompoundButton tilt = findView(page, R.id.controlSwitch);
        tilt.performClick();
        step(() -> tilt(0, -15.5f), "CMD|01|01|$");
        step(tilt::performClick, STOP);
        tilt.performClick();
        step(() -> tilt(0, 30.5f), "CMD|01|02|$");
        step(() -> tilt(0, 30), STOP);
    }
}
