package com.Mellador.bit.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Mellador.bit.RobotTestBase;
import com.Mellador.bit.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LinkTest extends RobotTestBase {

    @Test
    public void pickingTheRobotInTheDeviceListConnectsIt() {
        launch();
        connect();
        assertTrue(BLEManager.getInstance().isConnected());
        assertEquals(activity.getString(com.tellavan.wonderbit.R.string.bluetooth_state_connected), ShadowToast.getTextOfLatestToast());
    }
}
