/*
 * Runs ServiceVideoProcessingNew on clips written with JavaCV's FFmpegFrameRecorder and decodes
 * its output with FFmpegFrameGrabber. export sends the same extras the launcher does, waits for
 * the service to stop itself, logs each new AppFlags.progressVal and can raise the cancel flag.
 * probe reduces a file to seven numbers that the tests compare.
 */
package com.Zaldefen.Video.To.MP3.Downloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mediastore.MediaStoreStandIn;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class ServiceVideoProcessingNewTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	ServiceVideoProcessingNew service;
	/**
	 * Holds each distinct progressVal in order and keeps them across the exports of one test. The
	 * cancel test clears it for each round.
	 */
	List<Integer> progress = new ArrayList<Integer>();

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(tmp.newFolder("storage").toPath());
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		AppFlags.progressVal = 0;
	}

	/** A clip whose left half is white, with a tone on each channel; width 0 makes an audio file. */
	String clip(int w, int h, double seconds, int channels) throws Exception {
		String path = tmp.newFile("in" + System.nanoTime() + ".mp4").getPath();
		FFmpegFrameRecorder r = new FFmpegFrameRecorder(path, w, h, channels);
		r.setFormat("mp4");
		r.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
		r.setFrameRate(30);
		r.setSampleRate(44100);
		r.start();
		// The frame is at least 1x1, so an audio-only clip still builds a frame, which is never
		// recorded.
		Frame frame = new Frame(Math.max(w, 1), Math.max(h, 1), Frame.DEPTH_UBYTE, 3);
		ByteBuffer pixels = (ByteBuffer)frame.image[0];
		// x counts bytes, three per pixel, and rows step by imageStride. For width 160, the first
		// 240 bytes (80 pixels) are 255.
		for(int y = 0; y < h; y++)
			for(int x = 0; x < w * 3; x++)
				pixels.put(y * frame.imageStride + x, (byte)(x < w * 3 / 2 ? 255 : 0));
		// There are 30 steps a second, each with one frame and 1470 samples per channel (44100 /
		// 30), so sound and picture stay the same length. A 2 s clip makes 60 steps.
		for(int i = 0; i < seconds * 30; i++){
			if(w > 0)
				r.record(frame);
			ShortBuffer tone = ShortBuffer.allocate(1470 * channels);
			for(int s = 0; s < tone.capacity(); s++)
				tone.put(s, (short)(8000 * Math.sin(s / channels * 0.06)));
			if(channels > 0)
				r.recordSamples(44100, channels, tone);
		}
		r.stop();
		r.release();
		return path;
	}

	/** Runs the service as Android does and returns its output; cancels once progress reaches cancelAt. */
	String export(String video, double speed, long min, long max, boolean sound, String audio, int cancelAt) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceVideoProcessingNew.class)
				.putExtra("videoUri", video).putExtra("speedValue", speed).putExtra("min", min).putExtra("max", max)
				.putExtra("isOrignalSound", sound).putExtra("audioUri", audio).putExtra("musicPosition", 300);
		service = Robolectric.buildService(ServiceVideoProcessingNew.class, intent).create().startCommand(0, 1).get();
		long deadline = System.currentTimeMillis() + 90000;
		while(!shadowOf(service).isStoppedBySelf()){
			assertTrue("The export does not end", System.currentTimeMillis() < deadline);
			if(progress.isEmpty() || progress.get(progress.size() - 1) != AppFlags.progressVal)
				progress.add(AppFlags.progressVal);
			if(cancelAt >= 0 && AppFlags.progressVal >= cancelAt)
				AppFlags.isVideoDeleteConversionProgress = true;
			Thread.sleep(5);
		}
		// Returns AppFlags.strOutputPath even after a cancel or a failure, so the tests can check
		// that no file is left there.
		return AppFlags.strOutputPath;
	}

	/** Video end and audio end in ms, frame width, height, audio channels, and the middle column's top and bottom brightness. */
	static long[] probe(String path) throws Exception {
		FFmpegFrameGrabber g = new FFmpegFrameGrabber(path);
		g.start();
		long[] p = {0, 0, g.getImageWidth(), g.getImageHeight(), g.getAudioChannels(), 0, 0};
		for(Frame f; (f = g.grabFrame()) != null; ){
			if(f.image != null){
				// Timestamps are in microseconds, so dividing by 1000 gives ms. Each frame
				// overwrites the slots, leaving the last frame's values.
				p[0] = f.timestamp / 1000;
				ByteBuffer b = (ByteBuffer)f.image[0];
				// For a 720x960 frame, this reads the first byte of pixel 360 on rows 240 and 720.
				// & 0xff turns the signed byte into a value from 0 to 255.
				p[5] = b.get(f.imageStride * f.imageHeight / 4 + f.imageWidth / 2 * 3) & 0xff;
				p[6] = b.get(f.imageStride * f.imageHeight * 3 / 4 + f.imageWidth / 2 * 3) & 0xff;
			}else if(f.samples != null)
				p[1] = f.timestamp / 1000;
		}
		g.stop();
		g.release();
		return p;
	}

	@Test
	public void exportsTheRangeAtItsSpeedIntoItsFolder() throws Exception {
		String video = clip(160, 120, 2, 1);
		// A decimal comma must not turn the speed 0.5 into 0.
		Locale.setDefault(Locale.GERMANY);
		// The range 500 to 1500 is 1000 ms long. Speed 2 halves it to 500, while -2 and 0.5 both
		// double it to 2000 and go to SlowMotion. The last frame must land within 150 ms of that.
		Object[][] cases = {{2.0, "FastMotion", 500L}, {-2.0, "SlowMotion", 2000L}, {1.0, "NormalMotion", 1000L}, {0.5, "SlowMotion", 2000L}};
		for(Object[] c : cases){
			String out = export(video, (Double)c[0], 500, 1500, true, null, -1);
			assertTrue(out, out.contains("/CE_SlowFastMotion/" + c[1] + "/CE_Video_"));
			long[] p = probe(out);
			assertEquals((Long)c[2], p[0], 150);
			assertArrayEquals(new long[]{160, 120, 1}, new long[]{p[2], p[3], p[4]});
			assertTrue(p[1] > 0);
		}
	}

	@Test
	public void chosenAudioFromMusicPositionIsRepeatedOverTheVideo() throws Exception {
		// Speed -2 over 0 to 1500 gives about 3000 ms. The video is silent, so the two channels
		// come from the 1 s audio, which must repeat to end within 100 ms of the last frame.
		String out = export(clip(160, 120, 2, 0), -2, 0, 1500, false, clip(0, 0, 1, 2), -1);
		long[] p = probe(out);
		assertEquals(2, p[4]);
		assertTrue(p[0] + " " + p[1], p[1] >= p[0] - 100 && p[0] > 2500);
		// An audio that ends before musicPosition adds nothing, and the export still ends.
		assertTrue(probe(export(clip(160, 120, 1, 0), 1, 0, 1000, false, clip(0, 0, 0.2, 1), -1))[0] > 800);
	}

	@Test
	public void noAudioAndNoOwnSoundWritesNoAudioStream() throws Exception {
		long[] p = probe(export(clip(160, 120, 1, 1), 1, 0, 1000, false, null, -1));
		assertEquals(0, p[4]);
		assertTrue(p[0] > 800);
	}

	@Test
	public void scalesTo720AndTurnsRotatedFramesUpright() throws Exception {
		// Rotation 90 turns 1440x1080 into 1080x1440, and scaling to width 720 then gives a height
		// of 960. The white left half must now sit at the top.
		String video = clip(1440, 1080, 0.5, 0);
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
		long[] p = probe(export(video, 1, 0, 400, false, null, -1));
		assertEquals(720, p[2]);
		assertEquals(960, p[3]);
		assertTrue(p[5] + " " + p[6], p[5] > 200 && p[6] < 50);
	}

	@Test
	public void progressClimbsDuringAnExport() throws Exception {
		export(clip(160, 120, 1, 0), 1, 0, 1000, false, null, -1);
		// Expects more than three distinct values, each above the last, ending at 90 or more.
		assertTrue(progress.toString(), progress.size() > 3 && progress.get(progress.size() - 1) >= 90);
		for(int i = 1; i < progress.size(); i++)
			assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
	}

	@Test
	public void cancelStopsEarlyAndDeletesThePartialFile() throws Exception {
		for(String audio : new String[]{null, clip(0, 0, 1, 2)}){
			progress.clear();
			// Speed -2 over 3 s gives a long export, and the clip's own sound is used only in the
			// round with no audio. Progress 10 raises the flag. The file must then be gone, the
			// flag cleared, and progress must stop below 50.
			String out = export(clip(160, 120, 3, 1), -2, 0, 3000, audio == null, audio, 10);
			assertFalse(new File(out).exists());
			assertFalse(AppFlags.isVideoDeleteConversionProgress);
			assertTrue(progress.toString(), progress.get(progress.size() - 1) < 50);
		}
	}

	@Test
	public void unreadableInputEndsTheExportWithoutAFile() throws Exception {
		String video = clip(160, 120, 1, 0), missing = tmp.getRoot() + "/missing.mp4";
		// The cases are a missing video, an audio-only file used as the video, and a missing
		// audio. Each export must still end, with no file at the returned path.
		String[][] cases = {{missing, null}, {clip(0, 0, 1, 1), null}, {video, missing}};
		for(String[] c : cases)
			assertFalse(c[0], new File(export(c[0], 1, 0, 1000, false, c[1], -1)).exists());
	}

	@Test
	public void notifiesWhileExportingAndScansTheOutput() throws Exception {
		String out = export(clip(160, 120, 1, 0), 1, 0, 500, false, null, -1);
		// The foreground notification must carry this text and open ActivityProgressShow, and the
		// finished file must be passed to the media scanner.
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals("Exporting Video...", shadowOf(n).getContentText());
		assertEquals(ActivityProgressShow.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(out));
	}
}
