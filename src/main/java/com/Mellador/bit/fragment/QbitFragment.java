/*
 * Drives a small car and its full-colour lights over Bluetooth Low Energy and shows three sensor
 * readings as seven-segment digit images. Movement comes either from the joystick view through
 * onDirection or from phone tilt through onSensorChanged, chosen by controlSwitch, and both paths
 * send "CMD|01|NN|$" strings through BLEManager. A stop is sent with sendRunCarActionCmd, which
 * starts cmdRecvThread to resend it until the activity's directionBack callback sets recv_flag,
 * ten tries pass, or a new move changes curOriention. Light colours go through SendCommand either
 * as one chosen index or as a background loop of random indexes while rgbMode holds. Sensor and
 * connection values reach the fragment through listeners that callback() installs on MainActivity,
 * so initView must have set mainActivity first.
 */
package com.Mellador.bit.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import com.Mellador.bit.activities.MainActivity;
import com.Mellador.bit.connect.BLEManager;
import com.Mellador.bit.connect.Command;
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
 * 功能描述：Qbit APP的fragment
 * 功能：
 * 1.控制小车运行（程控，重力感应）
 * 2.控制WS2812（单独控制，全彩灯循环显示）
 */
public class QbitFragment extends Fragment implements HandShake.DirectionListener,
        SensorEventListener, ColorPicker.OnColorChangedListener {
    private static final String TAG = "QbitFragment";

    //程控、重力感应切换
    private SensorManager mSensorManager;
    /**
     * Checked means tilt mode; the listener below maps that onto controlMode.
     */
    private Switch controlSwitch;

    /**
     * Each input handler returns at once when the mode is not its own, so joystick and tilt never
     * send together.
     */
    private boolean controlMode = true;//true程控 false重力感应
    /**
     * Last direction sent: -2 means none (reset or tilt dead zone), -1 a joystick stop, 0 to 3 a
     * move; it suppresses repeat sends and is read by cmdRecvThread to decide whether to keep
     * resending stop.
     */
    private int curOriention = -2;

    //方向控制控件
    private HandShake handShakeView;

    /**
     * Set at the end of initView; callback() dereferences it, so it relies on initView having run.
     */
    MainActivity mainActivity;

    //原点开关、全彩灯开关
    private Switch singleSwitch, rgbSwitch;

    /**
     * One image per digit: four for the ultrasonic reading, three each for light and temperature,
     * indexed by pos in setUltrasonicImag.
     */
    private ImageView[] images_ultrasonic = new ImageView[4];
    private ImageView[] images_Light = new ImageView[3];
    private ImageView[] images_Temp = new ImageView[3];

    //舵机编号
    int number1 = 1;
    /**
     * Defaults only; onResume replaces all three from preferences, and resetServoThread reads
     * them.
     */
    int number2 = 2;
    int number3 = 3;

    //色盘
    private ColorPicker colorPicker;

    //ws2812的控制变量
    int colorIndex = 8;

    //连接状态
    boolean isConnected = false;

    //小车方向控制接收
    public boolean recv_flag = false;

    //rgb模式标志
    public boolean rgbMode = false;
    /**
     * Holds only the latest loop thread, replaced on each switch-on, so switching off interrupts
     * that one.
     */
    private Thread rgbThread;

    //前进后退左右转向的值
    public final static int FORWARD_ANGLE = -15;

    /**
     * Dead zone is values[2] in [-15, 30] and values[1] in [-15, 15]; tilts inside both ranges,
     * bounds included, mean stop.
     */
    public final static int BACKWARD_ANGLE = 30;

    /**
     * values[1] above this counts as a right tilt direction 3 (action 3); below RIGHT_ANGLE it is
     * direction 1 (action 4).
     */
    public final static int LEFT_ANGLE = 15;

    public final static int RIGHT_ANGLE = -15;

    public QbitFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView: ");
        // With a null parent the container's layout parameters are not applied to the inflated
        // root.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_qbit, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        // Needed by onResume and onPause to register and unregister the orientation listener.
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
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
        controlSwitch = view.findViewById(R.id.controlSwitch);
        // Switching on only changes the mode; a joystick move in progress is not stopped here.
        controlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    controlMode = false;
                } else {
                    controlMode = true;
                    // A car still driven by tilt is stopped, as the dead zone stops it. Back in
                    // program mode the joystick highlight and the held direction are cleared
                    // together so they stay in step.
                    if (curOriention != -2) {
                        sendRunCarActionCmd(0);
                    }
                    handShakeView.setDirection(-2);
                    curOriention = -2;
                }
            }
        });

        singleSwitch = view.findViewById(R.id.singleSwitch);
        rgbSwitch = view.findViewById(R.id.rgbLightSwitch);

        //控制色板开关
        singleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Unchecking the other switch fires its listener only if it was on, which
                    // clears rgbMode and interrupts the loop so the loop's exit code resends this
                    // colour.
                    rgbSwitch.setChecked(false);

                    //发送色盘显示命令
                    SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorIndex);
                } else {
                    //关闭时发送熄灭指令
                    SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, 0);
                }
            }
        });
        rgbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rgbMode = true;
                    // If the single-colour switch was on, its listener sends the off command
                    // before the random loop starts.
                    singleSwitch.setChecked(false);

                    // A new thread per switch-on; it exits by itself when rgbMode is false or the
                    // link drops.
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

        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public void onResume() {
        Log.e(TAG, "onResume: ");
        super.onResume();
        // Registered here and removed in onPause, so tilt events arrive only while the fragment is
        // resumed.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        // Each stored value falls back to the current field, so the first run keeps 1, 2 and 3.
        number1 = PreferenceUtils.getPrefInt(getActivity(), "number1", number1);
        number2 = PreferenceUtils.getPrefInt(getActivity(), "number2", number2);
        number3 = PreferenceUtils.getPrefInt(getActivity(), "number3", number3);
        // Copied from the activity's static flag; later changes arrive through the connect
        // callback set in callback().
        isConnected = MainActivity.isConnected;

        callback();

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.e(TAG, "onHiddenChanged: " + hidden);
        // When shown again the flag is refreshed, displays are zeroed if offline and the listeners
        // are reinstalled on the activity.
        if (!hidden) {
            isConnected = MainActivity.isConnected;
            if (!isConnected) {
                setCurrentDistance(0, "Light");
                setCurrentDistance(0, "ultrasonic");
                setCurrentDistance(0, "Temp");
            }
            callback();
        } else {
            // Hiding unchecks all three switches, whose listeners return to joystick mode
            // (stopping a tilt-driven car), turn the single colour off and end the random loop.
            controlSwitch.setChecked(false);
            singleSwitch.setChecked(false);
            rgbSwitch.setChecked(false);
        }
    }

    private void callback() {
        mainActivity.setConnectStateInterface(new ConnectStateInterface() {
            @Override
            public void connect(boolean b) {
                // Offline resets every display to zeros so stale readings are not left showing.
                isConnected = b;
                if (!isConnected) {
                    setCurrentDistance(0, "Light");
                    setCurrentDistance(0, "ultrasonic");
                    setCurrentDistance(0, "Temp");
                }
            }
        });

        //接收小车返回值
        mainActivity.setDirectionControlInterface(new DirectionControlInterface() {
            @Override
            public void directionBack(boolean b) {
                Log.e(TAG, "directionBack: " + b);
                // Read by cmdRecvThread; true ends its stop resend loop.
                recv_flag = b;
            }
        });
        //超声波接口回调值
        mainActivity.setDistanceInterface(new DistanceInterface() {
            @Override
            public void distance(int i) {
                setCurrentDistance(i, "ultrasonic");
            }
        });
        //光线接口回调值
        mainActivity.setRayLightInterface(new RayLightInterface() {
            @Override
            public void rayLight(int i) {
                //进入光线接口，获取光线接口回调值
                Log.e(TAG, "rayLight: 获取光线接口回调值");
                Log.d(TAG, "light: =  " + i);

                // A reading that arrives while offline is shown as 0.
                if (!isConnected) {
                    i = 0;
                    setCurrentDistance(i, "Light");

                } else {
                    setCurrentDistance(i, "Light");
                }
            }
        });

        //温度接口回调值
        mainActivity.setTemperatureInterface(new TemperatureInterface() {
            @Override
            public void temperature(String s) {
                //进入温度接口，获取温度接口回调值
                Log.e(TAG, "rayLight: 获取温度接口回调值");
                Log.d(TAG, "light: =  " + s);

                int temperature = 0;

                // An empty string shows 0; otherwise "℃" is stripped and the rest parsed as a
                // double and truncated toward zero, so "25.7℃" shows 025. Text that is still not a
                // number makes Double.valueOf throw NumberFormatException.
                if (s.equals("")) {
                    temperature = 0;

                    setCurrentDistance(temperature, "Temp");

                } else {
                    s = s.replace("℃", "");
                    temperature = Double.valueOf(s).intValue();

                    setCurrentDistance(temperature, "Temp");
                }
            }
        });
    }


    /**
     * set current number
     *
     * @param currentDistance 要显示的数值
     * @param name            显示区域名称
     */
    public void setCurrentDistance(int currentDistance, String name) {
        // Splits the value into decimal digits: ultrasonic 1234 gives 1, 2, 3, 4; the other
        // displays show only the last three digits, so 1234 gives 2, 3, 4. Negative values give
        // negative digits, which match no case in setUltrasonicImag and leave those images
        // unchanged.
        int[] distance = new int[4];
        if (name.equals("ultrasonic")) {

            distance[0] = currentDistance / 1000;
            distance[1] = currentDistance % 1000 / 100;
            distance[2] = currentDistance % 1000 % 100 / 10;
            distance[3] = currentDistance % 1000 % 100 % 10;

            // Values of 11000 and up are skipped; 10000 to 10999 give a first digit of 10, which
            // has no image, so that digit stays as it was.
            if (distance[0] > 10) {
                return;
            }

            setUltrasonicImag(0, distance[0], "ultrasonic");
            setUltrasonicImag(1, distance[1], "ultrasonic");
            setUltrasonicImag(2, distance[2], "ultrasonic");
            setUltrasonicImag(3, distance[3], "ultrasonic");

        } else {
            // Same cutoff as the ultrasonic branch, tested on the thousands before they are
            // dropped.
            if (currentDistance / 1000 > 10) {
                return;
            }

            //只显示后三位
            distance[0] = currentDistance % 1000 / 100;
            distance[1] = currentDistance % 1000 % 100 / 10;
            distance[2] = currentDistance % 1000 % 100 % 10;

            setUltrasonicImag(0, distance[0], name);
            setUltrasonicImag(1, distance[1], name);
            setUltrasonicImag(2, distance[2], name);
        }

    }

    /**
     * set UltrasonicImag
     *
     * @param pos  数码管位置
     * @param num  显示的数字
     * @param name 显示区域名称
     */
    public void setUltrasonicImag(int pos, int num, String name) {
        // Picks the seg_N drawable for digit N on the named display; a digit outside 0 to 9 or an
        // unknown name changes nothing, and pos must be below the array length (4 or 3).
        switch (num) {
            case 0:
                if (name.equals("Light")) {
                    images_Light[pos].setImageResource(R.drawable.seg_0);
                } else if (name.equals("ultrasonic")) {
                    images_ultrasonic[pos].setImageResource(R.drawable.seg_0);
                } else if (name.equals("Temp")) {
                    images_Temp[pos].setImageResource(R.drawable.seg_0);
                }
                break;

            case 1:
                if (name.equals("Light")) {
                    images_Light[pos].setImageResource(R.drawable.seg_1);
                } else if (name.equals("ultrasonic")) {
                    images_ultrasonic[pos].setImageResource(R.drawable.seg_1);

                } else if (name.equals("Temp")) {
                    images_Temp[pos].setImageResource(R.drawable.seg_1);
                }
                break;
            case 2:
                if (name.equals("Light")) {
                    images_Light[pos].setImageResource(R.drawable.seg_2);
                } else if (name.equals("ultrasonic")) {
                    images_ultrasonic[pos].setImageResource(R.drawable.seg_2);
                } else if (name.equals("Temp")) {
                    images_Temp[pos].setImageResource(R.drawable.seg_2);
                }
                break;
            case 3:
                if (name.equals("Light")) {
                    images_Light[pos].setImageResource(R.drawable.seg_3);
                } else if (name.equals("ultrasonic")) {
                    images_ultrasonic[pos].setImageResource(R.drawable.seg_3);
                } else if (name.equals("Temp")) {
                    images_Temp[pos].setImageResource(R.drawable.seg_3);
                }
                break;
            case 4:
                if (name.equals("Light")) {
                    images_Light[pos].setImageResource(R.drawable.seg_4);
                } else if (name.equals("ultrasonic")) {
                    images_ultrasonic[pos].setImageResource(R.drawable.seg_4);
                } else if (name.equals("Temp")) {
                    images_Temp[pos].setImageResource(R.drawable.seg_4);
                }
                break;
            case 5:
                if (name.equals("Light")) {
                    images_Light[pos].setImageResource(R.drawable.seg_5);
                } else if (name.equals("ultrasonic")) {
                    images_ultrasonic[pos].setImageResource(R.drawable.seg_5);
                } else if (name.equals("Temp")) {
                    images_Temp[pos].setImageResource(R.drawable.seg_5);
                }
                break;
            case 6:
                if (name.equals("Light")) {
                    images_Light[pos].setImageResource(R.drawable.seg_6);
                } else if (name.equals("ultrasonic")) {
                    images_ultrasonic[pos].setImageResource(R.drawable.seg_6);
                } else if (name.equals("Temp")) {
                    images_Temp[pos].setImageResource(R.drawable.seg_6);
                }
                break;
            case 7:
                if (name.equals("Light")) {
                    images_Light[pos].setImageResource(R.drawable.seg_7);
                } else if (name.equals("ultrasonic")) {
                    images_ultrasonic[pos].setImageResource(R.drawable.seg_7);
                } else if (name.equals("Temp")) {
                    images_Temp[pos].setImageResource(R.drawable.seg_7);
                }
                break;
            case 8:
                if (name.equals("Light")) {
                    images_Light[pos].setImageResource(R.drawable.seg_8);
                } else if (name.equals("ultrasonic")) {
                    images_ultrasonic[pos].setImageResource(R.drawable.seg_8);
                } else if (name.equals("Temp")) {
                    images_Temp[pos].setImageResource(R.drawable.seg_8);
                }
                break;
            case 9:
                if (name.equals("Light")) {
                    images_Light[pos].setImageResource(R.drawable.seg_9);
                } else if (name.equals("ultrasonic")) {
                    images_ultrasonic[pos].setImageResource(R.drawable.seg_9);
                } else if (name.equals("Temp")) {
                    images_Temp[pos].setImageResource(R.drawable.seg_9);
                }
                break;
        }
    }

    @Override
    public void onPause() {
        // Stops tilt events while the fragment is not in front.
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Ends the random colour loop after its current one-second sleep; the thread is not
        // interrupted here.
        rgbMode = false;
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    /**
     * 用于获取HandShake返回的方向标识
     *
     * @param direction 方向标识，-1 为停止
     */
    @Override
    public void onDirection(int direction) {
        // Joystick direction maps to car action as 0 to 1, 1 to 4, 2 to 2, 3 to 3 and -1 to stop;
        // other values are stored but send nothing.
        if (!controlMode) {
            return;
        }

        if (!isConnected) {
            return;
        }

        // Set before the stop is sent so cmdRecvThread sees -1 and keeps resending; a later move
        // changes it and ends that loop.
        curOriention = direction;
        switch (direction) {
            case -1:
                //停止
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
     * 3轴方向取值说明：
     * <p>
     * 在以下的坐标轴方向中 手机屏幕被认为是2D坐标平面，水平方向为x轴，垂直方向为y轴。
     * 手机屏幕朝上方向放在桌面是，手机最左端是原点，垂直屏幕向上，z轴值变大，反之变小
     * <p>
     * Azimuth, rotation around the Z axis (0<=azimuth<360).
     * 0 = North, 90 = East, 180 = South, 270 = West
     * <p>
     * values[0]: 手机围绕z轴，旋转的角度。正北到y轴正方向之间的夹角，旋转范围是（0~360）
     * <p>
     * values[1]: 手机围绕x轴，旋转的角度,屏幕水平向上为0度，绕x轴向下翻转（点头）为正值，正负90度分割。
     * <p>
     * values[2]: 手机围绕y轴，旋转的角度, 屏幕水平向上为0度，绕顺时针y轴向下翻转为正值，正负180度分割
     * <p>
     * 当values[1]在-180~-90,90~180的范围内时，values[2]回向相反方向取值，-180~0,0~180.
     * 意义在于描述手机既围绕y轴倾斜，也绕x轴倾斜时values[2]的取值范围。
     *
     * @param event 传感器事件
     */

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Example: values[2] = 50 and values[1] = 5 leave the dead zone, giving angleY 20 and
        // angleX 0, so the car goes direction 2 (action 2); values[2] = -40 gives angleY 25,
        // matching the forward distance, so direction 0 (action 1).
        if (controlMode) {
            return;
        }

        float[] values = event.values;
        float angleX = 0;
        float angleY = 0;
        // Only orientation readings are used; any other sensor event is ignored.
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            //values[2] [-15,30]
            if ((values[2] >= FORWARD_ANGLE) && (values[2] <= BACKWARD_ANGLE) && (values[1] <= LEFT_ANGLE) && (values[1] >= RIGHT_ANGLE)) {
                // Stop is sent once on entering the dead zone; later readings inside it find -2
                // and send nothing. The resend thread sleeps 150 ms before it checks curOriention.
                if (curOriention != -2) {
                    sendRunCarActionCmd(0);//发送停止
                    handShakeView.setDirection(-2);
                    curOriention = -2;
                }
                return;
            }

            // angleY and angleX measure how far each axis is past its dead-zone edge, zero when
            // inside.
            if (values[2] > BACKWARD_ANGLE) {
                angleY = Math.abs(values[2] - BACKWARD_ANGLE);
            } else if (values[2] < FORWARD_ANGLE) {
                angleY = Math.abs(values[2] - FORWARD_ANGLE);
            } else {
                angleY = 0;
            }

            if (values[1] < RIGHT_ANGLE) {
                angleX = Math.abs(values[1] - RIGHT_ANGLE);
            } else if (values[1] > LEFT_ANGLE) {
                angleX = Math.abs(values[1] - LEFT_ANGLE);
            } else {
                angleX = 0;
            }

            // Ties go to the left and right branch; only the larger overshoot chooses the
            // direction.
            if (angleY > angleX) {
                // Distinguishes the two sides: for values[2] above 30 the forward distance is
                // always larger than angleY, so this is true only for a forward tilt.
                if (angleY == Math.abs(values[2] - FORWARD_ANGLE)) {
                    if (curOriention != 0) {//防发送太密集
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
                // True only for values[1] above 15; values[1] = 30 gives angleX 15 and direction
                // 3, while -30 also gives 15 but fails this test and selects direction 1.
                if (angleX == Math.abs(values[1] - LEFT_ANGLE)) {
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

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * 发送小车运动命令，并启动停止命令重发线程
     *
     * @param action 运动指令编号，0 为停止
     */
    private void sendRunCarActionCmd(int action) {
        // Cleared before sending so an earlier acknowledgement cannot end the new resend loop at
        // once.
        recv_flag = false;
        if (isConnected) {
            // Action is zero-padded to two digits: 0 gives "CMD|01|00|$", 4 gives "CMD|01|04|$".
            // Nothing is sent while offline.
            String cmd_RC = "CMD|01|" + String.format("%02d", action) + "|$";

            Command.Builder builder = new Command.Builder();
            builder.addCommand(cmd_RC, SendCommand.delayTime);
            BLEManager.getInstance().send(builder.createCommands());

            // A new resend thread per stop, started only when connected.
            new Thread(new cmdRecvThread()).start();
        }
    }

    /**
     * 发送小车运动命令
     *
     * @param action 运动指令编号，0 为停止
     */
    private void sendRunCarActionCmdNoThread(int action) {
        // Same command as sendRunCarActionCmd without touching recv_flag or starting a thread;
        // used for moves and by the resend loop itself.
        if (isConnected) {
            String cmd_RC = "CMD|01|" + String.format("%02d", action) + "|$";

            Command.Builder builder = new Command.Builder();
            builder.addCommand(cmd_RC, SendCommand.delayTime);
            BLEManager.getInstance().send(builder.createCommands());
        }

    }

    /**
     * 色轮所拾取的点所处的颜色 回调
     *
     * @param color 拾取的颜色值
     */
    @Override
    public void onColorChanged(int color) {
        //先开light显示开关
        singleSwitch.setChecked(true);

        // Only the listed colours change colorIndex; any other picked colour keeps the previous
        // index, which is then resent.
        switch (color) {
            case Color.RED://红
                colorIndex = 1;
                break;
            case Color.BLUE://蓝
                colorIndex = 5;
                break;
            case Color.GREEN://绿
                colorIndex = 4;
                break;
            case Color.YELLOW://黄
                colorIndex = 3;
                break;
            case 0xFF4B0082://靛
                colorIndex = 6;
                break;
            case 0xFFEE82EE://紫罗兰
                colorIndex = 7;
                break;
            case 0xFFA020F0://紫
                colorIndex = 8;
                break;
            case Color.WHITE://白
                colorIndex = 9;
                break;
        }

        // The switch is already on from the call above, so no listener fires here; the new index
        // is sent on the next line.
        singleSwitch.setChecked(true);
        //发送色盘显示命令
        SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorIndex);
    }

    /**
     * Sends a reset for each of the three stored servo numbers in order, 100 ms apart.
     */
    public class resetServoThread implements Runnable {

        @Override
        public void run() {
            //复位舵机1
            SendCommand.sendServoAngleResetCmd(isConnected, MainActivity.bleManager, number1);

            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            //复位舵机2
            SendCommand.sendServoAngleResetCmd(isConnected, MainActivity.bleManager, number2);

            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }

            //复位舵机3
            SendCommand.sendServoAngleResetCmd(isConnected, MainActivity.bleManager, number3);

            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    //全彩灯随机颜色循环显示
    public class rgbRunThread implements Runnable {
        Random randomR = new Random();
        int max = 9;
        int min = 1;

        @Override
        public void run() {

            // The flags are checked once per second; an interrupt cuts the sleep short, the
            // exception is caught and the loop rechecks rgbMode.
            while (rgbMode && isConnected) {
                // nextInt(9) gives 0 to 8, and (s % 9) + 1 maps that to 1 to 9: s = 0 gives 1, s =
                // 8 gives 9.
                int s = randomR.nextInt(max);

                int number = (s % (max - min + 1)) + min;

                //发送随机颜色
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, number);
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //关闭时，原点开关没被关闭，则显示原点亮度
            if (!singleSwitch.isChecked()) {
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, 0);
            } else {
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorIndex);
            }
        }
    }

    //控制时接收处理,小车控制命令回送处理
    public class cmdRecvThread implements Runnable {

        @Override
        public void run() {

            try {
                // An acknowledgement within this first 150 ms ends the thread before any resend.
                Thread.sleep(150);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // At most ten resends 100 ms apart, about one second in all.
            int i = 0;
            //多发几次停止 如果recv_flag为true，则退出
            // It also ends once a move has been sent since, so no stop overrides that move.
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
            // Cleared however the loop ended, so the next stop starts without a stale
            // acknowledgement.
            recv_flag = false;
        }
    }

}
