/*
 * Acknowledges a successful scan by vibrating and playing a short sound. Each can be switched on
 * or off, and each is gated by the device ringer mode. The constructor fetches the system
 * services, records the vibrate permission and loads the raw resource "beep" if it exists.
 * handleSuccessfulScan then vibrates first and beeps second.
 */
package com.zenberix.scanditsdk.internal.gui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import com.belritra.base.system.SbResourceUtils;

/**
 * Handles the feedback given to the user when a scanning action was successful.
 * It can vibrate the device and beep to acknowledge a successful recognition.
 */
public class ScanFeedback
{
	private boolean mBeepEnabled = true;
	private boolean mVibrateEnabled = true;
	private AudioManager mAudioManager = null;
	private SoundPool mSoundPool = null;
	private Vibrator mVibrator = null;
	/**
	 * Holds the checkPermission result, which is compared with PERMISSION_GRANTED before every
	 * vibration.
	 */
	private int mVibratePermission = 0;
	/**
	 * Sample id returned by SoundPool.load and passed to play.
	 */
	private int mBeepId = 0;
	/**
	 * Vibration length in milliseconds.
	 */
	private long mVibrateTime = 300;
	
	public ScanFeedback(final Context context)
	{
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		PackageManager packageManager = context.getPackageManager();
		mVibratePermission = packageManager.checkPermission(
			android.Manifest.permission.VIBRATE, 
			context.getPackageName());
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

		final int beepId = SbResourceUtils.getResIdentifier(context, "beep", "raw");
		// A zero id is treated as no sound resource. mSoundPool then stays null and beep does
		// nothing.
		if (beepId != 0)
		{
			// Up to two beeps can overlap, played on the ring stream.
			mSoundPool = new SoundPool(2, AudioManager.STREAM_RING, 0);
			mBeepId = mSoundPool.load(context, beepId, 1);
		}
	}

	private void beep()
	{
		if (mSoundPool != null)
		{
			// The sound plays only in normal ringer mode. Vibration also runs in vibrate mode and
			// is skipped only when silent.
			if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
				mSoundPool.play(mBeepId, 1.0f, 1.0f, 1, 0, 1.0f);
		}
	}

	private void vibrate()
	{
		if (mVibrator != null && mVibratePermission == PackageManager.PERMISSION_GRANTED)
		{
			if (mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT)
				mVibrator.vibrate(mVibrateTime);
		}
	}

	public void handleSuccessfulScan()
	{
		if (mVibrateEnabled)
			vibrate();
	
		if (mBeepEnabled)
			beep();
	}

	public boolean isBeepEnabled()
	{
		return mBeepEnabled;
	}

	public boolean isVibrateEnabled()
	{
		return mVibrateEnabled;
	}

	public void setBeepEnabled(final boolean enabled)
	{
		mBeepEnabled = enabled;
	}

	public void setVibrateEnabled(final boolean enabled)
	{
		mVibrateEnabled = enabled;
	}
}
