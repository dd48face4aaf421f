/*
 * Drives a small car and its lights over Bluetooth LE from one screen, and shows the sensor
 * readings sent back. Joystick moves (onDirection) or phone tilt from the orientation sensor
 * (onSensorChanged) pick one of five action codes, which are sent as a "CMD|01|NN|$" string
 * through BLEManager. controlSwitch chooses which input is live through controlMode, and
 * curOriention keeps the last direction so that each change is sent only once. A stop is resent by
 * cmdRecvThread until MainActivity reports an echo through recv_flag, while the listeners
 * installed in callback turn distance, light and temperature values into seven-segment digit
 * images.
 */
package com.Mellador.bit.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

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
 * Acts as its own joystick, sensor and color listener. onResume relies on the sensor manager that
 * initView sets, so the view must be created first, which the fragment lifecycle guarantees.
 */
public class GoGobitFragment extends Fragment implements HandShake.DirectionListener, SensorEventListener, ColorPicker.OnColorChangedListener {

    private static final String TAG = "GoGobitFragment";
    /**
     * Tilt limits in degrees for onSensorChanged: roll is judged against FORWARD_ANGLE and
     * BACKWARD_ANGLE, and pitch against RIGHT_ANGLE and LEFT_ANGLE.
     */
    public static final int BACKWARD_ANGLE = 30;
    public static final int FORWARD_ANGLE = -15;
    public static final int LEFT_ANGLE = 15;
    public static final int RIGHT_ANGLE = -15;

    private HandShake handShakeView;
    private Switch controlSwitch;
    private Switch singleSwitch;
    private Switch rgbSwitch;

    private SensorManager mSensorManager;

    //当前方向，-2 表示停止
    private int curOriention = -2;

    /**
     * Digit images for the three readouts. Their sizes fix the digit counts: four for distance and
     * three each for light and temperature. setCurrentDistance writes the highest digit to index
     * 0.
     */
    private ImageView[] images_ultrasonic = new ImageView[4];
    private ImageView[] images_Light = new ImageView[3];
    private ImageView[] images_Temp = new ImageView[3];

    /**
     * Cast from getActivity() at the end of initView. callback registers every listener on it, so
     * the host must be a MainActivity.
     */
    private MainActivity mainActivity;

    /**
     * Set from MainActivity's echo callback and read by cmdRecvThread to end stop retries. It is
     * cleared before each retried send and again when the retry loop exits.
     */
    public boolean recv_flag = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView: ");
        // Inflated with no parent, so the layout parameters on the XML root are not applied by
        // inflate itself.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_go_gobit, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        //初始化传感器
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        //初始化摇杆控制器，实现接口，获取当前的方向
        handShakeView = view.findViewById(R.id.hand_shake);
        // The joystick reports moves to onDirection, which acts only in joystick mode. In tilt
        // mode, onSensorChanged moves the stick with setDirection so that it mirrors the tilt.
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

        robotArmLayout = view.findViewById(R.id.robotArmLayout);
        rgbLayout = view.findViewById(R.id.RgbLayout);

        // Checked means tilt control and unchecked means joystick control. The two modes are
        // mutually exclusive through controlMode.
        controlSwitch = view.findViewById(R.id.controlSwitch);
        //设置摇一摇的Switch开关状态的监听
        controlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    //摇一摇控制可用，摇杆方向控制不可用
                    controlMode = false;
                } else {
                    // Leaving tilt mode stops the car if it was moving and resets the joystick view
                    // and curOriention to stopped (-2).
                    controlMode = true;
                    if (curOriention != -2) {
                        sendRunCarActionCmd(0);
                    }
                    //主动停下摇杆
                    handShakeView.setDirection(-2);
                    curOriention = -2;
                }
            }
        });

        singleSwitch = view.findViewById(R.id.singleSwitch);
        rgbSwitch = view.findViewById(R.id.rgbLightSwitch);

        // Turning the single-color switch on forces the cycling switch off, which ends the RGB
        // thread, and then sends the stored colorIndex. Turning it off sends code 0.
        singleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rgbSwitch.setChecked(false);
                    SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorIndex);
                } else {
                    SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, 0);
                }
            }
        });

        rgbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Each cycling run resets the stored single color to 9. Turning singleSwitch
                    // on later therefore sends 9 unless the picker has chosen another color in
                    // between.
                    colorIndex = 9;
                    rgbMode = true;
                    // If singleSwitch was on, its own listener fires here and sends code 0 before
                    // the cycling thread starts.
                    singleSwitch.setChecked(false);

                    //开启彩色RGB模式
                    rgbThread = new Thread(new rgbRunThread());
                    rgbThread.start();
                } else {
                    rgbMode = false;
                    // Wakes the loop from its sleep, so it ends before a quick switch-on starts
                    // the next one.
                    if (rgbThread != null) {
                        rgbThread.interrupt();
                    }
                }
            }
        });

        colorPicker = view.findViewById(R.id.color_picker);
        colorPicker.setOnColorChangedListener(this);

        ivSeek1 = view.findViewById(R.id.iv_seek1);
        ivSeek2 = view.findViewById(R.id.iv_seek2);
        ivSeek3 = view.findViewById(R.id.iv_seek3);

        //获取主界面对象实例
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public void onResume() {
        Log.e(TAG, "onResume: ");
        // Registration here pairs with the unregister in onPause. Servo numbers and the
        // MainActivity listeners are reloaded on every resume, and onHiddenChanged reloads the
        // listeners as well when the fragment is shown again.
        super.onResume();
        //注册方向传感器监听，使用游戏频率
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);

        //读取保存的舵机编号
        number1 = PreferenceUtils.getPrefInt(getActivity(), "number1", number1);
        // Each read falls back to the field's current value, so the defaults 1, 2 and 3 hold until
        // dialogSetServoNumber saves a number under the same key.
        number2 = PreferenceUtils.getPrefInt(getActivity(), "number2", number2);
        number3 = PreferenceUtils.getPrefInt(getActivity(), "number3", number3);

        // Copied from MainActivity's static flag, because the connect callback only reports later
        // changes.
        isConnected = MainActivity.isConnected;
        //回调函数获取各种返回状态
        callback();

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.e(TAG, "onHiddenChanged: " + hidden);
        // When shown again, all readouts are zeroed if the link is down, so stale digits are not
        // left on screen.
        if (!hidden) {
            isConnected = MainActivity.isConnected;
            if (!isConnected) {
                setCurrentDistance(0, "Light");
                setCurrentDistance(0, "ultrasonic");
                setCurrentDistance(0, "Temp");
            }
            //回调函数获取各种返回状态
            callback();
        } else {
            // Unchecking the switches runs their off branches for each one that was on. Leaving
            // tilt mode stops a moving car, the single-color switch sends code 0, and the cycling
            // switch ends the RGB thread.
            controlSwitch.setChecked(false);
            singleSwitch.setChecked(false);
            rgbSwitch.setChecked(false);
        }
    }

    /**
     * Installs a new anonymous listener for each kind of data on MainActivity. The listeners write
     * straight into this fragment's fields and digit images.
     */
    private void callback() {
        //获取连接状态
        mainActivity.setConnectStateInterface(new ConnectStateInterface() {
            @Override
            public void connect(boolean connectState) {
                // Dropping the link zeroes all three readouts. The sending helpers also check
                // isConnected, so commands stop going out while it is false.
                isConnected = connectState;
                if (!isConnected) {
                    setCurrentDistance(0, "Light");
                    setCurrentDistance(0, "ultrasonic");
                    setCurrentDistance(0, "Temp");
                }
            }
        });
        //获取指令回响信息
        mainActivity.setDirectionControlInterface(new DirectionControlInterface() {
            @Override
            public void directionBack(boolean flag) {
                Log.e(TAG, "directionBack: " + flag);
                // Any echo, true or false, overwrites the flag. Only a true value ends the stop
                // retry loop early.
                recv_flag = flag;
            }
        });

        //获取超声波测距数据
        mainActivity.setDistanceInterface(new DistanceInterface() {
            @Override
            public void distance(int d) {
                // Distance uses all four digits. For example, 0375 shows as 0, 3, 7, 5.
                setCurrentDistance(d, "ultrasonic");
            }
        });

        mainActivity.setRayLightInterface(new RayLightInterface() {
            @Override
            public void rayLight(int light) {
                Log.e(TAG, "rayLight: 获取光线接口回调值");
                // A light value that arrives while disconnected is shown as 0 instead.
                if (!isConnected) {
                    setCurrentDistance(0, "Light");
                } else {
                    setCurrentDistance(light, "Light");
                }
            }
        });

        mainActivity.setTemperatureInterface(new TemperatureInterface() {
            @Override
            public void temperature(String temp) {

                if (temp.equals("")) {
                    setCurrentDistance(0, "Temp");
                } else {
                    temp = temp.replace("\u2103", "");
                    double tempDouble = Double.valueOf(temp);
                    setCurrentDistance((int) tempDouble, "Temp");
                }

            }
        });
    }

    /**
     * Splits d into thousands, hundreds, tens and units. For example, d = 1234 gives 1, 2, 3, 4. A
     * negative d gives negative digits, which setUltrasonicImag ignores, so those images keep
     * their old picture.
     */
    public void setCurrentDistance(int d, String display) {
        int d1 = d / 1000;
        int d2 = (d % 1000) / 100;
        int d3 = ((d % 1000) % 100) / 10;
        int d4 = ((d % 1000) % 100) % 10;

        // Values of 11000 or more are ignored entirely. A value from 10000 to 10999 gives d1 = 10,
        // which matches no digit case, so the first distance image stays as it was.
        if (d1 > 10) {
            return;
        }

        if (display.equals("ultrasonic")) {
            setUltrasonicImag(0, d1, display);
            setUltrasonicImag(1, d2, display);
            setUltrasonicImag(2, d3, display);
            setUltrasonicImag(3, d4, display);
        } else {
            // The three-digit readouts drop the thousands digit, so 1234 shows as 2, 3, 4.
            setUltrasonicImag(0, d2, display);
            setUltrasonicImag(1, d3, display);
            setUltrasonicImag(2, d4, display);
        }
    }

    /**
     * Sets digit image i of the named display to the segment picture for the given digit. Digits
     * outside 0..9 and unknown display names change nothing, and i must be below the length of
     * that display's array.
     */
    public void setUltrasonicImag(int i, int image, String lightOrUltrasonic) {
        switch (image) {
            case 0:
                if (lightOrUltrasonic.equals("Light")) {
                    images_Light[i].setImageResource(R.drawable.seg_0);
                } else if (lightOrUltrasonic.equals("ultrasonic")) {
                    images_ultrasonic[i].setImageResource(R.drawable.seg_0);
                } else if (lightOrUltrasonic.equals("Temp")) {
                    images_Temp[i].setImageResource(R.drawable.seg_0);
                }
                break;
            case 1:
                if (lightOrUltrasonic.equals("Light")) {
                    images_Light[i].setImageResource(R.drawable.seg_1);
                } else if (lightOrUltrasonic.equals("ultrasonic")) {
                    images_ultrasonic[i].setImageResource(R.drawable.seg_1);
                } else if (lightOrUltrasonic.equals("Temp")) {
                    images_Temp[i].setImageResource(R.drawable.seg_1);
                }
                break;
            case 2:
                if (lightOrUltrasonic.equals("Light")) {
                    images_Light[i].setImageResource(R.drawable.seg_2);
                } else if (lightOrUltrasonic.equals("ultrasonic")) {
                    images_ultrasonic[i].setImageResource(R.drawable.seg_2);
                } else if (lightOrUltrasonic.equals("Temp")) {
                    images_Temp[i].setImageResource(R.drawable.seg_2);
                }
                break;
            case 3:
                if (lightOrUltrasonic.equals("Light")) {
                    images_Light[i].setImageResource(R.drawable.seg_3);
                } else if (lightOrUltrasonic.equals("ultrasonic")) {
                    images_ultrasonic[i].setImageResource(R.drawable.seg_3);
                } else if (lightOrUltrasonic.equals("Temp")) {
                    images_Temp[i].setImageResource(R.drawable.seg_3);
                }
                break;
            case 4:
                if (lightOrUltrasonic.equals("Light")) {
                    images_Light[i].setImageResource(R.drawable.seg_4);
                } else if (lightOrUltrasonic.equals("ultrasonic")) {
                    images_ultrasonic[i].setImageResource(R.drawable.seg_4);
                } else if (lightOrUltrasonic.equals("Temp")) {
                    images_Temp[i].setImageResource(R.drawable.seg_4);
                }
                break;
            case 5:
                if (lightOrUltrasonic.equals("Light")) {
                    images_Light[i].setImageResource(R.drawable.seg_5);
                } else if (lightOrUltrasonic.equals("ultrasonic")) {
                    images_ultrasonic[i].setImageResource(R.drawable.seg_5);
                } else if (lightOrUltrasonic.equals("Temp")) {
                    images_Temp[i].setImageResource(R.drawable.seg_5);
                }
                break;
            case 6:
                if (lightOrUltrasonic.equals("Light")) {
                    images_Light[i].setImageResource(R.drawable.seg_6);
                } else if (lightOrUltrasonic.equals("ultrasonic")) {
                    images_ultrasonic[i].setImageResource(R.drawable.seg_6);
                } else if (lightOrUltrasonic.equals("Temp")) {
                    images_Temp[i].setImageResource(R.drawable.seg_6);
                }
                break;
            case 7:
                if (lightOrUltrasonic.equals("Light")) {
                    images_Light[i].setImageResource(R.drawable.seg_7);
                } else if (lightOrUltrasonic.equals("ultrasonic")) {
                    images_ultrasonic[i].setImageResource(R.drawable.seg_7);
                } else if (lightOrUltrasonic.equals("Temp")) {
                    images_Temp[i].setImageResource(R.drawable.seg_7);
                }
                break;
            case 8:
                if (lightOrUltrasonic.equals("Light")) {
                    images_Light[i].setImageResource(R.drawable.seg_8);
                } else if (lightOrUltrasonic.equals("ultrasonic")) {
                    images_ultrasonic[i].setImageResource(R.drawable.seg_8);
                } else if (lightOrUltrasonic.equals("Temp")) {
                    images_Temp[i].setImageResource(R.drawable.seg_8);
                }
                break;
            case 9:
                if (lightOrUltrasonic.equals("Light")) {
                    images_Light[i].setImageResource(R.drawable.seg_9);
                } else if (lightOrUltrasonic.equals("ultrasonic")) {
                    images_ultrasonic[i].setImageResource(R.drawable.seg_9);
                } else if (lightOrUltrasonic.equals("Temp")) {
                    images_Temp[i].setImageResource(R.drawable.seg_9);
                }
                break;

        }
    }

    private ColorPicker colorPicker;
    private ImageView ivSeek1;
    private ImageView ivSeek2;
    private ImageView ivSeek3;

    //舵机编号
    int number1 = 1;
    int number2 = 2;
    int number3 = 3;

    /**
     * Maps the three servo images to servo slots 1 to 3 and opens the number dialog for that slot.
     * Any other view is ignored.
     */
    public void onClickBtn(View view) {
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

    /**
     * Holds the most recently created servo dialog. Both buttons dismiss whatever dialog this
     * field refers to when they are pressed.
     */
    AlertDialog dialogServoNumber;

    /**
     * Shows the current number for slot i and lets the user enter a new one. Only slot values 1 to
     * 3 update the label and the stored number. On confirm, the entered value is saved to the
     * matching field and to preferences under "number1", "number2" or "number3", the keys onResume
     * reads.
     */
    public void dialogSetServoNumber(int i) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_set_servo_number, null);

        TextView tvServoNumber = contentView.findViewById(R.id.tv_current_servo_num);
        // Any other i leaves the label as it is in the layout.
        if (i == 1) {
            tvServoNumber.setText(Html.fromHtml(String.format(getResources().getString(R.string.current_servo_number), number1)));
        } else if (i == 2) {
            tvServoNumber.setText(Html.fromHtml(String.format(getResources().getString(R.string.current_servo_number), number2)));
        } else if (i == 3) {
            tvServoNumber.setText(Html.fromHtml(String.format(getResources().getString(R.string.current_servo_number), number3)));
        }

        final EditText etServoNumner = contentView.findViewById(R.id.et_servo_number);
        Button btnCancel = contentView.findViewById(R.id.btn_cancel);
        Button btnConfirm = contentView.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogServoNumber != null) {
                    dialogServoNumber.dismiss();
                    // The dialog is dismissed before validation, so the user must reopen it after
                    // an error. Anything but a number from 1 to 6 is refused.
                    int servoNum = 0;
                    try {
                        servoNum = Integer.valueOf(etServoNumner.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        // Left at 0, so text that is not a number is refused below.
                    }
                    // The empty check runs first, so empty input gets the enter-a-number message
                    // instead of the range message.
                    if (etServoNumner.getText().toString().trim() == null || etServoNumner.getText().toString().trim().equals("")) {
                        Toast toast = Toast.makeText(getActivity(), null, Toast.LENGTH_SHORT);
                        toast.setText(R.string.enter_servo_number);
                        toast.show();
                        return;
                    } else if (servoNum < 1 || servoNum > 6) {
                        Toast toast = Toast.makeText(getActivity(), null, Toast.LENGTH_SHORT);
                        toast.setText(R.string.enter_correct_servo_number);
                        toast.show();
                        return;
                    }
                    // The number is parsed again here. After the checks above it is known to be
                    // from 1 to 6, for example "4" stores 4.
                    switch (i) {
                        case 1:
                            number1 = Integer.valueOf(etServoNumner.getText().toString().trim());
                            PreferenceUtils.setPrefInt(getActivity(), "number1", number1);
                            break;
                        case 2:
                            number2 = Integer.valueOf(etServoNumner.getText().toString().trim());
                            PreferenceUtils.setPrefInt(getActivity(), "number2", number2);
                            break;
                        case 3:
                            number3 = Integer.valueOf(etServoNumner.getText().toString().trim());
                            PreferenceUtils.setPrefInt(getActivity(), "number3", number3);
                            break;
                    }
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogServoNumber != null) {
                    dialogServoNumber.dismiss();
                }

            }
        });
        builder.setView(contentView);
        // Assigned before show, so the button listeners can find the dialog to dismiss it.
        dialogServoNumber = builder.create();
        dialogServoNumber.show();
    }

    //释放传感器
    @Override
    public void onStop() {
        // Also unregistered here, so the listener is gone in both pause and stop.
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    //释放传感器
    @Override
    public void onPause() {
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    //释放传感器
    @Override
    public void onDestroy() {
        // Clearing rgbMode lets a running cycle thread end after its current sleep, which lasts up
        // to one second.
        rgbMode = false;
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public void onDirection(int orientation) {
        // Joystick input is ignored in tilt mode and while disconnected. In either case
        // curOriention does not change.
        if (!controlMode) {
            return;
        }

        if (!isConnected) {
            return;
        }

        // Stored before sending, so a -1 stop leaves curOriention at -1 and cmdRecvThread's loop
        // condition holds.
        curOriention = orientation;
        // Joystick direction 0 sends action 1, 1 sends 4, 2 sends 2 and 3 sends 3. Only the stop
        // (-1) gets the retrying send. Other values store curOriention but send nothing.
        switch (orientation) {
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
     * 当前是否为遥控模式，默认为遥控模式
     */
    private boolean controlMode = true;

    @Override
    public void onSensorChanged(SensorEvent event) {
        Log.d("niubility", "动力感应");
        // Tilt is ignored while joystick mode is active.
        if (controlMode) {
            return;
        }
        float[] values = event.values;
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ORIENTATION:
                // values[1] is pitch and values[2] is roll, in degrees. Inside the dead zone (roll
                // between -15 and 30, pitch between -15 and 15) the car is treated as stopped. The
                // bounds are inclusive, so a reading exactly on a bound also counts as stopped.
                if (values[2] >= FORWARD_ANGLE && values[2] <= BACKWARD_ANGLE && values[1] <= LEFT_ANGLE && values[1] >= RIGHT_ANGLE) {
                    //角度在小范围内视为停止，只在方向变化时发送一次停止指令
                    if (curOriention != -2) {
                        sendRunCarActionCmd(0);
                        handShakeView.setDirection(-2);
                        curOriention = -2;
                    }
                    return;
                }

                //超出阈值的角度
                float angleForwardBackward = 0;
                float angleLeftRight = 0;

                // Each excess is the distance past the nearer limit, or 0 inside the limits. For
                // example, roll 40 gives 10, roll -25 gives 10, and pitch -25 gives 10.
                if (values[2] > BACKWARD_ANGLE) {
                    angleForwardBackward = Math.abs(values[2] - BACKWARD_ANGLE);
                } else if (values[2] < FORWARD_ANGLE) {
                    angleForwardBackward = Math.abs(values[2] - FORWARD_ANGLE);
                }

                if (values[1] < RIGHT_ANGLE) {
                    angleLeftRight = Math.abs(values[1] - RIGHT_ANGLE);
                } else if (values[1] > LEFT_ANGLE) {
                    angleLeftRight = Math.abs(values[1] - LEFT_ANGLE);
                }

                // Ties go to left-right. Roll -25 with pitch 5 gives 10 against 0, matches the
                // FORWARD_ANGLE distance, and sends action 1 (direction 0). Roll 40 sends action 2
                // (direction 2). Pitch 25 with roll 0 gives 0 against 10, matches LEFT_ANGLE, and
                // sends action 3 (direction 3). Pitch -25 sends action 4 (direction 1).
                if (angleForwardBackward > angleLeftRight) {
                    //前后倾斜度更大
                    if (angleForwardBackward == Math.abs(values[2] - FORWARD_ANGLE)) {
                        if (curOriention != 0) {
                            // The command goes out only when the direction changes, and the
                            // joystick view is moved to match.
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
                    //左右倾斜度更大
                    if (angleLeftRight == Math.abs(values[1] - LEFT_ANGLE)) {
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
                break;
            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * 发送控制方向的指令，并开启线程重发停止指令直到收到回应
     */
    private void sendRunCarActionCmd(final int runCarActionCmd) {
        Log.e(TAG, "sendRunCarActionCmd: isConnected:" + isConnected);
        // Cleared before sending, so an echo left over from an earlier command cannot end this
        // command's retries.
        recv_flag = false;
        if (isConnected) {
            // For example, action 0 becomes "CMD|01|00|$" and action 4 becomes "CMD|01|04|$".
            String actionCmd = "CMD|" + "01|" + String.format("%02d", runCarActionCmd);
            actionCmd += "|$";
            Command.Builder builder = new Command.Builder();
            builder.addCommand(actionCmd, SendCommand.delayTime);
            BLEManager.getInstance().send(builder.createCommands());
            // The thread starts for any action, but its loop only resends while curOriention is -1
            // or -2. In the shown callers, this method is only passed 0.
            new Thread(new cmdRecvThread()).start();
        }
    }


    /**
     * Waits 150 ms, then resends stop every 100 ms, up to 10 times, until directionBack sets
     * recv_flag or a move replaces the stop (-1 joystick, -2 tilt). That is about 1.15 s at most.
     * It clears the flag on exit so the next command starts fresh.
     */
    public class cmdRecvThread implements Runnable {
        @Override
        public void run() {
            try {
                // The tilt and switch callers set curOriention to -2 only after the send returns.
                // This wait runs before the loop first reads curOriention.
                Thread.sleep(150);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int count = 0;
            // For example, with no echo and no new move, ten stop sends go out and then the loop
            // gives up.
            while (!recv_flag && count < 10 && (curOriention == -1 || curOriention == -2)) {
                Log.e("TAG", "run: 开启停止线程");
                count++;
                sendRunCarActionCmdNoThread(0);
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Cleared on every exit, whether the echo arrived or not.
            recv_flag = false;
        }
    }

    /**
     * 发送控制方向的指令，不开启重发线程
     */
    private void sendRunCarActionCmdNoThread(final int runCarActionCmd) {

        // Sends once with no retry and does nothing while disconnected. It is also used by
        // cmdRecvThread for each resend.
        if (isConnected) {
            String actionCmd = "CMD|" + "01|" + String.format("%02d", runCarActionCmd);
            actionCmd += "|$";
            Command.Builder builder = new Command.Builder();
            builder.addCommand(actionCmd, SendCommand.delayTime);
            BLEManager.getInstance().send(builder.createCommands());
        }
    }

    /**
     * Static, so each time initView runs it overwrites them with the layouts from the newest view.
     */
    public static RelativeLayout rgbLayout;
    public static LinearLayout robotArmLayout;
    /**
     * colorIndex is the single-color code that singleSwitch and the end of a cycle run send.
     * isConnected is refreshed from MainActivity and its connect callback, and every send checks
     * it.
     */
    int colorIndex = 8;
    boolean isConnected = false;

    @Override
    public void onColorChanged(int color) {
        // If the single-color switch was off, its listener runs here: it ends cycling and sends
        // the old colorIndex, because the new index is set only below. The explicit send at the
        // end then delivers the new one.
        singleSwitch.setChecked(true);
        switch (color) {
            // Each of these exact ARGB values maps to one code. For example, 0xFFFF0000 gives 1.
            // Any other color keeps the previous colorIndex.
            case 0xFFFFFFFF:
                colorIndex = 9;
                break;
            case 0xFFA020F0:
                colorIndex = 8;
                break;
            case 0xFFEE82EE:
                colorIndex = 7;
                break;
            case 0xFFFFFF00:
                colorIndex = 3;
                break;
            case 0xFF0000FF:
                colorIndex = 5;
                break;
            case 0xFF00FF00:
                colorIndex = 4;
                break;
            case 0xFF4B0082:
                colorIndex = 6;
                break;
            case 0xFFFF0000:
                colorIndex = 1;
                break;
        }
        singleSwitch.setChecked(true);
        SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorIndex);
    }

    /**
     * Read by rgbRunThread on its own thread. The cycling switch sets and clears it, and onDestroy
     * clears it.
     */
    public boolean rgbMode = false;
    private Thread rgbThread;

    public class rgbRunThread implements Runnable {
        /**
         * With max 9 and min 1, nextInt(9) gives 0 to 8, %9 leaves it unchanged and +1 shifts it,
         * so each code is from 1 to 9.
         */
        Random randomR = new Random();
        int max = 9;
        int min = 1;

        @Override
        public void run() {

            // Ends when rgbMode is cleared by the switch or onDestroy, or when the connection
            // drops. The switch also wakes it from its sleep; otherwise it may take up to one
            // second to notice.
            while (rgbMode && isConnected) {
                int sendColor = randomR.nextInt(max) % (max - min + 1) + min;
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, sendColor);

                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // After cycling ends, the lights return to the selected single color if singleSwitch
            // is on. Otherwise code 0 is sent.
            if (!singleSwitch.isChecked()) {
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, 0);
            } else {
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorIndex);
            }

        }
    }

    /**
     * Sends a reset to each of the three stored servo numbers in order, with 100 ms after each
     * send. The numbers are read when each send happens, so a change made mid-run takes effect for
     * the servos not yet sent.
     */
    public class resetServoThread implements Runnable {

        @Override
        public void run() {

            SendCommand.sendServoAngleResetCmd(isConnected, MainActivity.bleManager, number1);


            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SendCommand.sendServoAngleResetCmd(isConnected, MainActivity.bleManager, number2);

            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SendCommand.sendServoAngleResetCmd(isConnected, MainActivity.bleManager, number3);
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
