/*
 * Drives a Bluetooth LE robot car from an Android fragment. A joystick view, or the phone's
 * orientation sensor when the control switch is on, picks a drive action, and each action goes out
 * as a text frame such as CMD|01|01|$ through BLEManager. Stop frames are resent by a background
 * thread until MainActivity reports an answer through recv_flag. A seek bar works as a spring-back
 * jog control: while the bar is held off its rest value 9, a worker thread steps one servo angle.
 * Two switches and a color picker set a fixed or randomly cycling light color. Sensor values that
 * MainActivity delivers through the listeners registered in callback() are split into digits and
 * shown as segment images. initView must run before onResume, which uses the sensor manager, servo
 * state and activity that initView sets up.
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
import android.os.Handler;
import android.os.Message;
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

public class NexbitFragment extends Fragment implements HandShake.DirectionListener, SensorEventListener, ColorPicker.OnColorChangedListener {

    /**
     * Tilt thresholds in degrees for the orientation sensor. For the car to stay stopped, the
     * third value (roll) must stay within FORWARD_ANGLE..BACKWARD_ANGLE, -15 to 30, and the second
     * value (pitch) within RIGHT_ANGLE..LEFT_ANGLE, -15 to 15. onSensorChanged measures how far a
     * reading lies beyond these bounds.
     */
    public static final int FORWARD_ANGLE = -15;
    public static final int BACKWARD_ANGLE = 30;
    public static final int LEFT_ANGLE = 15;
    public static final int RIGHT_ANGLE = -15;
    private static final String TAG = "hh_MicrobotFragment";

    /**
     * Bus number of the jog servo, 1 by default. onResume reloads it from the preference key
     * number1, the dialog accepts 1 to 6, and every servo command reads the current value.
     */
    int number1 = 1;
    private SensorManager mSensorManager;
    private Switch controlSwitch;
    private Switch singleSwitch;
    /**
     * Holds the most recently built dialog. Its button handlers dismiss it through this field,
     * which is assigned before show, so it is set by the time a button is tapped.
     */
    AlertDialog dialogServoNumber;

    /**
     * onDirection returns at once when this is false and onSensorChanged returns at once when it
     * is true, so only one input source drives the car.
     */
    private boolean controlMode = true;// true : 手机控制   ，false :手机姿态控制
    private HandShake handShakeView;
    /**
     * Last direction acted on. Both input paths compare against it, so a held joystick or a steady
     * tilt sends its frame only once, and cmdRecvThread keeps resending stop only while this is -1
     * or -2.
     */
    private int curOriention = -2;// -1: Stop,0: Forward ,1: Backward  2: Left , 3: Right  -2:none

    private ColorPicker colorPicker;
    /**
     * Loop condition of rgbRunThread. It is set before that thread starts and cleared by the
     * random switch turning off and by onDestroy.
     */
    public boolean rgbMode = false;
    private Thread rgbThread;
    private Switch rgbSwitch;
    /**
     * Segment digit images, most significant first: four for the ultrasonic value, and three each
     * for light and temperature.
     */
    private ImageView[] images_ultrasonic = new ImageView[4];
    private ImageView[] images_Light = new ImageView[3];
    private ImageView[] images_Temp = new ImageView[3];
    public static LinearLayout robotArmLayout;
    public static RelativeLayout rgbLayout;
    /**
     * One entry, for the jog seek bar. Its initial values 50, 0 and false are the same current
     * angle, last sent angle and moving flag that onResume and the center callback restore.
     */
    private ServoInfo[] servoInfos = new ServoInfo[1];
    private Thread servoThread;
    MainActivity mainActivity;
    /**
     * Color code sent while the single-color switch is on. onColorChanged sets it from the picker,
     * and turning the random switch on sets it to 9.
     */
    int colorIndex = 8;
    /**
     * Local copy of MainActivity.isConnected, refreshed in onResume, when the fragment is shown
     * again, and by the connection callback. Every send path checks it.
     */
    boolean isConnected = false;
    /**
     * Set from MainActivity's DirectionControlInterface callback and cleared around each stop
     * retry. cmdRecvThread stops resending once it is true.
     */
    public boolean recv_flag = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_nexbit, null);
        // initView must run here, because onResume, which comes later, uses the sensor manager,
        // servoInfos and mainActivity that it assigns.
        initView(view);
        return view;
    }

    private void initView(View view) {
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
        servoInfos[0] = new ServoInfo(view.findViewById(R.id.seekbar1), 50, 0, false);
        robotArmLayout = view.findViewById(R.id.robotArmLayout);
        rgbLayout = view.findViewById(R.id.RgbLayout);
        controlSwitch = view.findViewById(R.id.controlSwitch);
        controlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked switches to tilt control. Unchecking returns to the joystick: it sends
                // stop with its retry, clears the joystick highlight and resets curOriention to
                // -2, so the next input is sent even if it repeats the last direction.
                if (b) {
                    controlMode = false;
                } else {
                    controlMode = true;
                    //停止小车
                    sendRunCarActionCmd(0);
                    handShakeView.setDirection(-2);
                    curOriention = -2;
                }
            }
        });
        singleSwitch = view.findViewById(R.id.singleSwitch);
        rgbSwitch = view.findViewById(R.id.rgbLightSwitch);
        singleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // The two light switches exclude each other. Turning this one on turns random
                    // mode off, and its loop wakes and ends at once.
                    rgbSwitch.setChecked(false);
                    SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorIndex);
                } else {
                    // Code 0 is also what rgbRunThread sends when it ends with this switch off.
                    SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, 0);
                }
            }
        });
        rgbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Order matters here: colorIndex and rgbMode are set before the thread starts,
                // since the loop exits at once if rgbMode is false. Unchecking the single switch
                // fires its listener, which sends code 0 only if that switch had been on.
                if (b) {
                    colorIndex = 9;
                    rgbMode = true;
                    singleSwitch.setChecked(false);
                    rgbThread = new Thread(new rgbRunThread());
                    rgbThread.start();
                } else {
                    // Clearing rgbMode ends the loop, and the interrupt cuts its one-second sleep
                    // short, so the closing color frame goes out almost at once.
                    rgbMode = false;
                    rgbThread.interrupt();
                }
            }
        });
        colorPicker = view.findViewById(R.id.color_picker);
        colorPicker.setOnColorChangedListener(this);
        view.findViewById(R.id.iv_seek1).setOnClickListener(clickListener);
        initSeekBar();
        // Cached for callback(). The host activity must be a MainActivity, or this cast throws
        // ClassCastException.
        mainActivity = (MainActivity) NexbitFragment.this.getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ");
        // Orientation updates arrive at game rate only while the fragment is resumed, since
        // onPause, onStop and onDestroy unregister this listener.
        mSensorManager.registerListener(this,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);
        // Falls back to the current number1 when nothing is saved.
        number1 = PreferenceUtils.getPrefInt(NexbitFragment.this.getActivity(), "number1", number1);
        isConnected = MainActivity.isConnected;
        // When connected, this puts the jog bar at rest and the servo state at angle 50.
        // setOnMove(false) follows setProgress(9), so a worker that the progress change may start
        // ends at its next loop check.
        if (isConnected) {
            for (int i = 0; i < servoInfos.length; i++) {
                servoInfos[i].getSeekBar().setProgress(9);
                servoInfos[i].setCurrentProgress(50);
                servoInfos[i].setLastProgress(0);
                servoInfos[i].setOnMove(false);
            }
            // Posts to the main looper and then starts resetServoRunnable on a new thread, so the
            // send and its extra sleep do not block the UI.
            handler.postDelayed(() -> new Thread(resetServoRunnable).start(), 200);
        }
        callback();
    }

    /**
     * Created by the fragment on the UI thread, so it is bound to that looper; the code here uses
     * it only to delay the servo reset with postDelayed.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
            }
        }
    };
    /**
     * 延迟回中
     */
    Runnable resetServoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs about 300 ms after the trigger (200 ms on the handler plus the 100 ms above)
            // and moves servo number1 back to angle 50, the value servoInfos was just reset to.
            SendCommand.sendDeviceServoAngleResetCmd(isConnected, MainActivity.bleManager, number1, 50);
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Maps the tapped icon to the dialog index; initView registers this listener on
            // iv_seek1.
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
    public void onHiddenChanged(boolean hidden) {
        Log.e(TAG, "onHiddenChanged: hidden:" + hidden);
        // When the fragment is shown again, this resyncs the connection flag, blanks all three
        // displays if disconnected, and registers this fragment's listeners with the activity
        // again.
        if (!hidden) {//当前所在的activity与此activity状态保持一致
            isConnected = MainActivity.isConnected;
            if (!isConnected) {
                setCurrentDistance(0, "Light");
                setCurrentDistance(0, "ultrasonic");
                setCurrentDistance(0, "Temp");
            }
            callback();

        } else {
            // When the fragment is hidden, turning the switches off runs their listeners: the car
            // is told to stop if tilt control was on, the single color sends code 0 if it was on,
            // and the random loop ends.
            controlSwitch.setChecked(false);
            singleSwitch.setChecked(false);
            rgbSwitch.setChecked(false);
        }
    }

    /**
     * Registers anonymous listeners with MainActivity that feed connection state, servo centering,
     * stop answers and sensor values into this fragment. It is called from onResume and when the
     * fragment is shown again.
     */
    private void callback() {

        mainActivity.setConnectStateInterface(new ConnectStateInterface() {
            @Override
            public void connect(boolean connect) {
                isConnected = connect;
                // A lost connection zeroes every display right away instead of leaving the last
                // readings.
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
                // The same reset as in onResume, but without the connection check.
                for (int i = 0; i < servoInfos.length; i++) {
                    servoInfos[i].getSeekBar().setProgress(9);
                    servoInfos[i].setCurrentProgress(50);
                    servoInfos[i].setLastProgress(0);
                    servoInfos[i].setOnMove(false);
                }

                handler.postDelayed(() -> new Thread(resetServoRunnable).start(), 200);
            }
        });

        mainActivity.setClickServoRgbInterface(new ClickServoRgbInterface() {
            @Override
            public void clickEvent(int color) {

            }
        });

        mainActivity.setDirectionControlInterface(new DirectionControlInterface() {
            @Override
            public void directionBack(boolean b) {
                // True ends the stop retries of cmdRecvThread early.
                recv_flag = b;
            }
        });
        //超声波传感器
        mainActivity.setDistanceInterface(new DistanceInterface() {
            @Override
            public void distance(int distance) {
                // Shown on all four digits, so values up to 9999 display fully.
                setCurrentDistance(distance,"ultrasonic");

            }
        });

        mainActivity.setRayLightInterface(new RayLightInterface() {
            @Override
            public void rayLight(int ray_light) {
                // Light uses only the hundreds, tens and ones images, so 1234 shows 234.
                if (!isConnected) setCurrentDistance(0,"Light");
                else setCurrentDistance(ray_light,"Light");
            }
        });
        mainActivity.setTemperatureInterface(new TemperatureInterface() {
            @Override
            public void temperature(String temp) {
                // An empty string shows 000. Otherwise the ℃ sign is removed and the number is
                // truncated toward zero, so "25.7℃" becomes 25 and shows 025.
                if (temp.equals("")) {
                    setCurrentDistance(0,"Temp");
                }else {
                    temp=temp.replace("℃","");
                    int temp_int=Double.valueOf(temp).intValue();
                    setCurrentDistance(temp_int, "Temp");
                }
            }
        });


    }

    private void initSeekBar() {

        // The bar springs back to 9 on release. Any progress change while no worker runs starts
        // one, and onMove keeps a second worker from starting while the first one loops.
        servoInfos[0].getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                Log.e(TAG, "onProgressChanged: ----0");
                if (!servoInfos[0].isOnMove()) {
                    servoInfos[0].setOnMove(true);
                    // Index 0, with bounds 0 to 90 for the stepped angle.
                    servoThread = new Thread(new ServoWorkThread(0, 0, 90, seekbar));
                    servoThread.start();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
                // Resetting the bar to the rest value 9 before clearing onMove matters. The change
                // fires onProgressChanged while onMove is still true, so no new worker starts, and
                // the running worker, woken from its sleep, then sees onMove false and exits.
                servoInfos[0].getSeekBar().setProgress(9);
                servoInfos[0].setOnMove(false);
                if (servoThread != null) {
                    servoThread.interrupt();
                }

            }
        });
    }


    /**
     * Jog worker. Every 50 ms while its ServoInfo is marked moving, it steps the angle by 2 in the
     * direction the bar is pushed and sends it if it changed. The step does not depend on how far
     * the bar is pushed. From 50 with the bar held at 15, the angle goes 52, 54 and so on,
     * reaching 90 after 20 steps, about one second.
     */
    class ServoWorkThread implements Runnable {
        private SeekBar seekBar;
        private int index;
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
            // onMove, cleared on release, is the only exit condition.
            while (servoInfos[index].isOnMove()) {
                Log.e(TAG, "run: 循环中********seekBar.getProgress:" + seekBar.getProgress());
                // Progress 10 and up raises the angle of servo 0, 8 and below lowers it, and 9 is
                // the rest position and leaves it alone. Other indexes step the opposite way.
                if (seekBar.getProgress() >= 10) {
                    int angle = servoInfos[index].getCurrentProgress();
                    if (index == 0) {
                        angle = angle < max ? angle + 2 : max;
                    } else {
                        angle = angle > min ? angle - 2 : min;
                    }
                    Log.d("hh_duoji", "index  : = " + index);
                    Log.d("hh_duoji", "min  : = " + min);
                    Log.d("hh_duoji", "max  : = " + max);
                    Log.d("hh_duoji", "por  : = " + angle);
                    servoInfos[index].setCurrentProgress(angle);

                } else if (seekBar.getProgress() <= 8) {
                    int angle = servoInfos[index].getCurrentProgress();
                    if (index == 0) {
                        angle = angle > min ? angle - 2 : min;
                    } else {
                        angle = angle < max ? angle + 2 : max;
                    }
                    servoInfos[index].setCurrentProgress(angle);
                }
                // Comparing with the last sent angle means a bar held at a bound sends nothing
                // more once the cap is reached. Only index 0 sends a command, using number1, while
                // lastProgress is updated for every index.
                if (servoInfos[index].getCurrentProgress() != servoInfos[index].getLastProgress()) {
                    if (index == 0) {
                        Log.d("HH_舵机", "最上面的舵机");
                        SendCommand.sendServoAngleCmd(isConnected, MainActivity.bleManager, number1, servoInfos[index].getCurrentProgress());
                    }
                    servoInfos[index].setLastProgress(servoInfos[index].getCurrentProgress());
                }
                try {
                    // An interrupt from onStopTrackingTouch wakes this early; the exception is
                    // caught, so the loop re-checks onMove and exits.
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
            Log.e(TAG, "run:while循环结束-------------");
        }


    }

    /**
     * Shows a non-negative value as decimal digits on the display named by types (ultrasonic,
     * Light or Temp) through setUltrasonicImag.
     */
    public void setCurrentDistance(int distance, String types) {
        int thousand = 0;
        int hundred = 0;
        int ten = 0;
        int one = 0;

        // Values from 11000 up are ignored and the display keeps its old digits. Values from 10000
        // to 10999 pass this check but give thousand = 10, which matches no digit case, so that
        // image stays as it was.
        if (distance / 1000 > 10) {
            return;
        }
        // Splits the value into decimal digits. For example, 1234 gives thousand=1, hundred=2,
        // ten=3, one=4.
        thousand = distance / 1000;
        hundred = (distance - thousand * 1000) / 100;
        ten = (distance - thousand * 1000 - hundred * 100) / 10;
        one = distance - thousand * 1000 - hundred * 100 - ten * 10;
        if (types.equals("ultrasonic")) {
            setUltrasonicImag(0, thousand, types);
            setUltrasonicImag(1, hundred, types);
            setUltrasonicImag(2, ten, types);
            setUltrasonicImag(3, one, types);
        } else {
            setUltrasonicImag(0, hundred, types);
            setUltrasonicImag(1, ten, types);
            setUltrasonicImag(2, one, types);
        }
    }

    /**
     * Sets image number of the display named by types to the segment drawable for a digit from 0
     * to 9. Any other digit or types string leaves the image as it was.
     */
    public void setUltrasonicImag(int number, int distance, String types) {
        switch (distance) {
            case 0:
                if (types.equals("Light")) images_Light[number].setImageResource(R.drawable.seg_0);
                else if (types.equals("ultrasonic")) {
                    images_ultrasonic[number].setImageResource(R.drawable.seg_0);
                } else if (types.equals("Temp")) images_Temp[number].setImageResource(R.drawable.seg_0);
                break;
            case 1:
                if (types.equals("Light")) images_Light[number].setImageResource(R.drawable.seg_1);
                else if (types.equals("ultrasonic")) {
                    images_ultrasonic[number].setImageResource(R.drawable.seg_1);
                } else if (types.equals("Temp")) images_Temp[number].setImageResource(R.drawable.seg_1);
                break;
            case 2:
                if (types.equals("Light")) images_Light[number].setImageResource(R.drawable.seg_2);
                else if (types.equals("ultrasonic")) {
                    images_ultrasonic[number].setImageResource(R.drawable.seg_2);
                } else if (types.equals("Temp")) images_Temp[number].setImageResource(R.drawable.seg_2);
                break;
            case 3:
                if (types.equals("Light")) images_Light[number].setImageResource(R.drawable.seg_3);
                else if (types.equals("ultrasonic")) {
                    images_ultrasonic[number].setImageResource(R.drawable.seg_3);
                } else if (types.equals("Temp")) images_Temp[number].setImageResource(R.drawable.seg_3);
                break;
            case 4:
                if (types.equals("Light")) images_Light[number].setImageResource(R.drawable.seg_4);
                else if (types.equals("ultrasonic")) {
                    images_ultrasonic[number].setImageResource(R.drawable.seg_4);
                } else if (types.equals("Temp")) images_Temp[number].setImageResource(R.drawable.seg_4);
                break;
            case 5:
                if (types.equals("Light")) images_Light[number].setImageResource(R.drawable.seg_5);
                else if (types.equals("ultrasonic")) {
                    images_ultrasonic[number].setImageResource(R.drawable.seg_5);
                } else if (types.equals("Temp")) images_Temp[number].setImageResource(R.drawable.seg_5);
                break;
            case 6:
                if (types.equals("Light")) images_Light[number ].setImageResource(R.drawable.seg_6);
                else if (types.equals("ultrasonic")) {
                    images_ultrasonic[number].setImageResource(R.drawable.seg_6);
                } else if (types.equals("Temp")) images_Temp[number].setImageResource(R.drawable.seg_6);
                break;
            case 7:
                if (types.equals("Light")) images_Light[number].setImageResource(R.drawable.seg_7);
                else if (types.equals("ultrasonic")) {
                    images_ultrasonic[number].setImageResource(R.drawable.seg_7);
                } else if (types.equals("Temp")) images_Temp[number].setImageResource(R.drawable.seg_7);
                break;
            case 8:
                if (types.equals("Light")) images_Light[number].setImageResource(R.drawable.seg_8);
                else if (types.equals("ultrasonic")) {
                    images_ultrasonic[number].setImageResource(R.drawable.seg_8);
                } else if (types.equals("Temp")) images_Temp[number].setImageResource(R.drawable.seg_8);
                break;
            case 9:
                if (types.equals("Light")) images_Light[number].setImageResource(R.drawable.seg_9);
                else if (types.equals("ultrasonic")) {
                    images_ultrasonic[number].setImageResource(R.drawable.seg_9);
                } else if (types.equals("Temp")) images_Temp[number].setImageResource(R.drawable.seg_9);
                break;
        }
    }

    /**
     * 设置舵机编号
     */
    public void dialogSetServoNumber(final int index) {
        // Builds and shows a dialog that changes the servo number for index; the entered value
        // takes effect for the next servo command.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_set_servo_number, null);
        TextView tvCurrentNumber = view.findViewById(R.id.tv_current_servo_num);
        // Only index 1 fills in the current number, formatted into an HTML string resource.
        if (index == 1) {
            tvCurrentNumber.setText(Html.fromHtml(String.format(getResources().getString(R.string.current_servo_number), number1)));
        }
        final EditText etNumber = view.findViewById(R.id.et_servo_number);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        Button btnConfirm = view.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogServoNumber != null) {
                    // The dialog closes before validation, so wrong input is answered by a toast
                    // and the dialog has to be opened again.
                    dialogServoNumber.dismiss();
                    String input = etNumber.getText().toString().trim();
                    if (input != null && !input.equals("")) {
                        // Anything but a number from 1 to 6 is refused. Only index 1 stores the
                        // value, and it is saved under the same key that onResume reads.
                        int servoNum = 0;
                        try {
                            servoNum = Integer.parseInt(input);
                        } catch (NumberFormatException e) {
                            // Left at 0, so text that is not a number is refused below.
                        }
                        if (servoNum < 1 || servoNum > 6) {
                            Toast toast = Toast.makeText(getActivity(), null, Toast.LENGTH_SHORT);
                            toast.setText(R.string.enter_correct_servo_number);
                            toast.show();
                            return;
                        }
                        if (index == 1) {
                            // Parsed again; the check above guarantees it is a number from 1 to 6.
                            number1 = Integer.parseInt(input);
                            PreferenceUtils.setPrefInt(getActivity(), "number1", number1);
                        }
                    } else {
                        // Empty input, including input that was only spaces before trim, just
                        // shows a prompt.
                        Toast toast = Toast.makeText(getActivity(), null, Toast.LENGTH_SHORT);
                        toast.setText(R.string.enter_servo_number);
                        toast.show();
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
        // onPause also unregisters, so sensor events stop as soon as the fragment leaves the
        // foreground; onResume registers the listener again.
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Clearing rgbMode lets a running random loop end after its current sleep, at most about a
        // second later.
        rgbMode = false;
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public void onDirection(int d) {
        // Joystick input is ignored in tilt mode or when disconnected, and curOriention is updated
        // only when the input is acted on.
        if (!controlMode) return;
        if (!isConnected) return;
        curOriention=d;
        //根据传过来的方向指令
        switch (d) {
            // Joystick direction to action: -1 (stop) sends 0 with retries, 0 (forward) sends 1, 1
            // (backward) sends 4, 2 (left) sends 2 and 3 (right) sends 3. Other values only update
            // curOriention.
            case -1: // Stop
                sendRunCarActionCmd(0);
                break;
            case 0://FORWARD
                sendRunCarActionCmdNoThread(1);
                break;
            case 1://BACKWARD
                sendRunCarActionCmdNoThread(4);
                break;
            case 2://LEFT
                sendRunCarActionCmdNoThread(2);
                break;
            case 3://RIGHT
                sendRunCarActionCmdNoThread(3);
                break;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Tilt events are ignored while joystick control is active.
        if (controlMode) return;
        float[] values = sensorEvent.values;
        int sensorType = sensorEvent.sensor.getType();
        if (sensorType == Sensor.TYPE_ORIENTATION) {
            float offsetY = 0;
            float offsetX = 0;
            // offsetY is how many degrees roll lies beyond its dead zone on either side, and 0
            // inside it; roll 40 gives 10 and roll -20 gives 5.
            if (values[2] > BACKWARD_ANGLE) {
                offsetY = Math.abs(values[2] - BACKWARD_ANGLE);
            } else if (values[2] < FORWARD_ANGLE) {
                offsetY = Math.abs(values[2] - FORWARD_ANGLE);
            }

            // offsetX does the same for pitch against -15 and 15; pitch 25 gives 10.
            if (values[1] < RIGHT_ANGLE) {
                offsetX = Math.abs(values[1] - RIGHT_ANGLE);
            } else if (values[1] > LEFT_ANGLE) {
                offsetX = Math.abs(values[1] - LEFT_ANGLE);
            }


            // Inside both dead zones, bounds included, the car is stopped once. Setting
            // curOriention to -2 keeps later readings in the zone from resending stop.
            if (values[2] >= FORWARD_ANGLE && values[2] <= BACKWARD_ANGLE && values[1] <= LEFT_ANGLE && values[1] >= RIGHT_ANGLE) {
                //停止小车
                if (curOriention != -2) {
                    sendRunCarActionCmd(0);
                    handShakeView.setDirection(-2);
                    curOriention = -2;
                }
                return;
            }
            // The larger offset picks the axis. Roll -25 gives offsetY 10 on the forward side and
            // sends action 1. Roll 40 gives offsetY 10 on the other side and sends action 2 with
            // direction 2. A tie goes to the pitch branch.
            if (offsetY > offsetX) {
                if (offsetY == Math.abs(values[2] - FORWARD_ANGLE)) {//小车前方指向下方时
                    // Each branch sends only when the direction changed, so a steady tilt produces
                    // one frame, not one per sensor event.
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
                // Pitch above 15 matches the left bound and sends action 3 with direction 3, while
                // pitch below -15 sends action 4 with direction 1. For example, pitch 25 with roll
                // 0 gives offsetX 10 against offsetY 0 and sends action 3.
                if (offsetX == Math.abs(values[1] - LEFT_ANGLE)) {//小车右方指向上方时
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
     * Accuracy changes need no handling here.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Called only with 0. It clears recv_flag first so that an answer to an earlier stop cannot
     * end the new retry, then sends one frame and starts cmdRecvThread to repeat it.
     */
    private void sendRunCarActionCmd(final int action) {

        recv_flag=false;

        if (isConnected) {
            // The action is zero-padded to two digits, so action 4 gives the frame CMD|01|04|$,
            // which goes to the BLEManager singleton together with SendCommand.delayTime.
            String cmd = "CMD|" + "01" + "|" + String.format("%02d", action);
            String frame = cmd + "|$";
            Command.Builder builder = new Command.Builder();
            builder.addCommand(frame, SendCommand.delayTime);
            BLEManager.getInstance().send(builder.createCommands());
            new Thread(new cmdRecvThread()).start();
        }

    }

    /**
     * Retry loop for a stop frame; the first resend comes 150 ms after the original send.
     */
    public class cmdRecvThread implements Runnable{

        @Override
        public void run() {
            try {
                Thread.sleep(150);
            }catch (Exception e){
                e.printStackTrace();
            }

            int i = 0;
            // Resends stop every 100 ms until directionBack sets recv_flag, at most 10 times, so
            // it gives up after about 150 + 10 × 100 = 1150 ms; it ends at once when a move has
            // been sent since the stop.
            while (!recv_flag && (curOriention == -1 || curOriention == -2)){
                if (i>=10) break;
                i++;
                Log.e("TAG", "run: 开启停止线程" );
                sendRunCarActionCmdNoThread(0);
                try {
                    Thread.sleep(100);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // Cleared on every exit, so the next stop waits for a fresh answer.
            recv_flag=false;
        }
    }

    /**
     * The same frame as sendRunCarActionCmd, but sent once with no retry; it is used for moves and
     * for each retry of stop.
     */
    private void sendRunCarActionCmdNoThread(final int action) {
        if (isConnected) {
            String cmd = "CMD|" + "01" + "|" + String.format("%02d", action);
            String frame = cmd + "|$";
            Command.Builder builder = new Command.Builder();
            builder.addCommand(frame, SendCommand.delayTime);
            BLEManager.getInstance().send(builder.createCommands());
        }
    }


    @Override
    public void onColorChanged(int color) {
        // Checking the single switch fires its listener only if the switch was off, and that
        // listener sends the previous colorIndex; the frame at the end then sends the new one. A
        // color not listed keeps the previous index, while 0xffff0000, for example, sets 1.
        singleSwitch.setChecked(true);
        switch (color) {
            case 0xffff0000://红
                colorIndex = 1;
                break;
            case 0xffffff00://黄
                colorIndex = 3;
                break;
            case 0xff00ff00://绿
                colorIndex = 4;
                break;
            case 0xff0000ff://蓝
                colorIndex = 5;
                break;
            case 0xff4B0082://靛蓝
                colorIndex = 6;
                break;
            case 0xffEE82EE://紫
                colorIndex = 7;
                break;
            case 0xffA020F0:
                colorIndex = 8;
                break;
            case 0xffffffff://白
                colorIndex = 9;
                break;

            default:
                break;
        }

        singleSwitch.setChecked(true);
        Log.d("colorIndex", "colorIndex  : =" + colorIndex);
        SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorIndex);
    }

    /**
     * Random color cycle, started by the random switch and run until rgbMode or isConnected
     * becomes false.
     */
    public class rgbRunThread implements Runnable {

        int min = 1;
        int max = 9;
        Random randomR = new Random();

        @Override
        public void run() {
            // Shows one random color per second. The loop runs until rgbMode is cleared (switch
            // off, which also interrupts the sleep, or onDestroy) or the connection drops.
            while (rgbMode && isConnected) {

                // nextInt(9) yields 0..8, the % 9 leaves that unchanged, and +1 gives 1..9. This
                // local is separate from the field colorIndex, so the chosen single color is kept.
                int randomColor = randomR.nextInt(max) % (max - min + 1) + min;
                Log.d("colorIndex", "colorIndex  : =" + randomColor);
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, randomColor);
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // On exit, the light returns to the single color if that switch is on, which is the
            // case when the single switch itself ended random mode; otherwise it is set to code 0.
            if (singleSwitch.isChecked()) {
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorIndex);
            } else {
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, 0);
            }
        }

    }
}
