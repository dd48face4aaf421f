/*
 * Holds a seek bar, a text view, a progress value and a moving flag as plain mutable fields, all
 * set by the constructor and read or replaced through getters and setters; the class itself never
 * writes the progress into the seek bar or the text view, so any caller must keep them in step.
 */
package com.Mellador.bit.entity;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 封装 SeekBar 与 TextView 的类
 */
public class SeekbarTextView {
	/**
	 * 与控件显示相关的值
	 */
	private SeekBar seekBar;
	private TextView tvText;

	/**
	 * 当前进度
	 */
	private int currentProgress;

	/**
	 * 是否在移动
	 */
	private boolean isMoving;


	public SeekbarTextView(SeekBar seekBar, TextView tvText,
			 int currentProgress,
			boolean isMoving) {
		super();
		this.seekBar = seekBar;
		this.tvText = tvText;
		this.currentProgress = currentProgress;
		this.isMoving = isMoving;
	}

	public SeekBar getSeekBar() {
		return seekBar;
	}

	public void setSeekBar(SeekBar seekBar) {
		this.seekBar = seekBar;
	}

	public TextView getTvText() {
		return tvText;
	}

	public void setTvText(TextView tvText) {
		this.tvText = tvText;
	}


	public int getCurrentProgress() {
		return currentProgress;
	}

	/**
	 * Only stores the number; neither the seek bar nor the text view is updated here.
	 */
	public void setCurrentProgress(int currentProgress) {
		this.currentProgress = currentProgress;
	}

	public boolean isMoving() {
		return isMoving;
	}

	public void setMoving(boolean isMoving) {
		this.isMoving = isMoving;
	}
}
