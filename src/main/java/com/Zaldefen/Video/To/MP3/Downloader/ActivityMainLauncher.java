/*
 * Reads the export form, requires a video path and a range end, and packs the fields into an
 * Intent for ServiceVideoProcessingNew before opening ActivityProgressShow. The service and the
 * screens meet only through these extras and the static AppFlags, so the flags are set before
 * either one is started.
 */
package com.Zaldefen.Video.To.MP3.Downloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

/**
 * The app's start: takes the video, its range, the speed and the sound from
 * the user and starts ServiceVideoProcessingNew with them. An empty number
 * other than the range's end is left out, so the service's default is used.
 */
public class ActivityMainLauncher extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_launcher);

		findViewById(R.id.btnExport).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exportVideo();
			}
		});
	}

	/**
	 * Trims the text, so a field that holds only spaces counts as empty and is left out below.
	 */
	private String text(int id){
		return ((EditText)findViewById(id)).getText().toString().trim();
	}

	private void exportVideo(){
		String video = text(R.id.etVideo), end = text(R.id.etEnd);

		// Only these two fields are required. With end "3000" and no video, the toast shows and no
		// service starts.
		if(video.isEmpty() || end.isEmpty()){
			Toast.makeText(this, R.string.msg_video_range, Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent(this, ServiceVideoProcessingNew.class);
		intent.putExtra("videoUri", video);
		intent.putExtra("max", Long.parseLong(end));
		intent.putExtra("isOrignalSound", ((CheckBox)findViewById(R.id.cbOrignalSound)).isChecked());

		if(!text(R.id.etStart).isEmpty())
			intent.putExtra("min", Long.parseLong(text(R.id.etStart)));
		if(!text(R.id.etSpeed).isEmpty())
			intent.putExtra("speedValue", Double.parseDouble(text(R.id.etSpeed)));
		if(!text(R.id.etAudio).isEmpty())
			intent.putExtra("audioUri", text(R.id.etAudio));
		if(!text(R.id.etMusicPosition).isEmpty())
			intent.putExtra("musicPosition", Integer.parseInt(text(R.id.etMusicPosition)));

		// The progress screen reads these until the service takes them over.
		AppFlags.isVideoConversionProgress = true;
		AppFlags.isVideoDeleteConversionProgress = false;
		AppFlags.progressVal = 0;

		// The progress screen's first poll already sees isVideoConversionProgress set to true
		// above, so it waits instead of jumping straight to My Creations.
		startService(intent);
		startActivity(new Intent(this, ActivityProgressShow.class));
	}
}
