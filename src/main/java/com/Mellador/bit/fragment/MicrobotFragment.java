/*
 * Turns the screen into a Bluetooth remote for a robot car and arm: it drives the car from an
 * on-screen joystick or from phone tilt, moves three servos while their sliders are held
 * off-centre, sets an RGB light to a picked or random colour, and shows incoming distance, light
 * and temperature readings as seven-segment digit images. Commands are built here or through
 * SendCommand and sent through BLEManager, and every send is gated on isConnected. Readings,
 * replies and connection changes arrive through listeners that callback() installs on
 * MainActivity. initView must run before onResume, which registers the orientation sensor, loads
 * servo numbers, recentres the servos and installs the listeners. Worker threads for stop retries,
 * random colours and servo stepping share curOriention, recv_flag, rgbMode, isConnected and
 * servoInfos with the UI callbacks.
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
 * Receives joystick directions from HandShake, orientation readings from the sensor service and
 * colour picks from ColorPicker, and sends one command stream for each.
 */
public class MicrobotFragment extends Fragment implements HandShake.DirectionListener, SensorEventListener, ColorPicker.OnColorChangedListener {
    /**
     * Tilt dead-zone bounds in degrees: z (roll) must lie from FORWARD_ANGLE to BACKWARD_ANGLE and
     * x (pitch) from RIGHT_ANGLE to LEFT_ANGLE for the phone to count as level.
     */
    public static final int FORWARD_ANGLE = -15;
    public static final int BACKWARD_ANGLE = 30;
    public static final int RIGHT_ANGLE = -15;
    public static final int LEFT_ANGLE = 15;

    /**
     * Bus numbers of the servos driven by sliders 0, 1 and 2; onResume replaces them with saved
     * values and the dialog accepts 1 to 6.
     */
    int number1 = 3;
    int number2 = 2;
    int number3 = 1;

    private static final String TAG = "hh_MicrobotFragment";
    private HandShake handShakeView;
    public static LinearLayout robotArmLayout;
    public static RelativeLayout rgbLayout;
    private Switch controlSwitch;
    private Switch singleSwitch;
    private Switch rgbSwitch;
    /**
     * True while the joystick drives the car, false while tilt does; the two handlers each return
     * early in the other mode.
     */
    private boolean controlMode = true;
    /**
     * Last direction sent: -2 neutral, -1 joystick stop, 0 forward, 1 right, 2 back, 3 left; it is
     * compared before sending so a direction goes out only when it changes.
     */
    private int curOriention = -2;
    private SensorManager mSensorManager;
    /**
     * Loop flag for rgbRunThread; clearing it ends random colour mode.
     */
    public boolean rgbMode = false;
    private Thread rgbThread;

    private ColorPicker colorPicker;

    /**
     * Digit images, most significant first: four for distance, three each for light and
     * temperature.
     */
    private ImageView[] images_ultrasonic = new ImageView[4];
    private ImageView[] images_Light = new ImageView[3];
    private ImageView[] images_Temp = new ImageView[3];

    /**
     * Per-slider state read by both the UI listeners and ServoWorkThread: the angle to send, the
     * angle last sent and the flag that keeps a worker running.
     */
    private ServoInfo[] servoInfos = new ServoInfo[3];
    private Thread[] servoThreads = new Thread[3];
    /**
     * Colour code sent while single-colour mode is on; onColorChanged updates it and turning on
     * random mode sets it to 9.
     */
    int colorIndex = 8;

    /**
     * Copied from MainActivity.isConnected on resume and when shown, then kept current by the
     * connect callback.
     */
    boolean isConnected = false;

    MainActivity mainActivity;

    /**
     * Set from directionBack when a reply arrives; cmdRecvThread stops resending once it is true.
     */
    public boolean recv_flag = false;
    private ImageView ivSeek1;
    private ImageView ivSeek2;
    private ImageView ivSeek3;
    AlertDialog dialogServoNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent and its widgets are wired in initView before it is
        // returned.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_microbot, null);
        initView(view);
        return view;
    }

    /**
     * Looks up every widget and attaches listeners; mainActivity is set last and is only used
     * later, when onResume calls callback().
     */
    private void initView(View view) {
        // Kept so onResume can register and the pause, stop and destroy callbacks can unregister
        // the orientation listener.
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

        servoInfos[0] = new ServoInfo(view.findViewById(R.id.seekbar1), 90, 0, false);
        servoInfos[1] = new ServoInfo(view.findViewById(R.id.seekbar2), 90, 0, false);
        servoInfos[2] = new ServoInfo(view.findViewById(R.id.seekbar3), 90, 0, false);

        robotArmLayout = view.findViewById(R.id.robotArmLayout);
        rgbLayout = view.findViewById(R.id.RgbLayout);
        controlSwitch = view.findViewById(R.id.controlSwitch);
        controlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Checked means tilt control: onSensorChanged acts and onDirection is ignored.
                    // Unchecked stops a car still driven by tilt, returns to the on-screen joystick
                    // and sets it back to -2, the neutral state that onSensorChanged also uses.
                    controlMode = false;
                } else {
                    controlMode = true;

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
        // Checking it turns off random mode and sends the current colorIndex; unchecking sends
        // code 0 to the light.
        singleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // If random mode was on, its listener clears rgbMode and interrupts the
                    // thread, which then sees singleSwitch checked and resends colorIndex.
                    rgbSwitch.setChecked(false);
                    SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorIndex);
                } else {
                    SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, 0);

                }
            }
        });
        // Checking starts a fresh rgbRunThread each time; unchecking stops it through rgbMode and
        // an interrupt of its one-second sleep.
        rgbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    colorIndex = 9;
                    rgbMode = true;
                    // Done before the thread starts, so the code 0 sent by singleSwitch's listener
                    // precedes the first random colour.
                    singleSwitch.setChecked(false);

                    rgbThread = new Thread(new rgbRunThread());
                    rgbThread.start();

                } else {
                    rgbMode = false;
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

        initSeekBar();
        mainActivity = (MainActivity) getActivity();
    }
    /**
     * Tilt readings arrive only while the fragment is resumed, because onPause unregisters the
     * listener registered here.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: " );
        mSensorManager.registerListener(this,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);
        // Each saved number falls back to the value already in the field, so the first run uses 3,
        // 2 and 1.
        number1 = PreferenceUtils.getPrefInt(getActivity(), "number1", number1);
        number2 = PreferenceUtils.getPrefInt(getActivity(), "number2", number2);
        number3 = PreferenceUtils.getPrefInt(getActivity(), "number3", number3);
        isConnected = MainActivity.isConnected;

        if(isConnected){

            for(int i = 0 ; i < servoInfos.length ; i++){
                // onMove is cleared only after setProgress, so a worker started by that progress
                // change, or one already running, leaves its loop.
                servoInfos[i].getSeekBar().setProgress(9);
                servoInfos[i].setCurrentProgress(90);
                servoInfos[i].setLastProgress(0);
                servoInfos[i].setOnMove(false);
                if(i == 1){ // 2号机
                    // A lastProgress of 0 differs from 90, so the next worker pass for sliders 0
                    // and 2 sends 90 even without movement; slider 1 matches 90 and sends nothing
                    // until its angle changes.
                    servoInfos[1].setLastProgress(90);
                }

            }
            // resetServoRunnable runs on its own thread, so its three 100 ms sleeps do not hold
            // the thread that created this fragment.
            handler.postDelayed(() -> new Thread(resetServoRunnable).start(), 200);
        }
            // Runs whether or not connected, so connection changes and readings still reach the
            // fragment.
            callback();

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.e(TAG, "onHiddenChanged: hidden:" + hidden );
        if(!hidden){
            isConnected = MainActivity.isConnected;
            if(!isConnected) {
                setCurrentDistance(0, "Light");
                setCurrentDistance(0, "ultrasonic");
                setCurrentDistance(0, "Temp");
            }
            callback();
        }else{
            // Unchecking fires each listener only if the switch was on: tilt driving sends a stop,
            // single colour sends 0 and random mode ends.
            controlSwitch.setChecked(false);
            singleSwitch.setChecked(false);
            rgbSwitch.setChecked(false);

        }
    }

    /**
     * Registers seven new listener objects on MainActivity, each routing one kind of event into
     * this fragment's state or displays.
     */
    private void callback() {
        mainActivity.setConnectStateInterface(new ConnectStateInterface() {
            @Override
            public void connect(boolean isConnectedMain) {
                // On a drop, all three displays are set to zero.
                isConnected = isConnectedMain;

                if (!isConnected){
                    setCurrentDistance(0, "Light");
                    setCurrentDistance(0, "ultrasonic");
                    setCurrentDistance(0, "Temp");
                }
            }
        });

        mainActivity.setClickServoCenterInterface(new ClickServoCenterInterface() {
            @Override
            public void clickServoCenter() {
                // Same recentring as in onResume: sliders to 9, angles to 90, then servo resets
                // 200 ms later on a background thread.
                for(int i = 0 ; i < servoInfos.length ; i++){
                    servoInfos[i].getSeekBar().setProgress(9);
                    servoInfos[i].setCurrentProgress(90);
                    servoInfos[i].setLastProgress(0);
                    servoInfos[i].setOnMove(false);
                    if(i == 1){ // 2号机
                        servoInfos[1].setLastProgress(90);
                    }

                }
                handler.postDelayed(() -> new Thread(resetServoRunnable).start(), 200);

            }
        });

        mainActivity.setClickServoRgbInterface(new ClickServoRgbInterface() {

            @Override
            public void clickEvent(int index) {

            }
        });

        mainActivity.setDirectionControlInterface(new DirectionControlInterface() {
            @Override
            public void directionBack(boolean is_recv) {
                recv_flag = is_recv;
            }
        });

        mainActivity.setDistanceInterface(new DistanceInterface() {
            @Override
            public void distance(int distance) {

                // Shown whether or not the link is up.
                setCurrentDistance(distance, "ultrasonic");
            }
        });

        mainActivity.setRayLightInterface(new RayLightInterface() {
            @Override
            public void rayLight(int light) {
                if(!isConnected) {
                    setCurrentDistance(0, "Light");
                }else{
                    setCurrentDistance(light, "Light");
                }
            }
        });

        mainActivity.setTemperatureInterface(new TemperatureInterface() {
            @Override
            public void temperature(String temp) {
                // An empty string zeroes the display; any other text must be a decimal number,
                // optionally ending in ℃, and is cut toward zero, so "23.6℃" shows 023.
                if(temp.equals("")){
                    setCurrentDistance(0, "Temp");
                }else{
                    int temperature = Double.valueOf(temp.replace("℃", "")).intValue();
                    setCurrentDistance(temperature, "Temp");
                }



            }
        });

    }

    /**
     * Each slider rests at 9: moving it off 9 starts one ServoWorkThread, and releasing it snaps
     * it back to 9 and stops the worker. The ranges are 85 to 140 for servo 0, 30 to 90 for servo
     * 1 and 45 to 135 for servo 2.
     */
    private void initSeekBar() {
        servoInfos[0].getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.e(TAG, "onProgressChanged: ----0");
                // Later progress changes during the same drag are ignored while a worker runs; the
                // worker reads the slider position itself.
                if(!servoInfos[0].isOnMove()){
                    servoInfos[0].setOnMove(true);
                    servoThreads[0] = new Thread(new ServoWorkThread(0,85, 140, seekBar));
                    servoThreads[0].start();

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The slider is reset before the flag is cleared, so the onProgressChanged this
                // triggers still sees the flag set and starts no new worker.
                servoInfos[0].getSeekBar().setProgress(9);
               servoInfos[0].setOnMove(false);
                if (servoThreads[0] != null) {
                    servoThreads[0].interrupt();
                }
            }
        });
        servoInfos[1].getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(!servoInfos[1].isOnMove()){
                    servoInfos[1].setOnMove(true);
                    servoThreads[1] = new Thread(new ServoWorkThread(1,30, 90, seekBar));
                    servoThreads[1].start();
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                servoInfos[1].getSeekBar().setProgress(9);
                servoInfos[1].setOnMove(false);
                if (servoThreads[1] != null) {
                    servoThreads[1].interrupt();
                }
            }
        });
        servoInfos[2].getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(!servoInfos[2].isOnMove()){
                    servoInfos[2].setOnMove(true);
                    servoThreads[2] = new Thread(new ServoWorkThread(2,45, 135, seekBar));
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
     * Splits value into decimal digits, four for "ultrasonic" and three for the other types, so
     * 1234 shows 1234 as distance but 234 as light.
     */
    public void setCurrentDistance(int value, String type) {
        int per_1000 = 0;
        int per_100 = 0;
        int per_10 = 0;
        int per_1 = 0;

        // Thousands, hundreds, tens and units; for 1234 these are 1, 2, 3 and 4.
        per_1000 = value / 1000;
        per_100 = (value % 1000) / 100;
        per_10 = ((value % 1000) % 100) / 10;
        per_1 = ((value % 1000) % 100) % 10;

        // Values of 11000 or more are dropped with the display unchanged; 10500 still passes, and
        // its thousands digit of 10 matches no image.
        if (per_1000 > 10) return;
        if (type.equals("ultrasonic")) {
            setUltrasonicImag(0, per_1000, type);
            setUltrasonicImag(1, per_100, type);
            setUltrasonicImag(2, per_10, type);
            setUltrasonicImag(3, per_1, type);
        } else {
            setUltrasonicImag(0, per_100, type);
            setUltrasonicImag(1, per_10, type);
            setUltrasonicImag(2, per_1, type);
        }
    }

    /**
     * Sets one digit image of the array named by type; index must fit that array, 0 to 3 for
     * "ultrasonic" and 0 to 2 otherwise. A digit outside 0 to 9, such as one from a negative
     * value, and an unknown type leave the image as it was.
     */
    public void setUltrasonicImag(int index, int digit, String type) {
        switch (digit) {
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
     * Only postDelayed is used on it; handleMessage takes no action for any message.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:

            }

        }
    };

    // 重置舵机转动到中间位置
    Runnable resetServoRunnable = new Runnable() {
        @Override
        public void run() {
            // Each reset is preceded by a 100 ms pause, so the three commands go out about 100 ms
            // apart in the order number1, number2, number3, and isConnected is read again at each
            // send.
            try {
                Thread.sleep(100);
            }catch (Exception e ){
                e.printStackTrace();
            }
            SendCommand.sendServoAngleResetCmd(isConnected, MainActivity.bleManager, number1);
            try {
                Thread.sleep(100);
            }catch (Exception e ){
                e.printStackTrace();
            }
            SendCommand.sendServoAngleResetCmd(isConnected, MainActivity.bleManager, number2);
            try {
                Thread.sleep(100);
            }catch (Exception e ){
                e.printStackTrace();
            }
            SendCommand.sendServoAngleResetCmd(isConnected, MainActivity.bleManager, number3);
        }
    };

    /**
     * Index 1 to 3 selects which servo number to show and replace; any other index shows no
     * current number and confirming changes nothing.
     */
    public void dialogSetServoNumber(int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View viewContent = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_set_servo_number, null);

        TextView tvCurrentServoNum = viewContent.findViewById(R.id.tv_current_servo_num);
        if(index == 1){
            // The string resource is a format pattern filled with the current number and then
            // rendered as HTML.
            tvCurrentServoNum.setText(Html.fromHtml(String.format(getResources().getString(R.string.current_servo_number),number1)));
        }else if(index == 2){
            tvCurrentServoNum.setText(Html.fromHtml(String.format(getResources().getString(R.string.current_servo_number),number2)));

        }else if(index == 3){
            tvCurrentServoNum.setText(Html.fromHtml(String.format(getResources().getString(R.string.current_servo_number),number3)));

        }

        EditText et = viewContent.findViewById(R.id.et_servo_number);
        Button btnCancel = viewContent.findViewById(R.id.btn_cancel);
        Button btnConfirm = viewContent.findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (dialogServoNumber != null) {
                    dialogServoNumber.dismiss();
                    // The dialog closes before the input is checked, so a rejected number means
                    // opening the dialog again. Anything but a number from 1 to 6 is refused with a
                    // toast. Accepted numbers are saved under number1 to number3 and used by the
                    // next servo commands.
                    if(et.getText().toString().trim() != null && !et.getText().toString().trim().equals("") ){

                        int servoNum = 0;
                        try {
                            servoNum = Integer.valueOf(et.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            // Left at 0, so text that is not a number is refused below.
                        }
                        // A value of 0 or 7 is refused here, as is anything that failed to parse.
                        if(servoNum < 1 || servoNum > 6){
                            Toast mToast = Toast.makeText(getActivity(), null, Toast.LENGTH_SHORT);
                            mToast.setText(R.string.enter_correct_servo_number);
                            mToast.show();
                        }else{

                            if(index == 1) {
                                // The text is parsed again; it was already checked to be from 1 to
                                // 6.
                                number1 = Integer.valueOf(et.getText().toString().trim());
                                PreferenceUtils.setPrefInt(getActivity(), "number1", number1);
                            }else if(index == 2) {
                                number2 = Integer.valueOf(et.getText().toString().trim());
                                PreferenceUtils.setPrefInt(getActivity(), "number2", number2);
                            }else if(index == 3){
                                number3 = Integer.valueOf(et.getText().toString().trim());
                                PreferenceUtils.setPrefInt(getActivity(), "number3", number3);
                            }
                        }

                    }else{
                        Toast mToast = Toast.makeText(getActivity(), null, Toast.LENGTH_SHORT);
                        mToast.setText(R.string.enter_servo_number);
                        mToast.show();
                    }


                }


            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialogServoNumber != null) {
                    dialogServoNumber.dismiss();
                }

            }
        });
        builder.setView(viewContent);
        dialogServoNumber = builder.create();
        dialogServoNumber.show();

    }

    /**
     * Shared by the three servo icons; each opens the number dialog for its own slider.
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
            }
        }
    };

    @Override
    public void onStop() {
        // Also removed in onPause; the sensor comes back only through onResume.
        mSensorManager.unregisterListener(this);
        super.onStop();
    }
    @Override
    public void onPause() {
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Only ends random mode; servo workers and stop retries are not signalled here.
        rgbMode = false;
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onDirection(int orientation) {
        if (!controlMode) return;
        if(!isConnected) return;
        // Stored before sending, because cmdRecvThread keeps resending only while this is -1 or
        // -2.
        this.curOriention = orientation;

        switch (orientation) {
            case -1:
                sendRunCarActionCmd(0);
                break;
            case 0:
                sendRunCarActionCmdNoThread(1);
                break;
            case 1: // 右
                sendRunCarActionCmdNoThread(4);

                break;
            case 2: // 后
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
        if (controlMode) return;
        float[] values = event.values;
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            // For the orientation sensor, values[2] is roll and values[1] is pitch, in degrees.
            float z = values[2];
            float x = values[1];

            // Dead zone: z from -15 to 30 with x from -15 to 15, bounds included, counts as
            // level. A stop is sent only when entering it from another direction, so steady
            // readings at game rate do not flood the link.
            if ((z >= FORWARD_ANGLE && z <= BACKWARD_ANGLE) && (x <= LEFT_ANGLE && x >= RIGHT_ANGLE)) {
                if (curOriention != -2) {
                    sendRunCarActionCmd(0);
                    handShakeView.setDirection(-2);
                    curOriention = -2;
                }

            } else {

                // A deviation is how far past the nearer edge of the band the reading lies, in
                // degrees with their fraction. For example, z = 42.7 gives 12.7.
                float zDeviation = 0;
                float xDeviation = 0;

                if(z > BACKWARD_ANGLE){
                    zDeviation = Math.abs(z - BACKWARD_ANGLE);

                }else if(z < FORWARD_ANGLE){
                    zDeviation = Math.abs(z - FORWARD_ANGLE);
                }

                if(x < RIGHT_ANGLE){
                    xDeviation = Math.abs(x - RIGHT_ANGLE);
                }else if(x > LEFT_ANGLE){
                    xDeviation = Math.abs(x - LEFT_ANGLE);
                }
                // The axis with the larger deviation wins and a tie goes to x. For z = 42.7 and x
                // = 20, z gives 12.7 and x gives 5, so z wins; if only one axis is outside its
                // band the other has 0 and loses.
                if(zDeviation > xDeviation){
                    // The deviation equals the distance from the forward edge only when z lies
                    // below -15, because both come from the same expression; otherwise z is past
                    // 30 and the car goes back.
                    if (zDeviation == Math.abs(values[2] - FORWARD_ANGLE)) {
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
                }else{
                    // Likewise x above 15 means left (direction 3, action 3) and x below -15 means
                    // right (direction 1, action 4).
                    if (xDeviation == Math.abs(values[1] - LEFT_ANGLE)) {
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
    }

    /**
     * Builds a frame such as "CMD|01|00|$" for action 0, sends it and starts cmdRecvThread to
     * resend it. recv_flag is cleared first so a reply to an earlier command cannot end the new
     * retries.
     */
    private void sendRunCarActionCmd(int action) {
        recv_flag = false;
        if (isConnected) {
            String cmd = "CMD" + "|" + "01" + "|";
            cmd += String.format("%02d", action);
            cmd += "|" + "$";

            Command.Builder builder = new Command.Builder();
            builder.addCommand(cmd, SendCommand.delayTime);
            BLEManager.getInstance().send(builder.createCommands());

            new Thread(new cmdRecvThread()).start();
        }
    }

    /**
     * Resends stop until a reply arrives through setDirectionControlInterface and sets recv_flag.
     */
    public class cmdRecvThread implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(150);
            } catch (Exception e) {
                e.printStackTrace();
            }

            int send_num = 0;
            // At most 10 stop frames go out, 100 ms apart, the first 150 ms after the original.
            // With no reply the loop ends after about 1.15 s, and at once when a move has been
            // sent since the stop.
            while (!recv_flag && send_num < 10 && (curOriention == -1 || curOriention == -2)) {
                Log.e("TAG", "run: 开启停止线程" );
                send_num++;
                sendRunCarActionCmdNoThread(0);

                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Cleared so this reply does not count for the next stop.
            recv_flag = false;
        }
    }

    /**
     * Same frame format as sendRunCarActionCmd, e.g. action 4 gives "CMD|01|04|$", but sent once
     * with no retry thread and with recv_flag left alone.
     */
    private void sendRunCarActionCmdNoThread(int action) {
        if (isConnected) {
            String cmd = "CMD" + "|" + "01" + "|";
            cmd += String.format("%02d", action);
            cmd += "|" + "$";

            Command.Builder builder = new Command.Builder();
            builder.addCommand(cmd, SendCommand.delayTime);
            BLEManager.getInstance().send(builder.createCommands());
        }
    }
    @Override
    public void onColorChanged(int color) {
        // If the switch was off, its listener first sends the old colorIndex and ends random mode,
        // and the new colour follows below.
        singleSwitch.setChecked(true);

        // A colour not in the list keeps the previous colorIndex, which is then sent again.
        switch (color) {
            case Color.RED: // 红色
                colorIndex = 1;
                break;
            case Color.YELLOW: // 黄色
                colorIndex = 3;
                break;
            case Color.GREEN: // 绿色
                colorIndex = 4;
                break;
            case Color.BLUE: // 蓝色
                colorIndex = 5;
                break;
            case 0xFF4B0082: // 靛色
                colorIndex = 6;
                break;
            case 0xFFEE82EE: // 紫罗兰色
                colorIndex = 7;
                break;
            case Color.WHITE: // 白色
                colorIndex = 9;
                break;
            case 0xFFA020F0: // 紫色
                colorIndex = 8;
                break;
            default:
                break;
        }
        singleSwitch.setChecked(true);
        Log.d("colorIndex", "colorIndex  : =" + colorIndex);

        SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorIndex);
    }

    public class rgbRunThread implements Runnable {
        /**
         * Draws a colour code from 1 to 9 each second.
         */
        Random randomR = new Random();
        int max = 9;   // 随机定义的最大值
        int min = 1;   // 随机定义的最小值

        @Override
        public void run() {
            // Sends a colour once a second until random mode is turned off or the link drops.
            // Unchecking rgbSwitch (also by checking singleSwitch or hiding the fragment) clears
            // rgbMode and interrupts the sleep, so the thread ends at once; onDestroy clears
            // rgbMode only, so the thread ends within about a second.
            while (rgbMode && isConnected) {

                // nextInt(9) gives 0 to 8, the modulo by 9 leaves it unchanged and adding 1 shifts
                // it to 1 to 9; a draw of 4 sends 5.
                int rgbIndex = randomR.nextInt(max) % (max - min + 1) + min;
                Log.d("colorIndex", "colorIndex  : =" + rgbIndex);

                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, rgbIndex);

                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // On exit the light is set to match singleSwitch: the single colour if it is on, code
            // 0 if not.
            if (!singleSwitch.isChecked()) {
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, 0);
            } else {
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorIndex);

            }
        }
    }

    /**
     * Repeats every 50 ms while its slider is held: it moves the servo's angle 2 degrees toward
     * the held side within min and max and sends the angle when it changes.
     */
    class ServoWorkThread implements Runnable {

        private int index;
        private int min ;
        private int max ;
        private SeekBar seekBar;
        public ServoWorkThread(int index, int min, int max,SeekBar seekBar) {
            this.index = index;
            this.min = min;
            this.max = max;
            this.seekBar = seekBar;
        }

        @Override
        public void run() {
            Log.e(TAG, "run: -循环开始---------" );
                // Runs off the main thread until onStopTrackingTouch or a reset clears the
                // slider's onMove flag. There is at most one worker per servo, because
                // onProgressChanged starts one only while the flag is clear, and
                // onStopTrackingTouch also interrupts the sleep, so the worker ends at once and a
                // quick new touch does not find it still running.
                while (servoInfos[index].isOnMove()) {
                    Log.e(TAG, "run: 循环中********seekBar.getProgress:" + seekBar.getProgress() );
                    // 10 and up turns servo 0 up and the others down, 8 and below does the
                    // reverse, and exactly 9 leaves the angle alone. From 90, servo 0 held low
                    // steps 88, 86, then clamps at 85 since 84 is below its minimum.
                    if(seekBar.getProgress() >= 10){
                        int angle = servoInfos[index].getCurrentProgress();

                        // step by 2, clamping at the range limit
                        if(index == 0){
                            if(angle + 2 <= max) {
                                angle += 2;
                            } else {
                                angle = max;
                            }
                        }else{
                            if(angle - 2 >= min) {
                                angle -= 2;
                            } else {
                                angle = min;
                            }
                        }
                        Log.d("hh_duoji", "index  : = " + index);
                        Log.d("hh_duoji", "min  : = " + min);
                        Log.d("hh_duoji", "max  : = " + max);
                        Log.d("hh_duoji", "por  : = " + angle);

                        servoInfos[index].setCurrentProgress(angle);

                    }else if(seekBar.getProgress() <= 8){
                        int angle = servoInfos[index].getCurrentProgress();

                        if(index == 0){
                            if(angle - 2 >= min) {
                                angle -= 2;
                            } else {
                                angle = min;
                            }
                        }else{
                            if(angle + 2 <= max) {
                                angle += 2;
                            } else {
                                angle = max;
                            }
                        }
                        servoInfos[index].setCurrentProgress(angle);
                    }

                    // Sends only when the angle differs from the last one sent, so holding at a
                    // limit sends nothing more; servo index 0, 1 and 2 use number1, number2 and
                    // number3.
                    if(servoInfos[index].getCurrentProgress() != servoInfos[index].getLastProgress()){
                        switch (index){
                            case 0:
                                Log.d("HH_舵机", "最上面的舵机");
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
                    // At 2 degrees per 50 ms a servo turns about 40 degrees a second, so servo 0
                    // needs 25 steps, about 1.25 s, to go from 90 to 140.
                    try{
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
            }
            Log.e(TAG, "run:while循环结束-------------" );

        }
    }
}
