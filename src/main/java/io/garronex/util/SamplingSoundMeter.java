/*
 * Polls the platform Visualizer on a Handler at a fixed interval and passes each peak and RMS
 * reading to a SoundLevelUpdatable. start first calls stop to end any earlier run, rebuilds the
 * Visualizer that stop released, and the sampler reposts itself until stop removes it.
 */
package io.garronex.util;

import android.media.audiofx.Visualizer;
import android.os.Build;
import android.os.Handler;

public class SamplingSoundMeter
{
    private Visualizer visualizer;
    private SoundLevelUpdatable soundLevelUpdatable;
    private Handler handler;
    private Runnable sampler;

    public SamplingSoundMeter(SoundLevelUpdatable soundLevelUpdatable)
    {
        this.soundLevelUpdatable = soundLevelUpdatable;
        // Audio session 0 attaches to the global output mix, and peak/RMS measurement needs API 19
        // or later.
        visualizer = new Visualizer(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            visualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);
        // The no-argument Handler binds to the constructing thread's Looper, so every later sample
        // runs on that thread.
        handler = new Handler();
    }

    public void start(int intervalMillis)
    {
        stop();
        if (visualizer == null) {
            visualizer = new Visualizer(0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                visualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);
        }
        sampler = new Runnable() {
            @Override
            public void run() {
                updateStats();
                handler.postDelayed(sampler, intervalMillis);
            }
        };
        visualizer.setEnabled(true);
        // The first sample runs at once on the caller's thread, and each later one runs
        // intervalMillis after the one before.
        sampler.run();
    }

    public void stop()
    {
        handler.removeCallbacks(sampler);
        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }
    }


    public void updateStats()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || visualizer == null)
            return;

        Visualizer.MeasurementPeakRms measurementPeakRms = new Visualizer.MeasurementPeakRms();
        visualizer.getMeasurementPeakRms(measurementPeakRms);
        soundLevelUpdatable.setPeakValue(measurementPeakRms.mPeak);
        soundLevelUpdatable.setRmsValue(measurementPeakRms.mRms);
    }
}
