/*
 * Callback that SamplingSoundMeter.updateStats feeds with each peak and RMS reading.
 */
package io.garronex.util;

public interface SoundLevelUpdatable
{
    void setPeakValue(int peak);
    void setRmsValue(int rms);
}
