/*
 * Contract for receiving pause and resume notifications for a fragment.
 */
package eu.cysanex.beacons.x_base;

public interface FragmentLifecycle {
    void onPauseFragment();
    void onResumeFragment();
}
