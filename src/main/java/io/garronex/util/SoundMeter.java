/*
 * Measures microphone loudness by running a MediaRecorder that discards its output and reading its
 * peak amplitude on demand. start and stop create and release the recorder, and isStarted and
 * getAmplitude rely on the recorder being non-null only while it is recording.
 */
package io.garronex.util;

import android.media.MediaRecorder;

public class SoundMeter
{

    private MediaRecorder mediaRecorder = null;

    public void start()
    {
        try
        {
            if(mediaRecorder == null)
            {
                // MediaRecorder requires this order: source, then format, then encoder, then
                // output, then prepare before start; a step out of order throws
                // IllegalStateException.
                mediaRecorder = new MediaRecorder();
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                // Writing to /dev/null keeps the recording from being stored anywhere.
                mediaRecorder.setOutputFile("/dev/null");
                mediaRecorder.prepare();
                mediaRecorder.start();
                // Each getMaxAmplitude call returns the peak since the previous call, so this call
                // sets the baseline for the first getAmplitude reading.
                mediaRecorder.getMaxAmplitude();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(mediaRecorder != null)
            {
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }
    }

    public void stop()
    {
        if(mediaRecorder != null)
        {
            try
            {
                // MediaRecorder.stop throws RuntimeException when no valid audio was captured;
                // catching it lets release still run.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    public boolean isStarted()
    {
        return mediaRecorder != null;
    }

    /**
     * Returns 0 when not started; otherwise it returns the 16-bit peak since the last call, in the
     * range 0 to 32767.
     */
    public double getAmplitude()
    {
        if(mediaRecorder != null)
            return mediaRecorder.getMaxAmplitude();
        else
            return 0;

    }

}
