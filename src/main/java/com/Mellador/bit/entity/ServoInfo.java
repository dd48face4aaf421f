/*
 * Holds a servo's current and previous progress and a moving flag, optionally with the seek bar
 * that shows it, as plain mutable fields with getters and setters. Nothing here compares or copies
 * one progress into the other, so callers decide when the current value becomes the last one.
 */
package com.Mellador.bit.entity;

import android.widget.SeekBar;

public class ServoInfo {
	/**
	 * 与控件显示相关的值
	 */
	private SeekBar seekBar;

	/**
	 * 当前进度，上一进度
	 */
	private int  currentProgress , lastProgress;

	private boolean isOnMove;

	public ServoInfo(SeekBar seekBar,
			int currentProgress,int lastProgress,boolean isOnMove) {
		super();
		this.seekBar = seekBar;
		this.currentProgress = currentProgress;
		this.lastProgress = lastProgress;
		this.isOnMove = isOnMove;
	}

	/**
	 * Leaves the seek bar null, so getSeekBar returns null until setSeekBar is called.
	 */
	public ServoInfo(int currentProgress,int lastProgress,boolean isOnMove) {
		this(null,currentProgress,lastProgress,isOnMove);
	}

	public SeekBar getSeekBar() {
		return seekBar;
	}

	public void setSeekBar(SeekBar seekBar) {
		this.seekBar = seekBar;
	}

	public int getCurrentProgress() {
		return currentProgress;
	}


	public void setCurrentProgress(int currentProgress) {
		this.currentProgress = currentProgress;
	}


	public int getLastProgress() {
		return lastProgress;
	}


	/**
	 * Set by the caller only; setCurrentProgress does not shift the old value here.
	 */
	public void setLastProgress(int lastProgress) {
		this.lastProgress = lastProgress;
	}


	public boolean isOnMove() {
		return isOnMove;
	}

	public void setOnMove(boolean isOnMove) {
		this.isOnMove = isOnMove;
	}
}
