package com.Zaldefen.Video.To.MP3.Downloader;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.Zaldefen.Video.To.MP3.Downloader.mycreations.ActivityMyCreations;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.opencv.global.opencv_imgproc;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter.ToIplImage;

/**
 * Service which creates a slow motion or fast motion video, with the
 * selected audio or the original sound of the video if requested, and
 * saves it in storage memory.
 * Video frames are grabbed on a separate ImageGrabber thread, resized and
 * rotated, and their timestamps are changed according to the speed value.
 * Audio frames are recorded after the video frames; a selected audio is
 * repeated until it covers the length of the recorded video.
 * Progress value is published through AppFlags.progressVal to update the ui.
 * This service runs in the IntentService worker thread so it does not
 * block the user interface. As process done a notification shows the
 * completion of the task.
 */
public class ServiceVideoProcessingNew extends IntentService{

	String inputAudioFile,inputAudioFileorignal,inputVideoFile,fname,outputVideoFile;

	public static ServiceVideoProcessingNew serviceInstance;

	public FFmpegFrameRecorder recorder;

	public static long processingFrame = 0;

	static long totalTime = 0,totalVideoTime = 0;

	public FFmpegFrameGrabber soundGrabber;

	int imageWidth,imageHeight;

	PowerManager.WakeLock wakeLock;

	File dir;

	IPLBuffer iplBuffer;

	Thread grabberThread;

	public static double currentSpeed = 1.0;

	int musicPosition=0;

	double speedValue = 1.0;
	boolean b = false;

	// A failed input or output stops the export as a cancel does, and is told as a failure.
	boolean isExportFailed = false;

	long min,max;	

	static int progress = 0;

	/**
	 * The static fields outlive an instance, so each new service resets the progress counters.
	 */
	public ServiceVideoProcessingNew(){
		super("ServiceVideoProcessingNew");
		processingFrame = 0;
		totalVideoTime = 0;
		totalTime = 0;
		serviceInstance = this;
		progress = 0;
		AppFlags.vidProcess = 0;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Intent notificationIntent = new Intent(this,ActivityProgressShow.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,0);      
		Notification notification = new Notification.Builder(this)
		.setContentIntent(pendingIntent).setSmallIcon(R.mipmap.ic_launcher)
		.setContentTitle("Slow Fast Motion Video") 
		.setContentText("Exporting Video...").getNotification();

		// The service is kept in the foreground with this notification while the export runs.
		startForeground(4531, notification);

		return super.onStartCommand(intent, flags, startId);
	}




	@Override
	protected void onHandleIntent(Intent intent) {

		// The wake lock is released in releaseResource.
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "AudVidChanger");
		if(!wakeLock.isHeld()){
			wakeLock.acquire();
		}

		AppFlags.isVideoConversionProgress  = true;
		AppFlags.isVideoDeleteConversionProgress = false;
		
		
		//getting input video file
		inputVideoFile = intent.getStringExtra("videoUri");

		//getting input sound file
		inputAudioFile = intent.getStringExtra("audioUri");
		musicPosition=intent.getIntExtra("musicPosition", 0);
		isOriginalSound = intent.getBooleanExtra("isOrignalSound", false);

		//getting speed value
		speedValue = intent.getDoubleExtra("speedValue", 1.0);

		ToIplImage iplConverter = new ToIplImage();

		AppFlags.strVidPath = inputVideoFile;

		min = intent.getLongExtra("min", 0);
		max = intent.getLongExtra("max", 0);

		// The min and max extras are scaled by 1000 so they can be compared with grabber and
		// recorder timestamps, which are in microseconds.
		min*=1000;
		max*=1000;

		try{
			// This grabber only reads the first decodable frame's size. Grabs repeat until an
			// image arrives; the stream's end or a grab exception ends a try, and after 11 tries
			// or a failed start oldH and oldW stay 0.
			FFmpegFrameGrabber imgGrabber = new FFmpegFrameGrabber(inputVideoFile);
			imgGrabber.start();

			IplImage img = null;
			int counter = 0;

			do{

				img = iplConverter.convert(imgGrabber.grab());

				while(img == null){
					try {
						Frame frame = imgGrabber.grab();
						if(frame == null)
							break;
						img = iplConverter.convert(frame);
					} catch (FrameGrabber.Exception e) {
						break;
					}
				}

				if(img!=null){

					oldH = img.height();
					oldW = img.width();
					break;
				}

				counter++;
			}while(counter<=10);
			try {


				imgGrabber.stop();
				imgGrabber.release();

			} catch (FrameGrabber.Exception e) {
				e.printStackTrace();
			}

			imgGrabber = null;
			img = null;
			System.gc();

		}catch(FrameGrabber.Exception e){

			e.printStackTrace();
		}

		System.gc();
		newH = oldH;
		newW = oldW;

		// Only the shorter side is capped to 720, keeping the aspect ratio. For example, 1920x1080
		// becomes 1280x720. Smaller or square frames keep their size.
		if(oldH > oldW ){

			if(oldW>=720){
				newW = 720;
				newH = (oldH * newW)/oldW;
			}
		}else if(oldW > oldH ){

			if(oldH>=720){
				newH = 720;
				newW = (oldW * newH)/oldH;
			}
		}

		if(inputAudioFile!=null)
			prepareSoundGrabber();
		
		// The recorder needs newW and newH, and it needs soundGrabber when an audio file is given,
		// so it is prepared after both.
		prepareRecorder(speedValue);

		double speed=speedValue;
		try {
			// The speed is rounded to one decimal, e.g. 2.37 becomes 2.4, in Locale.US so the
			// text parses back whatever the device's decimal separator.
			speed = Double.parseDouble(String.format(Locale.US, "%.1f", speed));
		} catch (Exception e) {
			speed = (int)speed;
		}



		if(speed<0){

			// A negative speed stretches the clip by its size. For example, with speed -2 and a 10
			// s range the output is 20 s, while speed 2 gives 5 s.
			totalTime+=-speed*(max-min);

		}else{

			totalTime+=(max-min)/speed;
		}

		currentSpeed = speed;

		totalVideoTime = totalTime;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

			try {
				MediaMetadataRetriever mmr = new MediaMetadataRetriever();
				mmr.setDataSource(inputVideoFile);
				orientation = Short.parseShort(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
				mmr.release();
			} catch (Exception e) {
			}
		}


		iplBuffer = new IPLBuffer();
		grabberThread = new Thread(new ImageGrabber(iplBuffer));
		grabberThread.start();

		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
		}

		long sourceTimestamp = min;

		int emptyMarkerCount = 0;

		IplImageWithInfo bufferedFrame = null;
		while(sourceTimestamp<max &&  !AppFlags.isVideoDeleteConversionProgress){
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}

			try {

				bufferedFrame = iplBuffer.get();
				// A null image is an empty-grab marker. Ten markers in a row end recording.
				if(bufferedFrame.iplImage==null){

					emptyMarkerCount++;
					if(emptyMarkerCount >= 10)
						break;
					sourceTimestamp =  bufferedFrame.sourceTimestamp;
				}else{
					emptyMarkerCount=0;
					sourceTimestamp =  bufferedFrame.sourceTimestamp;

					recorder.setTimestamp(bufferedFrame.timeStamp );
					recorder.record(iplConverter.convert(bufferedFrame.iplImage));
					// The consumer owns each queued image and releases it once it has been
					// recorded.
					bufferedFrame.iplImage.release();
					processingFrame = bufferedFrame.timeStamp;
				}
				//update progress value for the ui

				double percent;
				try {
					// This is the percentage of the expected output length reached. For example,
					// with a 20 s output and the last frame at 5 s, it gives 25.0.
					percent = Double.parseDouble(String.format(Locale.US, "%.1f", processingFrame*100./totalVideoTime));

				} catch (Exception e) {
					percent = (int)(processingFrame*100./totalVideoTime);
				}
				AppFlags.vidProcess = 0;
				progress = (int) percent;
				// prevProgress makes the published progress only go up. While below 8%, every 50
				// passes prevProgress is raised by one.
				if(prevProgress<=progress){
					AppFlags.progressVal = progress;
					prevProgress=progress;
				}

				progressPassCount++;
				if(progressPassCount==50){
					if(prevProgress<8 && progress<8)
						progress = ++prevProgress;

					progressPassCount=0;
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
				System.gc();
			} catch (FrameRecorder.Exception e) {
				if(bufferedFrame.iplImage!=null)
					bufferedFrame.iplImage.release();
				e.printStackTrace();
				System.gc();
			}catch(Exception e){
				if(bufferedFrame!=null && bufferedFrame.iplImage!=null)
					bufferedFrame.iplImage.release();
				System.gc();
			}finally{
				if(progress%10==0)
					System.gc();
			}
		}

		iplConverter = null;
		System.gc();
		FFmpegFrameGrabber audioGrabber = null;

		// if original audio of video selected then it will grab audio frames
		// using seprate audio grabber and record it into final video using
		// grabFrame method.

		try{
			if(isOriginalSound && !AppFlags.isVideoDeleteConversionProgress){


				audioGrabber = new FFmpegFrameGrabber(inputVideoFile);
				try {
					audioGrabber.start();
				} catch (FrameGrabber.Exception e) {
					e.printStackTrace();
				}

				long audioEndTime=0;
				try {
					if(min>0)
						audioGrabber.setTimestamp(min);
				} catch (FrameGrabber.Exception e) {}

				Frame frame=null;

				if(speed<0){

					// The recorded output length is mapped back to source time to find where
					// original audio must stop. For example, with speed 2 and 5 s recorded from
					// min = 10 s, audio is taken up to 20 s.
					audioEndTime=(long)(recorder.getTimestamp()/(-1.*currentSpeed) +audioGrabber.getTimestamp()); 

				}else{
					audioEndTime=(long)((recorder.getTimestamp()*currentSpeed) +audioGrabber.getTimestamp()); 
				}


				long maxValue = audioGrabber.getLengthInTime();
				Log.e("sound grabber11", "sound "+audioGrabber.getTimestamp()+"  "+audioEndTime+"   "+maxValue);

				while(audioGrabber.getTimestamp()<=audioEndTime && audioGrabber.getTimestamp()< maxValue && !AppFlags.isVideoDeleteConversionProgress){
					try {

						frame = audioGrabber.grabFrame();
						// Only frames without an image, which are audio, are written. Video was
						// already recorded above.
						if(frame.image==null){

							recorder.record(frame);
							AppFlags.vidProcess = 1;
							Log.e("sound grabber valuee", "sound "+audioGrabber.getTimestamp()+"  "+audioEndTime+"   "+maxValue);
						}
					} catch (Exception e) {
						break;
					}
				}


				try {

					audioGrabber.stop();
					audioGrabber.release();

				} catch (FrameGrabber.Exception e) {
					e.printStackTrace();
				}
			}
		}catch(Exception e)
		{

		}

		// if audio is selected then it will grab audio frames using seprate
		// audio grabber and record it into final video using
		// grabFrame method.
		try{

			if(inputAudioFile!=null && !AppFlags.isVideoDeleteConversionProgress){

				long timestampOfAudio = 0;
				long audioLength = 0,videoLength=0,audioStart=0;
				boolean isAudioBegin = true;
				// This loop ends at the break below, once enough audio has been recorded, a pass
				// records nothing or the export is cancelled, or when recording fails.
				audioLoop:
				while(true){


					if(inputAudioFile!=null){
						try {
							if(soundGrabber!=null){
								soundGrabber.stop();
								soundGrabber.release();
								soundGrabber = null;
								System.gc();
							}

						} catch (FrameGrabber.Exception e) {

						}
						/*
						 * The sound grabber is opened again on every pass so a
						 * short audio is repeated until it covers the length
						 * of the recorded video.
						 */
						prepareSoundGrabber();
					}




					if(musicPosition>0){

						// skip audio frames up to the selected music position,
						// giving up after more than 10 empty frames in a row
						audioStart = 0;
						Frame sound = null;
						int emptyFrameCount =0;
						// musicPosition is scaled by 1000 to compare it with grabber timestamps.
						while(musicPosition*1000 > audioStart){

							sound = soundGrabber.grabFrame();
							audioStart = soundGrabber.getTimestamp();
							if(sound!=null)
								emptyFrameCount = 0;
							else{
								emptyFrameCount++;
								if(emptyFrameCount>10)
									break;
							}
						}

					}



					/*
					 * grab audio until the added audio time reaches the recorded
					 * video time or the audio file ends, audioLength holds the audio length
					 * and videoLength the recorded video time.
					 */


					int exceptionCount = 0;
					if(isAudioBegin){

						isAudioBegin = false;	
						// audioLength and videoLength are read on the first pass only, so later passes compare
						// against the same video length.
						audioLength = soundGrabber.getLengthInTime();
						videoLength = recorder.getTimestamp();
					}

					// audioStart is subtracted so the skipped lead-in does not count toward the
					// covered length.
					while(timestampOfAudio + soundGrabber.getTimestamp() - audioStart <= videoLength && soundGrabber.getTimestamp() < audioLength && !AppFlags.isVideoDeleteConversionProgress){


						try {

							Frame frame = soundGrabber.grabFrame();

							if(frame.image==null)
								recorder.record(frame);


						} catch (FrameRecorder.Exception e) {
							e.printStackTrace();

							releaseResource();
							break audioLoop;
						} catch (FrameGrabber.Exception e) {
							e.printStackTrace();
							releaseResource();
							break audioLoop;
						} catch(Exception e){

							exceptionCount++;
							if(exceptionCount>2)
								break;

						}
					}
					// Each pass adds the length it recorded. Once the total passes the video
					// length, or a pass adds nothing (the audio ends before musicPosition, or a
					// cancel), the loop ends, otherwise the audio is reopened and repeated.
					timestampOfAudio+= soundGrabber.getTimestamp() - audioStart;
					if(timestampOfAudio>videoLength || soundGrabber.getTimestamp()<=audioStart || AppFlags.isVideoDeleteConversionProgress)
						break;

				}




			}
		}catch (FrameGrabber.Exception e) {
			e.printStackTrace();
		}

		try{

			// On cancel, the partly written output is deleted and the images still queued are
			// released.
			if (AppFlags.isVideoDeleteConversionProgress)
				deleteFileFromSDCard(AppFlags.strOutputPath);

		}catch(Exception e)
		{


		}
		if(AppFlags.isVideoDeleteConversionProgress)
			iplBuffer.releaseQueue();


		AppFlags.isVideoConversionProgress = false;
		try{
			scanMediaCard();

		}catch(Exception e)
		{

		}
		
		String resultText = "Export Successful";
		if(AppFlags.isVideoDeleteConversionProgress)
			resultText = "Exporting video Cancel";
		if(isExportFailed)
			resultText = "Export Failed";

		// show notification that video conversion completed successfully.

		NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle("Slow Fast Motion Video")
		.setContentText(resultText);
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(1, mNotifyBuilder.build());

		mNotifyBuilder.setContentText(resultText)

		// Removes the progress bar
		.setProgress(0,0,false);
		mNotifyBuilder.setAutoCancel(true);
		Intent resultIntent = new Intent(this, ActivityMyCreations.class);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        
        
		stackBuilder.addParentStack(ActivityMainLauncher.class);

		// Adds the Intent to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		// Gets a PendingIntent containing the entire back stack
		PendingIntent resultPendingIntent =
				stackBuilder.getPendingIntent(
						0,
						PendingIntent.FLAG_UPDATE_CURRENT
						);

		mNotifyBuilder.setContentIntent(resultPendingIntent);
		mNotificationManager.notify(1, mNotifyBuilder.build());

		// Cancels the notification

		mNotificationManager.cancel(1);

		releaseResource();
		try{
			scanMediaCard();

		}catch(Exception e)
		{

		}
	}

	/*
	 * 
	 * it prepare output video recorder which record video frames in given file and format.
	 * 
	 */

	private void prepareRecorder(double speedValue){
		String outputPathDir="";
		String videoName="CE_Video_";

		outputPathDir=Environment.getExternalStorageDirectory().getAbsolutePath()+"/CE_SlowFastMotion";

		dir = new File(outputPathDir );

		if(!dir.exists())
			dir.mkdirs();

		// Negative speeds are below 1, so they are saved under SlowMotion.
		if(speedValue<1)
			outputPathDir=Environment.getExternalStorageDirectory().getAbsolutePath()+"/CE_SlowFastMotion/SlowMotion"  ;
		else if(speedValue>1)
			outputPathDir=Environment.getExternalStorageDirectory().getAbsolutePath()+"/CE_SlowFastMotion/FastMotion"  ;
		else
			outputPathDir=Environment.getExternalStorageDirectory().getAbsolutePath()+"/CE_SlowFastMotion/NormalMotion"  ;

		dir = new File(outputPathDir );

		if(!dir.exists())
			dir.mkdirs();

		videoName=videoName  + System.currentTimeMillis();


		// set output path of video
		outputVideoFile = dir.getAbsolutePath()+"/"+videoName+".mp4";
		// The output path is stored here so a cancel can delete this file.
		AppFlags.strOutputPath = outputVideoFile;



		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

			try {
				MediaMetadataRetriever mmr = new MediaMetadataRetriever();
				mmr.setDataSource(inputVideoFile);
				orientation = Short.parseShort(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
				mmr.release();
			} catch (Exception e) {
			}
		}

		ToIplImage iplConverter;

		FFmpegFrameGrabber videoGrabber = null;


		try {




			iplConverter = new ToIplImage();

			videoGrabber = new FFmpegFrameGrabber(inputVideoFile);

			videoGrabber.start();

			IplImage img = null;


			img = iplConverter.convert(videoGrabber.grab());

			while(img == null){
				Frame frame = videoGrabber.grab();
				if(frame == null)
					throw new FrameGrabber.Exception("No video frame in " + inputVideoFile);
				img = iplConverter.convert(frame);
			}

			if(img!=null){
				if(oldH!=newH || oldW!=newW){
					IplImage temp = IplImage.create(newW, newH, 
							img.depth(), img.nChannels());

					opencv_imgproc.cvResize(img, temp);
					img=temp;					
				}

			}

			imageWidth = img.width();
			imageHeight = img.height();
			// For 90 and 270 the recorder gets swapped width and height, matching the transposed
			// frames. Audio channels come from the selected audio when there is one, otherwise
			// from the video.
			if(orientation == 0 || orientation == 180){

				if(inputAudioFile==null)
					recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth  , imageHeight,videoGrabber.getAudioChannels() );
				else
					recorder = new FFmpegFrameRecorder(outputVideoFile, imageWidth  , imageHeight,soundGrabber.getAudioChannels() );
			}else{
				if(inputAudioFile==null)
					recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight  , imageWidth,videoGrabber.getAudioChannels() );
				else
					recorder = new FFmpegFrameRecorder(outputVideoFile, imageHeight  , imageWidth,soundGrabber.getAudioChannels() );
			}
			FFmpegLogCallback.set();

			recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4); 
			recorder.setFormat("mp4");
			recorder.setVideoBitrate(3000000);
			recorder.setFrameRate(30);
			recorder.start();

		} catch (FrameRecorder.Exception e) {
			e.printStackTrace();
			isExportFailed = true;
			AppFlags.isVideoDeleteConversionProgress = true;
		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
			isExportFailed = true;
			AppFlags.isVideoDeleteConversionProgress = true;
		} finally{

			try {
				videoGrabber.stop();
				videoGrabber.release();
				videoGrabber = null;
				iplConverter = null;

			} catch (FrameGrabber.Exception e) {
				e.printStackTrace();
			}
		}

	}

	
	public FFmpegFrameGrabber imageGrabber;

	private void prepareImageGrabber(){
		try {

			imageGrabber = new FFmpegFrameGrabber(inputVideoFile);
			imageGrabber.start();


		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * This also clears the conversion and cancel flags and resets frameValue, whether the run
	 * finished or was cancelled.
	 */
	private void releaseResource(){
		try {
			/* releasing resources */
			
			
			if(wakeLock.isHeld()){
				wakeLock.release();
			}

			if(inputAudioFile!=null){
				if(soundGrabber!=null){
					soundGrabber.stop();
					soundGrabber.release();
				}
			}
			System.gc();
			if (recorder != null) {
				try {
					recorder.stop();
					recorder.release();
				} catch (FrameRecorder.Exception e) {

				}
			}

		} catch (FrameGrabber.Exception e1) {
		}

		AppFlags.isVideoConversionProgress = false;	
		AppFlags.isVideoDeleteConversionProgress = false;	
		AppFlags.frameValue = 24.0;

		AppFlags.vidProcess = 0;

	}

	private void scanMediaCard(){
		try {
			// scan video to display it in media if required.
			MediaScannerConnection.scanFile(getApplicationContext(),
					new String[] { outputVideoFile }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path,
						Uri uri) {
					// Video is scanned into gallery.

					AppFlags.isVideoConversionProgress=false;
				}
			});
		} catch (RuntimeException e) {
		}
	}

	int progressPassCount = 0,prevProgress = 0;

	private class IPLBuffer {

		/**
		 * The queue is bounded, so put() blocks the grabber thread when it is 12 frames ahead of
		 * the recorder.
		 */
		private static final int BUFFER_SIZE = 12;

		private ArrayBlockingQueue<IplImageWithInfo> queue;
		
		public IPLBuffer() {

			queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);

		}
		

		/** add a frame to the buffer. Will block if this buffer is full */
		public void put(IplImageWithInfo frame) throws InterruptedException {
			queue.put(frame);

		}

		public IplImageWithInfo get() throws InterruptedException {
		
			return queue.take();
			
		}
		
		/**
		 * Only the frames present when this is called are taken. Later puts from the grabber
		 * thread stay queued.
		 */
		public void releaseQueue() {
			
			int size = queue.size();
			for(short i=0;i<size;i++){
				
				try {
					IplImageWithInfo frame =  queue.take();
					if(frame.iplImage!=null)
						frame.iplImage.release();
					
						
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			
			
		}

	}

	private class ImageGrabber implements Runnable {

		IPLBuffer frameBuffer;


		public ImageGrabber(IPLBuffer frameBuffer) {		


			this.frameBuffer = frameBuffer;

		}

		public void run() {

			ToIplImage converter = new ToIplImage();
			prepareImageGrabber();


			try {
				Thread.sleep(40);

			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}


			try{

				if(min>0){
					imageGrabber.setTimestamp(min);
				}

			}catch (Exception e) {

			}

			IplImage image = null;
			int counter = 0;
			long till = min;

			// time accronding to speed value of this frame
			long timeAccordingSpeedValue = 0;

			// This must round the same way as the speed in onHandleIntent, or the frame timestamps
			// would not match totalVideoTime and the progress value.
			double imgGrabberSpeed = speedValue;
			try {
				imgGrabberSpeed = Double.parseDouble(String.format(Locale.US, "%.1f", imgGrabberSpeed));
			} catch (Exception e) {
				imgGrabberSpeed = (int)imgGrabberSpeed;
			}

			// last resized image, released after its rotated copy is buffered
			IplImage resizedImg = null;
			// The frame whose source timestamp reaches max is still queued. Its sourceTimestamp then
			// ends the consumer loop, which runs while sourceTimestamp < max.
			while(till<max && !AppFlags.isVideoDeleteConversionProgress){
				try {


					// grab a video frame, resize and rotate it and put it into
					// the buffer with its timestamp changed by the speed value.

					Frame frame = null;
					try{

						frame = imageGrabber.grab();

					}catch(FrameGrabber.Exception e){

						frame = imageGrabber.grab();

					}

					// Audio frames from the video stream are skipped. An empty grab still queues a
					// null marker so the consumer's take() does not wait forever, and after 10
					// empty grabs in a row the grabber stops.
					if (frame == null || frame.audioChannels >= 1) {

						if(frame == null){
							counter++;
							// The marker carries till, so the consumer keeps its position even
							// when no image arrives.
							frameBuffer.put(new IplImageWithInfo(null, 0, till));
							if(counter>=10)
								break;
						}
						continue;
					}

					image = converter.convert(frame);

					if(image!=null){
						if(oldH!=newH || oldW!=newW){
							IplImage temp = IplImage.create(newW, newH, 
									image.depth(), image.nChannels());
							opencv_imgproc.cvResize(image, temp);

							image = temp;
							resizedImg = temp;
						}

					}

					till = imageGrabber.getTimestamp();

					if(imgGrabberSpeed < 0 ){
						// Each frame's output timestamp is its distance from min scaled by the
						// speed. For example, with speed -2 a source frame 3 s after min is placed
						// at 6 s, and with speed 2 at 1.5 s.
						timeAccordingSpeedValue = (long)((till-min)* (-1.*imgGrabberSpeed));
					}else{
						timeAccordingSpeedValue = (long)((till-min)/ imgGrabberSpeed);
					}

					// A frame before min would get a negative timestamp, so it is placed at zero.
					if(timeAccordingSpeedValue<0)
						timeAccordingSpeedValue=0;

					if(image==null){

						counter++;
						frameBuffer.put(new IplImageWithInfo(null, 0, till));
						if(counter>=10)
							break;
						continue;


					}

					IplImage transposed = IplImage.create(image.height(), image.width(), 
							image.depth(), image.nChannels());
					opencv_core.cvTranspose(image, transposed);
					if(orientation == 270)
						opencv_core.cvFlip(transposed, transposed, 0);
					else
						opencv_core.cvFlip(transposed, transposed, 1);

					counter = 0;	

					// For 90 and 270 the transposed frame is sent, with width and height swapped
					// to match the recorder built in prepareRecorder. For 0 and 180 a second
					// transpose restores the original size.
					if(orientation!=0 && orientation!=180){
						frameBuffer.put(new IplImageWithInfo(transposed, timeAccordingSpeedValue, till));
					}else{
						IplImage rotated = IplImage.create(transposed.height(), transposed.width(), 
								transposed.depth(), transposed.nChannels());
						opencv_core.cvTranspose(transposed, rotated);	
						if(orientation==180)
							opencv_core.cvFlip(rotated, rotated, 1);
						else
							opencv_core.cvFlip(rotated, rotated, 0);

						frameBuffer.put(new IplImageWithInfo(rotated, timeAccordingSpeedValue, till));
						transposed.release();
					}

					// Only the resized copy is released here, after its transposed copy has been
					// queued. The converter's own image is not released.
					if(resizedImg!=null){
						try {
							resizedImg.release();	
						} catch (Exception e) {
						}

					}

				} catch (FrameGrabber.Exception e) {
					e.printStackTrace();
					// This end marker stops the consumer, which then releases the recorder itself.
					try {
						frameBuffer.put(new IplImageWithInfo(null, 0, max));
					} catch (InterruptedException e1) {
					}
					break;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}  


			}
			try {
				imageGrabber.stop();
				imageGrabber.release();
			} catch (FrameGrabber.Exception e) {
				e.printStackTrace();
			}

			System.gc();
			converter = null;


		}
	}

	boolean isOriginalSound = false;
	int orientation;

	private class IplImageWithInfo{

		IplImage iplImage;
		long timeStamp ;
		long sourceTimestamp ;

		public IplImageWithInfo(IplImage iplImage,long timeStamp,long sourceTimestamp) {

			this.iplImage = iplImage;	
			this.timeStamp = timeStamp;
			this.sourceTimestamp = sourceTimestamp;

		}

	}

	private void prepareSoundGrabber(){

		try {

			soundGrabber = new FFmpegFrameGrabber(inputAudioFile);
			soundGrabber.start();


		} catch (FrameGrabber.Exception e) {
			e.printStackTrace();
			isExportFailed = true;
			AppFlags.isVideoDeleteConversionProgress = true;
		}
	}

	/**
	 * This depends on serviceInstance, which is set when the service is constructed.
	 */
	public static void serviceClose(){
		serviceInstance.stopSelf();
	}
	int oldH = 0,oldW = 0,newH = 0,newW = 0;


	/**
	 * The MediaStore row is removed first, then the file is deleted, and then the path is
	 * rescanned on a separate thread.
	 */
	private void deleteFileFromSDCard(final String strfilePath)
	{
		getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,MediaStore.Video.VideoColumns.DATA + "=?",new String[]{ strfilePath });
		final File file = new File(strfilePath);


		if (file.exists()) {
			file.delete();
		}
		//execute it in thread
		Thread t =new Thread(new Runnable() {
			// Scan the file
			public void run()
			{
				MediaScannerConnection.scanFile(getApplicationContext(),new String[]{ strfilePath }, null, new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri)
					{
					}
				});
			}
		});
		t.start();
	}
	
	
}
