/*
 * Checks the three screens alone, with no export running. Each test sets AppFlags by hand and
 * moves the progress screen's 500 ms poll forward by advancing Robolectric's paused main looper.
 * setUp puts the flags back to a conversion in progress with no cancel, so static values left by
 * one test do not reach the next.
 */
package com.Zaldefen.Video.To.MP3.Downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.Zaldefen.Video.To.MP3.Downloader.mycreations.ActivityMyCreations;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Serves as external storage for the My Creations test and is emptied after each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	ShadowApplication app;

	@Before
	public void setUp() {
		app = shadowOf(RuntimeEnvironment.getApplication());
		AppFlags.isVideoConversionProgress = true;
		AppFlags.isVideoDeleteConversionProgress = false;
	}

	@Test
	public void launcherNeedsVideoAndEndThenStartsTheServiceAndProgress() {
		Activity launcher = Robolectric.buildActivity(ActivityMainLauncher.class).setup().get();
		((EditText)launcher.findViewById(R.id.etEnd)).setText("3000");
		launcher.findViewById(R.id.btnExport).performClick();
		assertEquals(launcher.getString(R.string.msg_video_range), ShadowToast.getTextOfLatestToast());
		assertNull(app.getNextStartedService());

		((EditText)launcher.findViewById(R.id.etVideo)).setText("/sdcard/in.mp4");
		((EditText)launcher.findViewById(R.id.etSpeed)).setText("-2");
		((EditText)launcher.findViewById(R.id.etStart)).setText("1000");
		// The end "3000" typed earlier is still in its field, so this click sends the video,
		// speed, start and end.
		launcher.findViewById(R.id.btnExport).performClick();
		Intent service = app.getNextStartedService();
		assertEquals(ServiceVideoProcessingNew.class.getName(), service.getComponent().getClassName());
		assertEquals("/sdcard/in.mp4", service.getStringExtra("videoUri"));
		assertEquals(-2.0, service.getDoubleExtra("speedValue", 0), 0);
		assertEquals(1000, service.getLongExtra("min", 0));
		assertEquals(3000, service.getLongExtra("max", 0));
		// Empty audio and music position fields must leave those extras out rather than send them
		// empty.
		assertFalse(service.hasExtra("audioUri") || service.hasExtra("musicPosition"));
		assertEquals(ActivityProgressShow.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void progressScreenShowsTheProgressValue() {
		AppFlags.progressVal = 42;
		// progressVal is set before setup, so the first refresh already shows 42%. One 500 ms tick
		// later, the next refresh shows 57%.
		Activity progress = Robolectric.buildActivity(ActivityProgressShow.class).setup().get();
		TextView percent = progress.findViewById(R.id.tvProgress);
		assertEquals("42%", percent.getText().toString());
		AppFlags.progressVal = 57;
		shadowOf(progress.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("57%", percent.getText().toString());
	}

	@Test
	public void cancelFlagsTheExportAndStopsTheService() {
		// The service is only created and never given a start command, yet the click must still
		// leave it stopped by itself.
		ServiceVideoProcessingNew service = Robolectric.buildService(ServiceVideoProcessingNew.class).create().get();
		Activity progress = Robolectric.buildActivity(ActivityProgressShow.class).setup().get();
		progress.findViewById(R.id.btnCancel).performClick();
		assertTrue(AppFlags.isVideoDeleteConversionProgress);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(progress.isFinishing());
	}

	@Test
	public void progressScreenOpensMyCreationsWhenTheExportIsOver() {
		Activity progress = Robolectric.buildActivity(ActivityProgressShow.class).setup().get();
		// While the flag stays true, nothing is started. One 500 ms tick after it falls, My
		// Creations opens and the screen finishes.
		assertNull(app.getNextStartedActivity());
		AppFlags.isVideoConversionProgress = false;
		shadowOf(progress.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(ActivityMyCreations.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
		assertTrue(progress.isFinishing());
	}

	@Test
	public void myCreationsListsTheExportedVideos() throws Exception {
		File storage = tmp.getRoot();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		// NormalMotion is not created, so that folder lists nothing. The expected order follows
		// the folder order, with SlowMotion first.
		for(String video : new String[]{"SlowMotion/CE_Video_1.mp4", "FastMotion/CE_Video_2.mp4"}){
			new File(storage, "CE_SlowFastMotion/" + video).getParentFile().mkdirs();
			new File(storage, "CE_SlowFastMotion/" + video).createNewFile();
		}
		ListAdapter list = Robolectric.buildActivity(ActivityMyCreations.class).setup().get().getListAdapter();
		assertEquals(2, list.getCount());
		assertEquals("SlowMotion/CE_Video_1.mp4", list.getItem(0));
		assertEquals("FastMotion/CE_Video_2.mp4", list.getItem(1));
	}
}
