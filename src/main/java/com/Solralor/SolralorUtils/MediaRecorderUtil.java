/*
 * Keeps at most one recorder and one player; starting either one first stops and releases the
 * previous one. The recorder and player fields are the shared state, and null means idle, which
 * the stop, cancel and amplitude methods check first. recordFile keeps the last target path, so a
 * cancel can still delete the file after the recorder is released.
 */
package com.Solralor.SolralorUtils;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

/**
 * Voice messages: records the microphone into rootPath/fileName (AAC in an MPEG-4 file), stopping
 * by itself after maxRecordLength seconds, and plays such a file back.
 */
public class MediaRecorderUtil
{
	private static final String TAG = "MediaRecorderUtil";

	private MediaRecorder recorder;
	private MediaPlayer player;
	private File recordFile;

	public void StartRecording(String rootPath, String fileName, int maxRecordLength)
	{
		// Releases any recording still running so that the old recorder stops holding the
		// microphone before a new one is built.
		StopRecording();
		File dir = new File(rootPath);
		if (!dir.exists())
		{
			dir.mkdirs();
		}
		recordFile = new File(dir, fileName);
		try
		{
			recorder = new MediaRecorder();
			// MediaRecorder needs source, format, encoder and file set in this order before
			// prepare(), or it throws IllegalStateException.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(recordFile.getAbsolutePath());
			// Seconds become milliseconds, e.g. 60 gives 60000. Reaching this limit fires the info
			// listener below, which stops and releases the recorder.
			recorder.setMaxDuration(maxRecordLength * 1000);
			recorder.setOnInfoListener(new MediaRecorder.OnInfoListener()
			{
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra)
				{
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
					{
						StopRecording();
					}
				}
			});
			recorder.prepare();
			recorder.start();
		}
		catch (Exception e)
		{
			Log.e(TAG, "StartRecording: " + e);
			// After a failed setup the half-built recorder is released and nulled, leaving the
			// helper idle.
			releaseRecorder();
		}
	}

	public void StopRecording()
	{
		if (recorder == null)
		{
			return;
		}
		try
		{
			recorder.stop();
		}
		catch (RuntimeException e)
		{
			// stop() right after start() has no data to write
			Log.e(TAG, "StopRecording: " + e);
		}
		releaseRecorder();
	}

	/**
	 * Stops the recording and removes its file.
	 */
	public void CancelRecording()
	{
		StopRecording();
		if (recordFile != null && recordFile.exists())
		{
			recordFile.delete();
		}
	}

	private void releaseRecorder()
	{
		if (recorder != null)
		{
			recorder.release();
			recorder = null;
		}
	}

	public void PlayRecord(String rootPath, String fileName)
	{
		StopPlayRecord();
		try
		{
			player = new MediaPlayer();
			player.setDataSource(new File(rootPath, fileName).getAbsolutePath());
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					// When playback ends the player releases itself, so callers need not call
					// StopPlayRecord afterwards.
					StopPlayRecord();
				}
			});
			player.prepare();
			player.start();
		}
		catch (Exception e)
		{
			Log.e(TAG, "PlayRecord: " + e);
			StopPlayRecord();
		}
	}

	public void StopPlayRecord()
	{
		if (player != null)
		{
			if (player.isPlaying())
			{
				player.stop();
			}
			player.release();
			player = null;
		}
	}

	/**
	 * The loudest level since the last call while recording, else 0.
	 */
	public int GetCurAmplitude()
	{
		return recorder == null ? 0 : recorder.getMaxAmplitude();
	}
}
