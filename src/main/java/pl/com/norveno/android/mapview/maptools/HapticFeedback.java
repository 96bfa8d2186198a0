/*
 * Turns GPS packet alerts into vibrations and short sine-wave beeps. Each event kind has a
 * NotificationDefinition holding a vibration pattern, a tone length in seconds and a tone
 * frequency. The constructor renders each definition to 16-bit PCM once. After that, notify only
 * looks up the definition and, according to the alert's notice bits, starts the vibrator, plays
 * the prebuilt bytes on a new thread, or both. The Context passed in supplies the vibrator
 * service.
 */
package pl.com.norveno.android.mapview.maptools;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Vibrator;

import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.libs.commons.lang.RunnableWithParam;

public class HapticFeedback {

	// Sound sampling rate;
	private static final int SAMPLE_RATE = 8000;

	/**
	 * Arguments are the vibrator pattern in milliseconds (initial delay, then vibrate time), the
	 * tone length in seconds, and the tone frequency in Hz.
	 */
	private NotificationDefinition measurePointDef = new NotificationDefinition(new long[] { 0, 150 }, 0.5f, 659.255f);
	private NotificationDefinition averagedPointDef = new NotificationDefinition(new long[] { 0, 50 }, 0.1f, 329.628f);
	private NotificationDefinition basePointDef = new NotificationDefinition(new long[] { 0, 100 }, 0.35f, 493.883f);
	private NotificationDefinition tempPointDef = new NotificationDefinition(new long[] { 0, 0 }, 0.05f, 1318.510f);
	private NotificationDefinition gpsAlertDef = new NotificationDefinition(new long[] { 0, 300 }, 0.5f, 2093.005f);
	private NotificationDefinition gotoAlertDef = new NotificationDefinition(new long[] { 0, 100 }, 0.25f, 1174.659f);

	private final Context context;

	public HapticFeedback(Context context) {
		super();
		this.context = context;
		// Field initializers have already built the definitions, so their tones can be rendered
		// here.
		generateTones();
	}

	/**
	 * generate tones for all types of notification only once
	 */
	private void generateTones() {
		measurePointDef.setToneBytes(genSnd(measurePointDef));
		averagedPointDef.setToneBytes(genSnd(averagedPointDef));
		basePointDef.setToneBytes(genSnd(basePointDef));
		tempPointDef.setToneBytes(genSnd(tempPointDef));
		gpsAlertDef.setToneBytes(genSnd(gpsAlertDef));
		gotoAlertDef.setToneBytes(genSnd(gotoAlertDef));
	}

	public enum NotificationEvents {
		NEW_MEASURE_POINT, NEW_AVERAGED_POINT, NEW_BASE_POINT, NEW_TEMP_POINT, GPS_ALERT_SOUND, GOTO_ALERT
	}

	public void notify(GpsPacketValidator.GpsPacketAlert notification) {
		switch (notification.getEvent()) {
		case NEW_MEASURE_POINT:
			playNotification(notification.getNoticeType(), measurePointDef);
			break;
		case NEW_AVERAGED_POINT:
			playNotification(notification.getNoticeType(), averagedPointDef);
			break;
		case NEW_BASE_POINT:
			playNotification(notification.getNoticeType(), basePointDef);
			break;
		case NEW_TEMP_POINT:
			playNotification(notification.getNoticeType(), tempPointDef);
			break;
		case GPS_ALERT_SOUND:
			playNotification(notification.getNoticeType(), gpsAlertDef);
			break;
		case GOTO_ALERT:
			playNotification(notification.getNoticeType(), gotoAlertDef);
			break;
		}
	}

	// bit 1 - vibrate, bit 2 - beep
	private void playNotification(int set, NotificationDefinition def) {
		// Each bit is tested on its own: a notice type of 3 vibrates and beeps, 2 only beeps, and
		// 0 does nothing.
		if (isSet(set, 1))
			vibrate(def);
		if (isSet(set, 2))
			playSound(def);
	}

	private boolean isSet(int byt, int bite) {
		return (byt & bite) == bite;
	}

	private void vibrate(NotificationDefinition notificationDef) {
		if (notificationDef.vibrationPattern != null) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// A repeat index of -1 plays the pattern once instead of looping it.
			vibrator.vibrate(notificationDef.vibrationPattern, -1);
		}
	}

	private byte[] genSnd(NotificationDefinition notificationDef) {
		// Seconds times 8000 samples per second; for example, 0.5 s gives 4000 samples and an
		// 8000-byte buffer at two bytes per sample.
		double dnumSamples = notificationDef.duration * SAMPLE_RATE;
		int numSamples = (int) Math.ceil(dnumSamples);
		double sample[] = new double[numSamples];
		byte generatedSnd[] = new byte[2 * numSamples];

		// Fill the sample array
		for (int i = 0; i < numSamples; i++) {
			sample[i] = Math.sin(2 * notificationDef.freqOfTone * Math.PI * i / (SAMPLE_RATE));
		}

		// as set number of samples will vary due to round we
		// specialize shift time as 1/20 of total time
		int idx = 0;
		// Integer division: 4000 samples give a 200-sample ramp at each end. Below 20 samples
		// shift is 0, so both fade loops are skipped and no division by zero is reached.
		int shift = numSamples / 20;

		// convert to 16 bit pcm sound array
		// assumes the sample buffer is normalized.

		// first fade in
		int i = 0;
		for (i = 0; i < shift; i++) {

			double dVal = sample[i];
			double fadeIn = dVal * (i / (double) shift);
			// The sine lies in [-1, 1], so scaling by 32767 keeps the value inside a signed short.
			short val = (short) (fadeIn * 32767);

			// LSB, MSB order
			generatedSnd[idx++] = (byte) (val & 0x00FF);
			// The low byte is written first (little-endian), as 16-bit PCM data for AudioTrack is
			// laid out.
			generatedSnd[idx++] = (byte) ((val & 0xFF00) >>> 8);
		}

		// full scale
		for (; i < numSamples - shift; i++) {
			double dVal = sample[i];
			short val = (short) (dVal * 32767);
			generatedSnd[idx++] = (byte) (val & 0x00FF);
			generatedSnd[idx++] = (byte) ((val & 0xFF00) >>> 8);
		}

		// fade out
		for (; i < numSamples; i++) {
			double dVal = sample[i];
			// The gain falls from 1 at sample numSamples - shift to 1/shift at the last sample.
			double fadeOut = dVal * ((numSamples - i) / (double) shift);
			short val = (short) (fadeOut * 32767);
			generatedSnd[idx++] = (byte) (val & 0x00FF);
			generatedSnd[idx++] = (byte) ((val & 0xFF00) >>> 8);
		}
		return generatedSnd;

	}

	@TargetApi(11)
	private void playSound(NotificationDefinition notificationDef) {

		// Each call starts its own thread, so the caller is not blocked and several tones may
		// overlap.
		Thread soundThread = new Thread(new RunnableWithParam<NotificationDefinition>(notificationDef) {
			@Override
			public void run() {
				NotificationDefinition def = getParam();
				AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, measurePointDef.getToneBytes().length, AudioTrack.MODE_STATIC);
				// In MODE_STATIC the whole buffer is written before play starts.
				if (def != null && def.getToneBytes() != null) {
					audioTrack.write(def.getToneBytes(), 0, def.getToneBytes().length);
					audioTrack.play();
					int numSamples = (int) Math.ceil(def.duration * SAMPLE_RATE);
					int headPos = 0;

					// Polls the playback head, counted in frames (one per mono sample), until the
					// tone's sample count is reached, then frees the track.
					while (audioTrack != null && headPos < numSamples)
						headPos = audioTrack.getPlaybackHeadPosition();
					if (audioTrack != null)
						audioTrack.release();
				}
			}
		});
		soundThread.start();

	}

	private class NotificationDefinition {
		public final long[] vibrationPattern;
		public final float duration;
		public final float freqOfTone;
		/**
		 * Set by generateTones after construction and null until then, which playSound checks
		 * before writing.
		 */
		private byte[] toneBytes;

		public byte[] getToneBytes() {
			return toneBytes;
		}

		public void setToneBytes(byte[] toneBytes) {
			this.toneBytes = toneBytes;
		}

		public NotificationDefinition(long[] vibrationPattern, float soundDuration, float freqOfTone) {
			super();
			this.vibrationPattern = vibrationPattern;
			this.duration = soundDuration;
			this.freqOfTone = freqOfTone;
		}

	}

}
