/*
 * Lets the user control a device over a BLE link from one screen. A joystick view or the phone's
 * tilt picks a movement command, three horizontal controllers step three servo angles, and a color
 * wheel with two switches sets a light. Digit images show distance, light and temperature
 * readings. Movement frames go out through BLEManager, and servo and light commands go through
 * SendCommand with the local isConnected flag. MainActivity feeds link state, readings and button
 * events into the handlers that callback() registers. Servo moves, stop retries and random light
 * mode each run on their own thread and share plain fields such as servoInfos, curOriention,
 * recv_flag and rgbMode with the UI thread.
 */
package com.Mellador.bit.fragment;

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
import android.widget.RelativeLayout;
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

public class QtruckAIFragment extends Fragment implements HandShake.DirectionListener,
        SensorEventListener, ColorPicker.OnColorChangedListener {
    private static final String TAG = "QtruckFragment";
    /**
     * Page that setVideoShow loads to show the camera. onPageFinished and stabilizeVideoViewport
     * compare the loaded URL with it, so only this page gets CAMERA_PAGE_STYLE.
     */
    private static final String CAMERA_STREAM_URL = "http://192.168.5.1:81/stream";
    /**
     * Fixed page size that both CAMERA_PAGE_STYLE and the scale math in fitVideoView use, so the
     * style and the view size agree only while they share these constants.
     */
    private static final int CAMERA_STREAM_WIDTH = 320;
    private static final int CAMERA_STREAM_HEIGHT = 240;
    /**
     * JavaScript run through loadUrl that adds one style element. Because the element is found
     * again by its id, repeated runs add nothing more. The style forces the page and its image to
     * exactly 320 by 240 with no margin, padding or scrolling. It works only with JavaScript
     * enabled in configureVideoView.
     */
    private static final String CAMERA_PAGE_STYLE =
            "javascript:(function(){"
                    + "var style=document.getElementById('camera-stream-style');"
                    + "if(!style){style=document.createElement('style');style.id='camera-stream-style';"
                    + "style.textContent='html,body{"
                    + "margin:0!important;padding:0!important;width:"
                    + CAMERA_STREAM_WIDTH
                    + "px!important;height:"
                    + CAMERA_STREAM_HEIGHT
                    + "px!important;overflow:hidden!important;background:transparent!important}"
                    + "img{display:block!important;margin:0!important;padding:0!important;"
                    + "width:"
                    + CAMERA_STREAM_WIDTH
                    + "px!important;height:"
                    + CAMERA_STREAM_HEIGHT
                    + "px!important}"
                    + "';document.head.appendChild(style);}"
                    + "})()";
    //声明停止,背,前的角度范围,倾角
    public static final int BACKWARD_ANGLE = 30;
    /**
     * Tilt thresholds for onSensorChanged. values[2] below FORWARD_ANGLE picks action 1 and above
     * BACKWARD_ANGLE action 2. values[1] above LEFT_ANGLE picks action 3 and below RIGHT_ANGLE
     * action 4.
     */
    public static final int FORWARD_ANGLE = -15;
    public static final int LEFT_ANGLE = 15;
    public static final int RIGHT_ANGLE = -15;
    private ColorPicker colorPicker;
    private Switch controlSwitch, singleSwitch, rgbSwitch;
    private SensorManager mSensorManager;

    private boolean controlMode = true;//true表示控制模式，false表示重力感应模式
    /**
     * Direction last sent. It is -2 after a stop from the switch or the tilt dead zone, -1 after a
     * stop from the joystick, and 0 to 3 for the joystick positions, which map to actions 1, 4, 2
     * and 3. cmdRecvThread retries stop only while it is -1 or -2.
     */
    private int curOriention = -2;
    /**
     * Read once per second by rgbRunThread on its own thread. Setting it false ends that loop
     * after the current sleep, or at once if the thread is also interrupted.
     */
    public boolean rgbMode = false;
    /**
     * Thread of the current random light loop, replaced each time rgbSwitch is turned on.
     */
    private Thread rgbThread;

    //显示数值
    private ImageView[] images_ultrasonic = new ImageView[4];
    /**
     * Light and Temp each have three digit images, for hundreds, tens and units. Ultrasonic has
     * four, from thousands down. setCurrentDistance fills all of them.
     */
    private ImageView[] images_Light = new ImageView[3];
    private ImageView[] images_Temp = new ImageView[3];

    /**
     * Per-servo state shared by the UI thread and that servo's ServoWorkThread: the current angle,
     * the last angle sent, and the onMove flag that keeps the worker loop running.
     */
    private ServoInfo[] servoInfos = new ServoInfo[3];
    private HorizontalController[] horizontalControllers = new HorizontalController[3];
    /**
     * Newest worker per servo, kept so that moving the controller back to the middle can interrupt
     * its sleep.
     */
    private Thread[] servoThreads = new Thread[3];
    //舵机编号

    int number1 = 3;
    /**
     * Servo ids sent for controllers 0, 1 and 2 (number1, number2, number3). onResume reloads them
     * from preferences under the same names, and dialogSetServoNumber changes and saves them.
     */
    int number2 = 2;
    int number3 = 1;
    private WebView videoView;
    private LinearLayout argsShowLayout;
    private LinearLayout adjustLayout;
    /**
     * Whether the stream should show. It is stored even while videoView is null, so onResume can
     * restore the stream, and the delayed passes read it so they stop once the stream is hidden.
     */
    private boolean videoVisible;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView: ");

        // Inflated without a parent. initView then binds every view and field that the listeners
        // below need.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_qtruckai, null);
        initView(v);

        return v;
    }

    private void initView(View v) {
        // onResume registers the orientation listener with this manager, so initView must have run
        // before it.
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        videoView = v.findViewById(R.id.video);
        argsShowLayout = v.findViewById(R.id.args_show_layout);
        adjustLayout = v.findViewById(R.id.adjust_layout);
        // Configures the WebView before anything is loaded into it.
        configureVideoView();
        //控制
        handShakeView = v.findViewById(R.id.hand_shake);
        // Joystick events arrive in onDirection.
        handShakeView.setDirectionListener(this);
        //灯光指示器
        images_Light[0] = v.findViewById(R.id.ivLightNum1);
        images_Light[1] = v.findViewById(R.id.ivLightNum2);
        images_Light[2] = v.findViewById(R.id.ivLightNum3);
        //超声波指示器
        images_ultrasonic[0] = v.findViewById(R.id.num1_imag);
        images_ultrasonic[1] = v.findViewById(R.id.num2_imag);
        images_ultrasonic[2] = v.findViewById(R.id.num3_imag);
        images_ultrasonic[3] = v.findViewById(R.id.num4_imag);
        //温度指示器
        images_Temp[0] = v.findViewById(R.id.ivTempNum1);
        images_Temp[1] = v.findViewById(R.id.ivTempNum2);
        images_Temp[2] = v.findViewById(R.id.ivTempNum3);

        horizontalControllers[0] = v.findViewById(R.id.seekbar1);
        horizontalControllers[1] = v.findViewById(R.id.seekbar2);
        horizontalControllers[2] = v.findViewById(R.id.seekbar3);

        servoInfos[0] = new ServoInfo(90, 0, false);   //拖动条滑动开关，默认不滑动
        servoInfos[1] = new ServoInfo(90, 0, false);
        servoInfos[2] = new ServoInfo(90, 0, false);

        //机械臂复位
        Button arm_center = v.findViewById(R.id.btn_servo_center);
        arm_center.setOnClickListener(v1 -> {
            // The local flag is refreshed from MainActivity first, so the reset follows the
            // activity's current link state.
            isConnected = MainActivity.isConnected;
            if (isConnected) {
                resetServosToCenter();
            }
        });
        //机械臂布局，RGB布局
        robotArmLayout = v.findViewById(R.id.robotArmLayout);
        rgbLayout = v.findViewById(R.id.RgbLayout);
        //重力感应控制按钮
        controlSwitch = v.findViewById(R.id.controlSwitch);
        // Checked means tilt mode: onDirection ignores the joystick and onSensorChanged drives
        // instead. Unchecking sends a stop with retries and shows the joystick at rest.
        // curOriention becomes -2 before cmdRecvThread ends its first 150 ms wait, so the retry
        // loop can run.
        controlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    controlMode = false;
                } else {
                    controlMode = true;
                    sendRunCarActionCmd(0);
                    handShakeView.setDirection(-2);
                    curOriention = -2;
                }
            }
        });
        //RGB灯光按钮
        singleSwitch = v.findViewById(R.id.singleSwitch);
        rgbSwitch = v.findViewById(R.id.rgbLightSwitch);
        // Turning single color on also turns random mode off, which ends its loop, then sends
        // colorIndex. Turning it off sends 0.
        singleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {   //单色开启
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rgbSwitch.setChecked(false);   //临时关闭rgb模式
                    SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorIndex);
                } else {
                    SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, 0);
                }

            }
        });
        rgbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {    // RGB开启
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // colorIndex 9 is what the single switch sends later if no color is picked in
                    // between.
                    colorIndex = 9;
                    rgbMode = true;
                    // If single color was on, unchecking it here runs its listener, which sends 0
                    // before the loop sends its first random color.
                    singleSwitch.setChecked(false);   //临时关闭单色模式
                    rgbThread = new Thread(new rgbRunThread());
                    rgbThread.start();

                } else {
                    rgbMode = false;
                    // Wakes the loop at once, so a quick off and on cannot leave it running beside
                    // the new one.
                    rgbThread.interrupt();
                }
            }
        });
        //颜色选择轮盘
        colorPicker = v.findViewById(R.id.color_picker);
        // Color picks come back through onColorChanged.
        colorPicker.setOnColorChangedListener(this);

        //舵机选择编号
        ivSeek1 = v.findViewById(R.id.iv_seek1);
        ivSeek2 = v.findViewById(R.id.iv_seek2);
        ivSeek3 = v.findViewById(R.id.iv_seek3);
        setClickListenerIfPresent(ivSeek1);
        setClickListenerIfPresent(ivSeek2);
        setClickListenerIfPresent(ivSeek3);
        // Must follow the array setup above, since each listener indexes horizontalControllers and
        // servoInfos.
        initHorizontalControllers();


        // Set last because callback(), run from onResume and onHiddenChanged, registers its
        // handlers through this reference.
        mainActivity = (MainActivity) getActivity();
    }

    /**
     * Shows the stream in place of the reading and adjustment panels, or restores those panels.
     * Showing sizes the view before making it visible, resumes it, then calls stopLoading before
     * reloading the page, so each show starts a fresh load. Hiding loads a blank page and then
     * pauses the view.
     */
    public void setVideoShow(boolean show) {
        // Stored before the null check, so the request survives until onResume calls back in.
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
            videoView.onResume();
            resetVideoViewport();
            videoView.stopLoading();
            videoView.loadUrl(CAMERA_STREAM_URL);
            //加载后分几次重新调整视频尺寸
            stabilizeVideoViewport();
        } else {
            videoView.stopLoading();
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
     * Sets up the WebView for the stream: no zoom, no wide viewport, no cache, a transparent
     * background and no scrolling.
     */
    private void configureVideoView() {
        if (videoView == null) {
            return;
        }
        WebSettings settings = videoView.getSettings();
        // Needed for the javascript: URL in CAMERA_PAGE_STYLE to run.
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setSupportZoom(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        videoView.setBackgroundColor(Color.TRANSPARENT);
        videoView.setPadding(0, 0, 0, 0);
        // Consumes every touch, so the user cannot pan or zoom the page away from its fitted
        // origin.
        videoView.setOnTouchListener((v, event) -> true);
        videoView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Injects the style only for the stream page, not for the blank page loaded on
                // hide.
                if (CAMERA_STREAM_URL.equals(url)) {
                    view.loadUrl(CAMERA_PAGE_STYLE);
                }
            }
        });
        videoView.setHorizontalScrollBarEnabled(false);
        videoView.setVerticalScrollBarEnabled(false);
        videoView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * Scales the view to fit its parent while keeping the 320 by 240 shape. If the parent has no
     * size yet, half the screen width and the screen height less 300 pixels are used instead.
     * Example: a parent of 800 by 500 at density 2 gives 10 pixels of padding and 480 of height.
     * The scale is min(250, 200) = 200, so the view becomes 640 by 480.
     */
    private void fitVideoView() {
        if (videoView == null) {
            return;
        }

        View parent = (View) videoView.getParent();
        int parentWidth = parent != null && parent.getWidth() > 0 ? parent.getWidth()
                : getResources().getDisplayMetrics().widthPixels / 2;
        int parentHeight = parent != null && parent.getHeight() > 0 ? parent.getHeight()
                : getResources().getDisplayMetrics().heightPixels - 300;
        // 5 dp of padding above and below is kept out of the usable height.
        int paddingPx = Math.round(5 * getResources().getDisplayMetrics().density);
        int availableHeight = Math.max(1, parentHeight - paddingPx * 2);
        int scalePercent = Math.min(
                (parentWidth * 100) / CAMERA_STREAM_WIDTH,
                (availableHeight * 100) / CAMERA_STREAM_HEIGHT);
        // Clamped to at least 1, so a tiny or zero-size parent never yields a zero scale or a zero
        // size.
        scalePercent = Math.max(1, scalePercent);
        int targetWidth = Math.max(1, CAMERA_STREAM_WIDTH * scalePercent / 100);
        int targetHeight = Math.max(1, CAMERA_STREAM_HEIGHT * scalePercent / 100);

        // The page's initial scale matches the layout size, so the 320 by 240 page fills the view
        // exactly.
        videoView.setInitialScale(scalePercent);
        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        params.width = targetWidth;
        params.height = targetHeight;
        videoView.setLayoutParams(params);
        resetVideoViewport();
    }

    /**
     * Undoes any offset or scroll, so the stream sits at the view's top-left corner.
     */
    private void resetVideoViewport() {
        if (videoView == null) {
            return;
        }
        videoView.setTranslationX(0);
        videoView.setTranslationY(0);
        videoView.scrollTo(0, 0);
    }

    /**
     * Repeats the fit 0, 250, 600 and 1200 ms after a load. This picks up a parent size that
     * appears only after layout, or a page that finishes loading late. Each pass re-injects the
     * style once the stream page is current.
     */
    private void stabilizeVideoViewport() {
        int[] delays = {0, 250, 600, 1200};
        for (int delay : delays) {
            videoView.postDelayed(() -> {
                // A pass does nothing if the stream was hidden or the view destroyed in the
                // meantime.
                if (!videoVisible || videoView == null || videoView.getVisibility() != View.VISIBLE) {
                    return;
                }
                fitVideoView();
                if (CAMERA_STREAM_URL.equals(videoView.getUrl())) {
                    videoView.loadUrl(CAMERA_PAGE_STYLE);
                }
                resetVideoViewport();
            }, delay);
        }
    }

    /**
     * Registers for orientation events at game rate and reloads the servo ids. It re-centers the
     * servos when connected and registers the MainActivity handlers again. It also brings the
     * stream back if it was showing, since onPause paused the WebView.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ");
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);
        // Current values serve as defaults, so before anything is saved the ids stay 3, 2 and 1.
        number1 = PreferenceUtils.getPrefInt(getActivity(), "number1", number1);
        number2 = PreferenceUtils.getPrefInt(getActivity(), "number2", number2);
        number3 = PreferenceUtils.getPrefInt(getActivity(), "number3", number3);

        //检查MainActivity是否保存蓝牙连接信息
        isConnected = MainActivity.isConnected;
        if (isConnected) {
            resetServosToCenter();
        }
        callback();
        if (videoVisible) {
            setVideoShow(true);
        }
    }


    //进度条复位
    private void resetServosToCenter() {
        // Moves each controller to its middle and marks its servo at 90 degrees and idle. Clearing
        // onMove ends any running worker at its next check.
        for (int i = 0; i < servoInfos.length; i++) {
            horizontalControllers[i].resetToCenter();
            servoInfos[i].setCurrentProgress(90);
            // A last angle of 0 lies below every range minimum (80, 30 and 45). So the next step
            // on servos 0 and 2 always differs from it and is sent.
            servoInfos[i].setLastProgress(0);
            servoInfos[i].setOnMove(false);
            if (i == 1) {
                // Servo 1 keeps 90 here. With its maximum at 90, a step up from 90 stays at 90,
                // matches this value and sends nothing.
                servoInfos[1].setLastProgress(90);
            }
        }
        // resetServoRunnable runs on its own thread 200 ms later and sleeps 100 ms before each of
        // its three commands, about 300 ms in total.
        handler.postDelayed(() -> new Thread(resetServoRunnable).start(), 200);
    }


    //Fragment切换时
    @Override
    public void onHiddenChanged(boolean hidden) {
        //hidden返回ture,说明该fragment不显示
        Log.e(TAG, "onHiddenChanged: hidden:" + hidden);
        // On showing, the link state is re-read, the readings are zeroed while disconnected, and
        // the handlers are registered again. On hiding, all three switches are unchecked. That
        // runs the listeners of any that were on, stopping tilt driving, the single color and the
        // random loop.
        if (!hidden) {
            //检查MainActivity是否保存蓝牙连接信息
            isConnected = MainActivity.isConnected;
            if (!isConnected) {
                setCurrentDistance(0, "Light");
                setCurrentDistance(0, "ultrasonic");
                setCurrentDistance(0, "Temp");
            }
            callback();
        } else {
            //重置所有开关
            controlSwitch.setChecked(false);
            singleSwitch.setChecked(false);
            rgbSwitch.setChecked(false);
        }

    }

    MainActivity mainActivity;
    AlertDialog dialogServoNumber;

    /**
     * Registers this fragment's handlers with MainActivity for link changes, the arm reset and
     * panel buttons, movement replies and sensor readings. Runs on each resume and each unhide.
     */
    private void callback() {
        mainActivity.setConnectStateInterface(new ConnectStateInterface() {
            @Override
            public void connect(boolean connected) {
                // Each link change updates the local flag, and a disconnect sets all three
                // readings to zero.
                isConnected = connected;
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
                isConnected = MainActivity.isConnected;
                if (isConnected) {
                    resetServosToCenter();
                }
            }
        });
        // Status 0 shows the arm panel and status 1 the light panel. Any other status leaves both
        // as they are.
        mainActivity.setClickServoRgbInterface(new ClickServoRgbInterface() {
            @Override
            public void clickEvent(int status) {
                if (status == 0) {
                    robotArmLayout.setVisibility(View.VISIBLE);
                    rgbLayout.setVisibility(View.GONE);

                } else if (status == 1) {
                    robotArmLayout.setVisibility(View.GONE);
                    rgbLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // A movement reply sets recv_flag, which ends the stop retries in cmdRecvThread.
        mainActivity.setDirectionControlInterface(new DirectionControlInterface() {
            @Override
            public void directionBack(boolean flag) {
                recv_flag = flag;
            }
        });
        mainActivity.setDistanceInterface(new DistanceInterface() {
            @Override
            public void distance(int distance) {
                setCurrentDistance(distance, "ultrasonic");
            }
        });
        // Readings that arrive while the local flag says disconnected are shown as zero.
        mainActivity.setRayLightInterface(new RayLightInterface() {
            @Override
            public void rayLight(int light) {
                //检查MainActivity是否保存蓝牙连接信息
                if (!isConnected) {
                    setCurrentDistance(0, "Light");
                } else {
                    setCurrentDistance(light, "Light");
                }
            }
        });
        mainActivity.setTemperatureInterface(new TemperatureInterface() {
            @Override
            public void temperature(String text) {
                Log.d("hh_te", "温度  ：" + " =  " + text);
                // Empty text shows zero. Otherwise the degree sign is stripped and the number cut
                // toward zero: "25.6℃" gives 25.6, then 25, shown as 0, 2 and 5.
                if (text.equals("")) {
                    setCurrentDistance(0, "Temp");
                } else {
                    String numberText = text.replace("℃", "");
                    int temperature = Double.valueOf(numberText).intValue();
                    Log.d("hh_te", "温度_int  ：" + " =  " + temperature);
                    setCurrentDistance(temperature, "Temp");
                }
            }
        });

    }

    private ImageView ivSeek1, ivSeek2, ivSeek3;

    /**
     * Icons missing from the layout are skipped. The shared listener tells the three icons apart
     * by view id.
     */
    private void setClickListenerIfPresent(ImageView icon) {
        if (icon != null) {
            icon.setOnClickListener(clickListener);
        }
    }

    private void initHorizontalControllers() {
        // Angle limits per controller: 0 is 80 to 140, 1 is 30 to 90, 2 is 45 to 135.
        bindHorizontalController(0, 80, 140);
        bindHorizontalController(1, 30, 90);
        bindHorizontalController(2, 45, 135);
    }

    /**
     * Ties controller index to its angle limits. min and max travel into each ServoWorkThread it
     * starts.
     */
    private void bindHorizontalController(final int index, final int min, final int max) {
        horizontalControllers[index].setHorizontalChangeListener(new HorizontalController.HorizontalChangeListener() {
            @Override
            public void onHorizontalChange(View v, int position) {
                // Position 1 stops the worker and wakes it at once. Any other position starts a
                // worker only if none is running for this servo, so onMove keeps it to one thread
                // per servo.
                if (position == HorizontalController.ATTITUDE_MID) {
                    servoInfos[index].setOnMove(false);
                    if (servoThreads[index] != null) {
                        servoThreads[index].interrupt();
                    }
                } else {
                    if (!servoInfos[index].isOnMove()) {
                        servoInfos[index].setOnMove(true);
                        // servoThreads keeps only the newest worker for this servo.
                        servoThreads[index] = new Thread(new ServoWorkThread(index, min, max));
                        servoThreads[index].start();
                    }
                }
            }
        });
    }

    //给对应编号的舵机发送对应角度
    private void sendServoAngle(int servoId, int angle) {
        // Maps controller index 0, 1 or 2 to the servo id in number1, number2 or number3. Any
        // other index sends nothing.
        switch (servoId) {
            case 0:
                SendCommand.sendServoAngleCmd(isConnected, MainActivity.bleManager, number1, angle);
                break;
            case 1:
                SendCommand.sendServoAngleCmd(isConnected, MainActivity.bleManager, number2, angle);
                break;
            case 2:
                SendCommand.sendServoAngleCmd(isConnected, MainActivity.bleManager, number3, angle);
                break;
            default:
                break;
        }
    }

    //单独的舵机工作线程
    class ServoWorkThread implements Runnable {
        /**
         * Steps one servo by step degrees every 100 ms within [min, max] while its onMove flag
         * stays set. An angle is sent only when it differs from the last one sent.
         */
        private int index;
        private int min;
        private int max;
        private SeekBar seekBar;

        public ServoWorkThread(int index, int min, int max) {
            this.index = index;
            this.min = min;
            this.max = max;
        }

        @Override
        public void run() {
            Log.e(TAG, "run: -循环开始---------");
            // The loop also ends when resetServosToCenter or a move back to the middle clears
            // onMove. An interrupt only cuts the sleep short, and the loop then re-checks this
            // flag.
            while (servoInfos[index].isOnMove()) {
                if (seekBar != null) {
                    Log.e(TAG, "run: 循环中********seekBar.getProgress:" + seekBar.getProgress());
                    if (seekBar.getProgress() >= 10) {
                        int angle = servoInfos[index].getCurrentProgress();
                        if (index == 0) {
                            angle = angle < max ? angle + step : max;
                        } else {
                            angle = angle > min ? angle - step : min;
                        }
                        servoInfos[index].setCurrentProgress(angle);
                    } else if (seekBar.getProgress() <= 8) {
                        int angle = servoInfos[index].getCurrentProgress();
                        if (index == 0) {
                            angle = angle > min ? angle - step : min;
                        } else {
                            angle = angle < max ? angle + step : max;
                        }
                        servoInfos[index].setCurrentProgress(angle);
                    }
                    if (servoInfos[index].getCurrentProgress() != servoInfos[index].getLastProgress()) {
                        switch (index) {
                            case 0:
                                SendCommand.sendServoAngleCmd(isConnected, MainActivity.bleManager, number1, servoInfos[index].getCurrentProgress());
                                break;
                            case 1:
                                SendCommand.sendServoAngleCmd(isConnected, MainActivity.bleManager, number2, servoInfos[index].getCurrentProgress());
                                break;
                            case 2:
                                SendCommand.sendServoAngleCmd(isConnected, MainActivity.bleManager, number3, servoInfos[index].getCurrentProgress());
                                break;
                            default:
                                break;
                        }
                        servoInfos[index].setLastProgress(servoInfos[index].getCurrentProgress());
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The controller position is read on every pass, so the direction can change
                    // without a new thread. A middle position clears onMove and leaves the loop.
                    int servoDirPos = horizontalControllers[index].getCurrentPos();
                    if (servoDirPos == HorizontalController.ATTITUDE_MID) {
                        servoInfos[index].setOnMove(false);
                        break;
                    }
                    //为true时角度减小，否则增大
                    boolean servoDir = servoDirPos == HorizontalController.ATTITUDE_RIGHT ? index != 0 : index == 0;
                    // Controller 0 turns the opposite way from controllers 1 and 2. Example with
                    // step 5: on the right, servo 1 at 90 goes to max(85, 30) = 85, while servo 0
                    // at 90 goes to min(95, 140) = 95.
                    int angle = servoInfos[index].getCurrentProgress();
                    // Clamping holds the angle at the limit. Further passes there match the last
                    // sent angle, so nothing more is sent.
                    angle = servoDir ? Math.max(angle - step, min) : Math.min(angle + step, max);
                    servoInfos[index].setCurrentProgress(angle);
                    if (servoInfos[index].getCurrentProgress() != servoInfos[index].getLastProgress()) {
                        sendServoAngle(index, servoInfos[index].getCurrentProgress());
                        servoInfos[index].setLastProgress(servoInfos[index].getCurrentProgress());
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.e(TAG, "run:while循环结束-------------");
        }
    }

    /**
     * Splits a value into decimal digits and shows them on the images for type. Example: 1234
     * gives 1, 2, 3 and 4. Ultrasonic shows all four, while Light and Temp show 2, 3 and 4 and
     * drop the thousands.
     */
    public void setCurrentDistance(int distance, String type) {
        // A negative value gives negative digits, which match no case in setUltrasonicImag, so
        // those images stay as they were.
        int num1 = distance / 1000;
        int num2 = (distance % 1000) / 100;
        int num3 = ((distance % 1000) % 100) / 10;
        int num4 = ((distance % 1000) % 100) % 10;

        Log.d("hh_te1", "num1  ：" + " =  " + num1);
        Log.d("hh_te1", "num2  ：" + " =  " + num2);
        Log.d("hh_te1", "num3  ：" + " =  " + num3);
        Log.d("hh_te1", "num4  ：" + " =  " + num4);
        // Values of 11000 or more are ignored and leave the images unchanged.
        if (num1 > 10) {
            return;
        }
        if (type.equals("ultrasonic")) {
            setUltrasonicImag(0, num1, type);
            setUltrasonicImag(1, num2, type);
            setUltrasonicImag(2, num3, type);
            setUltrasonicImag(3, num4, type);
        } else {
            setUltrasonicImag(0, num2, type);
            setUltrasonicImag(1, num3, type);
            setUltrasonicImag(2, num4, type);
        }
    }

    /**
     * Sets one image to the drawable for a digit from 0 to 9 in the array that type names (Light,
     * ultrasonic or Temp). Other digits or type names change nothing. position must fit that
     * array: 0 to 3 for ultrasonic, 0 to 2 for the others.
     */
    public void setUltrasonicImag(int position, int distance, String type) {
        switch (distance) {
            case 0:
                if (type.equals("Light")) {
                    images_Light[position].setImageResource(R.drawable.seg_0);
                } else if (type.equals("ultrasonic")) {
                    images_ultrasonic[position].setImageResource(R.drawable.seg_0);
                } else if (type.equals("Temp")) {
                    images_Temp[position].setImageResource(R.drawable.seg_0);
                }
                break;
            case 1:
                if (type.equals("Light")) {
                    images_Light[position].setImageResource(R.drawable.seg_1);
                } else if (type.equals("ultrasonic")) {
                    images_ultrasonic[position].setImageResource(R.drawable.seg_1);
                } else if (type.equals("Temp")) {
                    images_Temp[position].setImageResource(R.drawable.seg_1);
                }
                break;
            case 2:
                if (type.equals("Light")) {
                    images_Light[position].setImageResource(R.drawable.seg_2);
                } else if (type.equals("ultrasonic")) {
                    images_ultrasonic[position].setImageResource(R.drawable.seg_2);
                } else if (type.equals("Temp")) {
                    images_Temp[position].setImageResource(R.drawable.seg_2);
                }
                break;
            case 3:
                if (type.equals("Light")) {
                    images_Light[position].setImageResource(R.drawable.seg_3);
                } else if (type.equals("ultrasonic")) {
                    images_ultrasonic[position].setImageResource(R.drawable.seg_3);
                } else if (type.equals("Temp")) {
                    images_Temp[position].setImageResource(R.drawable.seg_3);
                }
                break;
            case 4:
                if (type.equals("Light")) {
                    images_Light[position].setImageResource(R.drawable.seg_4);
                } else if (type.equals("ultrasonic")) {
                    images_ultrasonic[position].setImageResource(R.drawable.seg_4);
                } else if (type.equals("Temp")) {
                    images_Temp[position].setImageResource(R.drawable.seg_4);
                }
                break;
            case 5:
                if (type.equals("Light")) {
                    images_Light[position].setImageResource(R.drawable.seg_5);
                } else if (type.equals("ultrasonic")) {
                    images_ultrasonic[position].setImageResource(R.drawable.seg_5);
                } else if (type.equals("Temp")) {
                    images_Temp[position].setImageResource(R.drawable.seg_5);
                }
                break;
            case 6:
                if (type.equals("Light")) {
                    images_Light[position].setImageResource(R.drawable.seg_6);
                } else if (type.equals("ultrasonic")) {
                    images_ultrasonic[position].setImageResource(R.drawable.seg_6);
                } else if (type.equals("Temp")) {
                    images_Temp[position].setImageResource(R.drawable.seg_6);
                }
                break;
            case 7:
                if (type.equals("Light")) {
                    images_Light[position].setImageResource(R.drawable.seg_7);
                } else if (type.equals("ultrasonic")) {
                    images_ultrasonic[position].setImageResource(R.drawable.seg_7);
                } else if (type.equals("Temp")) {
                    images_Temp[position].setImageResource(R.drawable.seg_7);
                }
                break;
            case 8:
                if (type.equals("Light")) {
                    images_Light[position].setImageResource(R.drawable.seg_8);
                } else if (type.equals("ultrasonic")) {
                    images_ultrasonic[position].setImageResource(R.drawable.seg_8);
                } else if (type.equals("Temp")) {
                    images_Temp[position].setImageResource(R.drawable.seg_8);
                }
                break;
            case 9:
                if (type.equals("Light")) {
                    images_Light[position].setImageResource(R.drawable.seg_9);
                } else if (type.equals("ultrasonic")) {
                    images_ultrasonic[position].setImageResource(R.drawable.seg_9);
                } else if (type.equals("Temp")) {
                    images_Temp[position].setImageResource(R.drawable.seg_9);
                }
                break;
        }
    }


    /**
     * Lets the user choose which servo id controller 1, 2 or 3 drives. The dialog shows the
     * current id and saves a new one.
     */
    public void dialogSetServoNumber(int number) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // 得到加载view
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_set_servo_number, null);

        TextView tv_current_num = v.findViewById(R.id.tv_current_servo_num);
        // number 1 to 3 selects number1 to number3. Any other value leaves the current id text
        // unset.
        if (number == 1) {
            tv_current_num.setText(Html.fromHtml(String.format(getResources().getString(R.string.current_servo_number), number1)));
        } else if (number == 2) {
            tv_current_num.setText(Html.fromHtml(String.format(getResources().getString(R.string.current_servo_number), number2)));
        } else if (number == 3) {
            tv_current_num.setText(Html.fromHtml(String.format(getResources().getString(R.string.current_servo_number), number3)));
        }

        EditText et_num = v.findViewById(R.id.et_servo_number);
        Button btn_cancel = v.findViewById(R.id.btn_cancel);
        Button btn_confirm = v.findViewById(R.id.btn_confirm);
        //确定
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dialogServoNumber != null) {
                    // The dialog closes before the entry is checked, so a refused entry needs
                    // another tap on the icon.
                    dialogServoNumber.dismiss();
                    // A blank entry only shows a prompt and changes nothing.
                    if (et_num.getText().toString().trim() == null || et_num.getText().toString().trim().equals("")) {
                        Toast toast = Toast.makeText(getActivity(), null, Toast.LENGTH_SHORT);
                        toast.setText(R.string.enter_servo_number);
                        toast.show();
                    } else {
                        // Anything but a number from 1 to 6 is rejected here. The accepted value is
                        // stored and persisted under the key for the servo that opened the dialog.
                        int entered = 0;
                        try {
                            entered = Integer.valueOf(et_num.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            // Left at 0, so text that is not a number is refused below.
                        }
                        if (entered < 1 || entered > 6) {
                            Toast toast = Toast.makeText(getActivity(), null, Toast.LENGTH_SHORT);
                            toast.setText(R.string.enter_correct_servo_number);
                            toast.show();
                            return;
                        }
                        // An entry such as 4 reaches here and is parsed again. For dialog 2 it
                        // sets number2 to 4 and saves it under number2.
                        switch (number) {
                            case 1:
                                number1 = Integer.valueOf(et_num.getText().toString().trim());
                                PreferenceUtils.setPrefInt(getActivity(), "number1", number1);
                                break;
                            case 2:
                                number2 = Integer.valueOf(et_num.getText().toString().trim());
                                PreferenceUtils.setPrefInt(getActivity(), "number2", number2);
                                break;
                            case 3:
                                number3 = Integer.valueOf(et_num.getText().toString().trim());
                                PreferenceUtils.setPrefInt(getActivity(), "number3", number3);
                                break;
                            default:
                                break;
                        }
                    }
                }

            }
        });
        //取消
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dialogServoNumber != null) {
                    dialogServoNumber.dismiss();
                }
            }
        });
        builder.setView(v);
        dialogServoNumber = builder.create();
        dialogServoNumber.show();

    }

    /**
     * Shared by the three servo icons. The view id picks which servo id the dialog edits.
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
    public void onStop() {
        // Stops orientation events while the fragment is not visible. onResume registers again.
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    public void onPause() {
        // Also pauses the WebView. onResume calls setVideoShow again if the stream was showing.
        mSensorManager.unregisterListener(this);
        if (videoView != null) {
            videoView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Clearing rgbMode ends the random loop within its one-second sleep.
        rgbMode = false;
        mSensorManager.unregisterListener(this);
        if (videoView != null) {
            videoView.stopLoading();
            videoView.loadUrl("about:blank");
            // videoView is set to null after destroy, so the null checks in the video methods turn
            // them into no-ops.
            videoView.destroy();
            videoView = null;
        }
        super.onDestroy();
    }


    /**
     * Joystick handler, active only in joystick mode while connected. -1 sends stop with retries.
     * 0, 1, 2 and 3 send actions 1, 4, 2 and 3 once each. Any other value, such as -2, is stored
     * but sends nothing.
     */
    @Override
    public void onDirection(int orientation) {
        //如果是重力感应模式，则不进行控制
        if (!controlMode) {
            return;
        }
        //检查MainActivity是否保存蓝牙连接信息
        if (!isConnected) {
            return;
        }
        //检查方向
        curOriention = orientation;
        switch (curOriention) {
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
            default:
                break;
        }

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // In joystick mode tilt is ignored entirely.
        if (controlMode) {
            return;
        }
        // 手机的重力感应发生改变方法
        int sensorType = event.sensor.getType();
        //values[0]:X轴，values[1]：Y轴，values[2]：Z轴
        float[] values = event.values;
        // values[1] and values[2] are compared in degrees against the thresholds declared above.
        if (sensorType == Sensor.TYPE_ORIENTATION) {
            // Dead zone, bounds included: values[2] in [-15, 30] and values[1] in [-15, 15].
            // Inside it the car is stopped once, and only if it is not already stopped, so the
            // sensor rate does not flood the link with stop commands.
            if (values[2] >= FORWARD_ANGLE && values[2] <= BACKWARD_ANGLE
                    && values[1] <= LEFT_ANGLE && values[1] >= RIGHT_ANGLE) {
                //快速归零
                if (curOriention != -2) {
                    sendRunCarActionCmd(0);
                    handShakeView.setDirection(-2);
                    curOriention = -2;
                }
                return;
            }
            //前后方向超出范围的角度
            float verticalDistance = 0;
            // Overshoot past the nearer bound: values[2] = 40 is 10 past 30, and -20 is 5 past
            // -15.
            if (values[2] > BACKWARD_ANGLE) {
                verticalDistance = Math.abs(values[2] - BACKWARD_ANGLE);
            } else if (values[2] < FORWARD_ANGLE) {
                verticalDistance = Math.abs(values[2] - FORWARD_ANGLE);
            }
            //左右方向超出范围的角度
            float horizontalDistance = 0;
            if (values[1] < RIGHT_ANGLE) {
                horizontalDistance = Math.abs(values[1] - RIGHT_ANGLE);
            } else if (values[1] > LEFT_ANGLE) {
                horizontalDistance = Math.abs(values[1] - LEFT_ANGLE);
            }
            // The larger overshoot picks the axis, and a tie goes to left/right. Example:
            // values[2] = 40 and values[1] = 20 give vertical 10 and horizontal 5. The vertical
            // branch wins, and since 40 is above BACKWARD_ANGLE, action 2 with orientation 2 is
            // sent.
            if (verticalDistance > horizontalDistance) {
                // Only a reading below FORWARD_ANGLE makes this distance equal the overshoot, so
                // that case sends action 1. A reading above BACKWARD_ANGLE sends action 2. Each is
                // sent only when the direction changes.
                float forwardDistance = Math.abs(values[2] - FORWARD_ANGLE);
                if (forwardDistance == verticalDistance) {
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
                // Likewise, only values[1] above LEFT_ANGLE makes these equal, giving action 3 and
                // orientation 3. Below RIGHT_ANGLE gives action 4 and orientation 1.
                float leftDistance = Math.abs(values[1] - LEFT_ANGLE);
                if (leftDistance == horizontalDistance) {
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

    boolean isConnected = false;

    //是否收到方向控制的回复
    public boolean recv_flag = false;

    /**
     * 发送运行控制指令
     */
    private void sendRunCarActionCmd(int action) {
        // Cleared before sending, so only a reply that comes after this stop can end the retries.
        recv_flag = false;
        //检查MainActivity是否保存蓝牙连接信息
        if (isConnected) {
            // The frame carries the action as two digits: action 3 gives CMD|01|03|$.
            String result = "CMD|01|" + String.format("%02d", action) + "|$";
            Command.Builder builder = new Command.Builder();
            builder.addCommand(result, SendCommand.delayTime);
            BLEManager.getInstance().send(builder.createCommands());
            // Each stop starts its own retry thread.
            new Thread(new cmdRecvThread()).start();
        }
    }


    /**
     * Same frame without retries, used for moves and by the retry loop itself.
     */
    private void sendRunCarActionCmdNoThread(int action) {
        //检查MainActivity是否保存蓝牙连接信息
        if (isConnected) {
            String result = "CMD|01|" + String.format("%02d", action) + "|$";
            Command.Builder builder = new Command.Builder();
            builder.addCommand(result, SendCommand.delayTime);
            BLEManager.getInstance().send(builder.createCommands());
        }
    }

    //重发停止指令，直到收到回复或已发送10次
    public class cmdRecvThread implements Runnable {
        @Override
        public void run() {
            // After a first wait of 150 ms, stop is re-sent every 100 ms until directionBack sets
            // recv_flag, at most 10 times. Worst case is one stop plus 10 repeats over about 1.15
            // s. The retries also end once a move has been sent since, so no stop overrides that
            // move. The flag is cleared at the end so the next command starts fresh.
            int num = 0;
            try {
                Thread.sleep(150);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // curOriention -1 or -2 means stop is still the wanted state.
            while (!recv_flag && (num < 10) && (curOriention == -1 || curOriention == -2)) {
                Log.e("TAG", "run: 开启停止线程");
                num++;
                sendRunCarActionCmdNoThread(0);
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            recv_flag = false;
        }
    }


    //rgb灯颜色编号
    int colorIndex = 8;

    @Override
    public void onColorChanged(int color) {
        // If the single switch was off, checking it runs its listener. That turns random mode off
        // and sends the previous colorIndex, before the new index is sent below.
        singleSwitch.setChecked(true);
        // The listed colors map to indexes 1, 3, 4, 5, 9, 6, 7 and 8. Any other color keeps the
        // previous index, which is sent again.
        switch (color) {
            case Color.RED:
                colorIndex = 1;
                break;
            case Color.YELLOW:
                colorIndex = 3;
                break;
            case Color.GREEN:
                colorIndex = 4;
                break;
            case Color.BLUE:
                colorIndex = 5;
                break;
            case Color.WHITE:
                colorIndex = 9;
                break;
            case 0xFF4B0082:
                colorIndex = 6;
                break;
            case 0xFFEE82EE:
                colorIndex = 7;
                break;
            case 0xFFA020F0:
                colorIndex = 8;
                break;
            default:
                break;
        }
        // Already checked by the first call, so this call does not run the listener again.
        singleSwitch.setChecked(true);
        SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorIndex);
    }

    //随机模式
    public class rgbRunThread implements Runnable {
        Random randomR = new Random();
        int max = 9;
        int min = 1;

        @Override
        public void run() {
            // Also ends when the link drops, since the connect handler clears isConnected.
            while (rgbMode && isConnected) {
                // nextInt(9) gives 0 to 8, and index % 9 + 1 maps that to 1 to 9: 0 gives 1 and 8
                // gives 9.
                int index = randomR.nextInt(max);
                index = index % (max - min + 1) + min;
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, index);
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // On exit, if the single switch is on, its colorIndex is sent. Otherwise 0 is sent,
            // the same value the single switch sends when turned off.
            if (!singleSwitch.isChecked()) {   //如果不是单色模式则关灯
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, 0);
            } else {
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorIndex);
            }
        }
    }

    /**
     * No message is handled. The handler only delays the start of resetServoRunnable.
     */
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
     * 机械臂复位线程
     */
    Runnable resetServoRunnable = new Runnable() {
        @Override
        public void run() {
            // Three resets, one per controller, each after a 100 ms pause. isConnected is read
            // again at each send.
            for (int i = 0; i < 3; i++) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reset commands go to number1, number2 and number3, the servos the controllers
                // drive.
                SendCommand.sendServoAngleResetCmd(isConnected, MainActivity.bleManager, new int[]{number1, number2, number3}[i]);
            }
        }
    };

    //舵机每次调整的角度步长
    int step = 5;
    /**
     * clickEvent shows one of robotArmLayout and rgbLayout and hides the other.
     */
    public LinearLayout robotArmLayout;
    public RelativeLayout rgbLayout;

    /**
     * The tilt and switch paths also set its direction, so it shows the direction last sent.
     */
    private HandShake handShakeView;
}
