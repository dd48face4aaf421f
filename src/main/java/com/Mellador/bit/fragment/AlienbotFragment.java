/*
 * Controls a Bluetooth robot from one screen. A joystick view or phone tilt sends motion commands
 * framed as "CMD|01|<hex number>|$", and after a stop a resend thread repeats it until
 * MainActivity reports an acknowledgement. Switches and a colour band send RGB light codes, either
 * one colour or a random colour each second from a worker thread. A seek bar moves a servo through
 * a background stepping loop. Action tiles and a database-backed list send preset or custom action
 * numbers, and MainActivity callbacks feed connection state and sensor readings shown as
 * seven-segment digit images. The UI thread and the worker threads share isConnected, rgbMode,
 * recv_flag, curOriention and servoInfos[0].
 */
package com.Mellador.bit.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.bit.activities.MainActivity;
import com.Mellador.bit.adapter.ActionListAdapter;
import com.Mellador.bit.connect.BLEManager;
import com.Mellador.bit.connect.Command;
import com.Mellador.bit.entity.ActionInfo;
import com.Mellador.bit.entity.ServoInfo;
import com.Mellador.bit.interface_.ClickServoCenterInterface;
import com.Mellador.bit.interface_.ConnectStateInterface;
import com.Mellador.bit.interface_.DirectionControlInterface;
import com.Mellador.bit.interface_.DistanceInterface;
import com.Mellador.bit.interface_.RayLightInterface;
import com.Mellador.bit.interface_.TemperatureInterface;
import com.Mellador.bit.sql.DBHelper;
import com.Mellador.bit.util.HexConverter;
import com.Mellador.bit.util.ScreenUtil;
import com.Mellador.bit.util.SendCommand;
import com.Mellador.bit.widget.ColorBand;
import com.Mellador.bit.widget.HandShake;
import com.Mellador.bit.widget.swipelist.SwipeMenu;
import com.Mellador.bit.widget.swipelist.SwipeMenuCreator;
import com.Mellador.bit.widget.swipelist.SwipeMenuItem;
import com.Mellador.bit.widget.swipelist.SwipeMenuListView;
import com.tellavan.wonderbit.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * @desc：机器人界面对应fragment
 */
public class AlienbotFragment extends Fragment implements HandShake.DirectionListener, SensorEventListener, View.OnClickListener {

    private static final String TAG = "AlienbotFragment";
    private HandShake handShakeView;
    private SensorManager mSensorManager;
    /**
     * True means joystick steering, where onDirection acts and onSensorChanged returns at once.
     * False means tilt steering, the reverse. controlSwitch's listener is the only writer.
     */
    private boolean controlMode = true;
    private RelativeLayout rlAction1, rlAction2, rlAction3, rlAction4, rlAction5, rlAction6;
    private Switch controlSwitch, singleSwitch, rgbSwitch;
    private ColorBand colorBand;
    /**
     * Last direction acted on: -2 is none or level, -1 is joystick released, and 0 to 3 are the
     * joystick codes (0 up, 1 right, 2 down, 3 left). cmdRecvThread reads it to stop resending
     * once a move replaces the stop.
     */
    private int curOriention = -2;
    /**
     * rgbRunThread loops while this and isConnected are both true. rgbSwitch's listener sets and
     * clears it, and onDestroy also clears it.
     */
    public boolean rgbMode = false;
    private Thread rgbThread;
    /**
     * Index 0 shows the highest digit. setCurrentDistance fills all four for ultrasonic and only
     * three for light and temperature.
     */
    private ImageView[] images_ultrasonic = new ImageView[4];
    private ImageView[] images_Light = new ImageView[3];
    private ImageView[] images_Temp = new ImageView[3];
    /**
     * One servo. Its entry holds the seek bar together with the current and last angle and the
     * onMove flag that ServoWorkThread runs on.
     */
    private ServoInfo[] servoInfos = new ServoInfo[1];
    private Thread servoThread;
    /**
     * Degree bounds of the tilt dead zone. values[2] is checked against FORWARD_ANGLE and
     * BACKWARD_ANGLE, values[1] against RIGHT_ANGLE and LEFT_ANGLE.
     */
    public static final int FORWARD_ANGLE = -15;
    public static final int BACKWARD_ANGLE = 30;
    public static final int LEFT_ANGLE = 15;
    public static final int RIGHT_ANGLE = -15;
    MainActivity mainActivity;
    /**
     * Light code from 1 to 9 picked on the colour band, with 9 as the start. rgbRunThread sends it
     * again when it ends while the single-colour switch is on.
     */
    int colorIndex = 9;

    /**
     * 是否已连接设备
     */
    boolean isConnected = false;

    /**
     * 是否收到停止命令判断标志
     */
    public boolean recv_flag = false;

    /**
     * 主要是发送停止时用来判断是否上一次发送过停止命令防止过多发送停止命令
     * 1表示上次发送的是运动命令 2表示上次已发送过停止命令
     */
    private int lastCmdKind = 0;

    /**
     * Kept as fields so the buttons inside each dialog can dismiss it. Each show replaces the
     * reference with a newly built dialog.
     */
    AlertDialog dialogAction;
    AlertDialog dialogAddOrUpdate;

    DBHelper db;

    /**
     * Loaded from the database in onCreateView. The list dialog's adapter wraps this same list, so
     * edits made here and in the database show on the next open.
     */
    List<ActionInfo> actionInfos = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout params are not checked against the container.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_alienbot, null);
        // A DBHelper on "action.db", version 1, used for every action list read and write below.
        db = new DBHelper(getActivity(), "action.db", null, 1);
        actionInfos = db.queryAllAlienbot();
        initView(view);
        return view;
    }

    /**
     * Finds the views and attaches listeners. It runs once per onCreateView, before onResume first
     * uses mSensorManager and mainActivity.
     */
    private void initView(View view) {
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        mainActivity = (MainActivity) getActivity();
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        handShakeView = view.findViewById(R.id.hand_shake);
        // Each joystick change comes back through onDirection.
        handShakeView.setDirectionListener(this);
        //获取光敏传感器显示数值
        images_Light[0] = view.findViewById(R.id.ivLightNum1);
        images_Light[1] = view.findViewById(R.id.ivLightNum2);
        images_Light[2] = view.findViewById(R.id.ivLightNum3);
        //获取超声传感器显示数值
        images_ultrasonic[0] = view.findViewById(R.id.num1_imag);
        images_ultrasonic[1] = view.findViewById(R.id.num2_imag);
        images_ultrasonic[2] = view.findViewById(R.id.num3_imag);
        images_ultrasonic[3] = view.findViewById(R.id.num4_imag);
        //获取温度传感器显示数值
        images_Temp[0] = view.findViewById(R.id.ivTempNum1);
        images_Temp[1] = view.findViewById(R.id.ivTempNum2);
        images_Temp[2] = view.findViewById(R.id.ivTempNum3);
        //SeekBar
        servoInfos[0] = new ServoInfo(view.findViewById(R.id.seekbar), 90, 0, false);
        controlSwitch = view.findViewById(R.id.controlSwitch);
        controlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checked means tilt steering: onSensorChanged acts and onDirection is ignored.
                // Unchecking returns to joystick mode, stops the robot if it was moving and clears
                // the shown and stored direction to -2.
                if (isChecked) {
                    controlMode = false;
                } else {
                    controlMode = true;
                    if (curOriention != -2) {
                        sendRunCarActionCmd(0);
                        lastCmdKind = 2;
                    }
                    handShakeView.setDirection(-2);
                    //置空当前方向
                    curOriention = -2;
                }
            }
        });
        singleSwitch = view.findViewById(R.id.singleSwitch);
        rgbSwitch = view.findViewById(R.id.rgbLightSwitch);
        singleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // Turning on a single colour ends random mode. rgbSwitch's listener clears
                    // rgbMode and wakes the loop, so it stops at once.
                    rgbSwitch.setChecked(false);
                    SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorIndex);
                } else {
                    // Sends code 0 instead of the chosen colour index.
                    SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, 0);
                }
            }
        });
        rgbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // Every start of random mode resets the remembered colour to 9.
                    colorIndex = 9;
                    rgbMode = true;
                    // If the single switch was on, its listener now fires with false and sends
                    // code 0 before the new thread sends its first random colour.
                    singleSwitch.setChecked(false);
                    // A new thread on every switch-on. The previous one ends once rgbMode is
                    // cleared and its sleep is interrupted.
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
        colorBand = view.findViewById(R.id.color_band);
        colorBand.setColorChangeListener(new ColorBand.ColorChangeListener() {
            @Override
            public void onColorChanged(int color) {
                // Maps the band's nine ARGB colours to codes 1 to 9. A colour not listed leaves
                // colorIndex unchanged, and that old code is sent again.
                switch (color) {
                    case 0XFFFF0000:
                        colorIndex = 1;
                        break;
                    case 0XFFFFA500:
                        colorIndex = 2;
                        break;
                    case 0XFFFFFF00:
                        colorIndex = 3;
                        break;
                    case 0XFF00FF00:
                        colorIndex = 4;
                        break;
                    case 0XFF0000FF:
                        colorIndex = 5;
                        break;
                    case 0XFF4B0082:
                        colorIndex = 6;
                        break;
                    case 0XFFEE82EE:
                        colorIndex = 7;
                        break;
                    case 0XFFA020F0:
                        colorIndex = 8;
                        break;
                    case 0XFFFFFFFF:
                        colorIndex = 9;
                        break;
                }
                Log.e(TAG, "onColorChanged: 颜色下标：" + colorIndex);
                if (!singleSwitch.isChecked()) {
                    singleSwitch.setChecked(true);
                }
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorIndex);
            }
        });
        // Needs servoInfos[0], set above, because initSeekBar calls getSeekBar on it.
        initSeekBar();
        rlAction1 = view.findViewById(R.id.rl_action1);
        rlAction2 = view.findViewById(R.id.rl_action2);
        rlAction3 = view.findViewById(R.id.rl_action3);
        rlAction4 = view.findViewById(R.id.rl_action4);
        rlAction5 = view.findViewById(R.id.rl_action5);
        rlAction6 = view.findViewById(R.id.rl_action6);
        // All six tiles share one listener, onClick, which tells them apart by view id.
        rlAction1.setOnClickListener(this);
        rlAction2.setOnClickListener(this);
        rlAction3.setOnClickListener(this);
        rlAction4.setOnClickListener(this);
        rlAction5.setOnClickListener(this);
        rlAction6.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ");
        // Unregistered again in onPause, onStop and onDestroy.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
        isConnected = MainActivity.isConnected;
        if (isConnected) {
            //恢复默认状态
            for (int i = 0; i < servoInfos.length; i++) {
                // Progress 9 centres the bar and current angle 90 is the middle of 0 to 180. A
                // last angle of 0 differs from 90, so the first ServoWorkThread pass sends an
                // angle, for example 180 - 90 = 90.
                servoInfos[i].getSeekBar().setProgress(9);
                servoInfos[i].setCurrentProgress(90);
                servoInfos[i].setLastProgress(0);
                servoInfos[i].setOnMove(false);
            }
            // The handler waits 200 ms, then a new thread runs the runnable's own 100 ms sleep, so
            // the reset goes out about 300 ms after resume.
            handler.postDelayed(() -> new Thread(resetServoRunnable).start(), 200);
        }
        //接口回调获取连接状态、舵机复位标志，光敏传感数值
        callback();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.e(TAG, "onHiddenChanged: hidden:" + hidden);
        if (!hidden) {
            //恢复默认状态
            isConnected = MainActivity.isConnected;
            if (!isConnected) {
                setCurrentDistance(0, "Light");
                setCurrentDistance(0, "ultrasonic");
                setCurrentDistance(0, "Temp");
            }
            callback();
        } else {
            // Unchecking fires the listeners. Tilt mode ends and a moving robot gets a stop, the
            // single colour sends code 0, and random mode stops its loop.
            controlSwitch.setChecked(false);
            singleSwitch.setChecked(false);
            rgbSwitch.setChecked(false);
        }
    }

    /**
     * 接口回调获取连接状态、舵机复位标志，光敏传感数值
     */
    private void callback() {
        // Six anonymous listeners, each capturing this fragment. They may be called from outside
        // the UI thread.
        mainActivity.setConnectStateInterface(new ConnectStateInterface() {
            @Override
            public void connect(boolean connect) {
                // A disconnect also zeroes every digit display so no stale reading stays on
                // screen.
                AlienbotFragment.this.isConnected = connect;
                if (!isConnected) {
                    setCurrentDistance(0, "Light");
                    setCurrentDistance(0, "ultrasonic");
                    setCurrentDistance(0, "Temp");
                }
            }
        });
        // Same recentring as onResume. It runs whether or not connected, and the reset command is
        // given the current isConnected.
        mainActivity.setClickServoCenterInterface(new ClickServoCenterInterface() {
            @Override
            public void clickServoCenter() {
                //恢复默认状态
                for (int i = 0; i < servoInfos.length; i++) {
                    servoInfos[i].getSeekBar().setProgress(9);
                    servoInfos[i].setCurrentProgress(90);
                    servoInfos[i].setLastProgress(0);
                    servoInfos[i].setOnMove(false);
                }
                handler.postDelayed(() -> new Thread(resetServoRunnable).start(), 200);
            }
        });
        mainActivity.setDirectionControlInterface(new DirectionControlInterface() {
            @Override
            public void directionBack(boolean recv_flag) {
                // The flag cmdRecvThread polls to stop resending the stop command.
                AlienbotFragment.this.recv_flag = recv_flag;
            }
        });
        mainActivity.setDistanceInterface(new DistanceInterface() {
            @Override
            public void distance(int distance) {
                //获取后显示传感器数据
                setCurrentDistance(distance, "ultrasonic");
            }
        });
        mainActivity.setRayLightInterface(new RayLightInterface() {
            @Override
            public void rayLight(int rayLight) {
                // Readings that arrive while disconnected are shown as 0.
                if (!isConnected) {
                    setCurrentDistance(0, "Light");
                } else {
                    setCurrentDistance(rayLight, "Light");
                }
            }
        });
        mainActivity.setTemperatureInterface(new TemperatureInterface() {
            @Override
            public void temperature(String s) {
                // An empty string shows 0. Otherwise the ℃ sign is removed and the text is parsed
                // as a double and truncated toward zero, so "25.6℃" shows 25. Text that is not
                // numeric throws NumberFormatException.
                if (s.equals("")) {
                    setCurrentDistance(0, "Temp");
                } else {
                    int temp = Double.valueOf(s.replace("℃", "")).intValue();
                    setCurrentDistance(temp, "Temp");
                }
            }
        });
    }

    /**
     * 初始化舵机
     */
    private void initSeekBar() {
        // The first progress change of a touch starts one stepping thread. Later changes only move
        // the bar, which the running thread reads every 50 ms.
        servoInfos[0].getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.e(TAG, "onProgressChanged: ----0");
                if (!servoInfos[0].isOnMove()) {
                    servoInfos[0].setOnMove(true);
                    // The servo is limited to the range 0 to 180.
                    servoThread = new Thread(new ServoWorkThread(0, 180, seekBar));
                    servoThread.start();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //复原默认进度
                servoInfos[0].getSeekBar().setProgress(9);
                servoInfos[0].setOnMove(false);
                // Wakes the thread from its sleep, so it ends before a quick new touch starts the
                // next one.
                if (servoThread != null) {
                    servoThread.interrupt();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_action1:
                sendRunCarActionCmdNoThread(13);
                break;
            case R.id.rl_action2:
                sendRunCarActionCmdNoThread(14);
                break;
            case R.id.rl_action3:
                sendRunCarActionCmdNoThread(16);
                break;
            case R.id.rl_action4:
                sendRunCarActionCmdNoThread(17);
                break;
            case R.id.rl_action5:
                // 231 is above the 230 limit that the add dialog allows for custom numbers.
                sendRunCarActionCmdNoThread(231);
                SendCommand.sendServoAngleResetCmd(isConnected, MainActivity.bleManager, 1);
                servoInfos[0].getSeekBar().setProgress(9);
                servoInfos[0].setCurrentProgress(90);
                servoInfos[0].setLastProgress(0);
                servoInfos[0].setOnMove(false);
                break;
            case R.id.rl_action6:
                showActionDialog();
                break;
        }
    }

    /**
     * 动作自定义对话框
     */
    private void showActionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_show_action, null);
        SwipeMenuListView listView = view.findViewById(R.id.listview_action);
        Button btnAdd = view.findViewById(R.id.btn_add);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialogAction != null) {
                    dialogAction.dismiss();
                }
                // -1 selects add mode. The list dialog is not reopened after saving.
                showAddOrUpdateDialog(false, -1);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialogAction != null) {
                    dialogAction.dismiss();
                }
            }
        });
        ActionListAdapter actionListAdapter = new ActionListAdapter(getActivity(), actionInfos);
        listView.setAdapter(actionListAdapter);
        // Items are added update first and delete second, which gives the 0 and 1 that the click
        // handler switches on.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem updateItem = new SwipeMenuItem(
                        getActivity());
                updateItem.setBackground(new ColorDrawable(Color.rgb(0xC9,
                        0xC9, 0xCE)));
                updateItem.setWidth(ScreenUtil.dp2px(getActivity(), 90));
                updateItem.setTitle(getActivity().getResources().getString(R.string.update));
                updateItem.setTitleSize(18);
                updateItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(updateItem);

                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                deleteItem.setWidth(ScreenUtil.dp2px(getActivity(), 90));
                deleteItem.setTitle(getActivity().getResources().getString(R.string.delete));
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        listView.setMenuCreator(creator);
        // 侧滑菜单项点击事件：0修改，1删除
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        if (dialogAction != null) {
                            dialogAction.dismiss();
                        }
                        showAddOrUpdateDialog(true, position);
                        break;
                    case 1:
                        // The database row is deleted by the stored id, then the entry is removed
                        // from the list at that position before the adapter refreshes. This works
                        // because the adapter shows actionInfos in list order.
                        db.deleteById(actionInfos.get(position).getId());
                        actionInfos.remove(position);
                        actionListAdapter.notifyDataSetChanged();
                        break;
                }
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e(TAG, "onItemClick: 点击了位置：" + position);
                // Sends the stored number without the stop-resend thread.
                sendRunCarActionCmdNoThread(actionInfos.get(position).getNumber());
            }
        });
        builder.setView(view);
        dialogAction = builder.create();
        dialogAction.show();
    }

    /**
     * 添加或修改动作对话框
     */
    private void showAddOrUpdateDialog(boolean isUpdate, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_or_update_action, null);
        TextView tv_title = view.findViewById(R.id.tv_title);
        EditText et_action_name = view.findViewById(R.id.et_action_name);
        EditText et_action_number = view.findViewById(R.id.et_action_number);
        et_action_number.setHint(getResources().getString(R.string.input_action_number));
        // Add mode passes -1, so the position guard also keeps add mode from reading the list.
        if (isUpdate && position >= 0) {
            tv_title.setText(getActivity().getResources().getString(R.string.update_action));
            et_action_name.setText(actionInfos.get(position).getName());
            // Puts the cursor after the existing name.
            et_action_name.setSelection(et_action_name.getText().length());
            et_action_number.setText(String.valueOf(actionInfos.get(position).getNumber()));
        } else {
            tv_title.setText(getActivity().getResources().getString(R.string.add_action));
        }
        Button btn_cancel = view.findViewById(R.id.btn_cancel);
        Button btn_confrim = view.findViewById(R.id.btn_confrim);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialogAddOrUpdate != null) {
                    dialogAddOrUpdate.dismiss();
                }
            }
        });
        btn_confrim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank or all-space name shows a toast and keeps the dialog open.
                if (et_action_name.getText().toString().trim().length() == 0) {
                    Toast toast = Toast.makeText(getActivity(), null, Toast.LENGTH_SHORT);
                    toast.setText(R.string.please_input_action_name);
                    toast.show();
                    return;
                }
                // Custom action numbers must be 5–230 inclusive. An empty, unreadable or
                // out-of-range number clears the field and keeps the dialog open.
                boolean numberRefused;
                try {
                    numberRefused = et_action_number.getText().toString().trim().length() == 0 || Integer.parseInt(et_action_number.getText().toString().trim()) > 230 ||
                            Integer.parseInt(et_action_number.getText().toString().trim()) < 5;
                } catch (NumberFormatException e) {
                    numberRefused = true;
                }
                if (numberRefused) {
                    et_action_number.setText("");
                    Toast toast = Toast.makeText(getActivity(), null, Toast.LENGTH_SHORT);
                    toast.setText(R.string.please_input_action_number);
                    toast.show();
                    return;
                }
                // The dialog closes only after both checks pass.
                if (dialogAddOrUpdate != null) {
                    dialogAddOrUpdate.dismiss();
                }
                // The entry is changed in place and then written by updateActionInfo, so the list
                // and the database stay in step. Type is set to 0 in both branches.
                if (isUpdate) {
                    actionInfos.get(position).setName(et_action_name.getText().toString().trim());
                    // Parsing here cannot throw, because the same trimmed text passed the range
                    // check above.
                    actionInfos.get(position).setNumber(Integer.parseInt(et_action_number.getText().toString().trim()));
                    actionInfos.get(position).setType(0);
                    db.updateActionInfo(actionInfos.get(position));
                } else {
                    // The entry is added to the list before it is written with addActionInfo.
                    ActionInfo actionInfo = new ActionInfo(et_action_name.getText().toString().trim(), Integer.parseInt(et_action_number.getText().toString().trim()), 0);
                    actionInfos.add(actionInfo);
                    db.addActionInfo(actionInfo);
                }
            }
        });
        builder.setView(view);
        dialogAddOrUpdate = builder.create();
        dialogAddOrUpdate.show();
    }

    /**
     * 显示几个数字传感器当前数值
     *
     * @param value
     * @param display
     */
    public void setCurrentDistance(int value, String display) {
        int thousands = value / 1000;//千位
        int rest1000 = value % 1000;
        int hundreds = rest1000 / 100;//百位
        int rest100 = rest1000 % 100;
        int tens = rest100 / 10;//十位
        //个位
        int ones = rest100 % 10;
        // 10000 to 10999 pass this check, but a thousands digit of 10 matches no case, so that
        // image is left as it was.
        if (thousands > 10) {
            return;
        }
        if (display.equals("ultrasonic")) {
            setUltrasonicImag(0, thousands, display);
            setUltrasonicImag(1, hundreds, display);
            setUltrasonicImag(2, tens, display);
            setUltrasonicImag(3, ones, display);
        } else {
            setUltrasonicImag(0, hundreds, display);
            setUltrasonicImag(1, tens, display);
            setUltrasonicImag(2, ones, display);
        }
    }

    /**
     * Sets digit position id of the named display to the seg_ drawable for digit p. A p outside 0
     * to 9 or an unknown display name changes nothing. id must fit the chosen array, 0 to 3 for
     * ultrasonic and 0 to 2 for the others.
     */
    public void setUltrasonicImag(int id, int p, String light) {
        int image = p;
        switch (image) {
            case 0:
                if (light.equals("Light")) {
                    images_Light[id].setImageResource(R.drawable.seg_0);
                } else if (light.equals("ultrasonic")) {
                    images_ultrasonic[id].setImageResource(R.drawable.seg_0);
                } else if (light.equals("Temp")) {
                    images_Temp[id].setImageResource(R.drawable.seg_0);
                }
                break;
            case 1:
                if (light.equals("Light")) {
                    images_Light[id].setImageResource(R.drawable.seg_1);
                } else if (light.equals("ultrasonic")) {
                    images_ultrasonic[id].setImageResource(R.drawable.seg_1);
                } else if (light.equals("Temp")) {
                    images_Temp[id].setImageResource(R.drawable.seg_1);
                }
                break;
            case 2:
                if (light.equals("Light")) {
                    images_Light[id].setImageResource(R.drawable.seg_2);
                } else if (light.equals("ultrasonic")) {
                    images_ultrasonic[id].setImageResource(R.drawable.seg_2);
                } else if (light.equals("Temp")) {
                    images_Temp[id].setImageResource(R.drawable.seg_2);
                }
                break;
            case 3:
                if (light.equals("Light")) {
                    images_Light[id].setImageResource(R.drawable.seg_3);
                } else if (light.equals("ultrasonic")) {
                    images_ultrasonic[id].setImageResource(R.drawable.seg_3);
                } else if (light.equals("Temp")) {
                    images_Temp[id].setImageResource(R.drawable.seg_3);
                }
                break;
            case 4:
                if (light.equals("Light")) {
                    images_Light[id].setImageResource(R.drawable.seg_4);
                } else if (light.equals("ultrasonic")) {
                    images_ultrasonic[id].setImageResource(R.drawable.seg_4);
                } else if (light.equals("Temp")) {
                    images_Temp[id].setImageResource(R.drawable.seg_4);
                }
                break;
            case 5:
                if (light.equals("Light")) {
                    images_Light[id].setImageResource(R.drawable.seg_5);
                } else if (light.equals("ultrasonic")) {
                    images_ultrasonic[id].setImageResource(R.drawable.seg_5);
                } else if (light.equals("Temp")) {
                    images_Temp[id].setImageResource(R.drawable.seg_5);
                }
                break;
            case 6:
                if (light.equals("Light")) {
                    images_Light[id].setImageResource(R.drawable.seg_6);
                } else if (light.equals("ultrasonic")) {
                    images_ultrasonic[id].setImageResource(R.drawable.seg_6);
                } else if (light.equals("Temp")) {
                    images_Temp[id].setImageResource(R.drawable.seg_6);
                }
                break;
            case 7:
                if (light.equals("Light")) {
                    images_Light[id].setImageResource(R.drawable.seg_7);
                } else if (light.equals("ultrasonic")) {
                    images_ultrasonic[id].setImageResource(R.drawable.seg_7);
                } else if (light.equals("Temp")) {
                    images_Temp[id].setImageResource(R.drawable.seg_7);
                }
                break;
            case 8:
                if (light.equals("Light")) {
                    images_Light[id].setImageResource(R.drawable.seg_8);
                } else if (light.equals("ultrasonic")) {
                    images_ultrasonic[id].setImageResource(R.drawable.seg_8);
                } else if (light.equals("Temp")) {
                    images_Temp[id].setImageResource(R.drawable.seg_8);
                }
                break;
            case 9:
                if (light.equals("Light")) {
                    images_Light[id].setImageResource(R.drawable.seg_9);
                } else if (light.equals("ultrasonic")) {
                    images_ultrasonic[id].setImageResource(R.drawable.seg_9);
                } else if (light.equals("Temp")) {
                    images_Temp[id].setImageResource(R.drawable.seg_9);
                }
                break;
        }
    }

    @Override
    public void onStop() {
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
        rgbMode = false;
        mSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public void onDirection(int orientation) {
        if (!this.controlMode) return;
        if (!isConnected) return;
        // Stored before sending so cmdRecvThread sees -1 and keeps resending, or sees a new
        // direction and stops.
        this.curOriention = orientation;
        switch (orientation) {
            case -1://置空
                // Recording the stop first means the next direction skips the extra stop command.
                lastCmdKind = 2;
                sendRunCarActionCmd(0);
                break;
            case 0://↑
                // After a motion command (lastCmdKind 1), a stop goes out first so the new
                // direction does not follow a running one. After a stop (2) or at start (0) it is
                // skipped.
                if (this.lastCmdKind == 1) sendRunCarActionCmdNoThread(0);
                lastCmdKind = 1;
                sendRunCarActionCmdNoThread(1);
                break;
            case 2://↓
                if (this.lastCmdKind == 1) sendRunCarActionCmdNoThread(0);
                lastCmdKind = 1;
                sendRunCarActionCmdNoThread(2);
                break;
            case 3://←
                if (this.lastCmdKind == 1) sendRunCarActionCmdNoThread(0);
                lastCmdKind = 1;
                sendRunCarActionCmdNoThread(3);
                break;
            case 1://→
                if (this.lastCmdKind == 1) sendRunCarActionCmdNoThread(0);
                lastCmdKind = 1;
                sendRunCarActionCmdNoThread(4);
                break;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (this.controlMode) return;
        float[] values = sensorEvent.values;
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            float x = values[2];//方向角
            float y = values[1];
            // Dead zone: values[2] from -15 to 30 and values[1] from -15 to 15, bounds included,
            // count as level, so the robot stops.
            if (x >= FORWARD_ANGLE && x <= BACKWARD_ANGLE && y <= LEFT_ANGLE && y >= RIGHT_ANGLE) {
                //停車
                if (curOriention != -2) {
                    sendRunCarActionCmd(0);
                    lastCmdKind = 2;
                    handShakeView.setDirection(-2);
                    curOriention = -2;
                }
            } else {
                //移動
                float keyX = 0, keyY = 0;
                // keyX is how far x lies past the nearer bound, e.g. x = 42.7 gives 12.7. It stays
                // 0 inside the range.
                if (x > BACKWARD_ANGLE) {
                    keyX = Math.abs(x - BACKWARD_ANGLE);
                } else if (x < FORWARD_ANGLE) {
                    keyX = Math.abs(x - FORWARD_ANGLE);
                }
                if (y < RIGHT_ANGLE) {
                    keyY = Math.abs(y - RIGHT_ANGLE);
                } else if (y > LEFT_ANGLE) {
                    keyY = Math.abs(y - LEFT_ANGLE);
                }
                // Picks the axis tilted further past its dead-zone edge. On a tie the left/right
                // branch is taken.
                if (keyX > keyY) {
                    // Matches only when x was below FORWARD_ANGLE. For example x = -25 gives keyX
                    // 10, which equals |-25 + 15|, so the robot moves forward with command 1. x =
                    // 42.7 gives keyX 12.7, not 57.7, so it moves backward with command 2.
                    if (keyX == Math.abs(values[2] - FORWARD_ANGLE)) {
                        if (curOriention != 0) {
                            if (this.lastCmdKind == 1) sendRunCarActionCmdNoThread(0);
                            lastCmdKind = 1;
                            sendRunCarActionCmdNoThread(1);
                            handShakeView.setDirection(0);
                            curOriention = 0;
                        }
                    } else {
                        if (curOriention != 2) {
                            if (this.lastCmdKind == 1) sendRunCarActionCmdNoThread(0);
                            lastCmdKind = 1;
                            sendRunCarActionCmdNoThread(2);
                            handShakeView.setDirection(2);
                            curOriention = 2;
                        }
                    }
                } else {
                    // Matches only when y was above LEFT_ANGLE. For example y = 20 gives keyY 5,
                    // so the robot turns left with command 3. y = -20 also gives 5, but |y - 15|
                    // is 35, so it turns right with command 4.
                    if (keyY == Math.abs(values[1] - LEFT_ANGLE)) {
                        if (curOriention != 3) {
                            if (this.lastCmdKind == 1) sendRunCarActionCmdNoThread(0);
                            lastCmdKind = 1;
                            sendRunCarActionCmdNoThread(3);
                            handShakeView.setDirection(3);
                            curOriention = 3;
                        }
                    } else {
                        if (curOriention != 1) {
                            if (this.lastCmdKind == 1) sendRunCarActionCmdNoThread(0);
                            lastCmdKind = 1;
                            sendRunCarActionCmdNoThread(4);
                            handShakeView.setDirection(1);
                            curOriention = 1;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Sends a random light code every second while rgbMode and isConnected are both true. When it
     * ends it restores the single colour or sends code 0.
     */
    public class rgbRunThread implements Runnable {
        Random randomR = new Random();
        int max = 9;
        int min = 1;

        @Override
        public void run() {
            while (rgbMode && isConnected) {
                // nextInt(9) gives 0 to 8, and % 9 leaves that unchanged, so adding 1 gives 1 to
                // 9. For example 4 becomes 5.
                int number = randomR.nextInt(max) % (max - min + 1) + min;//生成min~max之间随机数
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, number);
                try {
                    // An interrupt from rgbSwitch is caught here, and the loop then checks rgbMode
                    // at once instead of after the full second.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // If the single-colour switch turned random mode off, its colour is sent again here
            // after the loop ends.
            if (!singleSwitch.isChecked()) {
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, 0);
            } else
                SendCommand.sendRgbCmd(isConnected, MainActivity.bleManager, colorIndex);
        }
    }

    /**
     * Sends the action number, then starts cmdRecvThread. That thread repeats stop (0) until the
     * directionBack callback sets recv_flag, a move is sent or 10 resends pass. In this class it is
     * called only with 0.
     */
    private void sendRunCarActionCmd(int number) {
        // Clears any earlier acknowledgement so an old one cannot end the new stop's resend loop.
        recv_flag = false;
        if (isConnected) {
            // The frame is "CMD|01|" plus the number in two hex characters from HexConverter, then
            // "|$". The numbers used here range from 0 to 231, all within one byte.
            String command = "CMD|01|";
            String hexNumber = HexConverter.algorismToHEXString(number, 2);
            command += hexNumber;
            command += "|$";
            Command.Builder builder = new Command.Builder();
            builder.addCommand(command, SendCommand.delayTime);
            BLEManager.getInstance().send(builder.createCommands());
            // The resend thread starts only when a command was actually sent.
            new Thread(new cmdRecvThread()).start();
        }
    }

    /**
     * The same frame without the resend thread. Used for moves, action numbers and cmdRecvThread's
     * own resends.
     */
    private void sendRunCarActionCmdNoThread(int number) {
        recv_flag = false;
        if (isConnected) {
            String command = "CMD|01|";
            String hexNumber = HexConverter.algorismToHEXString(number, 2);
            command += hexNumber;
            command += "|$";
            Log.e(TAG, "sendRunCarActionCmdNoThread: 发送动作组命令：" + command);
            Command.Builder builder = new Command.Builder();
            builder.addCommand(command, SendCommand.delayTime);
            BLEManager.getInstance().send(builder.createCommands());
        }
    }

    public class cmdRecvThread implements Runnable {

        @Override
        public void run() {
            try {
                // Gives the first stop 150 ms for an acknowledgement before any resend.
                Thread.sleep(150);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int count = 0;
            // sendRunCarActionCmdNoThread clears recv_flag on every resend. The loop therefore
            // ends early only if the acknowledgement arrives during the 100 ms sleep after a
            // resend, or once a move has replaced the stop (-1 joystick, -2 tilt). It gives up
            // after 10 resends, about 150 + 10 × 100 ms.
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
            // Leaves the flag clear for the next stop.
            recv_flag = false;
        }
    }

    /**
     * Every 50 ms while onMove is set, moves the stored angle 2 degrees toward max when the bar is
     * at 10 or above, or toward min when it is at 8 or below. The bar at 9 holds the angle.
     */
    class ServoWorkThread implements Runnable {
        private int min;
        private int max;
        private SeekBar seekBar;

        public ServoWorkThread(int min, int max, SeekBar seekBar) {
            this.min = min;
            this.max = max;
            this.seekBar = seekBar;
        }

        @Override
        public void run() {
            while (servoInfos[0].isOnMove()) {
                if (seekBar.getProgress() >= 10) {
                    servoInfos[0].setCurrentProgress(servoInfos[0].getCurrentProgress() >= max ? max : servoInfos[0].getCurrentProgress() + 2);
                } else if (seekBar.getProgress() <= 8) {
                    servoInfos[0].setCurrentProgress(servoInfos[0].getCurrentProgress() <= min ? min : servoInfos[0].getCurrentProgress() - 2);
                }
                // Sends only when the angle changed, so holding at 9 or at a limit sends nothing.
                if (servoInfos[0].getCurrentProgress() != servoInfos[0].getLastProgress()) {
                    SendCommand.sendServoAngleCmd(isConnected, MainActivity.bleManager, 1, 180 - servoInfos[0].getCurrentProgress());
                }
                servoInfos[0].setLastProgress(servoInfos[0].getCurrentProgress());
                try {
                    // An interrupt from onStopTrackingTouch is caught here, and the loop then
                    // rechecks onMove.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Bound to the looper of the thread that builds the fragment. handleMessage ignores every
     * message, so it is used only to delay work with postDelayed.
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
     * Runs on its own thread, so its 100 ms sleep does not block the UI. It then resets servo 1
     * with the current connection flag.
     */
    Runnable resetServoRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SendCommand.sendServoAngleResetCmd(isConnected, MainActivity.bleManager, 1);
        }
    };
}
