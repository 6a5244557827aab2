/*
 * Keeps one prepared MediaPlayer per raw resource id and plays at most one of them at a time. init
 * must run before getInstance returns anything but null. addTrack prepares a track once per id,
 * and play pauses the current track before starting the requested one, while pause and resume act
 * on whichever id played last.
 */
package kr.co.sysavan.christmas13iap;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.util.HashMap;

import kr.co.sysavan.sspatcher.Logger;

public class MusicPlayer {

	class Track {
		public int resId = 0;
		public boolean looping;
		public MediaPlayer player;
		
		/**
		 * Prepares synchronously; on failure the stack trace is printed and the player may be left
		 * unprepared, so later calls on it raise IllegalStateException, which those methods log.
		 */
		public Track(int res, boolean loop) {
			resId = res;
			looping = loop;
			
			try {
				player = new MediaPlayer();
				AssetFileDescriptor afd = appContext.getResources().openRawResourceFd(resId);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				player.setLooping(looping);
				player.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private static MusicPlayer instance = null;
	private static Context appContext = null;
	private HashMap<Integer, Track> tracks;
	private int currentId = -1;

	private MusicPlayer() {
		tracks = new HashMap<Integer, Track>();
	}

	public static MusicPlayer getInstance() {
		return instance;
	}

	public static void init(Context context) {
		appContext = context.getApplicationContext();
		instance = new MusicPlayer();
	}

	public void play(int id)
	{
		// Switching tracks pauses rather than stops, so a track played again continues where it
		// left off.
		if (currentId != id) {
			Track oldTrack = tracks.get(currentId);
			if (oldTrack != null) {
				try {
					oldTrack.player.pause();
				} catch (IllegalStateException e) {
					Logger.logException("MusicPlayer", "", e);
				}
			}
		}
		
		Track track = tracks.get(id);
		if (track != null) {
			try {
				if (!track.player.isPlaying()) {
					track.player.start();
				}
			} catch (IllegalStateException e) {
				Logger.logException("MusicPlayer", "", e);
			}
			// currentId changes only when the requested track exists, so an unknown id leaves the
			// old track paused and still current.
			currentId = id;
		}
	}
	
	public void addTrack(int resId, boolean looping)
	{
		// An id already added keeps its first player and looping setting.
		if (!tracks.containsKey(resId)) {
			tracks.put(resId, new Track(resId, looping));
		}
	}
	
	public void resume()
	{
		// Before any play call currentId is -1, which has no track, so nothing happens.
		play(currentId);
	}
	
	public void pause()
	{
		Track track = tracks.get(currentId);
		if (track != null) {
			try {
				if (track.player.isPlaying()) {
					track.player.pause();
				}
			} catch (IllegalStateException e) {
				Logger.logException("MusicPlayer", "", e);
			}
		}
	}
}
