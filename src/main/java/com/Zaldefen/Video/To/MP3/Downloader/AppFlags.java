/*
 * Plain static fields shared by the whole process. Their values last between exports until the
 * launcher resets the progress and the two flags.
 */
package com.Zaldefen.Video.To.MP3.Downloader;

/**
 * Flags shared between the export service and the screens: the service
 * publishes its state and progress here, and a screen asks it to cancel.
 */
public class AppFlags {

	public static boolean isVideoConversionProgress = false;

	public static boolean isVideoDeleteConversionProgress = false;

	public static int progressVal = 0;

	public static int vidProcess = 0;

	public static double frameValue = 24.0;

	public static String strVidPath, strOutputPath;
}
