/*
 * Drives a Bluetooth device from one screen and sends every command through BLEManager, but only
 * while isConnected is true. A centre-returning seekbar steers one servo through a worker thread.
 * Five buttons send fixed action commands and repeat them until the device replies. Five switches
 * send angle commands, and the device's replies set their checked states. A custom-action dialog
 * lists ActionInfo rows kept in sync between the actionInfos list and DBHelper. onCreateView must
 * build the database and views, and must run initView before initEvent. onResume then fetches the
 * BLEManager singleton, refreshes the connection flag and registers the MainActivity callbacks.
 */
package com.Mellador.bit.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.Mellador.bit.activities.MainActivity;
import com.Mellador.bit.adapter.ActionListAdapter;
import com.Mellador.bit.connect.BLEManager;
import com.Mellador.bit.connect.Command;
import com.Mellador.bit.entity.ActionInfo;
import com.Mellador.bit.entity.SeekbarTextView;
import com.Mellador.bit.interface_.ConnectStateInterface;
import com.Mellador.bit.interface_.UHandbitReceiveInterface;
import com.Mellador.bit.sql.DBHelper;
import com.Mellador.bit.util.HexConverter;
import com.Mellador.bit.util.ScreenUtil;
import com.Mellador.bit.util.SendCommand;
import com.Mellador.bit.widget.swipelist.SwipeMenu;
import com.Mellador.bit.widget.swipelist.SwipeMenuCreator;
import com.Mellador.bit.widget.swipelist.SwipeMenuItem;
import com.Mellador.bit.widget.swipelist.SwipeMenuListView;
import com.tellavan.wonderbit.R;

import java.util.ArrayList;
import java.util.List;

public class UHandbitFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "UHandbitFragment";
    /**
     * Gates every send in sendCmd and sendAction. It is set from BLEManager in onResume, from
     * MainActivity.isConnected when the fragment is shown again, and by the connect callback.
     */
    private boolean isConnected = false;

    private Button btnAction1, btnAction2, btnServoCenter;
    private SeekBar seekBar1;
    private TextView tvServo1;
    /**
     * Holds the seekbar, its label, the stored servo angle and the moving flag. The UI thread and
     * ServoThread both read and write it.
     */
    SeekbarTextView seekbarTextView;
    private Thread servoThread;
    MainActivity mainActivity;
    /**
     * Assigned only in onResume. Sends reach it only when isConnected is true, and onResume reads
     * that flag from this same instance.
     */
    public static BLEManager bleManager;
    private Button btnActionOne, btnActionTwo, btnActionThree, btnActionFour, btnActionFive;
    private Button btnCustom;
    private Switch switchOne,switchTwo,switchThree,switchFour,switchFive;
    /**
     * List order sets each switch's index. Index i sends to id 2 + i in sendAction and is the
     * position that uHandReceive checks.
     */
    List<Switch> switches = new ArrayList<>();
    /**
     * The command that resendRunnable repeats. onClick sets it before posting the runnable.
     */
    private String lastButtonCmd;

    AlertDialog dialogAction, dialogAddOrUpdate;
    DBHelper db;
    /**
     * Loaded from the database in onCreateView. List positions from the dialogs index straight
     * into it, so every add, update and delete changes both this list and the database.
     */
    List<ActionInfo> actionInfos = new ArrayList<>();
    // 连续发送5次
    private static final int MESSAGE_SEND_AGAIN = 0xEC;
    /**
     * Counts resend ticks for the current button press. The fifth tick resets it, and so does any
     * reply from the device.
     */
    private int sendTimes = 0;

    private static final int MESSAGE_SHOW_ANGLE = 0xED;


    /**
     * ServoThread posts angle updates here, so the label is only touched by this handler and not
     * by the worker thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SHOW_ANGLE:
                    // The boxed Integer that ServoThread put in msg.obj.
                    int angle = (Integer) msg.obj;
                    seekbarTextView.getTvText().setText("" + angle);
                    break;
                // Each tick resends the last button command. The fifth tick stops resendRunnable
                // and resets the count instead, so one run resends at most four times.
                case MESSAGE_SEND_AGAIN:
                    sendTimes++;
                    if (sendTimes < 5) {
                        sendCmd(lastButtonCmd);
                    } else {
                        handler.removeCallbacks(resendRunnable);
                        sendTimes = 0;
                    }
                    break;
            }
        }
    };

    /**
     * Each run queues one resend tick and schedules itself 300 ms later, so it only stops through
     * removeCallbacks. After a click at 0 ms, ticks at 300, 600, 900 and 1200 ms resend. The tick
     * at 1500 ms removes the copy already queued for 1800 ms.
     */
    Runnable resendRunnable = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(MESSAGE_SEND_AGAIN);
            handler.postDelayed(this, 300);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with no parent, so the root's layout params from the XML are not applied
        // against the container.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_uhandbit, null);
        // Opens "action.db" at version 1. The same helper serves the list, update and delete paths
        // in the dialogs.
        db = new DBHelper(getActivity(), "action.db", null, 1);
        actionInfos = db.queryAllUHandbit( );
        // initEvent attaches listeners to seekbarTextView and the switches list, and initView
        // creates both, so initView must come first.
        initView(view);
        initEvent();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.e(TAG, "onHiddenChanged: " + hidden);
        // Runs only when the fragment becomes visible. It reloads the shared connection flag and
        // registers this fragment's listeners with MainActivity again.
        if (!hidden) {
            isConnected = MainActivity.isConnected;
            Log.e(TAG, "onHiddenChanged: ++++++++++++++++++++++");
            callback();
        }
    }

    private void callback() {
        // A lost connection stops the resend loop so no more ticks are queued. Sends were already
        // blocked by the flag.
        mainActivity.setConnectStateInterface(new ConnectStateInterface() {
            @Override
            public void connect(boolean isConnect) {
                isConnected = isConnect;
                if (!isConnected) {
                    handler.removeCallbacks(resendRunnable);

                }

            }
        });
        // Any reply cancels resending and resets the counter before the state is applied. States
        // outside 1 to 7 leave the switches as they are.
        mainActivity.setUHandbitReceiveInterface(new UHandbitReceiveInterface() {
            @Override
            public void uHandReceive(int state) {
                handler.removeCallbacks(resendRunnable);
                sendTimes = 0;
                Log.e(TAG, "uHandReceive: ----------" + state);
                // States 1 to 3 turn off switch indices 1, then 1 to 2, then 1 to 3, and leave the
                // rest on. State 4 leaves only index 0 on, state 5 turns all off, and 6 or 7 turn
                // all on. For example, state 2 sets indices 0, 3 and 4 on and indices 1 and 2 off.
                switch (state) {
                    case 1:
                        // These setChecked calls do not send anything back. The switch listeners
                        // act only when isPressed() is true, which is not the case for changes
                        // made from code.
                        for (int i=0;i<switches.size();i++) {
                            if (i == 1)
                                switches.get(i).setChecked(false);
                            else
                                switches.get(i).setChecked(true);
                        }
                        break;
                    case 2:
                        for (int i=0;i<switches.size();i++) {
                            if (i == 1 || i == 2) {
                                switches.get(i).setChecked(false);
                            } else
                                switches.get(i).setChecked(true);
                        }

                        break;
                    case 3:
                        for (int i=0;i<switches.size();i++) {
                            if (i == 1|| i == 2|| i == 3) {
                                switches.get(i).setChecked(false);
                            } else
                                switches.get(i).setChecked(true);
                        }

                        break;
                    case 4:
                        for (int i=0;i<switches.size();i++) {
                            if (i != 0)
                                switches.get(i).setChecked(false);
                            else
                                switches.get(i).setChecked(true);
                        }
                        break;
                    case 5:
                        for (int i=0;i<switches.size();i++) {
                            switches.get(i).setChecked(false);
                        }
                        break;
                    case 6:
                    case 7:
                        for (int i=0;i<switches.size();i++) {
                            switches.get(i).setChecked(true);
                        }
                        break;
                }
            }
        });
    }

    private void initView(View view) {
        // Casts the host activity, so this fragment works only inside MainActivity; any other host
        // throws ClassCastException here.
        mainActivity = (MainActivity) getActivity( );
        seekBar1 = view.findViewById(R.id.seekbar1);
        tvServo1 = view.findViewById(R.id.tv_servo1);
        // The 90 matches the centre value used by onStopTrackingTouch and servoCenter.
        seekbarTextView = new SeekbarTextView(seekBar1, tvServo1, 90, false);
        btnServoCenter = view.findViewById(R.id.btn_servo_center);
        btnAction1 = view.findViewById(R.id.btn_action1);
        btnAction2 = view.findViewById(R.id.btn_action2);

        btnServoCenter.setOnClickListener(this);
        btnAction1.setOnClickListener(this);
        btnAction2.setOnClickListener(this);

        btnActionOne = view.findViewById(R.id.btn_action_one);
        btnActionTwo = view.findViewById(R.id.btn_action_two);
        btnActionThree = view.findViewById(R.id.btn_action_three);
        btnActionFour = view.findViewById(R.id.btn_action_four);
        btnActionFive = view.findViewById(R.id.btn_action_five);
        btnCustom = view.findViewById(R.id.btn_custom);
        btnActionOne.setOnClickListener(this);
        btnActionTwo.setOnClickListener(this);
        btnActionThree.setOnClickListener(this);
        btnActionFour.setOnClickListener(this);
        btnActionFive.setOnClickListener(this);
        btnCustom.setOnClickListener(this);

        switchOne = view.findViewById(R.id.switch_1);
        switchTwo = view.findViewById(R.id.switch_2);
        switchThree = view.findViewById(R.id.switch_3);
        switchFour = view.findViewById(R.id.switch_4);
        switchFive = view.findViewById(R.id.switch_5);
        // The add order fixes the indices used in initEvent and uHandReceive.
        switches.add(switchOne);
        switches.add(switchTwo);
        switches.add(switchThree);
        switches.add(switchFour);
        switches.add(switchFive);




    }

    private void initEvent() {
        // 舵机
        seekbarTextView.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only the first change of a drag starts a ServoThread. Setting moving to true stops
            // later changes in the same drag from starting more threads.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!seekbarTextView.isMoving()) {
                    servoThread = new Thread(new ServoThread());
                    servoThread.start( );
                    seekbarTextView.setMoving(true);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // The snap back to 90 happens while moving is still true, so the onProgressChanged
                // call it fires does not start a new thread. Swapping this line with the next
                // would start one.
                seekbarTextView.getSeekBar().setProgress(90);
                seekbarTextView.setMoving(false);
                // Wakes the thread from its sleep, so it ends before a quick new touch starts the
                // next one.
                if (servoThread != null) {
                    servoThread.interrupt();
                }
            }
        });

        // finalI copies the loop index so each listener keeps its own switch index.
        for (int i = 0; i < switches.size(); i++) {
              /*添加监听器*/
            final int finalI = i;
            switches.get(i).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                       /*判断按键是否被按下，是则执行函数*/
                    if (compoundButton.isPressed()) {
                        // When checked, index 0 sends 130 to id 2 and the others send 50 to ids 3
                        // to 6; unchecking reverses the angles. For example, checking index 3
                        // calls sendAction(5, 50), and unchecking it calls sendAction(5, 130).
                        if (b) {
                            //开关打开的监听功能
                            Log.d("hh", "isChecked_finalI : = " + finalI);
                            Log.d("手掌", "id  : = " + finalI);
                            /******id:0角度发送130******/
                            if (finalI == 0) {

                                sendAction(2, 130);

                                /******其他id发送50******/
                            } else {
                                sendAction(2 + finalI, 50);
                            }
                            /*开关关闭的监听功能*/
                        } else {

                            if (finalI == 0) {

                                sendAction(2, 50);

                                /******其他id发送130******/
                            } else {
                                sendAction(2 + finalI, 130);
                            }
                        }
                    }
                }
            });
        }


    }

    @Override
    public void onResume() {
        super.onResume( );
        // Fetches the singleton on each resume, before the flag is read from it.
        bleManager = BLEManager.getInstance( );
        isConnected = bleManager.isConnected( );
        // Registers the listeners and sends the centre command each time the fragment resumes, as
        // long as the connection flag is true.
        callback();
        servoCenter();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId( )) {
            case R.id.btn_servo_center:
                servoCenter();
                break;
            case R.id.btn_action1:
                // Each action button stores its command before sending it, so the resend tick
                // repeats the same string.
                lastButtonCmd = "CMD|0F|07|$";
                sendCmd("CMD|0F|07|$");
                break;
            case R.id.btn_action2:
            // btn_action2 and btn_action_five fall through to the same command.
            case R.id.btn_action_five:
                lastButtonCmd = "CMD|0F|05|$";
                sendCmd("CMD|0F|05|$");
                break;
            case R.id.btn_action_one:
                lastButtonCmd = "CMD|0F|01|$";
                sendCmd("CMD|0F|01|$");
                break;
            case R.id.btn_action_two:
                lastButtonCmd = "CMD|0F|02|$";
                sendCmd("CMD|0F|02|$");
                break;
            case R.id.btn_action_three:
                lastButtonCmd = "CMD|0F|03|$";
                sendCmd("CMD|0F|03|$");
                break;
            case R.id.btn_action_four:
                lastButtonCmd = "CMD|0F|04|$";
                sendCmd("CMD|0F|04|$");
                break;
            case R.id.btn_custom:
                // Opens the dialog and sends nothing, so the resend loop below skips this button.
                showActionDialog();
                break;
            default:
                break;

        }
        // Every button but these two set lastButtonCmd above; resend it until a reply or the fifth
        // tick.
        if (v.getId() != R.id.btn_servo_center && v.getId() != R.id.btn_custom)
            handler.postDelayed(resendRunnable, 300);
    }

    /**
     * 显示自定义动作的dialog
     */
    private void showActionDialog() {
        // Builds the custom-action list over actionInfos, with swipe menus to update or delete
        // entries; tapping a row sends that action's number.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_show_action, null);
        SwipeMenuListView listView = view.findViewById(R.id.listview_action);
        Button btnAdd = view.findViewById(R.id.btn_add);
        Button btnCancel = view.findViewById(R.id.btn_cancel);

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the list before opening the add dialog, so only one dialog is showing at
                // a time.
                if (dialogAction != null)
                    dialogAction.dismiss( );
                // 添加动作
                showAddOrUpdateDialog(false, -1);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogAction != null)
                    dialogAction.dismiss( );
            }
        });

        // The adapter wraps the same actionInfos list, so removing an entry and notifying the
        // adapter updates the rows.
        final ActionListAdapter actionListAdapter = new ActionListAdapter(getActivity( ), actionInfos);
        listView.setAdapter(actionListAdapter);

        listView.setMenuCreator(new SwipeMenuCreator( ) {
            @Override
            public void create(SwipeMenu menu) {
                // 创建Menu
                SwipeMenuItem itemUpdate = new SwipeMenuItem(getActivity( ));
                // Items are added in this order, which makes update index 0 and delete index 1 in
                // onMenuItemClick.
                itemUpdate.setBackground(new ColorDrawable(Color.rgb(201, 201, 206)));
                itemUpdate.setWidth(ScreenUtil.dp2px(getActivity( ), 90));
                itemUpdate.setTitle(getActivity( ).getResources( ).getString(R.string.update));
                itemUpdate.setTitleSize(18);
                itemUpdate.setTitleColor(Color.WHITE);
                menu.addMenuItem(itemUpdate);

                // create "delete" item
                SwipeMenuItem itemDelete = new SwipeMenuItem(getActivity( ));
                itemDelete.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
                itemDelete.setWidth(ScreenUtil.dp2px(getActivity( ), 90));
                itemDelete.setTitle(getActivity( ).getResources( ).getString(R.string.delete));
                itemDelete.setTitleSize(18);
                itemDelete.setTitleColor(Color.WHITE);
                menu.addMenuItem(itemDelete);
            }
        });

        // set item click list
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener( ) {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // index is the menu item's position in the order the creator added it.
                switch (index) {
                    case 0:
                        //修改
                        if (dialogAction != null)
                            dialogAction.dismiss( );
                        // 修改的dialog
                        showAddOrUpdateDialog(true, position);

                        break;
                    case 1:
                        //删除
                        db.deleteById(actionInfos.get(position).getId( ));
                        actionInfos.remove(position);
                        actionListAdapter.notifyDataSetChanged( );
                        break;
                }

                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener( ) {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 点击运行动作程序
                // 因为添加的时候number位数有范围，点进去的时候肯定只有2位数
                Log.e(TAG, "onItemClick: 点击了位置：" + position);
                // The stored number goes through algorismToHEXString with width 2 and is framed
                // like the fixed button commands. Unlike button presses, it is sent once and not
                // repeated.
                sendCmd("CMD|0F|" + HexConverter.algorismToHEXString(actionInfos.get(position).getNumber( ), 2) + "|$");
            }
        });

        builder.setView(view);
        dialogAction = builder.create( );
        dialogAction.show( );
    }

    /**
     * 添加以及修改dialog
     *
     * @param isUpdate
     * @param position
     */
    private void showAddOrUpdateDialog(final boolean isUpdate, final int position) {
        // Passing isUpdate with a position of zero or more fills the fields from that entry. The
        // add path passes false and -1 and gets empty fields with the add title.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity( ));
        View view = LayoutInflater.from(getActivity( )).inflate(R.layout.dialog_add_or_update_action, null);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        final EditText etName = view.findViewById(R.id.et_action_name);
        final EditText etNumber = view.findViewById(R.id.et_action_number);
        etNumber.setHint(getResources( ).getString(R.string.input_action_number2));
        if (isUpdate && position >= 0) {
            tvTitle.setText(getActivity( ).getResources( ).getString(R.string.update_action));
            etName.setText(actionInfos.get(position).getName( ));
            etName.setSelection(etName.getText( ).length( ));
            etNumber.setText(String.valueOf(actionInfos.get(position).getNumber( )));
        } else {
            tvTitle.setText(getActivity( ).getResources( ).getString(R.string.add_action));
        }
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        Button btnConfirm = view.findViewById(R.id.btn_confrim);

        btnCancel.setOnClickListener(new View.OnClickListener( ) {
            @Override
            public void onClick(View v) {
                if (dialogAddOrUpdate != null)
                    dialogAddOrUpdate.dismiss( );
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener( ) {
            @Override
            public void onClick(View v) {
                // A blank name, or a number outside 0..255 or unreadable, keeps the dialog open and
                // shows a toast. A bad number also clears its field.
                boolean numberRefused;
                try {
                    // The checks run in order: a blank field short-circuits before any parse, and
                    // non-numeric text throws and is caught below. For example, " 7 " passes after
                    // trimming, "300" is refused by the range test, and "abc" is refused by the
                    // catch.
                    numberRefused = etNumber.getText( ).toString( ).trim( ).length( ) == 0 || Integer.parseInt(etNumber.getText( ).toString( ).trim( )) > 255 || Integer.parseInt(etNumber.getText( ).toString( ).trim( )) < 0;
                } catch (NumberFormatException e) {
                    numberRefused = true;
                }
                // The name is checked first, so a blank name shows only the name toast even when
                // the number is also bad.
                if (etName.getText( ).toString( ).trim( ).length( ) == 0) {
                    Toast toast = Toast.makeText(getActivity( ), null, Toast.LENGTH_SHORT);
                    toast.setText(R.string.please_input_action_name);
                    toast.show( );
                } else if (numberRefused) {
                    etNumber.setText("");
                    Toast toast2 = Toast.makeText(getActivity( ), null, Toast.LENGTH_SHORT);
                    toast2.setText(R.string.please_input_action_number);
                    toast2.show( );
                } else {
                    if (dialogAddOrUpdate != null)
                        dialogAddOrUpdate.dismiss( );
                    // 保存到数据库并且更新界面
                    if (isUpdate) {
                        actionInfos.get(position).setName(etName.getText( ).toString( ).trim( ));
                        actionInfos.get(position).setNumber(Integer.parseInt(etNumber.getText( ).toString( ).trim( )));
                        actionInfos.get(position).setType(1);
                        db.updateActionInfo(actionInfos.get(position));
                    } else {
                        // Adds the new entry to the list before the database, with type 1 as on
                        // the update path.
                        ActionInfo actionInfo = new ActionInfo(etName.getText( ).toString( ).trim( ), Integer.parseInt(etNumber.getText( ).toString( ).trim( )), 1);
                        actionInfos.add(actionInfo);
                        db.addActionInfo(actionInfo);
                    }
                }
            }
        });
        builder.setView(view);
        dialogAddOrUpdate = builder.create( );
        dialogAddOrUpdate.show( );
    }


    /**
     * Every 150 ms while moving is true, it moves the stored angle by 5 toward the side the bar is
     * pushed: down below 80, up above 100. Between 80 and 100 the angle is held and re-sent. The
     * result is clamped to 0..180, and a clamped value is stored and shown but not sent. For
     * example, at 178 with the bar at 120, the angle becomes 183, is clamped to 180, and shows
     * "180" without sending.
     */
    class ServoThread implements Runnable {
        @Override
        public void run() {
            while (seekbarTextView.isMoving( )) {
                int angle = seekbarTextView.getCurrentProgress( );

                if (seekbarTextView.getSeekBar( ).getProgress( ) < 80) {
                    angle -= 5;
                } else if (seekbarTextView.getSeekBar( ).getProgress( ) > 100) {
                    angle += 5;
                }
                if (angle > 180) {
                    angle = 180;
                } else if (angle < 0) {
                    angle = 0;
                } else {
                    sendAction(1, angle);
                }

                // Hands the angle to the handler so the label changes on the handler's thread.
                Message msg = new Message( );
                msg.obj = angle;
                msg.what = MESSAGE_SHOW_ANGLE;
                handler.sendMessage(msg);

                // Stores the angle as the starting point for the next tick.
                seekbarTextView.setCurrentProgress(angle);

                try {
                    // Sets the pace of the loop. An interrupt from onStopTrackingTouch cuts the
                    // sleep short, and the loop then sees moving is false and ends.
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the centre command and resets the stored angle to 90, so the next drag steps from the
     * centre. The label is set directly because the callers run on the UI thread.
     */
    private void servoCenter() {
        sendCmd("CMD|0F|06|$");
        seekbarTextView.setCurrentProgress(90);
        seekbarTextView.getTvText( ).setText("90");
    }

    /**
     * Wraps one command string with SendCommand.delayTime and hands it to BLEManager. When the
     * flag is false it drops the command without any notice.
     */
    private void sendCmd(String cmd) {
        if (isConnected) {
            Command.Builder builder = new Command.Builder( );
            builder.addCommand(cmd, SendCommand.delayTime);
            bleManager.send(builder.createCommands( ));
        }
    }

    private void sendAction(int id, int progress) {
        if (isConnected) {
            // Builds "CMD|02|", then the id and the value each through algorismToHEXString with
            // width 2, then "|0064|$". ServoThread uses id 1 and the switches use ids 2 to 6.
            String cmd = "CMD|02|" + HexConverter.algorismToHEXString(id, 2);
            cmd += "|" + HexConverter.algorismToHEXString(progress, 2);
            cmd += "|0064|$";
            Log.d("hh","cmdStr : = " + cmd);
            Log.d("手掌","cmdStr  : = " + cmd);
            Command.Builder builder = new Command.Builder( );
            builder.addCommand(cmd, SendCommand.delayTime);
            bleManager.send(builder.createCommands( ));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy( );
    }
}
