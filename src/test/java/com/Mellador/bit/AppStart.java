/*
 * Boots the app once under Robolectric in a 640x360dp landscape configuration with native
 * graphics, so drawing the decor view gives real pixels. The host setup has to come before
 * MainActivity is built, so the bound service and the enabled adapter exist when the activity
 * starts. Nothing is asserted: the outputs are the PNG file and the texts printed to standard
 * output.
 */
package com.Mellador.bit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Mellador.bit.activities.MainActivity;
import com.Mellador.bit.connect.BLEService;
import com.Mellador.bit.stub.StandInRobot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: runs the app in Robolectric, its host here. It does only the host's part (binds
 * BLEService, switches the Bluetooth adapter on, lets the stand-in robot advertise), builds
 * MainActivity, writes a screenshot to target/app-start.png and prints the visible texts.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BLEService.class);
        BLEService service = Robolectric.buildService(BLEService.class, intent).create().get();
        // Robolectric does not start services on bind; this hands the binder of the service built
        // above to any bind request for that component, so MainActivity reaches this same
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class), service.onBind(intent));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInRobot robot = new StandInRobot("Qtruck", "C4:4F:33:0A:11:85", 0, 1.4f);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advertises only after setup(), so the activity is already running when the robot
        // appears.
        robot.advertise();
        View root = activity.getWindow().getDecorView();
        // setup() has laid out the decor view, so its size is nonzero; createBitmap throws on a
        // zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/app-start.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // isShown also checks every ancestor, so a hidden subtree is skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Texts are printed depth first in child order, and empty ones are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
