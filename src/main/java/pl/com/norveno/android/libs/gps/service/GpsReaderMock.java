/*
 * Plays back an NMEA log file as if it were a live GPS receiver. startReading launches a
 * background task that loops over the file named by the "mockNmeaLogPath" preference and publishes
 * selected sentence lines. Each published line reaches the inherited NMEA parser on the main
 * thread through onProgressUpdate. The mockReadingMode flag and the state object are shared
 * between the caller's thread and the task: stopReading clears the flag and cancels the task,
 * which ends the read loop. setAppContext must run before startReading, since the task reads
 * string resources from context and the parser is initialised there.
 */
package pl.com.norveno.android.libs.gps.service;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogMock;

public class GpsReaderMock extends GpsComponentBaseNmea implements GpsReader {
    private static final String TAG = GpsReaderMock.class.getSimpleName();

	/**
	 * Pause after each published sentence only; skipped lines are not delayed, so playback speed
	 * depends on how many lines in the log match.
	 */
	private static final int readFrequencyDefault = 400; //millisec

	private Context context;

	/**
	 * True while playback is wanted; the background loop polls it, so clearing it ends the loop at
	 * its next iteration.
	 */
	private boolean mockReadingMode;
	private MockSentencesReader mockSentencesReader;
	private GpsComponentState state  = new GpsComponentState(
            GpsComponentStateType.NOT_SEARCHING, GpsComponentStateType.NOT_SEARCHING.toString());

	@TargetApi(11)
	public void startReading() {
		state = new GpsComponentState(
				GpsComponentStateType.SEARCHING, GpsComponentStateType.SEARCHING.toString());
		// A second start first tears down the running task, so mockSentencesReader holds at most
		// one reader task.
		if (mockReadingMode)
			stopReading();

		mockReadingMode = true;
		mockSentencesReader = new MockSentencesReader();
		// From Honeycomb on, execute() runs tasks serially on a single thread; the thread pool
		// keeps this long-lived loop from blocking other AsyncTasks.
		if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mockSentencesReader
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mockSentencesReader.execute();
		}
	}

	public void stopReading() {
		state = new GpsComponentState(
				GpsComponentStateType.NOT_SEARCHING, GpsComponentStateType.NOT_SEARCHING.toString());
		if (mockReadingMode) {
			mockReadingMode = false;
			if (mockSentencesReader != null) {
				// cancel(true) interrupts the worker, which normally surfaces as
				// InterruptedException from Thread.sleep and ends doInBackground.
				if (mockSentencesReader.getStatus() != AsyncTask.Status.FINISHED
						&& !mockSentencesReader.isCancelled())
					mockSentencesReader.cancel(true);
				mockSentencesReader = null;
			}
		}
	}

	public GpsReadingStatus isReading() {
		return mockReadingMode ? GpsReadingStatus.READING : GpsReadingStatus.NOT_READING;
	}

	/**
	 * Builds the packet from the current reader state through the base class; the parsed values
	 * come from the sentences fed in through handleNmeaSentence.
	 */
	public GpsPacketData getLastGpsPacketData() {
		return createPacketDataFromNmea(state);
	}

	private class MockSentencesReader extends AsyncTask<Void, String, String> {
		@Override
		protected String doInBackground(Void... p) {
			String value = null;
			BufferedReader buff = null;
			try {
				GpsProperties gprops = GpsProperties.getInstance();
				value = gprops.getPreference("mockNmeaLogPath");
				if (value.length() > 0) {
					File pickedFile = new File(value);
					if (!pickedFile.exists()) {
						// A missing file publishes the error text as progress, so it goes down the
						// same handleNmeaSentence path as a sentence line, and reading then stops.
						publishProgress(context
								.getString(R.string.picked_nmea_not_exists));
						stopReading();
					} else {
						buff = new BufferedReader(new FileReader(pickedFile));
						// Loops until stopped or cancelled; at end of file (readLine returns null)
						// or when the reader reports not ready, the file is reopened, so the log
						// plays back endlessly from the start.
						while (mockReadingMode && !isCancelled()) {
							if (buff.ready()) {
								String line = buff.readLine();
								if (line == null) {
									buff.close();
									buff = new BufferedReader(new FileReader(
											pickedFile));
									continue;
								} else if (line.startsWith("$GPGGA")
										|| line.startsWith("$GPVTG")
										|| line.startsWith("$GPGSV")
										|| line.startsWith("$GLGSV")
										|| line.startsWith("$GPGSA")) {
									// Only GGA, VTG, GSV and GSA sentences pass the check above;
									// every other line is dropped without the sleep.
									publishProgress(line);
									Thread.sleep(readFrequencyDefault);
								}
							} else {
								buff.close();
								buff = new BufferedReader(new FileReader(
										pickedFile));
							}
						}
					}
				}
			} catch (IOException e) {
				Log.e(TAG, e.toString());
				e.printStackTrace();
			} catch (InterruptedException e) {
				// Interruption is the expected way cancel(true) ends the sleep, so it is only
				// logged as a warning.
				Log.w(TAG, e.toString());
			} finally {
				if (buff != null)
					try {
						buff.close();
					} catch (IOException e) {
						Log.e(TAG, e.toString());
						e.printStackTrace();
					}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... v) {
            handleNmeaSentence(v[0]);
			super.onProgressUpdate(v);
		}

		@Override
		protected void onPostExecute(String result) {
			// A task that ended on its own, after a missing file or an I/O error, resets the
			// reader state here; after an outside cancel, stopReading has already done so.
			if (!isCancelled()) {
				//only when not cancelled from outside
				stopReading();
			}
			super.onPostExecute(result);
		}

	}

	@Override
	public ConfigType getConfigType() {
		return ConfigType.CONFIG_DIALOG;
	}

	@Override
	public boolean hasBaseSatellites() {
		return false;
	}

	@Override
	public DialogFragment getConfigDialog(Context context,
			GpsComponentConfigDialogFeedback dismissFeedback) {
		GpsComponentConfigDialogMock dialogConf = new GpsComponentConfigDialogMock();
		dialogConf.setGpsComponentConfigDialogFeedback(dismissFeedback);
		return dialogConf;
	}

	@Override
	public Intent getConfigActivityIntent(Context context) {
		return null;
	}

	@Override
	public boolean isConfigured() {
		// Configured means a non-empty log path is stored; whether the file exists is checked only
		// when reading starts.
		return !StringUtils.isNullOrEmpty(GpsProperties.getInstance().getPreference("mockNmeaLogPath"));
	}

	@Override
	public GpsComponentState getState() {
		return state;
	}

	@Override
	public int getNameResId() {
		return R.string.mockGPS;
	}

	private void handleNmeaSentence(String value) {
		parseNmeaSentence(value);
	}

    /**
     * Stores the context used for error strings and initialises the NMEA parser; call this before
     * startReading.
     */
    @Override
    public void setAppContext(Context appContext) {
        context = appContext;
        initNmeaParser(appContext);
    }
}
