/*
 * Plays short sounds through one shared SoundPool of up to four streams, keyed by an int id. init
 * must run before anything else. loadResource registers a sound under a chosen id, and playSound
 * or playSoundLooped with that same id plays it. Ids never registered play nothing, and errors are
 * swallowed silently.
 */
package kr.co.sysavan.christmas13iap;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.Hashtable;

public class SoundPlayer {
	
	final private int RESULT_NONE	 = 0;
	final private int RESULT_READY 	 = 1;
	final private int RESULT_LOADED  = 2;

	private static SoundPlayer instance = null;
	private Hashtable<Integer, Integer> soundIds;
	private Hashtable<Integer, AssetFileDescriptor> assetDescriptors;
	private SoundPool soundPool;
	private Context context;
	
	
	public SoundPlayer() {
	}

	public static SoundPlayer getInstance() {
		if (instance == null) {
			instance = new SoundPlayer();
		}
		return instance;
	}
	
	/**
	 * Returns RESULT_READY when the id already has a pool id. An id found only in assetDescriptors
	 * starts loading and returns RESULT_LOADED, so that call plays nothing and later calls play
	 * the sound.
	 */
	private int loadSound(int resId) {
		try {
			if (!soundIds.containsKey(resId)) {
				if (assetDescriptors.containsKey(resId)) {
					AssetFileDescriptor afd = assetDescriptors.get(resId);
					soundIds.put(resId, soundPool.load(afd, 1));
					return RESULT_LOADED;
				}
				else {
					return RESULT_NONE;
				}
			}
		} catch (Exception e) {
		}
		return RESULT_READY;
	}
		
	public void playSound(int resId) {
		playSoundLooped(resId, 0);
	}
	
	public void loadResource(int soundType, int resourceId) {
		soundIds.put(soundType, soundPool.load(context, resourceId, 1));
	}
	
	public void init(Context _context) {
		context = _context;
		// Allows four simultaneous streams on the music stream.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		soundIds = new Hashtable<Integer, Integer>();
		assetDescriptors = new Hashtable<Integer, AssetFileDescriptor>();
	}

	/**
	 * times is the SoundPool loop count: 0 plays once, 2 plays three times, -1 repeats until
	 * stopped.
	 */
	public void playSoundLooped(int resId, int times) {
		float volume = 1;
				
		try {
			if (loadSound(resId)==RESULT_READY) {
				soundPool.play(soundIds.get(resId), volume, volume, 1, times, 1f);
			}
		} catch (Exception e) {
		}
	}

}
