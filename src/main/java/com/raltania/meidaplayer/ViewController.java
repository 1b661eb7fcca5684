/*
 * Wraps a single BaseMediaPlayer for the player screen and sends every negative result code it
 * returns through check to the OnErrorOccur listener. initMediaPlayer must run before the other
 * calls. Until then, play and seekTo report PLAYSDK_ERR_NOPREPARE, and the getters return 0.
 * decoderFlag, saved by initMediaPlayer, decides which of the view's outputs surface hands to the
 * player, both at start and in resetSurface.
 */
package com.raltania.meidaplayer;

import android.content.Context;

/**
 * Drives one BaseMediaPlayer for a player screen; its events go to the screen's BaseMiedaStatus, and
 * a negative code that a call returns goes to OnErrorOccur.
 */
public class ViewController {

	public interface OnErrorOccur {
		void onErrorCodeChanged(int errorCode);
	}

	private BaseMediaPlayer player;
	private OnErrorOccur onErrorOccur;
	/**
	 * Saved so that resetSurface picks the same kind of output that initMediaPlayer used.
	 */
	private int decoderFlag;
	private boolean isRecording;

	public void setOnErrorOccur(OnErrorOccur onErrorOccur) {
		this.onErrorOccur = onErrorOccur;
	}

	/**
	 * Plays url in a new player (an earlier one is let go), on the view's surface when decoderFlag is
	 * 0, else on its GL window, with the video fitted to the screen size.
	 */
	public void initMediaPlayer(Context context, int screenWidth, int screenHeight, BaseMiedaStatus status,
			SkyLightPlayerView view, String url, int decoderFlag) {
		if (player != null) {
			// The old player is destroyed first, so two players never decode at once.
			player.destroy();
		}
		this.decoderFlag = decoderFlag;
		player = new BaseMediaPlayer();
		player.setScreenWidth(screenWidth);
		player.setScreenHeight(screenHeight);
		player.setBaseMediaStatus(status);
		// start is attempted only when setSource returned a non-negative code; a failed setSource
		// reaches the listener and leaves the player created but not started.
		if (check(player.setSource(url, surface(view))) >= 0) {
			check(player.start());
		}
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	public boolean isRecording() {
		return isRecording;
	}

	public void setIsRecording(boolean isRecording) {
		this.isRecording = isRecording;
		if (player != null) {
			// The flag is also passed to the current player; with no player, only the local flag
			// changes.
			player.setIsRecord(isRecording);
		}
	}

	public void play() {
		// With no player, the not-prepared code goes to the listener as if the player had returned
		// it.
		check(player == null ? BaseMiedaStatus.PLAYSDK_ERR_NOPREPARE : player.play());
	}

	/** The play/pause button: pauses a playing video, plays a paused one. */
	public void pause(Context context) {
		if (player == null) {
			check(BaseMiedaStatus.PLAYSDK_ERR_NOPREPARE);
		} else {
			// The action is chosen from isPlaying at this moment, so one button both pauses and
			// resumes.
			check(player.isPlaying() ? player.pause() : player.play());
		}
	}

	/** Pauses for the background. */
	public void onPause() {
		if (player != null) {
			check(player.pause());
		}
	}

	public void stop() {
		if (player != null) {
			// stop runs before destroy, and the field is cleared so every later call sees no
			// player.
			player.stop();
			player.destroy();
			player = null;
		}
		// Recording is marked off even when there was no player.
		isRecording = false;
	}

	public void seekTo(int ms) {
		check(player == null ? BaseMiedaStatus.PLAYSDK_ERR_NOPREPARE : player.seekTo(ms));
	}

	public long getCurrentPosition() {
		return player == null ? 0 : player.getCurrentPosition();
	}

	public long getDuration() {
		return player == null ? 0 : player.getDuration();
	}

	public int getBufferingPosition() {
		return player == null ? 0 : player.getBufferPosition();
	}

	/** The view's surface again, once it is made anew. */
	public void resetSurface(SkyLightPlayerView view) {
		if (player != null) {
			check(player.reSetSurface(surface(view)));
		}
	}

	/** Stops drawing while the surface is gone. */
	public void lockSurface() {
		if (player != null) {
			check(player.lockSurface());
		}
	}

	private Object surface(SkyLightPlayerView view) {
		// 0 gives the view's Surface; any other flag gives its GL video window object.
		return decoderFlag == 0 ? view.getSurface() : view.getAndroidVideoWindowImpl();
	}

	/**
	 * The code is returned unchanged so callers can test it, as initMediaPlayer does. Zero and
	 * positive codes are never reported.
	 */
	private int check(int code) {
		if (code < 0 && onErrorOccur != null) {
			onErrorOccur.onErrorCodeChanged(code);
		}
		return code;
	}
}
