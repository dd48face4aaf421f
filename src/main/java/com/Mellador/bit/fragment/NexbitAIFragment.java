/*
 * Drives a small robot car over a Bluetooth LE link from one screen. A touch joystick or the
 * phone's tilt picks a drive direction, switches toggle obstacle avoidance and the LED colour
 * modes, and a horizontal slider steps one servo. Sensor readings that MainActivity delivers
 * through listener interfaces are drawn as seven-segment digit images. A WebView can replace the
 * sensor and adjust panels to show a camera stream page. isConnected, curOriention, controlMode,
 * recv_flag and rgbMode are shared between the UI thread, the sensor callback and short-lived
 * worker threads. initView must run before onResume, because onResume uses the sensor manager, the
 * servo slider and the activity reference that initView sets up.
 */
package com.Mellador.bit.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.bit.activities.MainActivity;
import com.Mellador.bit.component.HorizontalController;
import com.Mellador.bit.connect.BLEManager;
import com.Mellador.bit.connect.Command;
import com.Mellador.bit.entity.ServoInfo;
import com.Mellador.bit.interface_.ClickServoCenterInterface;
import com.Mellador.bit.interface_.ClickServoRgbInterface;
import com.Mellador.bit.interface_.ConnectStateInterface;
import com.Mellador.bit.interface_.DirectionControlInterface;
import com.Mellador.bit.interface_.DistanceInterface;
import com.Mellador.bit.interface_.RayLightInterface;
import com.Mellador.bit.interface_.TemperatureInterface;
import com.Mellador.bit.util.PreferenceUtils;
import com.Mellador.bit.util.SendCommand;
import com.Mellador.bit.widget.ColorPicker;
import com.Mellador.bit.widget.HandShake;
import com.tellavan.wonderbit.R;

import java.util.Random;

public class NexbitAIFragment extends Fragment implements HandShake.DirectionListener, SensorEventListener, ColorPicker.OnColorChangedListener {
    private static final String TAG = "hh_MicrobotFragment";
    /**
     * Size of the camera frame in CSS pixels. fitVideoView scales the WebView from these numbers,
     * and the same 320x240 is pinned in CAMERA_PAGE_STYLE, so both must change together.
     */
    private static final int CAMERA_STREAM_WIDTH = 320;
    private static final int CAMERA_STREAM_HEIGHT = 240;
    /**
     * Loading this page is what triggers the style injection, both in onPageFinished and in
     * stabilizeVideoViewport.
     */
    private static final String CAMERA_STREAM_URL = "http://192.168.5.1:81/stream";
    /**
     * Runs in the loaded page and adds a style element only once, guarded by its id, so repeated
     * injections do not stack. The style pins the page and its image to 320x240 with no margin,
     * padding or scrolling, to match the scaled size of the WebView.
     */
    private static final String CAMERA_PAGE_STYLE =
            "javascript:(function(){"
                    + "var style=document.getElementById('camera-stream-style');"
                    + "if(!style){"
                    + "style=document.createElement('style');"
                    + "style.id='camera-stream-style';"
                    + "style.textContent="
                    + "'html,body{"
                    + "margin:0!important;"
                    + "padding:0!important;"
                    + "width:320px!important;"
                    + "height:240px!important;"
                    + "overflow:hidden!important;"
                    + "background:transparent!important}"
                    + "img{"
                    + "display:block!important;"
                    + "margin:0!important;"
                    + "padding:0!important;"
                    + "width:320px!important;"
                    + "height:240px!important}';"
                    + "document.head.appendChild(style);"
                    + "}"
                    + "})()";
    /**
     * Obtained in initView. The orientation listener is registered in onResume and unregistered in
     * onPause, onStop and onDestroy.
     */
    private SensorManager mSensorManager;
    private WebView videoView;

    /**
     * The requested video state, kept even while videoView is null so that onResume can restore
     * it. The delayed stabilize callbacks check it before they act.
     */
    private boolean videoVisible;
    private View argsShowLayout;
    private View adjustLayout;
    /**
     * Holds the last dialog built, so the confirm and cancel buttons can dismiss it.
     */
    AlertDialog dialogServoNumber;
    private HandShake handShakeView;
    MainActivity mainActivity;
    /**
     * Servo id used by the slider and reset commands. It is loaded from preferences under
     * "number1" in onResume, and the dialog replaces it with a number from 1 to 6.
     */
    int number1 = 1;
    private Switch controlSwitch, avoidSwitch;
    private Switch singleSwitch, rgbSwitch;
    private ColorPicker colorPicker;
    public static LinearLayout robotArmLayout;
    /**
     * These four limits bound the dead zone used by onSensorChanged: z (values[2]) in [-15, 30]
     * and y (values[1]) in [-15, 15].
     */
    public static final int BACKWARD_ANGLE = 30;
    public static final int FORWARD_ANGLE = -15;
    public static final int RIGHT_ANGLE = -15;
    public static final int LEFT_ANGLE = 15;
    /**
     * True while the joystick drives the car; false while tilt drives it. Checking controlSwitch
     * sets it to false.
     */
    private boolean controlMode = true;
    /**
     * Last direction applied: -2 stopped or idle, -1 joystick released, 0 to 3 a move. It
     * suppresses repeated tilt commands and tells cmdRecvThread whether a stop is still wanted.
     */
    private int curOriention = -2;

    /**
     * Loop flag of rgbRunThread; clearing it ends the flashing.
     */
    public boolean rgbMode = false;
    private Thread rgbThread;
    /**
     * Digit image slots: four for the ultrasonic value, and three each for light and temperature.
     */
    private ImageView[] images_ultrasonic = new ImageView[4];
    private ImageView[] images_Light = new ImageView[3];
    private ImageView[] images_Temp = new ImageView[3];
    /**
     * Progress state of the single slider servo. onResume and clickServoCenter reset it to current
     * 50, last 0, not moving.
     */
    private ServoInfo[] servoInfos = new ServoInfo[1];
    private HorizontalController[] horizontalControllers = new HorizontalController[1];
    private Thread servoThread;
    /**
     * Colour code sent in single-colour mode, from 1 to 9 as produced by getColorIndex; it starts
     * at 8.
     */
    int colorIndex = 8;
    /**
     * Local copy of MainActivity.isConnected, refreshed in onResume, in onHiddenChanged and by the
     * connect callback. Every send in this class is gated on it.
     */
    boolean isConnected = false;
    /**
     * Set by the directionBack callback. cmdRecvThread stops resending the stop once it is true,
     * then clears it.
     */
    public boolean recv_flag = false;

    /**
     * Used only for postDelayed; handleMessage handles no message codes.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                default:
                    break;
            }
        }
    };

    /**
     * Waits 100 ms and then sends the reset command for servo number1 with value 50. Callers post
     * it on a new thread after a further 200 ms, so the command leaves roughly 300 ms after the
     * slider is recentred.
     */
    Runnable resetServoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SendCommand.sendDeviceServoAngleResetCmd(isConnected, MainActivity.bleManager, number1, 50);
        }
    };

    /**
     * Maps each of the three slider icons to a dialog type. initView attaches it only to iv_seek1.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_seek1:
                    dialogSetServoNumber(1);
                    break;
                case R.id.iv_seek2:
                    dialogSetServoNumber(2);
                    break;
                case R.id.iv_seek3:
                    dialogSetServoNumber(3);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_nexbitai, null);
        initView(view);
        return view;
    }

    /**
     * Binds every view and installs the switch listeners. It also takes the MainActivity reference
     * that callback() depends on.
     */
    private void initView(View view) {
        //获取传感器管理器
        mSensorManager = (SensorManager) this.getActivity().getSystemService(Context.SENSOR_SERVICE);
        videoView = view.findViewById(R.id.video);
        argsShowLayout = view.findViewById(R.id.args_show_layout);
        adjustLayout = view.findViewById(R.id.adjust_layout);
        configureVideoView();
        handShakeView = view.findViewById(R.id.hand_shake);
        handShakeView.setDirectionListener(this);
        images_Light[0] = view.findViewById(R.id.ivLightNum1);
        images_Light[1] = view.findViewById(R.id.ivLightNum2);
        images_Light[2] = view.findViewById(R.id.ivLightNum3);
        images_ultrasonic[0] = view.findViewById(R.id.num1_imag);
        images_ultrasonic[1] = view.findViewById(R.id.num2_imag);
        images_ultrasonic[2] = view.findViewById(R.id.num3_imag);
        images_ultrasonic[3] = view.findViewById(R.id.num4_imag);
        images_Temp[0] = view.findViewById(R.id.ivTempNum1);
        images_Temp[1] = view.findViewById(R.id.ivTempNum2);
        images_Temp[2] = view.findViewById(R.id.ivTempNum3);
        horizontalControllers[0] = view.findViewById(R.id.seekbar1);
        servoInfos[0] = new ServoInfo(50, 0, false);
        robotArmLayout = view.findViewById(R.id.robotArmLayout);
        controlSwitch = view.findViewById(R.id.controlSwitch);
        avoidSwitch = view.findViewById(R.id.avoid_switch);
        // Checked switches to tilt driving: avoidance is turned off and the joystick is ignored.
        // Unchecked goes back to the joystick: a stop is sent with retries, the joystick graphic
        // is reset and the car is marked idle.
        controlSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                closeAvoidance();
                controlMode = false;
            } else {
                controlMode = true;
                sendRunCarActionCmd(0);
                handShakeView.setDirection(-2);
                curOriention = -2;
            }
        });
        // When avoidance is turned on, driving must stop first. If tilt mode was on, unchecking
        // controlSwitch fires its listener, which sends the stop and resets the state. Otherwise
        // the stop is done here directly, and the avoid command follows in both cases.
        avoidSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (controlSwitch.isChecked()) {
                    controlSwitch.setChecked(false);
                } else {
                    sendRunCarActionCmd(0);
                    handShakeView.setDirection(-2);
                    curOriention = -2;
                }
                SendCommand.sendAvoidCmd(isConnected, MainActivity.bleManager, true);
            } else {
                SendCommand.sendAvoidCmd(isConnected, MainActivity.bleManager, false);
            }
        });
        singleSwitch = view.findViewById(R.id.singleSwitch);
        rgbSwitch = view.findViewById(R.id.rgbLightSwitch);
        // Single colour and flashing exclude each other. Turning this on unchecks rgbSwitch, whose
        // listener ends the flashing, and then sends colorIndex. Turning it off sends 0.
        singleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                rgbSwitch.setChecked(false);
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorIndex);
            } else {
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, 0);
            }
        });
        // Turning flashing on sets colorIndex to 9 and unchecks singleSwitch, whose listener sends
        // 0, before the thread starts. Turning it off clears rgbMode and interrupts the thread's
        // one-second sleep so that it exits promptly.
        rgbSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                colorIndex = 9;
                rgbMode = true;
                singleSwitch.setChecked(false);
                rgbThread = new Thread(new rgbRunThread());
                rgbThread.start();
            } else {
                rgbMode = false;
                rgbThread.interrupt();
            }

        });
        colorPicker = view.findViewById(R.id.color_picker);
        colorPicker.setOnColorChangedListener(this);
        view.findViewById(R.id.iv_seek1).setOnClickListener(clickListener);
        initHorizontalControllers();
        // callback() calls methods on this reference, so it must be set before onResume runs.
        mainActivity = (MainActivity) getActivity();
    }

    /**
     * Swaps the stream view in for the sensor and adjust panels, or back. If videoView is null,
     * only the flag is recorded, so the next onResume can apply it.
     */
    public void setVideoShow(boolean show) {
        videoVisible = show;
        if (videoView == null) {
            return;
        }
        if (show) {
            fitVideoView();
            videoView.setVisibility(View.VISIBLE);
            if (argsShowLayout != null) {
                argsShowLayout.setVisibility(View.GONE);
            }
            if (adjustLayout != null) {
                adjustLayout.setVisibility(View.GONE);
            }
            // The hide branch and onPause both pause the WebView, so it must be resumed before the
            // stream is loaded.
            videoView.onResume();
            resetVideoViewport();
            // Any load still in progress is stopped before the stream URL is loaded again, so each
            // show starts one fresh load.
            videoView.stopLoading();
            videoView.loadUrl(CAMERA_STREAM_URL);
            // The parent may not be measured yet at this point, so the sizing is retried a few
            // times after the page starts.
            stabilizeVideoViewport();
        } else {
            videoView.stopLoading();
            // Replaces the stream page with an empty one, so no stream keeps loading while the
            // video is hidden.
            videoView.loadUrl("about:blank");
            resetVideoViewport();
            videoView.onPause();
            videoView.setVisibility(View.GONE);
            if (argsShowLayout != null) {
                argsShowLayout.setVisibility(View.VISIBLE);
            }
            if (adjustLayout != null) {
                adjustLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the WebView up for the fixed stream page. JavaScript is needed for the style injection.
     * Overview mode and wide viewport are off so that setInitialScale alone controls the scale.
     * Caching is off because the content is live. The touch listener returns true, so the view
     * consumes every touch and the user cannot scroll or zoom. onPageFinished injects the style
     * only for the stream URL, so about:blank is left alone.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureVideoView() {
        if (videoView == null) {
            return;
        }

        WebSettings setting = videoView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setLoadWithOverviewMode(false);
        setting.setUseWideViewPort(false);
        setting.setSupportZoom(false);
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        videoView.setBackgroundColor(Color.TRANSPARENT);
        videoView.setPadding(0, 0, 0, 0);
        videoView.setOnTouchListener((view, motionEvent) -> true);
        videoView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (CAMERA_STREAM_URL.equals(url)) {
                    view.loadUrl(CAMERA_PAGE_STYLE);
                }
            }
        });
        videoView.setHorizontalScrollBarEnabled(false);
        videoView.setVerticalScrollBarEnabled(false);
        videoView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
    }

    private void fitVideoView() {
        if (videoView == null) {
            return;
        }

        // Before layout the parent's size is 0, so the code falls back to half the screen width
        // and the screen height minus 300 pixels.
        View parent = (View) videoView.getParent();
        int parentWidth = parent != null && parent.getWidth() > 0 ? parent.getWidth() : getResources().getDisplayMetrics().widthPixels / 2;
        int parentHeight = parent != null && parent.getHeight() > 0 ? parent.getHeight() : getResources().getDisplayMetrics().heightPixels - 300;
        // About 5 dp of padding, converted to pixels, which is taken off both the top and the
        // bottom of the available height.
        int videoPadding = Math.round(getResources().getDisplayMetrics().density * 5);
        // Scale in percent that fits 320x240 inside the parent. For example, a parent of 800x500
        // at density 2 gives 10 px padding, width 800*100/320=250 and height (500-20)*100/240=200,
        // so the scale is 200 and the view becomes 640x480.
        int initialScale = (int) Math.floor(Math.min(
                parentWidth * 100.0 / CAMERA_STREAM_WIDTH,
                Math.max(1, parentHeight - videoPadding * 2) * 100.0 / CAMERA_STREAM_HEIGHT
        ));
        // Clamped to at least 1, so a tiny or zero parent never yields a zero or negative scale or
        // size.
        initialScale = Math.max(1, initialScale);
        int targetWidth = Math.max(1, CAMERA_STREAM_WIDTH * initialScale / 100);
        int targetHeight = Math.max(1, CAMERA_STREAM_HEIGHT * initialScale / 100);
        videoView.setInitialScale(initialScale);
        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        params.width = targetWidth;
        params.height = targetHeight;
        videoView.setLayoutParams(params);
        // Clears any offset or scroll left over from an earlier size.
        resetVideoViewport();
    }

    /**
     * Moves the view and its content back to the origin, so the stream image starts at the
     * top-left corner.
     */
    private void resetVideoViewport() {
        if (videoView == null) {
            return;
        }
        videoView.setTranslationX(0);
        videoView.setTranslationY(0);
        videoView.scrollTo(0, 0);
    }

    private void stabilizeVideoViewport() {
        // Reruns the fit at 0, 250, 600 and 1200 ms after showing. Each run first checks that the
        // video is still wanted and visible, so a quick hide cancels the later runs in effect.
        int[] delays = new int[]{0, 250, 600, 1200};
        for (int delay : delays) {
            videoView.postDelayed(() -> {
                if (!videoVisible || videoView == null || videoView.getVisibility() != View.VISIBLE) {
                    return;
                }
                fitVideoView();
                // The style is injected again because the page may have loaded or reloaded since
                // the last injection; its id guard keeps this harmless.
                if (CAMERA_STREAM_URL.equals(videoView.getUrl())) {
                    videoView.loadUrl(CAMERA_PAGE_STYLE);
                }
                resetVideoViewport();
            }, delay);
        }
    }

    /**
     * Registers the orientation sensor at game rate and reloads the saved servo id. When
     * connected, it recentres the slider, resets the servo state and schedules the reset command.
     * It then reinstalls the activity callbacks and restores the video if it was shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ");
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        number1 = PreferenceUtils.getPrefInt(getActivity(), "number1", number1);
        isConnected = MainActivity.isConnected;
        if (isConnected) {
            for (int i = 0; i < servoInfos.length; i++) {
                horizontalControllers[i].resetToCenter();
                servoInfos[i].setCurrentProgress(50);
                servoInfos[i].setLastProgress(0);
                servoInfos[i].setOnMove(false);
            }
            handler.postDelayed(() -> new Thread(resetServoRunnable).start(), 200);
        }
        callback();
        if (videoVisible) {
            setVideoShow(true);
        }
    }

    /**
     * When the fragment is shown again, the connection state is refreshed, the digits are zeroed
     * if offline, and the callbacks are installed again. When it is hidden, unchecking the three
     * switches fires their listeners, so tilt driving is stopped and both colour modes send their
     * off commands.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        //切换fragment时，会进入onHiddenChanged()，而不会执onResume()
        Log.e(TAG, "onHiddenChanged: " + "hidden:" + hidden);
        if (!hidden) {
            isConnected = MainActivity.isConnected;
            if (!isConnected) {
                setCurrentDistance(0, "Light");
                setCurrentDistance(0, "ultrasonic");
                setCurrentDistance(0, "Temp");
            }
            callback();

        } else {
            controlSwitch.setChecked(false);
            singleSwitch.setChecked(false);
            rgbSwitch.setChecked(false);
        }
    }

    /**
     * Installs this fragment's handlers on the activity. These cover connection changes, the servo
     * centre button, drive acknowledgements and the ultrasonic, light and temperature readings.
     */
    private void callback() {
        mainActivity.setConnectStateInterface(new ConnectStateInterface() {
            @Override
            public void connect(boolean b) {
                // On disconnect, all three displays are zeroed so that stale readings do not stay
                // on screen.
                isConnected = b;
                if (!isConnected) {
                    setCurrentDistance(0, "Light");
                    setCurrentDistance(0, "ultrasonic");
                    setCurrentDistance(0, "Temp");
                }
            }
        });
        mainActivity.setClickServoCenterInterface(new ClickServoCenterInterface() {
            @Override
            public void clickServoCenter() {
                {
                    // Same reset as in onResume: the slider is recentred, the servo state is
                    // cleared and the reset command goes out about 300 ms later.
                    for (int i = 0; i < servoInfos.length; i++) {
                        horizontalControllers[i].resetToCenter();
                        servoInfos[i].setCurrentProgress(50);
                        servoInfos[i].setLastProgress(0);
                        servoInfos[i].setOnMove(false);
                    }
                    handler.postDelayed(() -> new Thread(resetServoRunnable).start(), 200);
                }
            }
        });
        mainActivity.setClickServoRgbInterface(new ClickServoRgbInterface() {
            @Override
            public void clickEvent(int number) {

            }
        });
        mainActivity.setDirectionControlInterface(new DirectionControlInterface() {
            @Override
            public void directionBack(boolean flag) {
                // The acknowledgement of a drive command; it ends the stop retries in
                // cmdRecvThread.
                recv_flag = flag;

            }
        });
        mainActivity.setDistanceInterface(new DistanceInterface() {
            @Override
            public void distance(int num) {
                setCurrentDistance(num, "ultrasonic");
            }
        });
        mainActivity.setRayLightInterface(new RayLightInterface() {
            @Override
            public void rayLight(int num) {
                if (!isConnected) {
                    setCurrentDistance(0, "Light");
                } else {
                    setCurrentDistance(num, "Light");
                }
            }
        });
        mainActivity.setTemperatureInterface(new TemperatureInterface() {
            @Override
            public void temperature(String num) {
                // An empty reading shows 0. Otherwise the degree sign is stripped and the value is
                // truncated toward zero, so "23.7℃" shows 23.
                if (num.equals("")) {
                    setCurrentDistance(0, "Temp");
                } else {
                    int temp = Double.valueOf(num.replace("℃", "")).intValue();
                    setCurrentDistance(temp, "Temp");
                }

            }
        });
    }

    private void initHorizontalControllers() {
        // Leaving the middle position starts one ServoWorkThread for the range 0 to 90 if the
        // servo is not already moving. No SeekBar is passed, so the thread polls the controller.
        // Returning to the middle clears onMove and interrupts the thread, which ends its 50 ms
        // sleep at once.
        horizontalControllers[0].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
            @Override
            public void onHorizontalChange(View view, int state) {
                if (state == HorizontalController.ATTITUDE_MID) {
                    servoInfos[0].setOnMove(false);
                    if (servoThread != null) {
                        servoThread.interrupt();
                    }
                } else {
                    if (!servoInfos[0].isOnMove()) {
                        servoInfos[0].setOnMove(true);
                        servoThread = new Thread(new ServoWorkThread(0, 0, 90));
                        servoThread.start();
                    }
                }
            }
        });
    }

    //显示距离更新图片
    public void setCurrentDistance(int number, String valueType) {
        // Splits the value into decimal digits; for example, 1234 gives 1, 2, 3 and 4. Ultrasonic
        // shows all four digits, while light and temperature show only the last three, so 1234
        // appears as 234. Values of 11000 and above are dropped, and a thousands digit of 10
        // matches no image.
        int thousand = number / 1000;
        int hundred = number % 1000 / 100;
        int ten = number % 1000 % 100 / 10;
        int one = number % 1000 % 100 % 10;

        if (thousand > 10) {
            return;
        }
        if (valueType.equals("ultrasonic")) {
            setUltrasonicImag(0, thousand, valueType);
            setUltrasonicImag(1, hundred, valueType);
            setUltrasonicImag(2, ten, valueType);
            setUltrasonicImag(3, one, valueType);
        } else {
            setUltrasonicImag(0, hundred, valueType);
            setUltrasonicImag(1, ten, valueType);
            setUltrasonicImag(2, one, valueType);
        }
    }

    //超声波设置图片显示
    public void setUltrasonicImag(int index, int number, String valueType) {
        // Digits outside 0 to 9, such as those a negative value produces, match no case and leave
        // the image unchanged. valueType picks which array is drawn.
        switch (number) {
            case 0:
                if (valueType.equals("Light")) {
                    images_Light[index].setImageResource(R.drawable.seg_0);
                } else if (valueType.equals("ultrasonic")) {
                    images_ultrasonic[index].setImageResource(R.drawable.seg_0);

                } else if (valueType.equals("Temp")) {
                    images_Temp[index].setImageResource(R.drawable.seg_0);

                }
                break;
            case 1:
                if (valueType.equals("Light")) {
                    images_Light[index].setImageResource(R.drawable.seg_1);
                } else if (valueType.equals("ultrasonic")) {
                    images_ultrasonic[index].setImageResource(R.drawable.seg_1);

                } else if (valueType.equals("Temp")) {
                    images_Temp[index].setImageResource(R.drawable.seg_1);

                }
                break;
            case 2:
                if (valueType.equals("Light")) {
                    images_Light[index].setImageResource(R.drawable.seg_2);
                } else if (valueType.equals("ultrasonic")) {
                    images_ultrasonic[index].setImageResource(R.drawable.seg_2);

                } else if (valueType.equals("Temp")) {
                    images_Temp[index].setImageResource(R.drawable.seg_2);

                }
                break;
            case 3:
                if (valueType.equals("Light")) {
                    images_Light[index].setImageResource(R.drawable.seg_3);
                } else if (valueType.equals("ultrasonic")) {
                    images_ultrasonic[index].setImageResource(R.drawable.seg_3);

                } else if (valueType.equals("Temp")) {
                    images_Temp[index].setImageResource(R.drawable.seg_3);

                }
                break;
            case 4:
                if (valueType.equals("Light")) {
                    images_Light[index].setImageResource(R.drawable.seg_4);
                } else if (valueType.equals("ultrasonic")) {
                    images_ultrasonic[index].setImageResource(R.drawable.seg_4);

                } else if (valueType.equals("Temp")) {
                    images_Temp[index].setImageResource(R.drawable.seg_4);

                }
                break;
            case 5:
                if (valueType.equals("Light")) {
                    images_Light[index].setImageResource(R.drawable.seg_5);
                } else if (valueType.equals("ultrasonic")) {
                    images_ultrasonic[index].setImageResource(R.drawable.seg_5);

                } else if (valueType.equals("Temp")) {
                    images_Temp[index].setImageResource(R.drawable.seg_5);

                }
                break;
            case 6:
                if (valueType.equals("Light")) {
                    images_Light[index].setImageResource(R.drawable.seg_6);
                } else if (valueType.equals("ultrasonic")) {
                    images_ultrasonic[index].setImageResource(R.drawable.seg_6);

                } else if (valueType.equals("Temp")) {
                    images_Temp[index].setImageResource(R.drawable.seg_6);

                }
                break;
            case 7:
                if (valueType.equals("Light")) {
                    images_Light[index].setImageResource(R.drawable.seg_7);
                } else if (valueType.equals("ultrasonic")) {
                    images_ultrasonic[index].setImageResource(R.drawable.seg_7);

                } else if (valueType.equals("Temp")) {
                    images_Temp[index].setImageResource(R.drawable.seg_7);

                }
                break;
            case 8:
                if (valueType.equals("Light")) {
                    images_Light[index].setImageResource(R.drawable.seg_8);
                } else if (valueType.equals("ultrasonic")) {
                    images_ultrasonic[index].setImageResource(R.drawable.seg_8);

                } else if (valueType.equals("Temp")) {
                    images_Temp[index].setImageResource(R.drawable.seg_8);

                }
                break;
            case 9:
                if (valueType.equals("Light")) {
                    images_Light[index].setImageResource(R.drawable.seg_9);
                } else if (valueType.equals("ultrasonic")) {
                    images_ultrasonic[index].setImageResource(R.drawable.seg_9);

                } else if (valueType.equals("Temp")) {
                    images_Temp[index].setImageResource(R.drawable.seg_9);

                }
                break;
        }

    }

    /**
     * Asks for a servo id. For type 1, the current id is shown through an HTML format string
     * first.
     */
    public void dialogSetServoNumber(int servoType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_set_servo_number, null);
        TextView tv_current_servo_num = layout.findViewById(R.id.tv_current_servo_num);
        if (servoType == 1) {
            tv_current_servo_num.setText(Html.fromHtml(String.format(getResources().getString(R.string.current_servo_number), number1)));
        }
        final EditText et = layout.findViewById(R.id.et_servo_number);
        Button btn_cancel = layout.findViewById(R.id.btn_cancel);
        Button btn_confirm = layout.findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogServoNumber != null) {
                    dialogServoNumber.dismiss();
                    // Blank input only shows a toast; the dialog has already been dismissed at
                    // this point.
                    if (et.getText().toString().trim() == null || et.getText().toString().trim().equals(""))//没有输入号数
                    {
                        // The toast is made with no text and then given the string resource, so
                        // the text comes from resources.
                        Toast toast = Toast.makeText(getActivity(), null, Toast.LENGTH_SHORT);
                        toast.setText(R.string.enter_servo_number);
                        toast.show();
                    } else {
                        // Anything but a number from 1 to 6 is rejected with a toast.
                        int servoNum = 0;
                        try {
                            servoNum = Integer.valueOf(et.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            // Left at 0, so text that is not a number is refused below.
                        }
                        if (servoNum < 1 || servoNum > 6) {
                            Toast toast = Toast.makeText(getActivity(), null, Toast.LENGTH_SHORT);
                            toast.setText(R.string.enter_correct_servo_number);
                            toast.show();
                        } else {
                            // Only type 1 stores its value. It is saved to preferences so that
                            // onResume picks it up again. Types 2 and 3 are checked but not
                            // stored.
                            if (servoType == 1) {
                                number1 = Integer.valueOf(et.getText().toString().trim());
                                PreferenceUtils.setPrefInt(getActivity(), "number1", number1);
                            }
                        }
                    }
                }
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (dialogServoNumber != null) {
                    dialogServoNumber.dismiss();
                }
            }
        });

        builder.setView(layout);
        dialogServoNumber = builder.create();
        dialogServoNumber.show();

    }

    /**
     * Unregisters the sensor listener so tilt readings stop while the fragment is not visible.
     */
    @Override
    public void onStop() {
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    /**
     * Stops tilt input and pauses the WebView; setVideoShow resumes the WebView later.
     */
    @Override
    public void onPause() {
        mSensorManager.unregisterListener(this);
        if (videoView != null) {
            videoView.onPause();
        }
        super.onPause();
    }

    /**
     * Clearing rgbMode ends the flashing loop. The WebView is destroyed and set to null, so every
     * later video call returns early.
     */
    @Override
    public void onDestroy() {
        rgbMode = false;
        mSensorManager.unregisterListener(this);
        if (videoView != null) {
            videoView.stopLoading();
            videoView.loadUrl("about:blank");
            videoView.destroy();
            videoView = null;
        }
        super.onDestroy();
    }
    /**
     * Joystick input. Any move from 0 to 3 turns avoidance off, even when the move is not applied.
     * Input is ignored in tilt mode or when offline. Release (-1) sends a stop with retries. Moves
     * map to the commands 0→1, 1→4, 2→2 and 3→3 without retries. Other values update curOriention
     * but send nothing.
     */
    @Override
    public void onDirection(int oriention) {
        if (isHandShakeDirection(oriention)) {
            closeAvoidance();
        }
        if (!controlMode)
            return;
        if (!isConnected)
            return;
        curOriention = oriention;
        switch (oriention) {
            case -1:
                sendRunCarActionCmd(0);
                break;
            case 0:
                sendRunCarActionCmdNoThread(1);
                break;
            case 1:
                sendRunCarActionCmdNoThread(4);
                break;
            case 2:
                sendRunCarActionCmdNoThread(2);
                break;
            case 3:
                sendRunCarActionCmdNoThread(3);
                break;
        }
    }

    /**
     * Unchecking the switch fires its listener, which sends the avoid-off command.
     */
    private void closeAvoidance() {
        if (avoidSwitch != null && avoidSwitch.isChecked()) {
            avoidSwitch.setChecked(false);
        }
    }

    /**
     * Tilt driving, applied only when controlMode is false. values[1] is the pitch, checked
     * against the left and right limits, and values[2] is the roll, checked against the forward
     * and backward limits.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (controlMode)
            return;
        float[] values = event.values;
        float y = values[1];      //绕x轴倾斜度数
        float z = values[2];      //绕y轴倾斜度数
        float angle = 0;
        float turn = 0;
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            // Dead zone: z from -15 to 30 and y from -15 to 15, bounds included, means the phone is
            // held level. The car is stopped only if it was not already stopped (-2), so
            // level readings do not flood the link.
            if ((z >= FORWARD_ANGLE && z <= BACKWARD_ANGLE) && (y <= LEFT_ANGLE && y >= RIGHT_ANGLE)) {
                if (curOriention != -2) {
                    sendRunCarActionCmd(0);
                    handShakeView.setDirection(-2);
                    curOriention = -2;
                }
                return;
            } else {
                // angle is how far z lies past the nearer forward or backward limit, and turn is
                // how far y lies past the left or right limit. Either one stays 0 while its axis
                // is inside the dead zone.
                if (z > BACKWARD_ANGLE) {
                    angle = Math.abs(z - BACKWARD_ANGLE);
                } else if (z < FORWARD_ANGLE) {
                    angle = Math.abs(z - FORWARD_ANGLE);
                }

                if (y < RIGHT_ANGLE) {
                    turn = Math.abs(y - RIGHT_ANGLE);
                } else if (y > LEFT_ANGLE) {
                    turn = Math.abs(y - LEFT_ANGLE);
                }
            }
            // The larger excess wins, and a tie goes to turning. For z=40, y=5: angle=10 and
            // turn=0; |40-(-15)|=55 is not 10, so command 2 with direction 2 is sent. For z=-25,
            // y=0: angle equals |-25+15|=10, so command 1 with direction 0 is sent.
            if (angle > turn) {
                if (angle == Math.abs(values[2] - FORWARD_ANGLE)) {
                    if (curOriention != 0) {
                        sendRunCarActionCmdNoThread(1);
                        handShakeView.setDirection(0);
                        curOriention = 0;
                    }
                } else {
                    if (curOriention != 2) {
                        sendRunCarActionCmdNoThread(2);
                        handShakeView.setDirection(2);
                        curOriention = 2;
                    }
                }
            } else {
                // For y=30: turn=15 equals |30-15|, so command 3 with direction 3 is sent. For
                // y=-20: turn=5 does not equal 35, so command 4 with direction 1 is sent. Each
                // state is sent only when it changes.
                if (turn == Math.abs(values[1] - LEFT_ANGLE)) {
                    if (curOriention != 3) {
                        sendRunCarActionCmdNoThread(3);
                        handShakeView.setDirection(3);
                        curOriention = 3;
                    }
                } else {
                    if (curOriention != 1) {
                        sendRunCarActionCmdNoThread(4);
                        handShakeView.setDirection(1);
                        curOriention = 1;
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Clears recv_flag, then builds "CMD|01|NN|$" with the action as two digits; for example, 0
     * gives "CMD|01|00|$". The frame is sent once, and cmdRecvThread resends it until the
     * acknowledgement arrives. Every call shown here passes 0, the stop.
     */
    private void sendRunCarActionCmd(int action) {
        recv_flag = false;
        if (isConnected) {
            String prefix = "CMD|01|".concat(String.format("%02d", action));
            String cmd = prefix.concat("|$");
            Command.Builder builder = new Command.Builder();
            builder.addCommand(cmd, SendCommand.delayTime);
            BLEManager.getInstance().send(builder.createCommands());
            new Thread(new cmdRecvThread()).start();
        }
    }

    /**
     * Same frame as sendRunCarActionCmd, sent once with no retry thread. Moves and the stop
     * retries use it.
     */
    private void sendRunCarActionCmdNoThread(int action) {
        if (isConnected) {
            String prefix = "CMD|01|".concat(String.format("%02d", action));
            String cmd = prefix.concat("|$");
            Command.Builder builder = new Command.Builder();
            builder.addCommand(cmd, SendCommand.delayTime);
            BLEManager.getInstance().send(builder.createCommands());
        }
    }

    /**
     * Colours not found in the table give 0 and are ignored. Flashing is turned off. If
     * single-colour mode is off, checking it lets its listener send the colour; otherwise the
     * colour is sent here, so each pick sends once.
     */
    @Override
    public void onColorChanged(int color) {
        int colorCmd = getColorIndex(color);
        if (colorCmd == 0)
            return;
        colorIndex = colorCmd;

        if (rgbSwitch.isChecked()) {
            rgbSwitch.setChecked(false);
        }
        if (!singleSwitch.isChecked()) {
            singleSwitch.setChecked(true);
        } else {
            SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorIndex);
        }
    }

    /**
     * Matches exact ARGB values only; any other colour returns 0. The codes run from 1 to 9.
     */
    private int getColorIndex(int color) {
        int index = 0;
        switch (color) {
            case 0xffff0000://红色
                index = 1;
                break;
            case 0xffffa500://橙色
                index = 2;
                break;
            case 0xffffff00://黄色
                index = 3;
                break;
            case 0xff00ff00://绿色
                index = 4;
                break;
            case 0xff0000ff://蓝色
                index = 5;
                break;
            case 0xff4b0082://靛色
                index = 6;
                break;
            case 0xffee82ee://紫罗兰色
                index = 7;
                break;
            case 0xffa020f0://紫色
                index = 8;
                break;
            case 0xffffffff://白色
                index = 9;
                break;
        }
        return index;
    }

    //RGB灯闪烁
    public class rgbRunThread implements Runnable {
        /**
         * nextInt(9) yields 0 to 8; % 9 leaves that unchanged and +1 shifts it, so each flash code
         * is from 1 to 9.
         */
        int max = 9;
        int min = 1;
        Random randomR = new Random();

        public rgbRunThread() {
            super();
        }

        public void run() {
            int randomColor;
            // The loop ends when rgbMode is cleared or the link drops. Switching flashing off
            // interrupts the 1 s sleep, so it notices at once; otherwise up to a second can pass.
            while (rgbMode) {
                if (isConnected) {
                    randomColor = randomR.nextInt(max) % (max - min + 1) + min;
                    Log.d("colorIndex", "colorIndex  : =" + randomColor);
                    SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, randomColor);
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
            // After flashing ends, the LEDs go back to the single colour if that mode is on, and
            // off otherwise.
            if (!singleSwitch.isChecked()) {
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, 0);
            } else {
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorIndex);
            }
        }
    }

    /**
     * Retries a stop until the car acknowledges it. sendRunCarActionCmd starts a new one for each
     * stop it sends.
     */
    public class cmdRecvThread implements Runnable {
        public cmdRecvThread() {
            super();
        }

        public void run() {
            try {
                Thread.sleep(150);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int num = 0;
            // The stop is resent every 100 ms until directionBack sets recv_flag, at most 10
            // times. Counting the first 150 ms wait, this takes at most about 1150 ms. It ends at
            // once when a move has been sent since the stop.
            while (!recv_flag && num < 10 && (curOriention == -1 || curOriention == -2)) {
                Log.e("TAG", "run: 开启停止线程");

                num++;
                sendRunCarActionCmdNoThread(0);
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleared so the next stop starts waiting afresh.
            recv_flag = false;
        }
    }

    /**
     * Progress units per 50 ms tick, which is 40 units a second. Crossing the full 0 to 90 range
     * takes about 2.3 s.
     */
    int step = 2;//移动步长

    /**
     * Steps one servo while servoInfos[index] is marked as moving, and sends only changed
     * positions. With a SeekBar, progress of 10 or more and progress of 8 or less step in opposite
     * directions, and 9 holds. Without one, it polls the horizontal controller's zone.
     */
    class ServoWorkThread implements Runnable {
        private int index;
        private int max;
        private int min;
        private SeekBar seekBar;

        public ServoWorkThread(int index, int min, int max, SeekBar seekBar) {
            this.index = index;
            this.min = min;
            this.max = max;
            this.seekBar = seekBar;
        }

        public ServoWorkThread(int index, int min, int max) {
            this.index = index;
            this.min = min;
            this.max = max;
        }

        @Override
        public void run() {
            Log.e(TAG, "run: -循环开始---------");
            while (servoInfos[index].isOnMove()) {
                if (seekBar != null) {

                    Log.e(TAG, "run: 循环中********" + "seekBar.getProgress:" + seekBar.getProgress());
                    if (seekBar.getProgress() >= 10) { //拖动在右侧一半
                        int currentPos = servoInfos[index].getCurrentProgress();
                        // For index 0 the right half raises the value; other indices reverse this.
                        // For example, current 89 with max 90 becomes 90 and then stays at 90.
                        currentPos = (index == 0 ? (currentPos < max ? currentPos + step : max) : (currentPos > min ? currentPos - step : min));
                        Log.d("hh_duoji", "index  : = " + index);
                        Log.d("hh_duoji", "min  : = " + min);
                        Log.d("hh_duoji", "max  : = " + max);
                        Log.d("hh_duoji", "por  : = " + currentPos);
                        servoInfos[index].setCurrentProgress(currentPos);
                    } else if (seekBar.getProgress() <= 8) {
                        int currentPos = servoInfos[index].getCurrentProgress();
                        currentPos = (index == 0 ? (currentPos > min ? currentPos - step : min) : (currentPos < max ? currentPos + step : max));
                        servoInfos[index].setCurrentProgress(currentPos);
                    }
                    // At a limit the value stops changing, so nothing more is sent until the
                    // direction reverses.
                    if (servoInfos[index].getCurrentProgress() != servoInfos[index].getLastProgress()) {
                        if (index == 0) {
                            Log.d("HH_舵机", "最上面的舵机");
                            SendCommand.sendServoAngleCmd(isConnected, MainActivity.bleManager, number1, servoInfos[index].getCurrentProgress());
                        }
                        servoInfos[index].setLastProgress(servoInfos[index].getCurrentProgress());
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    int stickZone = horizontalControllers[index].getCurrentPos();
                    if (stickZone == HorizontalController.ATTITUDE_MID) {
                        servoInfos[index].setOnMove(false);
                        break;
                    } else {
                        int currentProgress = servoInfos[index].getCurrentProgress();
                        // Right adds step and left subtracts it, clamped to min and max. For
                        // example, 89 becomes 90 and 1 becomes 0.
                        currentProgress = (stickZone == HorizontalController.ATTITUDE_RIGHT ? Math.min(currentProgress + step, max) : Math.max(currentProgress - step, min));
                        servoInfos[index].setCurrentProgress(currentProgress);
                        if (currentProgress != servoInfos[index].getLastProgress()) {
                            SendCommand.sendServoAngleCmd(isConnected, MainActivity.bleManager, number1, currentProgress);
                            servoInfos[index].setLastProgress(currentProgress);
                        }
                    }

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and leaves the loop, so the interrupt from
                        // onHorizontalChange stops the servo at once.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

            }
            Log.e(TAG, "run:while循环结束-------------");

        }
    }

    /**
     * Only actual moves (0 to 3) count. A release (-1) or idle (-2) does not turn avoidance off.
     */
    private boolean isHandShakeDirection(int direction) {
        return direction == 0
                || direction == 1
                || direction == 2
                || direction == 3;
    }

}
