package com.beltatro.university.synchronization;

/**
 * Holds the callback through which a network-time request reports its outcome.
 */
public class getCurrentNetworkTime {

    public interface OnTaskCompleted {
        void onTaskCompleted(String result);

        void onTaskFailure(String message);
    }
}
