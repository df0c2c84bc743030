/*
 * Polls the static AppFlags on the main thread every 500 ms and copies progressVal into a bar and
 * a percent label. When isVideoConversionProgress turns false, it opens ActivityMyCreations and
 * finishes. The poll runs only while the screen is resumed.
 */
package com.Zaldefen.Video.To.MP3.Downloader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Zaldefen.Video.To.MP3.Downloader.mycreations.ActivityMyCreations;

/**
 * Shows AppFlags.progressVal while an export runs, cancels it on request,
 * and opens My Creations once the export is over.
 */
public class ActivityProgressShow extends Activity {

	private final Handler handler = new Handler();

	private final Runnable refresh = new Runnable() {
		public void run() {
			((ProgressBar)findViewById(R.id.progressBar)).setProgress(AppFlags.progressVal);
			((TextView)findViewById(R.id.tvProgress)).setText(getString(R.string.progress_percent, AppFlags.progressVal));

			// The runnable posts itself again, so the single post in onResume keeps a 500 ms chain
			// going until the flag falls.
			if(AppFlags.isVideoConversionProgress){
				handler.postDelayed(this, 500);
			}else{
				startActivity(new Intent(ActivityProgressShow.this, ActivityMyCreations.class));
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_progress_show);

		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel raises the flag, calls serviceClose and then finishes without opening My
				// Creations.
				AppFlags.isVideoDeleteConversionProgress = true;
				ServiceVideoProcessingNew.serviceClose();
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.post(refresh);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(refresh);
	}
}
