/*
 * Shows a popup window that lists Bluetooth devices and has a rescan button and a dismiss button.
 * createDialog inflates the layout, builds the window, and then sets the context and listener.
 * showDialog needs that context, because it casts it to Activity to anchor the window at the top
 * right of the decor view. Button taps are passed to the listener as codes and list taps as
 * positions.
 */
package com.Mellador.bit.widget;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.tellavan.wonderbit.R;

import java.util.ArrayList;

public class SetDialog extends PopupWindow implements View.OnClickListener,AdapterView.OnItemClickListener{

	private OnSetDialogClickListener onSetDialogClickListener;
	private View view;
	
	public static ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	public BluetoothDataAdapter mAdapter;
	private Context mContext;
	ImageView ivRescan,ivDismiss;
	public void setSetDialogClickListener(OnSetDialogClickListener onSetDialogClickListener){
		this.onSetDialogClickListener = onSetDialogClickListener;
	}
	
	/**
	 * This passes false for focusable, and createDialog turns focus on later. mContext and the
	 * listener are set only by createDialog or by setSetDialogClickListener.
	 */
	public SetDialog(View view,int width,int height){
		super(view, width, height,false);
		ivRescan = view.findViewById(R.id.iv_re_scan);
		ivDismiss = view.findViewById(R.id.iv_dismiss);
		ivRescan.setOnClickListener(this);
		ivDismiss.setOnClickListener(this);
		
		ListView lv = view.findViewById(R.id.listview_dialog);
		// devices is static, so every instance shares one list; each dialog has its own adapter,
		// built on the context that inflated its view.
		mAdapter = new BluetoothDataAdapter(view.getContext(), devices);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(this);
	}
	
	public static SetDialog createDialog(Activity activity, int width, int height, OnSetDialogClickListener listener){
		View view = activity.getLayoutInflater().inflate(R.layout.layout_set, null);
		SetDialog dialog = new SetDialog(view, width, height);
		dialog.mContext = activity;
		dialog.onSetDialogClickListener = listener;
		dialog.view = view;
		dialog.setFocusable(true);//设置popwindow可以得到焦点
		dialog.setOutsideTouchable(true);
		// An empty ColorDrawable is set as the background together with outside-touchable, so taps
		// outside the window can dismiss it.
		dialog.setBackgroundDrawable(new ColorDrawable());
		dialog.setAnimationStyle(R.style.set_window_anim);
		return dialog;
	}
	
	public void showDialog(){
		this.update();
		this.showAtLocation(((Activity) mContext).getWindow().getDecorView(), Gravity.RIGHT|Gravity.TOP, 0, 0);
	}
	
	/**
	 * A null device means reset: the shared list is cleared instead of appended to. Either way the
	 * adapter is told to redraw.
	 */
	public void addDevice(BluetoothDevice device){
		if(device == null){
			devices.clear();
		}else{
			devices.add(device);
		}
		mAdapter.notifyDataSetChanged();
	}
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.iv_dismiss:
			// Dismiss is reported as code 1 and rescan as code 0.
			onSetDialogClickListener.onSetDialogClick(1);
			break;
		case R.id.iv_re_scan:
			// Spins the rescan icon one full turn around its own center, taking 1000 ms.
			Animation animation = new RotateAnimation(0, 360,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			animation.setDuration(1000);
			ivRescan.startAnimation(animation);
			onSetDialogClickListener.onSetDialogClick(0);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes the static devices list that backs the adapter.
		onSetDialogClickListener.onSetDialogItemClick(position);
	}
	
	/**
	 * 监听
	 *
	 */
	public interface OnSetDialogClickListener{
		public void onSetDialogClick(int which);
		
		public void onSetDialogItemClick(int position);
	}
}
