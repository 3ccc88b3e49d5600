/*
 * Loads three sound clips into a SoundPool and plays them at the music-stream volume read once at
 * construction. Each play method does nothing unless the "sound_alert" preference in the "iLoader"
 * preferences is true, and a missing value counts as true. updateSettings re-reads only that
 * preference, so volume changes after construction are not picked up.
 */
package com.torvenia.iloaderlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundEffects {
	
	private Context ctx;
	private AudioManager mAudioManager;
	private SoundPool mSoundPool;
	
	private int mStreamVolume;
	private int effectShutter;
	private int effectLaser;
	private int effectSoft;
	
	private boolean mPlaySound;
	
	public SoundEffects(Context ctx) {
		this.ctx = ctx;
		
		// init reads preferences through ctx, so ctx has to be assigned before this call.
		init();
		
		mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		mStreamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Allows at most 4 clips to play at once.
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        // SoundPool loads clips asynchronously, so a play call made before loading finishes may
        // stay silent.
        effectShutter = mSoundPool.load(ctx, R.raw.shutter, 1);
        effectLaser = mSoundPool.load(ctx, R.raw.lazer_max, 1);
        effectSoft = mSoundPool.load(ctx, R.raw.soft_touch, 1);
	}
	
	public void init() {
		SharedPreferences sharedPrefs = ctx.getSharedPreferences("iLoader", Context.MODE_PRIVATE);
		
		mPlaySound = sharedPrefs.getBoolean("sound_alert", true);
	}
	
	public void updateSettings() {
		init();
	}
	
	public void playShutter() {
		if (mPlaySound)
			mSoundPool.play(effectShutter, mStreamVolume, mStreamVolume, 1, 0, 1f); 
	}
	
	public void playLaser() {
		if (mPlaySound)
			mSoundPool.play(effectLaser, mStreamVolume, mStreamVolume, 1, 0, 1f);
	}
	
	public void playSoft() {
		if (mPlaySound)
			mSoundPool.play(effectSoft, mStreamVolume, mStreamVolume, 1, 0, 1f);
	}
}
