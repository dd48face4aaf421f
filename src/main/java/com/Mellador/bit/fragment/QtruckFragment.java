/*
 * Drives a Bluetooth robot car, its servos and its lights. Direction comes from the HandShake
 * joystick or from phone tilt, and controlSwitch picks between them through controlMode. Both
 * paths turn a direction into a "CMD|01|NN|$" action for BLEManager, and a stop is resent on a
 * worker thread until MainActivity sets recv_flag. Each of three seek bars starts a
 * ServoWorkThread that steps an angle while the bar is held off centre, sending to the port in
 * number1, number2 or number3. MainActivity reports connection state and sensor readings through
 * the handlers set in callback(), which draw them as digit images, and a WebView can replace the
 * sensor panels with a camera stream.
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

/**
 * Q车,机械车,摄像头车
 */
public class QtruckFragment extends Fragment implements HandShake.DirectionListener, SensorEventListener, ColorPicker.OnColorChangedListener {
    /**
     * Set in initView from getActivity() and used to register the callbacks, so callback() needs
     * initView to have run first.
     */
    MainActivity mainActivity;
    /**
     * Holds the last servo-port dialog so its Confirm and Cancel buttons can dismiss it.
     */
    AlertDialog dialogServoNumber;
    /**
     * Ports sent with the angles of servos 1, 2 and 3. These defaults apply only until onResume
     * reads saved values under the keys number1 to number3.
     */
    int number1 = 3;
    int number2 = 2;
    int number3 = 1;


    /*控车模式，为Ture表示摇杆模式，其他为重力感应触发*/
    private boolean controlMode = true;

    /**
     * Together these bound the neutral box for tilt mode: values[2] from -15 to 30 and values[1]
     * from -15 to 15 leave the car stopped. onSensorChanged picks a direction by how far past the
     * nearest bound a reading lies.
     */
    public static final int FORWARD_ANGLE = -15;//触发前进的角度限制，小于某个角度前进（手机水平方向为0）
    public static final int BACKWARD_ANGLE = 30;
    public static final int LEFT_ANGLE = 15;
    public static final int RIGHT_ANGLE = -15;

    //当前方向，-2表示未控制
    private int curOriention = -2;
    /**
     * Read by rgbRunThread on each pass, so clearing it ends the random-colour loop at its next
     * check.
     */
    public boolean rgbMode = false;
    private Thread rgbThread;
    private HandShake handShakeView;//无人机摇杆
    /**
     * Digit images run most significant first. setCurrentDistance fills all four ultrasonic digits
     * but only three for light and temperature.
     */
    private ImageView[] images_ultrasonic = new ImageView[4];//超声波图片数组 4个数码管
    private ImageView[] images_Light = new ImageView[3];//光照图片数组  3个数码管
    private ImageView[] images_Temp = new ImageView[3];//温度传感器图片数组 3个数码管
    /**
     * Each entry keeps a seek bar with its current angle, the last angle sent and whether a worker
     * is running. A worker runs only while onMove is true.
     */
    private ServoInfo[] servoInfos = new ServoInfo[3]; //舵机列表
    private Thread[] servoThreads = new Thread[3];
    private Switch controlSwitch;//摇杆or感应开关
    private Switch singleSwitch;//单色灯开关
    private Switch rgbSwitch;//多彩灯开关
    private SensorManager mSensorManager;
    private WebView videoView;
    private LinearLayout argsShowLayout;
    private LinearLayout adjustLayout;
    private RelativeLayout ultrasonicFit1Layout;
    private boolean videoVisible;
    private ColorPicker colorPicker;
    private ImageView ivSeek1, ivSeek2, ivSeek3;
    public LinearLayout robotArmLayout;
    public RelativeLayout rgbLayout;
    /**
     * Colour number sent by the single-colour switch. The picker and the colourful switch
     * overwrite it.
     */
    int colorIndex = 8;
    boolean isConnected = false;
    /**
     * Set by the direction callback from MainActivity and polled by cmdRecvThread to stop
     * resending the stop command.
     */
    public boolean recv_flag = false;//接收蓝牙返回的数据
    /**
     * Degrees added or removed on each 100 ms tick of a servo worker.
     */
    int step = 5;
    private static final String TAG = "QtruckFragment";
    private static final int CAMERA_STREAM_WIDTH = 320;
    private static final int CAMERA_STREAM_HEIGHT = 240;
    private static final String CAMERA_STREAM_URL = "http://192.168.5.1:81/stream";
    /**
     * Script run in the page after it loads. It adds one style element, and finds it again by its
     * id so repeated runs add nothing more. The style strips margins and pins both page and image
     * to 320 by 240 pixels.
     */
    private static final String CAMERA_PAGE_STYLE =
            "javascript:(function(){var style=document.getElementById('camera-stream-style');" +
                    "if(!style){style=document.createElement('style');style.id='camera-stream-style';" +
                    "style.textContent='html,body{margin:0!important;padding:0!important;" +
                    "width:320px!important;height:240px!important;overflow:hidden!important;" +
                    "background:transparent!important}" +
                    "img{display:block!important;margin:0!important;padding:0!important;" +
                    "width:320px!important;height:240px!important}';" +
                    "document.head.appendChild(style);}})()";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView: ");
        //加载主布局
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_qtruck, null);
        initView(view);
        return view;
    }

    /**
     * Binds views and listeners. It must run before onResume, which uses mSensorManager,
     * servoInfos and mainActivity.
     */
    private void initView(View view) {
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);//获取重力感应
        videoView = view.findViewById(R.id.video);
        argsShowLayout = view.findViewById(R.id.args_show_layout);
        adjustLayout = view.findViewById(R.id.adjust_layout);
        ultrasonicFit1Layout = view.findViewById(R.id.ultrasonic_fit1_layout);
        // Settings are applied before anything is loaded, so every page the WebView shows uses
        // them.
        configureVideoView();
        handShakeView = view.findViewById(R.id.hand_shake);//初始无人机摇杆，给方向监听
        handShakeView.setDirectionListener(this);
        images_Light[0] = view.findViewById(R.id.ivLightNum1);
        images_Light[1] = view.findViewById(R.id.ivLightNum2);
        images_Light[2] = view.findViewById(R.id.ivLightNum3);
        images_ultrasonic[0] = view.findViewById(R.id.num1_imag);//初始化超声波传感器图片
        images_ultrasonic[1] = view.findViewById(R.id.num2_imag);
        images_ultrasonic[2] = view.findViewById(R.id.num3_imag);
        images_ultrasonic[3] = view.findViewById(R.id.num4_imag);
        images_Temp[0] = view.findViewById(R.id.ivTempNum1);//初始化温度传感器图片
        images_Temp[1] = view.findViewById(R.id.ivTempNum2);
        images_Temp[2] = view.findViewById(R.id.ivTempNum3);
        // Each servo starts at 90 degrees with nothing yet sent.
        servoInfos[0] = new ServoInfo(view.findViewById(R.id.seekbar1), 90, 0, false);//初始化第一个seekbar
        servoInfos[1] = new ServoInfo(view.findViewById(R.id.seekbar2), 90, 0, false);
        servoInfos[2] = new ServoInfo(view.findViewById(R.id.seekbar3), 90, 0, false);
        robotArmLayout = view.findViewById(R.id.robotArmLayout);
        rgbLayout = view.findViewById(R.id.RgbLayout);
        controlSwitch = view.findViewById(R.id.controlSwitch);
        // Checked means tilt control: onDirection then ignores the joystick and onSensorChanged
        // acts. Unchecking returns to the joystick, sends a stop with retries, and clears both the
        // drawn and the stored direction so no tilt state lingers.
        controlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    controlMode = false;
                } else {
                    controlMode = true;
                    sendRunCarActionCmd(0);
                    handShakeView.setDirection(-2);
                    curOriention = -2;
                }
            }
        });
        singleSwitch = view.findViewById(R.id.singleSwitch);
        rgbSwitch = view.findViewById(R.id.rgbLightSwitch);
        // Turning single colour on first turns the colourful switch off, which ends its loop, and
        // then sends colorIndex. Turning it off sends 0.
        singleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    rgbSwitch.setChecked(false);
                    SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorIndex);
                } else {
                    SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, 0);
                }
            }
        });
        rgbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // Colourful mode sets colorIndex to 9, so a later single-colour turn-on
                    // without the picker sends 9.
                    colorIndex = 9;
                    rgbMode = true;
                    singleSwitch.setChecked(false);
                    // A new thread starts each time the switch turns on. It stops when rgbMode is
                    // cleared or the link drops.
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

        colorPicker = view.findViewById(R.id.color_picker);
        colorPicker.setOnColorChangedListener(this);
        ivSeek1 = view.findViewById(R.id.iv_seek1);
        ivSeek2 = view.findViewById(R.id.iv_seek2);
        ivSeek3 = view.findViewById(R.id.iv_seek3);
        ivSeek1.setOnClickListener(clickListener);
        ivSeek2.setOnClickListener(clickListener);
        ivSeek3.setOnClickListener(clickListener);
        // The seek bar listeners need servoInfos, which is filled above.
        initSeekBar();
        mainActivity = (MainActivity) getActivity();
    }

    /**
     * Stores the wanted state even without a view, so onResume can show the stream again. Showing
     * sizes the view, hides the sensor and adjustment panels, resumes the WebView, drops any load
     * in progress, opens the stream and schedules refits. Hiding loads a blank page so the stream
     * ends, pauses the WebView and brings the panels back.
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
            if (ultrasonicFit1Layout != null) {
                ultrasonicFit1Layout.setVisibility(View.GONE);
            }
            videoView.onResume();
            // Offsets are cleared before the new load so the stream starts at the top left.
            resetVideoViewport();
            videoView.stopLoading();
            videoView.loadUrl(CAMERA_STREAM_URL);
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
            if (ultrasonicFit1Layout != null) {
                ultrasonicFit1Layout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * JavaScript is on so CAMERA_PAGE_STYLE can run. Overview mode and wide viewport are off so
     * the scale from setInitialScale decides the zoom, and caching is off for a live stream.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    private void configureVideoView() {
        if (videoView == null) {
            return;
        }
        WebSettings settings = videoView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setSupportZoom(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        videoView.setBackgroundColor(Color.TRANSPARENT);
        videoView.setPadding(0, 0, 0, 0);
        // Returning true consumes every touch, so the page cannot be scrolled, zoomed or clicked.
        videoView.setOnTouchListener((view, event) -> true);
        videoView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Styling is applied only to the stream page, not to the blank page used when
                // hiding.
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
     * Fits the 320 by 240 stream into the parent as a whole percentage, keeping its shape.
     * Example: a parent of 800 by 600 at density 2 gives dp(5)=10 and a height of 600-20=580. The
     * scale is min(800*100/320=250, 580*100/240=241)=241, so the view becomes 771 by 578 and the
     * page opens at 241 percent.
     */
    private void fitVideoView() {
        if (videoView == null) {
            return;
        }
        View parent = (View) videoView.getParent();
        // Before layout the parent reports 0, so half the screen width and the screen height less
        // 300 pixels are used instead. Later refits from stabilizeVideoViewport then use the real
        // size.
        int availableWidth = parent != null && parent.getWidth() > 0
                ? parent.getWidth()
                : getResources().getDisplayMetrics().widthPixels / 2;
        int availableHeight = parent != null && parent.getHeight() > 0
                ? parent.getHeight()
                : getResources().getDisplayMetrics().heightPixels - 300;
        availableHeight = Math.max(1, availableHeight - dp(5) * 2);
        int scale = Math.min(
                availableWidth * 100 / CAMERA_STREAM_WIDTH,
                availableHeight * 100 / CAMERA_STREAM_HEIGHT);
        // Both sizes and the scale are kept at least 1, so a tiny or missing parent still gives a
        // valid layout.
        scale = Math.max(1, scale);
        int targetWidth = Math.max(1, CAMERA_STREAM_WIDTH * scale / 100);
        int targetHeight = Math.max(1, CAMERA_STREAM_HEIGHT * scale / 100);
        videoView.setInitialScale(scale);
        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        params.width = targetWidth;
        params.height = targetHeight;
        videoView.setLayoutParams(params);
        resetVideoViewport();
    }

    /**
     * Any scroll or translation left from an earlier page would shift the picture inside the
     * fixed-size view.
     */
    private void resetVideoViewport() {
        if (videoView == null) {
            return;
        }
        videoView.setTranslationX(0f);
        videoView.setTranslationY(0f);
        videoView.scrollTo(0, 0);
    }

    /**
     * The page and layout may settle after loading, so the fit and the style are applied again at
     * 0, 250, 600 and 1200 ms. Each pass does nothing once the video is hidden or the view has
     * been destroyed and set to null.
     */
    private void stabilizeVideoViewport() {
        int[] delays = new int[]{0, 250, 600, 1200};
        for (int delay : delays) {
            videoView.postDelayed(() -> {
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
     * Converts dp to pixels with rounding. At density 2.0, 5 dp is 5*2+0.5=10.5, which the cast
     * makes 10.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ");
        // Tilt readings arrive at game rate but are ignored while controlMode is true. onPause and
        // onStop unregister the listener.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        //读取本地存储的舵机对应端口
        number1 = PreferenceUtils.getPrefInt(getActivity(), "number1", number1);
        number2 = PreferenceUtils.getPrefInt(getActivity(), "number2", number2);
        number3 = PreferenceUtils.getPrefInt(getActivity(), "number3", number3);
        // isConnected is copied from MainActivity here and on show, and the connect callback then
        // keeps it current.
        isConnected = MainActivity.isConnected;
        if (isConnected) {
            // A bar at 9 is the centre that workers treat as idle. A last angle of 0 differs from
            // 90, so the next worker for servos 0 and 2 sends 90 on its first pass. Servo 1 is
            // given a last angle of 90 and sends nothing until it moves.
            for (int i = 0; i < servoInfos.length; i++) {
                servoInfos[i].getSeekBar().setProgress(9);
                servoInfos[i].setCurrentProgress(90);
                servoInfos[i].setLastProgress(0);
                servoInfos[i].setOnMove(false);
                if (i == 1) {
                    servoInfos[1].setLastProgress(90);
                }
            }
            // The servo reset runs 200 ms later on its own thread, and the reset commands are
            // spaced 100 ms apart.
            handler.postDelayed(() -> new Thread(resetServoRunnable).start(), 200);
        }
        // Registers the callbacks again so MainActivity reports to this fragment after it resumes.
        callback();
        // Restores a stream that was showing before pause, since onPause paused the WebView.
        if (videoVisible) {
            setVideoShow(true);
        }

    }

    /**
     * On show, a lost link zeroes the three displays before the callbacks are set again. On hide,
     * unchecking each switch runs its listener if it was on: tilt mode ends with a stop, the
     * single colour goes to 0, and the colourful loop ends.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.e(TAG, "onHiddenChanged: hidden:" + hidden);
        if (!hidden) {
            isConnected = MainActivity.isConnected;
            if (!isConnected) {
                //将传感器数码管初始化为0
                setCurrentDistance(0, "Light");
                setCurrentDistance(0, "ultrasonic");
                setCurrentDistance(0, "Temp");
            }
            callback();
        } else {
            //各个功能复位
            controlSwitch.setChecked(false);
            singleSwitch.setChecked(false);
            rgbSwitch.setChecked(false);
        }
    }

    /**
     * Hands MainActivity seven handlers: connection state, servo centring, switching between the
     * arm and light panels, the stop acknowledgement, and the ultrasonic, light and temperature
     * readings. The three readings are drawn through setCurrentDistance.
     */
    private void callback() {
        mainActivity.setConnectStateInterface(new ConnectStateInterface() {
            @Override
            public void connect(boolean isOk) {
                isConnected = isOk;
                if (!isConnected) {
                    //将传感器数码管初始化为0
                    setCurrentDistance(0, "Light");
                    setCurrentDistance(0, "ultrasonic");
                    setCurrentDistance(0, "Temp");
                }
            }
        });
        mainActivity.setClickServoCenterInterface(new ClickServoCenterInterface() {
            @Override
            public void clickServoCenter() {
                //数据复位
                for (int i = 0; i < servoInfos.length; i++) {
                    servoInfos[i].getSeekBar().setProgress(9);
                    servoInfos[i].setCurrentProgress(90);
                    servoInfos[i].setLastProgress(0);
                    servoInfos[i].setOnMove(false);
                    if (i == 1) {
                        servoInfos[1].setLastProgress(90);
                    }
                }
                handler.postDelayed(() -> new Thread(resetServoRunnable).start(), 200);
            }
        });
        mainActivity.setClickServoRgbInterface(new ClickServoRgbInterface() {
            @Override
            public void clickEvent(int clickIndex) {
                // Index 0 shows the arm panel and 1 shows the light panel. Any other value changes
                // nothing.
                if (clickIndex == 0) {
                    robotArmLayout.setVisibility(View.VISIBLE);
                    rgbLayout.setVisibility(View.GONE);
                } else if (clickIndex == 1) {
                    robotArmLayout.setVisibility(View.GONE);
                    rgbLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        mainActivity.setDirectionControlInterface(new DirectionControlInterface() {
            @Override
            public void directionBack(boolean isRecv) {
                recv_flag = isRecv;
            }
        });
        //超声波距离传感器监听
        mainActivity.setDistanceInterface(new DistanceInterface() {
            @Override
            public void distance(int value) {
                setCurrentDistance(value, "ultrasonic");
            }
        });
        mainActivity.setRayLightInterface(new RayLightInterface() {
            @Override
            public void rayLight(int value) {
                // A reading that arrives while the link is marked down is shown as 0.
                if (!isConnected) {
                    //将传感器数码管初始化为0
                    setCurrentDistance(0, "Light");
                } else {
                    //接收光线强度
                    setCurrentDistance(value, "Light");
                }

            }
        });
        mainActivity.setTemperatureInterface(new TemperatureInterface() {
            @Override
            public void temperature(String recText) {
                Log.d("hh_te", "温度  ： =  " + recText);
                // An empty reading shows 0. Otherwise the ℃ sign is removed and the number is
                // truncated toward zero, so "25.7℃" shows as 025.
                if (recText.equals("")) {
                    setCurrentDistance(0, "Temp");
                } else {
                    String numberText = recText.replace("℃", "");
                    int tempNum = Double.valueOf(numberText).intValue();
                    Log.d("hh_te", "温度_int  ： =  " + tempNum);
                    setCurrentDistance(tempNum, "Temp");
                }
            }
        });
    }


    /**
     * 初始化三个舵机seekbar的监听器
     */
    private void initSeekBar() {
        //左右
        servoInfos[0].getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // A change while no worker runs starts one for servo 0 with a range of 80 to 140.
            // Further changes while it runs only move the bar the worker reads, so each servo has
            // one worker at a time.
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                Log.e(TAG, "onProgressChanged: ----0");
                if (!servoInfos[0].isOnMove()) {
                    servoInfos[0].setOnMove(true);
                    servoThreads[0] = new Thread(new ServoWorkThread(0, 80, 140, seekBar));
                    servoThreads[0].start();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Recentring to 9 must come before clearing onMove: setProgress fires
                // onProgressChanged, and while onMove is still true that call starts no new
                // worker. The worker is woken at once, so a quick release and new push cannot
                // leave it running beside the next one.
                servoInfos[0].getSeekBar().setProgress(9);
                servoInfos[0].setOnMove(false);
                if (servoThreads[0] != null) {
                    servoThreads[0].interrupt();
                }
            }
        });
        //上下
        servoInfos[1].getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Servo 1 works in the range 30 to 90. For it, pushing up lowers the angle, the
            // reverse of servo 0.
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (!servoInfos[1].isOnMove()) {
                    servoInfos[1].setOnMove(true);
                    servoThreads[1] = new Thread(new ServoWorkThread(1, 30, 90, seekBar));
                    servoThreads[1].start();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Same order as for servo 0: recentre first, then clear onMove, then wake the
                // worker.
                servoInfos[1].getSeekBar().setProgress(9);
                servoInfos[1].setOnMove(false);
                if (servoThreads[1] != null) {
                    servoThreads[1].interrupt();
                }
            }
        });
        //张开闭合
        servoInfos[2].getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Servo 2 works in the range 45 to 135 and, like servo 1, moves down when the bar is
            // pushed up.
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (!servoInfos[2].isOnMove()) {
                    servoInfos[2].setOnMove(true);
                    servoThreads[2] = new Thread(new ServoWorkThread(2, 45, 135, seekBar));
                    servoThreads[2].start();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                servoInfos[2].getSeekBar().setProgress(9);
                servoInfos[2].setOnMove(false);
                if (servoThreads[2] != null) {
                    servoThreads[2].interrupt();
                }
            }
        });
    }

    /**
     * 将数值显示在传感器数码管图片上，超声波显示4位，其余显示后3位
     *
     * @param value 要显示的数值
     * @param type     传感器类型
     */
    public void setCurrentDistance(int value, String type) {
        //4位数处理
        int thousands = value / 1000;//千位数
        // Splits value into digits, so 1234 gives 1, 2, 3 and 4. Light and temperature draw only
        // the last three, so 1234 shows as 234.
        int belowThousand = value % 1000;
        int hundreds = belowThousand / 100;//百位数
        int ten = belowThousand % 100 / 10;//十位数
        int ones = belowThousand % 100 % 10;//个位数

        Log.d("hh_te1", "num1  ： =  " + thousands);
        Log.d("hh_te1", "num2  ： =  " + hundreds);
        Log.d("hh_te1", "num3  ： =  " + ten);
        Log.d("hh_te1", "num4  ： =  " + ones);
        // Values of 11000 and up are dropped, leaving the display as it was. A thousands digit of
        // 10, or the negative digits of a negative value, match no case in setUltrasonicImag, so
        // those images stay unchanged.
        if (thousands > 10) {
            return;
        }
        if (type.equals("ultrasonic")) {
            setUltrasonicImag(0, thousands, type);
            setUltrasonicImag(1, hundreds, type);
            setUltrasonicImag(2, ten, type);
            setUltrasonicImag(3, ones, type);
        } else {
            setUltrasonicImag(0, hundreds, type);
            setUltrasonicImag(1, ten, type);
            setUltrasonicImag(2, ones, type);
        }
    }

    /**
     * 将0~9的数字显示到对应传感器的第index个数码管图片上
     *
     * @param type 传感器类型
     */
    public void setUltrasonicImag(int index, int num, String type) {
        // Digits outside 0 to 9 and unknown type strings change nothing. index must fit the array
        // for the type: 0 to 3 for ultrasonic and 0 to 2 otherwise.
        switch (num) {
            case 0:
                if (type.equals("Light")) {
                    images_Light[index].setImageResource(R.drawable.seg_0);
                } else if (type.equals("ultrasonic")) {
                    images_ultrasonic[index].setImageResource(R.drawable.seg_0);
                } else if (type.equals("Temp")) {
                    images_Temp[index].setImageResource(R.drawable.seg_0);
                }
                break;
            case 1:
                if (type.equals("Light")) {
                    images_Light[index].setImageResource(R.drawable.seg_1);
                } else if (type.equals("ultrasonic")) {
                    images_ultrasonic[index].setImageResource(R.drawable.seg_1);
                } else if (type.equals("Temp")) {
                    images_Temp[index].setImageResource(R.drawable.seg_1);
                }
                break;

            case 2:
                if (type.equals("Light")) {
                    images_Light[index].setImageResource(R.drawable.seg_2);
                } else if (type.equals("ultrasonic")) {
                    images_ultrasonic[index].setImageResource(R.drawable.seg_2);
                } else if (type.equals("Temp")) {
                    images_Temp[index].setImageResource(R.drawable.seg_2);
                }
                break;

            case 3:
                if (type.equals("Light")) {
                    images_Light[index].setImageResource(R.drawable.seg_3);
                } else if (type.equals("ultrasonic")) {
                    images_ultrasonic[index].setImageResource(R.drawable.seg_3);
                } else if (type.equals("Temp")) {
                    images_Temp[index].setImageResource(R.drawable.seg_3);
                }
                break;

            case 4:
                if (type.equals("Light")) {
                    images_Light[index].setImageResource(R.drawable.seg_4);
                } else if (type.equals("ultrasonic")) {
                    images_ultrasonic[index].setImageResource(R.drawable.seg_4);
                } else if (type.equals("Temp")) {
                    images_Temp[index].setImageResource(R.drawable.seg_4);
                }
                break;

            case 5:
                if (type.equals("Light")) {
                    images_Light[index].setImageResource(R.drawable.seg_5);
                } else if (type.equals("ultrasonic")) {
                    images_ultrasonic[index].setImageResource(R.drawable.seg_5);
                } else if (type.equals("Temp")) {
                    images_Temp[index].setImageResource(R.drawable.seg_5);
                }
                break;
            case 6:
                if (type.equals("Light")) {
                    images_Light[index].setImageResource(R.drawable.seg_6);
                } else if (type.equals("ultrasonic")) {
                    images_ultrasonic[index].setImageResource(R.drawable.seg_6);
                } else if (type.equals("Temp")) {
                    images_Temp[index].setImageResource(R.drawable.seg_6);
                }
                break;
            case 7:
                if (type.equals("Light")) {
                    images_Light[index].setImageResource(R.drawable.seg_7);
                } else if (type.equals("ultrasonic")) {
                    images_ultrasonic[index].setImageResource(R.drawable.seg_7);
                } else if (type.equals("Temp")) {
                    images_Temp[index].setImageResource(R.drawable.seg_7);
                }
                break;
            case 8:
                if (type.equals("Light")) {
                    images_Light[index].setImageResource(R.drawable.seg_8);
                } else if (type.equals("ultrasonic")) {
                    images_ultrasonic[index].setImageResource(R.drawable.seg_8);
                } else if (type.equals("Temp")) {
                    images_Temp[index].setImageResource(R.drawable.seg_8);
                }
                break;
            case 9:
                if (type.equals("Light")) {
                    images_Light[index].setImageResource(R.drawable.seg_9);
                } else if (type.equals("ultrasonic")) {
                    images_ultrasonic[index].setImageResource(R.drawable.seg_9);
                } else if (type.equals("Temp")) {
                    images_Temp[index].setImageResource(R.drawable.seg_9);
                }
                break;
        }

    }

    /**
     * 弹出设置舵机编号的对话框
     */
    public void dialogSetServoNumber(int num) {
        // num from 1 to 3 picks which servo's port is shown and replaced. Any other value shows no
        // current port and saves nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        View view = mInflater.inflate(R.layout.dialog_set_servo_number, null);
        TextView tvCurrentNumber = view.findViewById(R.id.tv_current_servo_num);
        if (num == 1) {
            tvCurrentNumber.setText(Html.fromHtml(String.format(getResources().getString(R.string.current_servo_number), number1)));
        } else if (num == 2) {
            tvCurrentNumber.setText(Html.fromHtml(String.format(getResources().getString(R.string.current_servo_number), number2)));
        } else if (num == 3) {
            tvCurrentNumber.setText(Html.fromHtml(String.format(getResources().getString(R.string.current_servo_number), number3)));
        }
        final EditText et = view.findViewById(R.id.et_servo_number);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        Button btnConfirm = view.findViewById(R.id.btn_confirm);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != dialogServoNumber) {
                    dialogServoNumber.dismiss();
                    // The dialog is closed before validating, so bad input ends with only a toast.
                    // Anything but a number from 1 to 6 is rejected.
                    if (et.getText().toString().trim() == null || et.getText().toString().trim().equals("")) {
                        Toast toast = Toast.makeText(getActivity(), null, Toast.LENGTH_SHORT);
                        toast.setText(R.string.enter_servo_number);
                        toast.show();
                        return;
                    } else {
                        int entered = 0;
                        try {
                            entered = Integer.valueOf(et.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            // Left at 0, so text that is not a number is refused below.
                        }
                        if (entered < 1 || entered > 6) {
                            Toast toast = Toast.makeText(getActivity(), null, Toast.LENGTH_SHORT);
                            toast.setText(R.string.enter_correct_servo_number);
                            toast.show();
                            return;
                        }
                        // The checked entry is parsed again and saved, so onResume reads it back
                        // after a restart.
                        switch (num) {
                            case 1:
                                number1 = Integer.valueOf(et.getText().toString().trim());
                                PreferenceUtils.setPrefInt(getActivity(), "number1", number1);
                                break;
                            case 2:
                                number2 = Integer.valueOf(et.getText().toString().trim());
                                PreferenceUtils.setPrefInt(getActivity(), "number2", number2);
                                break;
                            case 3:
                                number3 = Integer.valueOf(et.getText().toString().trim());
                                PreferenceUtils.setPrefInt(getActivity(), "number3", number3);
                                break;
                        }


                    }
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != dialogServoNumber) {
                    dialogServoNumber.dismiss();
                }
            }
        });
        builder.setView(view);
        dialogServoNumber = builder.create();
        dialogServoNumber.show();
    }


    @Override
    public void onStop() {
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    public void onPause() {
        // Stops tilt readings and pauses the WebView. setVideoShow reloads the stream on resume.
        mSensorManager.unregisterListener(this);
        if (videoView != null) {
            videoView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Ends the colourful loop at its next check.
        rgbMode = false;
        mSensorManager.unregisterListener(this);
        // The stream is ended and the WebView destroyed; videoView is set to null so pending
        // re-fits return early.
        if (videoView != null) {
            videoView.stopLoading();
            videoView.loadUrl("about:blank");
            videoView.destroy();
            videoView = null;
        }
        super.onDestroy();
    }

    /**
     * Joystick path, used only in joystick mode and while connected. Direction codes map to
     * actions: -1 to stop (sent with retries), 0 to forward 1, 1 to left 4, 2 to backward 2, and 3
     * to right 3. Other codes are stored in curOriention but send nothing, and each move is sent
     * once with no retry.
     */
    @Override
    public void onDirection(int oriention) {
        if (controlMode == false) return;
        if (isConnected == false) return;
        curOriention = oriention;
        switch (oriention) {
            case -1://停止
                sendRunCarActionCmd(0);
                break;
            case 0://前进
                sendRunCarActionCmdNoThread(1);
                break;
            case 1://左转
                sendRunCarActionCmdNoThread(4);
                break;
            case 3://右转
                sendRunCarActionCmdNoThread(3);
                break;
            case 2://后退
                sendRunCarActionCmdNoThread(2);
                break;
        }
    }

    /**
     * Tilt path, used only in tilt mode. Inside the neutral box a stop is sent once per return to
     * neutral. Outside it, the axis further past its bound wins, with ties going to turning, and a
     * command is sent only when the direction changes. Example: values[2]=-25 and values[1]=0 give
     * zAngle 10 and yAngle 0, so the car goes forward with action 1 and the joystick is drawn at
     * 0.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (controlMode == true) return;
        float[] values = event.values;
        int sensorType = event.sensor.getType();
        if (sensorType == Sensor.TYPE_ORIENTATION) {
            //判断手机方向
            if (((values[2] >= FORWARD_ANGLE) && (values[2] <= BACKWARD_ANGLE)) && ((values[1] <= LEFT_ANGLE) && (values[1] >= RIGHT_ANGLE))) {
                if (curOriention != -2) {
                    sendRunCarActionCmd(0);//停止
                    handShakeView.setDirection(-2);
                    curOriention = -2;
                }

                return;//没超过阀值，直接返回
            }
            //关键代码，判断手机往哪个方向偏移？（和角度有关，先算角度最大的那个方向的偏移距离）
            //每个角度能偏移的最大角度
            float zAngle = 0;
            if (values[2] > BACKWARD_ANGLE) {//后退
                zAngle = Math.abs(values[2] - BACKWARD_ANGLE);
            } else if (values[2] < FORWARD_ANGLE) {//前进
                zAngle = Math.abs(values[2] - FORWARD_ANGLE);
            }
            float yAngle = 0;
            if (values[1] < RIGHT_ANGLE) {
                yAngle = Math.abs(values[1] - RIGHT_ANGLE);
            } else if (values[1] > LEFT_ANGLE) {//右转
                yAngle = Math.abs(values[1] - LEFT_ANGLE);
            }

            if (zAngle > yAngle) {//Z轴偏移大，说明前进或后退
                // zAngle equals the distance from FORWARD_ANGLE only when values[2] is below that
                // bound. Past BACKWARD_ANGLE the two distances differ, for example 40 gives 10
                // against 55, so the car goes backward.
                if (zAngle == Math.abs(values[2] - FORWARD_ANGLE)) {//前进
                    if (curOriention != 0) {
                        sendRunCarActionCmdNoThread(1);
                        handShakeView.setDirection(0);
                        curOriention = 0;
                    }
                } else {//后退
                    if (curOriention != 2) {
                        sendRunCarActionCmdNoThread(2);
                        handShakeView.setDirection(2);
                        curOriention = 2;
                    }
                }

            } else {//Y轴偏移大，说明左转或右转
                // Above LEFT_ANGLE the code sends action 3 and draws direction 3. Below
                // RIGHT_ANGLE it sends action 4 and draws direction 1, the same pairing as
                // onDirection.
                if (yAngle == Math.abs(values[1] - LEFT_ANGLE)) {//右转
                    if (curOriention != 3) {
                        sendRunCarActionCmdNoThread(3);
                        handShakeView.setDirection(3);
                        curOriention = 3;
                    }
                } else {//左转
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
     * 发送控车动作指令
     *
     * @param action 动作，0表示停止，1前进，2后退，3右转，4左转
     */
    private void sendRunCarActionCmd(int action) {
        // Clearing recv_flag before sending makes cmdRecvThread wait for an acknowledgement of
        // this command, not an earlier one. The action is zero-padded, so 0 becomes "CMD|01|00|$".
        recv_flag = false;
        if (isConnected) {
            String str = "CMD|01|" + String.format("%02d", action);
            str += "|$";
            Command.Builder builder = new Command.Builder();
            builder.addCommand(str, SendCommand.delayTime);
            BLEManager.getInstance().send(builder.createCommands());
            new Thread(new cmdRecvThread()).start();
        }
    }

    /**
     * Sends once with no retry and leaves recv_flag alone.
     */
    private void sendRunCarActionCmdNoThread(int action) {
        if (isConnected) {
            String str = "CMD|01|" + String.format("%02d", action);
            str += "|$";
            Command.Builder builder = new Command.Builder();
            builder.addCommand(str, SendCommand.delayTime);
            BLEManager.getInstance().send(builder.createCommands());
        }
    }

    /**
     * Colours not listed keep the previous colorIndex. The first setChecked(true) runs the switch
     * listener only if single colour was off, sending the old index and ending colourful mode. The
     * second finds the switch already checked, so the final send carries the new index.
     */
    @Override
    public void onColorChanged(int color) {

        singleSwitch.setChecked(true);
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
            case 0xFF4B0082:
                colorIndex = 6;
                break;
            case 0xFFEE82EE:
                colorIndex = 7;
                break;
            case 0xFFA020F0:
                colorIndex = 8;
                break;
            case Color.WHITE:
                colorIndex = 9;
                break;
        }
        singleSwitch.setChecked(true);
        SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorIndex);
    }

    /**
     * Steps one servo while its bar is held off centre. Every 100 ms a bar at 10 or more moves the
     * angle one step one way and a bar at 8 or less moves it the other way, clamped to min and
     * max. An angle is sent only when it differs from the last one sent, so servo 1 held up from
     * 90 goes 85, 80 and on down to 30, then is not resent.
     */
    class ServoWorkThread implements Runnable {
        private int index = 0;
        private SeekBar seekBar;
        private int min;
        private int max;
        public ServoWorkThread(int index, int min, int max, SeekBar seekBar) {

            this.index = index;
            this.min = min;
            this.max = max;
            this.seekBar = seekBar;
        }

        @Override
        public void run() {
            Log.e(TAG, "run: -循环开始---------");
            // The loop ends after onStopTrackingTouch clears onMove. Its interrupt cuts the sleep
            // short, so this check comes at once.
            while (servoInfos[index].isOnMove()) {
                Log.e(TAG, "run: 循环中********seekBar.getProgress:" + seekBar.getProgress());
                if (seekBar.getProgress() >= 10) {//向上推
                    int curProgress = servoInfos[index].getCurrentProgress();
                    if (index == 0) {
                        if (curProgress < max) {
                            curProgress += step;
                        } else {
                            curProgress = max;
                        }
                    } else {
                        if (curProgress > min) {
                            curProgress -= step;
                        } else {
                            curProgress = min;
                        }
                    }
                    servoInfos[index].setCurrentProgress(curProgress);
                } else if (seekBar.getProgress() <= 8) {//向下推
                    int curProgress = servoInfos[index].getCurrentProgress();
                    if (index == 0) {
                        if (curProgress > min) {
                            curProgress -= step;
                        } else {
                            curProgress = min;
                        }
                    } else {
                        if (curProgress < max) {
                            curProgress += step;
                        } else {
                            curProgress = max;
                        }
                    }
                    servoInfos[index].setCurrentProgress(curProgress);
                }
                //防止重复发送
                if (servoInfos[index].getCurrentProgress() != servoInfos[index].getLastProgress()) {
                    // The port in number1 to number3 is read on each send, so a port changed in
                    // the dialog applies at the next step.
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
                    }
                    servoInfos[index].setLastProgress(servoInfos[index].getCurrentProgress());
                }
                // An interrupt lands in the catch, and the loop condition is then checked again.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.e(TAG, "run:while循环结束-------------");
        }
    }

    /**
     * Posts the delayed servo reset. The no-argument constructor binds it to the looper of the
     * thread that builds the fragment.
     */
    Handler handler = new Handler();

    /**
     * Runs on its own thread because it sleeps between sends. The first command goes 100 ms after
     * start, and each later one 100 ms after the one before.
     */
    Runnable resetServoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The commands differ by MainActivity.deviceNum. When it is 6, only two servos are
            // reset.
            if (MainActivity.deviceNum == 6) {//Q车复位
                SendCommand.sendQdeeServoAngleResetCmd(isConnected, MainActivity.bleManager, 1);
            } else if (MainActivity.deviceNum == 7) {
                SendCommand.sendDeviceServoAngleResetCmd(isConnected, MainActivity.bleManager, 1, 50);
            } else {
                SendCommand.sendServoAngleResetCmd(isConnected, MainActivity.bleManager, number1);
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (MainActivity.deviceNum == 6) {//Q车复位
                SendCommand.sendQdeeServoAngleResetCmd(isConnected, MainActivity.bleManager, 2);
            } else {
                SendCommand.sendServoAngleResetCmd(isConnected, MainActivity.bleManager, number2);
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (MainActivity.deviceNum != 6) {
                SendCommand.sendServoAngleResetCmd(isConnected, MainActivity.bleManager, number3);
            }
        }
    };

    public class cmdRecvThread implements Runnable {

        @Override
        public void run() {

            try {
                Thread.sleep(150);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int i = 0;
            // After 150 ms, stop is resent every 100 ms until the direction callback sets
            // recv_flag, at most 10 times. Including the first send, that is up to 11 stops over
            // about 1.15 s. Only action 0 is resent, so the threaded sender fits stop alone. The
            // retries also end once a move has been sent since, so no stop overrides that move.
            while (!recv_flag && i < 10 && (curOriention == -1 || curOriention == -2)) {
                Log.e("TAG", "run: 开启停止线程");
                i++;
                sendRunCarActionCmdNoThread(0);
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Cleared at the end so the next stop's thread does not see an old acknowledgement.
            recv_flag = false;

        }
    }

    /**
     * While colourful mode is on and connected, sends a random colour from 1 to 9 once a second.
     * When the loop ends it sends colorIndex if single colour is on, else 0, so the light matches
     * the switches.
     */
    public class rgbRunThread implements Runnable {
        Random randomR = new Random();
        int max = 9;
        int min = 1;

        @Override
        public void run() {
            while (rgbMode && isConnected) {
                // nextInt(9) gives 0..8, and raw % 9 + 1 maps that to 1..9. For example, 0 becomes
                // 1 and 8 becomes 9.
                int raw = randomR.nextInt(max);
                int colorNumber = raw % (max - min + 1) + min;
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorNumber);
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!singleSwitch.isChecked()) {
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, 0);
            } else {
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorIndex);
            }
        }
    }

    /**
     * Each of the three icons opens the port dialog for its own servo: iv_seek1 for servo 1, and
     * so on.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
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
}
