/*
 * Writes a one-line crash log into the current project's logs folder, then opens the main screen
 * and waits for the crash report dialog to be added and shown. Pressing its positive button starts
 * activities. Among these the test looks for a chooser, and checks that the send intent wrapped in
 * it is addressed to the report address and carries the log file as its stream.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * A crash log left in the project offers itself for mailing when the main screen opens; "send"
 * hands the log to a mail app addressed to the report address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class CrashReportDialogTest {

	@Test
	public void crashLogOfferedForMailing() throws Exception {
		AppProperties props = AppProperties.getInstance();
		// The log goes under the projects path, in the current project's folder, and is written
		// before the main screen opens, since the dialog is looked for at opening.
		File logs = new File(new File(props.getProjectsPath(), props.getCurrentProjectName()), "logs");
		logs.mkdirs();
		File log = new File(logs, "crash-1.mlasLog");
		// Only the file name is asserted on, not this content.
		try (FileWriter w = new FileWriter(log)) {
			w.write("java.lang.IllegalStateException: test\n");
		}

		MainScreen main = MainScreen.open();
		main.waitFor(() -> main.activity.getFragmentManager().findFragmentByTag(CrashReportDialog.TAG) != null);
		CrashReportDialog dialog = (CrashReportDialog) main.activity.getFragmentManager().findFragmentByTag(CrashReportDialog.TAG);
		// The fragment can be found by tag before it has created its dialog, so the test waits for
		// the dialog too.
		main.waitFor(() -> dialog.getDialog() != null);
		((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		main.waitFor(() -> true);

		// Other activities may have been started first; the loop discards them until a chooser
		// turns up or the queue runs out, giving null.
		Intent chooser = shadowOf(main.activity).getNextStartedActivity();
		while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
			chooser = shadowOf(main.activity).getNextStartedActivity();
		}
		assertNotNull("no mail chooser", chooser);
		// The chooser wraps the actual mail intent in its EXTRA_INTENT extra.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(main.activity.getString(R.string.report_email_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The path is passed as the failure message so a wrong attachment shows what was sent.
		assertTrue(stream.getPath(), stream.getPath().endsWith("crash-1.mlasLog"));
	}
}
