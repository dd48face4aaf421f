/*
 * Turns touch input on one screen into robot commands sent over BLE through SendCommand. Joystick
 * callbacks become direction or stop commands at a fixed level of 5. Each of the two seek bars
 * drives a servo, channel "01" or "02": while the bar is dragged, a send repeats every 50 ms from
 * the handler, and one final value follows 50 ms after release. Taps on the colour view send a
 * light command. Every send is given the isConnected flag, which is copied from MainActivity on
 * resume and whenever the fragment is shown again; views are bound in onCreateView before onResume
 * attaches the LED listeners.
 */
package com.Mellador.bit.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.Mellador.bit.activities.MainActivity;
import com.Mellador.bit.interface_.BatteryInterface;
import com.Mellador.bit.util.SendCommand;
import com.Mellador.bit.view.ColorLedControlView;
import com.Mellador.bit.view.DragBubbleView;
import com.Mellador.bit.widget.HandShake;
import com.tellavan.wonderbit.R;

public class QdeeFragment extends Fragment {
    public static String TAG = "info";
    boolean isOpenLight = false;
    boolean isConnected = false;

    ColorLedControlView colorLedControlView;
    MainActivity mainActivity;
    HandShake handShake;
    SeekBar seekBarUp;
    SeekBar seekBarDown;
    /**
     * Used only to schedule the servo runnables, which run on the looper of the thread that
     * creates the fragment; posted messages are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Joystick values 0, 1, 2 and 3 go out as codes 1, 4, 2 and 3; any value other than these and
     * -1 sends nothing.
     */
    HandShake.DirectionListener directionListener = new HandShake.DirectionListener() {
        @Override
        public void onDirection(int DirectionValue) {
            Log.e("niubility", "handshake的摇杆方向/移动等级：" + DirectionValue + "/" + "5");
            // Joystick direction is remapped to the robot's direction code; -1 means released
            switch (DirectionValue) {
                case 0:
                    SendCommand.sendHandShakeDirection(isConnected, MainActivity.bleManager, 1, 5);
                    break;
                case 1:
                    SendCommand.sendHandShakeDirection(isConnected, MainActivity.bleManager, 4, 5);
                    break;
                case 2:
                    SendCommand.sendHandShakeDirection(isConnected, MainActivity.bleManager, 2, 5);
                    break;
                case 3:
                    SendCommand.sendHandShakeDirection(isConnected, MainActivity.bleManager, 3, 5);
                    break;
                case -1:
                    SendCommand.sendHandShakeStop(isConnected, MainActivity.bleManager);
                    break;
            }

        }
    };
    /**
     * Latest progress of each bar, kept by onProgressChanged and read by the matching stop
     * runnable, which then resets it to 0.
     */
    int seekbarProgress1 = 0;
    int seekbarProgress2 = 0;
    /**
     * Re-posts itself every 50 ms so the servo follows the thumb while it is dragged. Only
     * onStopTrackingTouch removes it, so a drag that never ends keeps sending. It reads the bar
     * itself, since the cached value is zeroed after a release.
     */
    Runnable servoRunnable1 = new Runnable() {
        @Override
        public void run() {
            SendCommand.sendCmdServo_qdee(isConnected, MainActivity.bleManager, "01", seekBarUp.getProgress());
            handler.postDelayed(this, 50);
        }
    };
    /**
     * Same repeating send as servoRunnable1, for the lower bar on channel "02".
     */
    Runnable servoRunnable2 = new Runnable() {
        @Override
        public void run() {
            SendCommand.sendCmdServo_qdee(isConnected, MainActivity.bleManager, "02", seekBarDown.getProgress());
            handler.postDelayed(this, 50);
        }
    };
    /**
     * Sends the released value once and then zeroes it. A change during the 50 ms wait overwrites
     * the field first, so the newest position is the one sent.
     */
    Runnable servoStopRunnable1 = () -> {
            SendCommand.sendCmdServo_qdee(isConnected, MainActivity.bleManager, "01", seekbarProgress1);
            seekbarProgress1 = 0;
    };
        Runnable servoStopRunnable2 = () -> {
                SendCommand.sendCmdServo_qdee(isConnected, MainActivity.bleManager, "02", seekbarProgress2);
                seekbarProgress2 = 0;
        };

    SeekBar.OnSeekBarChangeListener seekbarListener1 = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            seekbarProgress1 = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Log.e(TAG, "onStartTrackingTouch: ");
            // The first repeating send comes 50 ms after touch-down; from then on the runnable
            // keeps rescheduling itself.
            handler.postDelayed(servoRunnable1, 50);
        }


        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.e(TAG, "onStopTrackingTouch: " + System.currentTimeMillis());
            // The queued repeat is removed before the final send is posted, so no periodic send
            // for this drag comes after the final value.
            handler.removeCallbacks(servoRunnable1);
            seekbarProgress1 = seekBar.getProgress();
            handler.postDelayed(servoStopRunnable1, 50);
        }
    };
    SeekBar.OnSeekBarChangeListener seekbarListener2 = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            seekbarProgress2 = progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Log.e(TAG, "onStartTrackingTouch: ");
            handler.postDelayed(servoRunnable2, 50);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.e(TAG, "onStopTrackingTouch: " + System.currentTimeMillis());
            handler.removeCallbacks(servoRunnable2);
            seekbarProgress2 = seekBar.getProgress();
            handler.postDelayed(servoStopRunnable2, 50);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView: ");
        // Inflating with a null parent means the XML root's layout params are not resolved against
        // the container.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_qdee, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        // The cast requires the host to be MainActivity; callback() later uses this reference.
        mainActivity = ((MainActivity) getActivity());
        handShake = view.findViewById(R.id.handshake);
        handShake.setDirectionListener(directionListener);
        seekBarUp = view.findViewById(R.id.seekbar_up);
        seekBarDown = view.findViewById(R.id.seekbar_down);
        seekBarUp.setOnSeekBarChangeListener(seekbarListener1);
        seekBarDown.setOnSeekBarChangeListener(seekbarListener2);
        colorLedControlView=view.findViewById(R.id.color_led_control_view);
        // Clears the static drag flag on DragBubbleView each time this view is built.
        DragBubbleView.isViewDrag = false;




    }

    @Override
    public void onResume() {
        super.onResume();
        // A snapshot only: a later change in MainActivity is not seen until the next resume or
        // onHiddenChanged(false).
        isConnected = MainActivity.isConnected;
        Log.e(TAG, "onResume: ------");
        // Runs on every resume, so the touch listener and click callback are set again each time.
        LED();
        callback();
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.e(TAG, "onHiddenChanged: hidden:"+hidden );
        // Showing the fragment again re-reads the connection state and re-registers the battery
        // callback; hiding does nothing, and the LED listeners set in onResume stay.
        if (!hidden) {
            isConnected = MainActivity.isConnected;
            callback();
        }
    }


    private void LED() {
        colorLedControlView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Only ACTION_DOWN passes a point to clickAt; moves are ignored, so
                        // sliding the finger doesn't pick another point.
                        float downX = event.getX();
                        float downY = event.getY();
                        colorLedControlView.clickAt(downX, downY);
                        colorLedControlView.invalidate();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        colorLedControlView.restore();
                        colorLedControlView.invalidate();
                        break;
                }

                // Consuming every event keeps the UP event coming; that event, or a CANCEL,
                // restores the view's pressed state.
                return true;
            }
        });
        // Each colour number reported by the view is sent unchanged as a light command.
        colorLedControlView.setClickCallBack(new ColorLedControlView.ClickCallBack() {
            @Override
            public void onClick(int colorNum) {
                Log.e(TAG, "点击了颜色：" + colorNum);
                SendCommand.sendCmdLight(isConnected, MainActivity.bleManager,colorNum);
            }
        });
    }



    /**
     * Registers a new, empty BatteryInterface on every resume or show, so battery readings
     * delivered through it do nothing while this fragment holds it.
     */
    private void callback(){
            mainActivity.setBatteryInterface(new BatteryInterface() {
                @Override
                public void battery(float vol) {
                }
            });
    }

}
