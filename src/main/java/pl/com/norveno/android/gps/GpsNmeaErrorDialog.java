/*
 * Shows a dialog that reports a GPS NMEA error, can list the lines of an NMEA log file kept in the
 * app's external files directory, and offers to send that file by email. onCreateDialog builds the
 * view and fills the list through FileReaderAdapter only when the log is a regular file. It wires
 * an expand link that reveals the list, and ties the positive button to sendLog. getNmeaLogFile is
 * the one place the log path is built, so the adapter, sendLog and getReportContent all read the
 * same file. The adapter reads the whole file once, when it is created.
 */
package pl.com.norveno.android.gps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;

public class GpsNmeaErrorDialog extends DialogFragment {
	@SuppressWarnings("unused")
	public static final String TAG = GpsNmeaErrorDialog.class.getSimpleName();
	
	private ListView crashReportList;
	private TextView expandCrashReport;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.crash_report_dialog, null);
		// The error text is a format template whose single argument is the internal GPS API name;
		// a fixed English locale makes formatting independent of the device language.
		String msg = String.format(Locale.ENGLISH, getString(R.string.gps_nmea_error_msg),
				getString(R.string.internalGPSapi));

		TextView tv = (TextView) view.findViewById(R.id.crash_report_description);
		tv.setText(msg);
		crashReportList = (ListView) view.findViewById(R.id.crash_report_ListView);

		File nmeaFileLog = getNmeaLogFile();
		// Only a regular file gets an adapter; otherwise the fragment asks to be dismissed, yet
		// the dialog below is still built and returned.
		if (nmeaFileLog.isFile() && nmeaFileLog.exists()) {
			crashReportList.setAdapter(new FileReaderAdapter(inflater));
		} else {
			dismiss();
		}
		
		expandCrashReport = (TextView) view.findViewById(R.id.crash_report_expand);
		
		// The link works one way: tapping it shows the list only while the list is GONE, then
		// hides the link, and no code here hides the list again.
		expandCrashReport.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (crashReportList.getVisibility() == View.GONE) {
					crashReportList.setVisibility(View.VISIBLE);
					expandCrashReport.setVisibility(View.GONE);
				}					
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);

		builder.setPositiveButton(R.string.crash_report_dialog_send, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				sendLog();
			}
		});
		// A null listener means the negative button just closes the dialog without sending
		// anything.
		builder.setNegativeButton(R.string.crash_report_dialog_dontsend, null);
		final AlertDialog crashDialog = builder.create();
		crashDialog.setCanceledOnTouchOutside(true);
		return crashDialog;
	}
	
	/**
	 * Builds a plain-text ACTION_SEND with the report address from resources, a subject from
	 * getMailSubject and the log attached as a file Uri, then lets the user pick the sending app
	 * through a chooser.
	 */
	private void sendLog() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.report_email_address) });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getMailSubject());

		Uri uri = Uri.fromFile(getNmeaLogFile());
		emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
		getActivity().startActivity(Intent.createChooser(emailIntent, getString(R.string.crash_report_dialog_chooser_mail_title)));
	}

	/**
	 * Prefixes the app label when it can be read, for example label "Survey" gives "Survey : NMEA
	 * log"; a failed package lookup or an empty label gives just "NMEA log".
	 */
	private String getMailSubject() {
		PackageManager pm = getActivity().getPackageManager();
		String appName = null;
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(getActivity().getPackageName(), 0);
			appName = (String) (ai != null ? pm.getApplicationLabel(ai) : "");
		} catch (PackageManager.NameNotFoundException e) {
		}

		if(StringUtils.isNullOrEmpty(appName)) {
			appName = "NMEA log";
		}else {
			appName = appName + " : NMEA log";
		}
		return appName;
	}

	/**
	 * The log sits at the root of the app-specific external files directory (null type) under a
	 * fixed file name.
	 */
	private File getNmeaLogFile() {
		return new File(getActivity().getExternalFilesDir(null), "nmea_log.txt");		
	}

	/**
	 * Returns null when the log is not a regular file; otherwise returns each line followed by
	 * '\n', so the original line endings are replaced. After a read error it returns whatever was
	 * read before the failure.
	 */
	private String getReportContent() {
		String report = null;
		File nmeaFileLog = getNmeaLogFile();

		if (nmeaFileLog.isFile() && nmeaFileLog.exists()) {
			StringBuilder sb = new StringBuilder();

			BufferedReader br = null;
			FileReader fr = null;

			try {
				fr = new FileReader(nmeaFileLog);
				br = new BufferedReader(fr);

				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
					sb.append('\n');
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null)
						br.close();

					if (fr != null)
						fr.close();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			report = sb.toString();
		}
		
		return report;
	}
	
	/**
	 * Backs the list with one row per log line, using a snapshot taken at construction, so lines
	 * appended to the file later do not appear.
	 */
	private class FileReaderAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<String> lines;
		
		public FileReaderAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
			this.lines = loadLines();
		}
		
		/**
		 * Returns null when the log is not a regular file; getCount depends on the adapter being
		 * created only after the same check in onCreateDialog.
		 */
		private List<String> loadLines() {
			List<String> lines = null;
			
			File nmeaFileLog = getNmeaLogFile();

			if (nmeaFileLog.isFile() && nmeaFileLog.exists()) {
				lines = new ArrayList<String>();
				
				BufferedReader br = null;
				FileReader fr = null;

				try {
					fr = new FileReader(nmeaFileLog);
					br = new BufferedReader(fr);

					String line;
					while ((line = br.readLine()) != null) {
						lines.add(line);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (br != null)
							br.close();

						if (fr != null)
							fr.close();

					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return lines;
		}

		@Override
		public int getCount() {
			return lines.size();
		}

		@Override
		public Object getItem(int position) {			
			return lines.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids cannot tell rows apart.
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String line = (String) getItem(position);
			ViewHolder viewHolder;
			
			// A recycled row reuses the TextView cached in its tag, so only newly inflated rows
			// pay for findViewById.
			if (convertView == null) {  
	            convertView = inflater.inflate(R.layout.crash_report_line_row, null);
	            viewHolder = new ViewHolder();          
	            viewHolder.tv = (TextView) convertView.findViewById(R.id.crash_report_line_row_text);
	            
	            convertView.setTag(viewHolder);
	        } else {
	              viewHolder = (ViewHolder) convertView.getTag();
	        }
			viewHolder.tv.setText(line);
			return convertView;
		}
	    
	}
	/**
	 * Caches a row's TextView in the view tag for reuse by getView.
	 */
	private class ViewHolder {
		public TextView tv;
	}
}
