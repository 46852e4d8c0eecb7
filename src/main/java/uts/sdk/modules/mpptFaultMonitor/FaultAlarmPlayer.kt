/*
 * Plays a one-shot fault alarm: a vibration pattern plus one sound, tried in order from bundled
 * asset files, a raw resource named warn, and finally the default notification or alarm ringtone.
 * One MediaPlayer and its asset descriptor are the shared state, guarded by LOCK. play releases
 * any earlier player before it builds a new one. stop, or the player's own completion or error
 * callback, releases it again. The ringtone fallback runs outside the lock and is not kept in that
 * state. Its own delayed handler ends it after 2200 ms, so stop cannot silence it.
 */
package uts.sdk.modules.mpptFaultMonitor

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

object FaultAlarmPlayer {
	private const val TAG = "FaultAlarmPlayer"

	/**
	 * Every method whose name ends in Locked expects the caller to already hold this monitor.
	 */
	private val LOCK = Any()
	/**
	 * Holds the asset or raw player while it sounds; null once stopLocked has run.
	 */
	@Volatile private var player: MediaPlayer? = null
	/**
	 * Must stay open while the player reads from it. stopLocked closes it only after the player is
	 * released.
	 */
	@Volatile private var assetFd: AssetFileDescriptor? = null
	@Volatile private var audioManager: android.media.AudioManager? = null
	@Volatile private var focusRequest: AudioFocusRequest? = null

	/**
	 * Tried in this order; the first path that opens, prepares and starts wins.
	 */
	private val ASSET_CANDIDATES = arrayOf(
		"apps/__UNI__9E9A63F/www/static/audio/warn.wav",
		"static/audio/warn.wav",
		"www/static/audio/warn.wav"
	)

	@JvmStatic
	fun play(ctx: Context?) {
		// A null context does nothing at all, not even vibration.
		if (ctx == null) return
		val app = ctx.applicationContext

		// Vibration happens before and apart from the sound sources, so it runs even if all three
		// fail.
		vibrate(app)

		synchronized(LOCK) {
			// Releases any earlier player so repeated ticks never overlap two players. Audio focus
			// is left alone here.
			stopLocked(false)

			// Returning from inside synchronized releases the lock. Only when both sources fail
			// does control reach the ringtone.
			if (playAssetLocked(app)) return
			if (playRawLocked(app)) return
		}

		playRingtone(app)
	}

	@JvmStatic
	fun stop() {
		synchronized(LOCK) { stopLocked(true) }
	}

	/**
	 * abandonFocus is true only from the public stop(); play and the failure paths pass false.
	 */
	private fun stopLocked(abandonFocus: Boolean) {
		try {
			player?.let {
				try {
					// stop() throws if the player is in a state that does not allow it, such as
					// not yet prepared. release() still follows.
					if (it.isPlaying) it.stop()
				} catch (_: Throwable) {}
				it.release()
			}
		} catch (_: Throwable) {}
		// Cleared even if release threw, so the next play starts from empty state.
		player = null

		try { assetFd?.close() } catch (_: Throwable) {}
		assetFd = null

		if (abandonFocus) abandonAlarmFocus()
	}

	private fun playAssetLocked(app: Context): Boolean {
		for (path in ASSET_CANDIDATES) {
			try {
				val fd = app.assets.openFd(path)
				// Stored before setup so that a throw partway through lets stopLocked close this
				// descriptor and release the player.
				assetFd = fd
				val mp = MediaPlayer()
				player = mp
				applyAlarmAudio(mp)
				applyWakeMode(app, mp)
				// Offset and length limit playback to this asset's range inside the package file.
				mp.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
				mp.setLooping(false)
				mp.setVolume(1f, 1f)
				mp.setOnCompletionListener { stop() }
				// Returning true marks the error as handled, so the completion listener is not
				// called as well.
				mp.setOnErrorListener { _, what, extra ->
					Log.w(TAG, "asset error $what/$extra"); stop(); true
				}
				// Synchronous prepare; it blocks while LOCK is held.
				mp.prepare()
				mp.start()
				Log.i(TAG, "alarm from assets $path")
				return true
			} catch (t: Throwable) {
				Log.w(TAG, "asset $path failed", t)
				stopLocked(false)
			}
		}
		return false
	}

	private fun playRawLocked(app: Context): Boolean {
		return try {
			val id = app.resources.getIdentifier("warn", "raw", app.packageName)
			// 0 means no raw resource named warn exists in this package. That returns false
			// quietly, with no log and no cleanup needed.
			if (id == 0) return false
			val uri = Uri.parse("android.resource://${app.packageName}/$id")
			val mp = MediaPlayer()
			player = mp
			applyAlarmAudio(mp)
			applyWakeMode(app, mp)
			mp.setDataSource(app, uri)
			mp.setLooping(false)
			mp.setVolume(1f, 1f)
			mp.setOnCompletionListener { stop() }
			mp.setOnErrorListener { _, what, extra ->
				Log.w(TAG, "raw error $what/$extra"); stop(); true
			}
			mp.prepare()
			mp.start()
			Log.i(TAG, "alarm from R.raw.warn id=$id")
			true
		} catch (t: Throwable) {
			Log.w(TAG, "raw warn failed", t)
			stopLocked(false)
			false
		}
	}

	private fun playRingtone(app: Context): Boolean {
		return try {
			// The alarm default is used only when no notification default URI exists.
			val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
				?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
			val r = RingtoneManager.getRingtone(app, uri) ?: return false
			// Attributes are set only on API 28 and later. Older versions leave the ringtone's own
			// settings.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				try {
					r.audioAttributes = AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_NOTIFICATION)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.build()
				} catch (_: Throwable) {}
			}
			r.play()
			Log.i(TAG, "alarm from system ringtone")
			// Posted to the main looper so it runs even when play was called from another thread.
			// It stops the ringtone after 2200 ms if it is still playing.
			Handler(app.mainLooper).postDelayed({
				try { if (r.isPlaying) r.stop() } catch (_: Throwable) {}
			}, 2200L)
			true
		} catch (t: Throwable) {
			Log.e(TAG, "ringtone failed", t)
			false
		}
	}

	private fun applyAlarmAudio(mp: MediaPlayer) {
		// The legacy stream type ties loudness to the notification volume.
		val attrs = AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_NOTIFICATION)
			.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
			.setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
			.build()
		mp.setAudioAttributes(attrs)
	}

	private fun applyWakeMode(app: Context, mp: MediaPlayer) {
		try {
			// Keeps the CPU awake during playback. It throws without the WAKE_LOCK permission, and
			// that failure is only logged.
			mp.setWakeMode(app, PowerManager.PARTIAL_WAKE_LOCK)
		} catch (t: Throwable) {
			Log.w(TAG, "setWakeMode failed", t)
		}
	}

	private fun abandonAlarmFocus() {
		focusRequest = null
		audioManager = null
	}

	private fun vibrate(app: Context) {
		try {
			val vib = app.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
			if (!vib.hasVibrator()) return
			// Times in ms, starting with a pause: 0 wait, 280 on, 180 off, 420 on, 180 off, 280
			// on, for 1340 ms in all. -1 means no repeat.
			val pattern = longArrayOf(0, 280, 180, 420, 180, 280)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				vib.vibrate(VibrationEffect.createWaveform(pattern, -1))
			} else {
				@Suppress("DEPRECATION")
				vib.vibrate(pattern, -1)
			}
		} catch (_: Throwable) {}
	}
}
