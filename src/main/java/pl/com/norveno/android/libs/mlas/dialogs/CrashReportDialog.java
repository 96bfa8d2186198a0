/*
 * Lets the user email pending crash logs. On first creation it copies every ".mlasLog" file from
 * the "logs" folder beside the vector database into a cleared "temp" subfolder. It then renames
 * the originals to ".log" so they are not offered again, and keeps the paths of the copies in
 * logsToSend. Those paths are carried across recreation in the saved-instance bundle. The list
 * shows the lines of the first copied file and stays hidden until the expand label is tapped. The
 * positive button hands all copies to a chooser for sending.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class CrashReportDialog extends DialogFragment {

	public static final String TAG = CrashReportDialog.class.getSimpleName();
	
	/**
	 * Bundle key under which onSaveInstanceState stores logsToSend and onCreateDialog reads it
	 * back.
	 */
	private static final String FILES_TO_SEND_KEY = "fileToSend";
	
	private ListView crashReportList;
	private TextView expandCrashReport;
	
	/**
	 * Paths of the copies in the temp folder, not of the originals; sendLog attaches these and
	 * FileReaderAdapter reads the first one.
	 */
	private ArrayList<String> logsToSend;
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Order matters here: getLogFiles matches only ".mlasLog" names, so copying has to happen
		// before setLogsAsOld renames them. The temp copies keep their original names, which is
		// why getLogFilesToSend can still filter on ".mlasLog".
		if(savedInstanceState == null){
			prepareLogsToSend(); //copy log files to temporary directory
			setLogsAsOld();		//change extension from mlasLog to log
			logsToSend = getLogFilesToSend(); //obtain filenames
		} else {
			// On recreation the paths come from the bundle, so files are not copied or renamed a
			// second time.
			logsToSend = savedInstanceState.getStringArrayList(FILES_TO_SEND_KEY);
		}
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.crash_report_dialog, null);
		((TextView)view.findViewById(R.id.crash_report_description)).setText(R.string.crash_report_dialog_text);
		
		crashReportList = (ListView)view.findViewById(R.id.crash_report_ListView);
		// The adapter is built only when there is at least one path, because it reads lines from
		// the first file.
		if(logsToSend != null && logsToSend.size() > 0){
			FileReaderAdapter adapter = new FileReaderAdapter(inflater);
			crashReportList.setAdapter(adapter);
		} else {
			dismiss();
		}

		expandCrashReport = (TextView)view.findViewById(R.id.crash_report_expand);
		expandCrashReport.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Expanding works one way only: the label hides itself once the list is visible,
				// and nothing collapses the list again.
				if(crashReportList.getVisibility() == View.GONE){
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
		// Declining only closes the dialog, but the originals are already renamed to ".log" by
		// then, so getLogFiles will not pick them up next time.
		builder.setNegativeButton(R.string.crash_report_dialog_dontsend, null);
		AlertDialog crashDialog = builder.create();
		crashDialog.setCanceledOnTouchOutside(true);
		return crashDialog;
	}

	@Override
	public void onSaveInstanceState(Bundle arg0) {
		arg0.putStringArrayList(FILES_TO_SEND_KEY, logsToSend);
		super.onSaveInstanceState(arg0);
	}
	
	/**
	 * Picks the intent by count: two or more paths use ACTION_SEND_MULTIPLE with a Uri list, one
	 * path uses ACTION_SEND with a single stream, and zero paths send nothing. The subject is the
	 * first file's name, e.g. paths ".../temp/a.mlasLog" and ".../temp/b.mlasLog" give a
	 * multi-send with subject "a.mlasLog".
	 */
	private void sendLog(){
		if(logsToSend.size() > 1){
			Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE); 
			emailIntent.setType("text/plain");  
	    	emailIntent.putExtra(Intent.EXTRA_EMAIL,
	    			new String[] { getString(R.string.report_email_address) });  
	    	
	    	emailIntent.putExtra(Intent.EXTRA_SUBJECT, new File(logsToSend.get(0)).getName());
	    	ArrayList<Uri> uris = new ArrayList<Uri>();
	    	for(String file: logsToSend){
	    		Uri u = Uri.fromFile(new File(file));
	    		uris.add(u);
	    	}
	    	
	    	emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
	    	
	    	getActivity().startActivity(Intent.createChooser(emailIntent,
	    			getString(R.string.crash_report_dialog_chooser_title)));
		} else if(logsToSend.size() == 1){
			Intent emailIntent = new Intent(Intent.ACTION_SEND); 
			emailIntent.setType("text/plain");  
	    	emailIntent.putExtra(Intent.EXTRA_EMAIL,
	    			new String[] { getString(R.string.report_email_address) });  
	    	
	    	emailIntent.putExtra(Intent.EXTRA_SUBJECT, new File(logsToSend.get(0)).getName());
	    	
	    	Uri uri = Uri.fromFile(new File(logsToSend.get(0)));
	    	emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
	    	
	    	getActivity().startActivity(Intent.createChooser(emailIntent,
	    			getString(R.string.crash_report_dialog_chooser_title)));
		}
	}
	
	private void prepareLogsToSend(){
		// The logs folder sits in the parent directory of the vector database path, e.g.
		// "/x/db/vector.db" gives "/x/db/logs", with copies going to "/x/db/logs/temp".
		File logsToSendDir = new File(new File(AppProperties.getInstance().getVectorDbPath()).getParent(), "logs");
		
		File logsToSendDir1 = new File(logsToSendDir, "temp");
		
		logsToSendDir1.mkdirs();

		// Clears copies left by an earlier run so that only this round's logs end up in the temp
		// folder.
		for(File oldLogs: logsToSendDir1.listFiles()){
				oldLogs.delete();
		}
		
		File[] logsToSend = getLogFiles();
		
		for(File fileToSend: logsToSend){
			InputStream in = null;
		    OutputStream out = null;
			try {
				in = new FileInputStream(fileToSend);
				out = new FileOutputStream(new File(logsToSendDir1, fileToSend.getName()));
				
				// Copies in 1 KB chunks until read reports end of stream.
				byte[] buf = new byte[1024];
		    	int len;
		    	while ((len = in.read(buf)) > 0) {
		    		out.write(buf, 0, len);
		    	}
		    	
		        in.close();
		        out.close();
			} catch (FileNotFoundException e) {				
				e.printStackTrace();
			} catch (IOException e) {				
				e.printStackTrace();
			} finally {
				// Closing again in finally releases the streams when an exception skipped the
				// closes above; failures are only printed, so the loop moves on to the next file.
				try {
					if(in != null)
						in.close();
					if(out != null)
						out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	      
		}
	}
	
	private void setLogsAsOld(){
		File[] logFiles = getLogFiles();
		if(logFiles != null && logFiles.length > 0){
			for(File logFile: logFiles){
				// String.replace swaps every occurrence in the whole path, e.g.
				// "/x/db/logs/crash1.mlasLog" becomes "/x/db/logs/crash1.log".
				File newFileName = new File(logFile.getPath().replace(".mlasLog", ".log"));
				logFile.renameTo(newFileName);
			}
		}
	}
	
	/**
	 * File.listFiles returns null when the folder does not exist, which is why setLogsAsOld checks
	 * for null.
	 */
	private File[] getLogFiles() {
		final File logDir = new File(new File(AppProperties.getInstance().getVectorDbPath()).getParent(), "logs");

		return logDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".mlasLog");
			}
		});
	}	
	
	/**
	 * Lists the copies made by prepareLogsToSend; these are the files the dialog displays and
	 * sends.
	 */
	private ArrayList<String> getLogFilesToSend() {
		final File logsToSendDir = new File(new File(AppProperties.getInstance().getVectorDbPath()).getParent(), "logs");
		final File logsToSendDir1 = new File(logsToSendDir, "temp");

		File[] logFiles = logsToSendDir1.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".mlasLog");
			}
		});
		
		ArrayList<String> files = new ArrayList<String>();
		for(int i = 0; i < logFiles.length; ++i){
			files.add(logFiles[i].getPath());
		}
		
		return files;
	}	
	
	/**
	 * Holds a row's TextView in the view tag so that recycled rows skip findViewById.
	 */
	private class ViewHolder {
		public TextView tv;
	}

	private class FileReaderAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		private List<String> lines;
		
		public FileReaderAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
			this.lines = loadLines();
		}

		/**
		 * Reads the first path line by line. It returns null when there are no paths, and on a
		 * read error it returns the lines read so far.
		 */
		private List<String> loadLines() {
			List<String> report = new ArrayList<String>();
			
			if(logsToSend != null && logsToSend.size() > 0){
				FileReader fr = null;
				BufferedReader br = null;
				try {
					fr = new FileReader(logsToSend.get(0));
					br = new BufferedReader(fr);
					String line;
					while((line = br.readLine())!= null){
						report.add(line);
					}
				
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally{
					try {
						if(br != null)
							br.close();
						if(fr != null)
							fr.close();
					} catch (FileNotFoundException e) {						
						e.printStackTrace();
					} catch (IOException e) {						
						e.printStackTrace();
					}
				}
			} else {
				report = null;
			}
			
			return report;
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
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String line = (String)getItem(position);
			ViewHolder viewHolder;
			// A row layout is inflated only when the list has no recycled view to offer.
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
}
