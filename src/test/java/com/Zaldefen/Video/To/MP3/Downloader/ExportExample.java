/*
 * Runs one export from end to end on real threads. The service Intent that the launcher recorded
 * is started by hand. The progress screen's paused main looper is advanced in 100 ms steps while
 * this thread also sleeps, so the service's own work moves on in real time. Nothing is asserted,
 * and the results go only to standard output.
 */
package com.Zaldefen.Video.To.MP3.Downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.Zaldefen.Video.To.MP3.Downloader.mycreations.ActivityMyCreations;

import java.io.File;
import java.time.Duration;

import mediastore.MediaStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start under Robolectric, its host (the README's start command):
 * types -Dvideo, -Dend, -Dspeed, -Dstart, -Daudio, -DmusicPosition and
 * -Dsound into the launcher and presses Export, runs the service and the
 * screens that the app asks for, presses Cancel once the progress screen
 * shows -Dcancel percent, and prints what each screen shows. The device's
 * storage is -Dstorage, by default target/storage.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportExample {

	@Test
	public void start() throws Exception {
		// The path is made absolute, so the default relative path lands under the working
		// directory.
		ShadowEnvironment.setExternalStorageDirectory(new File(System.getProperty("storage", "target/storage")).getAbsoluteFile().toPath());
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

		Activity launcher = Robolectric.buildActivity(ActivityMainLauncher.class).setup().get();
		String[] values = {"video", "end", "speed", "start", "audio", "musicPosition"};
		int[] fields = {R.id.etVideo, R.id.etEnd, R.id.etSpeed, R.id.etStart, R.id.etAudio, R.id.etMusicPosition};
		// values and fields pair by index. An absent property gives an empty field, which the
		// launcher leaves out, or, for video and end, refuses with a toast.
		for(int i = 0; i < fields.length; i++)
			((EditText)launcher.findViewById(fields[i])).setText(System.getProperty(values[i], ""));
		((CheckBox)launcher.findViewById(R.id.cbOrignalSound)).setChecked(Boolean.parseBoolean(System.getProperty("sound", "true")));
		launcher.findViewById(R.id.btnExport).performClick();

		// Robolectric records startService instead of running it, so null here means the launcher
		// refused the input.
		Intent intent = app.getNextStartedService();
		if(intent == null){
			System.out.println("Launcher: " + ShadowToast.getTextOfLatestToast());
			return;
		}
		// startCommand(0, 1) passes flags 0 and start id 1, as a first plain start would.
		ServiceVideoProcessingNew service = Robolectric.buildService(ServiceVideoProcessingNew.class, intent).create().startCommand(0, 1).get();
		Activity progress = Robolectric.buildActivity(ActivityProgressShow.class, app.getNextStartedActivity()).setup().get();

		int cancel = Integer.getInteger("cancel", -1);
		String shown = "";
		boolean cancelled = false;
		// The screen's 500 ms refresh runs on every fifth pass. The loop ends when that refresh
		// finishes the screen or when Cancel does.
		while(!progress.isFinishing()){
			String text = ((TextView)progress.findViewById(R.id.tvProgress)).getText().toString();
			if(!text.equals(shown))
				System.out.println("Progress: " + (shown = text));
			// "37%" becomes 37. With the default of -1, no cancel is pressed.
			if(cancel >= 0 && Integer.parseInt(text.replace("%", "")) >= cancel){
				System.out.println("Cancel pressed");
				progress.findViewById(R.id.btnCancel).performClick();
				cancelled = true;
			}
			Thread.sleep(100);
			shadowOf(progress.getMainLooper()).idleFor(Duration.ofMillis(100));
		}

		// The host keeps running until the service has written or deleted its file.
		while(cancelled ? AppFlags.isVideoDeleteConversionProgress : !shadowOf(service).isStoppedBySelf())
			Thread.sleep(100);

		// After a finished export, the progress screen has queued My Creations. Cancel only
		// finishes the screen, so in that case this is null.
		Intent next = app.getNextStartedActivity();
		if(next != null){
			ListAdapter list = Robolectric.buildActivity(ActivityMyCreations.class, next).setup().get().getListAdapter();
			System.out.println("My Creations:");
			for(int i = 0; i < list.getCount(); i++)
				System.out.println("  " + list.getItem(i));
		}
	}
}
