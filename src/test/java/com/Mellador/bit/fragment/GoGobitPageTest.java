package com.Mellador.bit.fragment;

import android.view.View;

import com.Mellador.bit.RobotTestBase;
import com.tellavan.wonderbit.R;

import org.junit.Test;

/** The GoGo:bit page, which no drawer card opens: added to MainActivity's content once linked. */
public class GoGobitPageTest extends RobotTestBase {
    @Test
    public void tiltOffWhileDrivingStopsTheCar() {
        addTiltSensor();
        launch();
        connect();
        GoGobitFragment page = addPage(new GoGobitFragment());
        View tiltSwitch = findView(page, R.id.controlSwitch);
        tiltSwitch.performClick();
        step(() -> tilt(0, -40), "CMD|01|01|$");
        step(tiltSwitch::performClick, "CMD|01|00|$");
    }
}
