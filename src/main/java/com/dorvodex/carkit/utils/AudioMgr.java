/*
 * Wraps the system AudioManager to request and release audio focus on the ring stream for a
 * caller-supplied listener; each method returns false for a null listener without calling the
 * system service.
 */
package com.dorvodex.carkit.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;

public class AudioMgr {
	private static final String TAG = "AudioMgr";
	private Context mContext;
	private AudioManager mAudioManager;

	@SuppressWarnings("unused")
	private AudioMgr() {
	}

	public AudioMgr(Context context) {
		this.mContext = context;
		this.mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * 获取AudioFocus权限
	 */
	public boolean requestFocus(OnAudioFocusChangeListener focusChangeListener) {
		// Asks for short-lived focus that lets other audio keep playing at a lower volume.
		return focusChangeListener == null ? false
				: AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(focusChangeListener,
						AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
	}

	/**
	 * Asks for long-term focus, so other players are expected to stop rather than duck.
	 */
	public boolean requestFocusForBackPlay(OnAudioFocusChangeListener focusChangeListener) {
		return focusChangeListener == null ? false
				: AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(focusChangeListener,
						AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN);
	}

	/**
	 * 释放AudioFocus权限
	 */
	public boolean abandonFocus(OnAudioFocusChangeListener focusChangeListener) {
		// True only when the system reports the release as granted.
		return focusChangeListener == null ? false
				: AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(focusChangeListener);
	}

}
