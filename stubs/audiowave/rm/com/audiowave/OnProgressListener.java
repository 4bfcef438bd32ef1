// Stand-in for the AudioWave progress bar (rm.com.audiowave), which no registry serves here:
// told when the user starts, moves and stops seeking on the wave.
package rm.com.audiowave;

public interface OnProgressListener {
    void onStartTracking(float progress);

    void onStopTracking(float progress);

    void onProgressChanged(float progress, boolean byUser);
}
