/*
 * Declares what a video view offers its callers: control of playback (start, pause, seekTo),
 * queries for state, position, duration, buffering, bit rate and error details, checks on the
 * audio format, and hooks for callbacks. getCurrentState returns an int that is compared with the
 * STATE_ constants below. The nested listener interfaces let callers receive single events such as
 * the first frame or a finished seek.
 */
package com.yunos.tv.media.view;

import com.yunos.adoplayer.aidl.InfoExtend;
import com.yunos.tv.media.IMediaPlayer;

public interface IVideo {
	/**
	 * Interface fields are implicitly public static final, so these are constants even without the
	 * final modifier; ERROR is the only negative state and IDLE is zero.
	 */
	public static int STATE_ERROR = -1;
	public static int STATE_IDLE = 0;
	public static int STATE_PREPARING = 0x1;
	public static int STATE_PREPARED = 0x2;
	public static int STATE_PLAYING = 0x3;
	public static int STATE_PAUSED = 0x4;
	public static int STATE_PLAYBACK_COMPLETED = 0x5;
	public static int STATE_LOADING = 6;

	/**
	 * Each value equals the HTTP status code in its name.
	 */
	public static int NETWORK_STATE_401 = 401;
	public static int NETWORK_STATE_403 = 403;
	public static int NETWORK_STATE_404 = 404;
	public static int NETWORK_STATE_408 = 408;

	boolean isInPlaybackState();

	boolean isPlaying();

	int getCurrentState();

	void start();

	void pause();

	boolean canPause();

	boolean canSeekBackward();

	boolean canSeekForward();

	long getBitRate();

	long getRadio();

	int getErrorcode();

	int getErrorExtend();

	public InfoExtend getErrorInfoExtend();

	int getAudioSessionId();

	int getBufferPercentage();

	int getCurrentPosition();

	int getDuration();

	int getProgressPercent();

	void seekTo(int msec);

	void setOnFirstFrameListener(OnFirstFrameListener listener);

	void setOnVideoStateChangeListener(VideoStateChangeListener listener);

	public void setOnInfoExtendListener(IMediaPlayer.OnInfoExtendListener l);

	public void setOnVideoSizeChangeListener(IMediaPlayer.OnVideoSizeChangedListener l);

	public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener l);

	public boolean IsDoblyAudio();

	public boolean isDoblyPlusAudio();

	public boolean IsDtsAudio();

	public interface OnFirstFrameListener {
		public void onFirstFrame();
	}

	public interface OnAudioInfoListener {
		public void onAudioInfo(InfoExtend info);
	}

	public interface VideoRequestTsListener {
		public void onRequestTs(InfoExtend info);
	}

	public interface VideoHttpDnsListener {
		public void onHttpDns(long value);
	}

	public interface VideoSeekCompleteListener {
		public void SeekComplete(IMediaPlayer mp);
	}

	/**
	 * Receives the new state as one of the STATE_ values.
	 */
	public interface VideoStateChangeListener {
		void onStateChange(int state);
	}

}
