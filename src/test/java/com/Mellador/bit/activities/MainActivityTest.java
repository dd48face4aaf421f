/*
 * Robolectric tests that drive MainActivity through its own views and check what the user would
 * see: the robot page shown, its logo or title, the drawer, the Help panel, dialogs, toasts and
 * the activities or services started or stopped. The small helpers read the current state back
 * from views: the logo's resource id, visibility, text and the drawer. They also click dialog
 * buttons and fake a Wi-Fi network. Most tests launch, optionally link the robot through the
 * inherited connect(), act, and let the main looper idle before asserting, because the activity
 * posts much of its work rather than doing it inline.
 */
package com.Mellador.bit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.Mellador.bit.RobotTestBase;
import com.Mellador.bit.connect.BLEManager;
import com.Mellador.bit.connect.BLEService;
import com.Mellador.bit.fragment.AlienbotFragment;
import com.Mellador.bit.fragment.NexbitAIFragment;
import com.Mellador.bit.fragment.QdeeFragment;
import com.Mellador.bit.fragment.QtruckAIFragment;
import com.Mellador.bit.fragment.QtruckFragment;
import com.Mellador.bit.util.PreferenceUtils;
import com.tellavan.wonderbit.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The main screen: pages, drawer, Help tab, firmware dialog, camera, Bluetooth icon, back. */
public class MainActivityTest extends RobotTestBase {
    /**
     * Camera pages must load exactly this address into their WebView; assertStreamShown compares
     * the last loaded URL with it character for character.
     */
    private static final String STREAM = "http://192.168.5.1:81/stream";

    /**
     * Reads back the resource id the logo drawable was created from, through Robolectric's shadow,
     * so tests compare it with R.drawable constants instead of comparing bitmaps.
     */
    private int logo() {
        return shadowOf(((ImageView) activity.findViewById(R.id.logo_img)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Only VISIBLE counts, so a view that is INVISIBLE and one that is GONE both read as hidden.
     */
    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** openDrawer runs before the first layout, so the drawer counts as open at once. */
    private boolean drawerOpen() {
        // Asks about the left pane ll_left inside drawer_layout; the right-hand panels are not
        // covered by this check.
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(activity.findViewById(R.id.ll_left));
    }

    /**
     * Idling after the click lets the button's listener and anything it posts run before the
     * caller asserts.
     */
    private void clickDialog(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /**
     * The SSID is passed with its surrounding quotes, as WifiInfo reports it. Location is switched
     * on too, so code that reads the network name with location services enabled sees the faked
     * network.
     */
    private void joinWifi(String ssid) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    /**
     * Looks the WebView up inside whichever page is shown at the moment, so it must be called
     * again after a page switch rather than kept.
     */
    private WebView video() {
        return shownPage().getView().findViewById(R.id.video);
    }

    @Test
    public void firstLaunchOpensDrawerOnQtruckThenRelaunchShowsLastCard() {
        // With no saved card, the first launch falls back to the Qtruck page and opens the drawer
        // by itself.
        launch();
        assertTrue(shownPage() instanceof QtruckFragment);
        assertTrue(drawerOpen());

        click(R.id.cardview_qdee);
        // After a card has been chosen, the next start restores that page and logo and leaves the
        // drawer closed.
        relaunch();
        assertTrue(shownPage() instanceof QdeeFragment);
        assertEquals(R.drawable.logo_qdee, logo());
        assertFalse(drawerOpen());
    }

    @Test
    public void robotCardSwitchesPageLogoAndTitleAndIsSaved() {
        launch();
        // Kept so the test can later check that this page is removed and not merely hidden.
        Fragment first = shownPage();
        click(R.id.cardview_alienbot);
        assertTrue(shownPage() instanceof AlienbotFragment);
        assertEquals(R.drawable.logo_alienbot, logo());
        assertTrue(visible(R.id.logo_img));
        // Alienbot is branded by its logo image, while the Nexbit AI card further down hides the
        // image and shows a text title instead.
        assertFalse(visible(R.id.title_tv));

        click(R.id.cardview_nexbitai);
        assertTrue(shownPage() instanceof NexbitAIFragment);
        assertFalse(visible(R.id.logo_img));
        assertEquals("Nexbit AI", text(R.id.title_tv));
        assertFalse(first.isAdded()); // hidden pages are removed on the next switch
        // Nexbit AI is saved under 7 in the "cardChoosed" preference, which is what the next start
        // reads back.
        assertEquals(7, PreferenceUtils.getPrefInt(activity, "cardChoosed", 0));
    }

    @Test
    public void helpTabShowsAppVersionAndAnnouncedFirmware() {
        launch();
        click(R.id.ll_help);
        assertTrue(visible(R.id.ll_right_information));
        assertEquals(activity.getString(R.string.app_version) + "V3.0.8", text(R.id.app_version));
        // Before any robot has linked, the firmware line falls back to the undefine string.
        assertEquals(activity.getString(R.string.rom_version) + activity.getString(R.string.undefine), text(R.id.rom_version));

        // Linking delivers the default robot's firmware announcement, and opening Help again shows
        // it as version plus robot type.
        connect();
        click(R.id.ll_help);
        assertEquals(activity.getString(R.string.rom_version) + "V1.4(Qtruck)", text(R.id.rom_version));
    }

    @Test
    public void otherCardWhileConnectedAsksToSwitchToConnectedRobot() {
        launch();
        click(R.id.cardview_alienbot);
        connect();
        // A different card while a robot is linked opens a dialog that names the connected robot,
        // Qtruck here, instead of switching at once.
        click(R.id.cardview_nexbit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Qtruck"));
        // Confirming switches to the connected robot's page and logo, not to the card that was
        // tapped.
        clickDialog(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertTrue(shownPage() instanceof QtruckFragment);
        assertEquals(R.drawable.logo_qtruck, logo());

        // A pause and resume stands in for coming back from another screen; the page shown must
        // not revert to the saved card.
        controller.pause().resume(); // back from another screen, the page stays
        idle();
        assertTrue(shownPage() instanceof QtruckFragment);
    }

    @Test
    public void cameraButtonTogglesStreamOnQtruckAndQtruckAIPages() {
        joinWifi("\"HW_ESP32_CAM\"");
        launch();
        // Without the Wi-Fi name permissions the tap asks for them and resumes once granted.
        click(R.id.camera_button);
        // The tap asked for permissions instead of acting. Granting them and passing an all-zero
        // results array, where zero is PERMISSION_GRANTED, should make the activity carry on with
        // the camera.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] asked = request.requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        activity.onRequestPermissionsResult(request.requestCode, asked, new int[asked.length]);
        assertStreamShown();

        // On the camera network a second tap hides the stream with GONE.
        click(R.id.camera_button);
        assertEquals(View.GONE, video().getVisibility());

        click(R.id.cardview_qtruckai);
        assertTrue(shownPage() instanceof QtruckAIFragment);
        // On the Qtruck AI page the camera toggle is camera_button_left, clicked here without
        // idling so assertStreamShown sees the state first.
        activity.findViewById(R.id.camera_button_left).performClick();
        assertStreamShown();
    }

    /** Checked before the looper runs: the page then injects its style script into the WebView. */
    private void assertStreamShown() {
        assertEquals(STREAM, shadowOf(video()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, video().getVisibility());
        idle();
    }

    @Test
    public void cameraButtonOffTheCameraWifiShowsWifiTipThenStreamOnReturn() {
        // With both permissions granted up front, the tap skips the permission request and goes
        // straight to the network check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES);
        joinWifi("\"HomeNet\"");
        launch();
        click(R.id.camera_button);
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tip.isShowing());
        // Off the camera network nothing has been loaded; only the tip dialog appears.
        assertNull(shadowOf(video()).getLastLoadedUrl());

        // Back from the Wi-Fi panel on the camera's network, the stream shows at once.
        tip.findViewById(R.id.connect_wifi).performClick();
        // The tip's connect button opens the system Wi-Fi panel instead of changing networks
        // itself.
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(activity).getNextStartedActivity().getAction());
        // Joining the camera network and then resuming is enough for the page to show the stream,
        // with no second tap.
        joinWifi("\"HW_ESP32_CAM\"");
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, video().getVisibility());
    }

    @Test
    public void bluetoothIconWhileConnectedDisconnectsAndOpensDeviceList() {
        launch();
        connect();
        // The right-hand button acts as the Bluetooth icon; while linked it asks before
        // disconnecting.
        click(R.id.right_button);
        clickDialog(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // MainActivity.isConnected drops at once, but the manager's link closes later, so it is
        // awaited.
        assertFalse(MainActivity.isConnected);
        await(() -> !BLEManager.getInstance().isConnected());
        assertEquals(BluetoothActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        controller.pause().resume(); // back from the device list: one page, not the old one too
        idle();
        assertTrue(shownPage() instanceof QtruckFragment);
    }

    @Test
    public void backWhileNotConnectedExitsOnSecondPress() {
        launch();
        // The first back press only warns with the exit_remind toast and keeps the activity open.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_remind), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // The second press finishes the activity, stops BLEService and kills the process.
        assertTrue(activity.isFinishing());
        assertEquals(BLEService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // The process is gone on a device and onDestroy never runs; Robolectric keeps the statics,
        // and the manager's destroy() has let go of the receiver, so a next start links again.
        controller = null;
        launch();
        connect();
    }
}
