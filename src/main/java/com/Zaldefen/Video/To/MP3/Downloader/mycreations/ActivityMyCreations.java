/*
 * Lists every file found in the SlowMotion, FastMotion and NormalMotion folders under
 * CE_SlowFastMotion in external storage. Each file is shown as a "folder/name" line, with the
 * folders in that fixed order.
 */
package com.Zaldefen.Video.To.MP3.Downloader.mycreations;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the videos exported into the service's three output folders.
 */
public class ActivityMyCreations extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<String> videos = new ArrayList<String>();
		for(String folder : new String[]{"SlowMotion", "FastMotion", "NormalMotion"}){
			File[] files = new File(Environment.getExternalStorageDirectory(), "CE_SlowFastMotion/" + folder).listFiles();
			// listFiles gives null for a folder that does not exist, so an absent folder adds
			// nothing.
			if(files != null)
				for(File file : files)
					videos.add(folder + "/" + file.getName());
		}

		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, videos));
	}
}
