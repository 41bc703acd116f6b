// Stand-in for com.unity3d.scar.adapter.common.a_2, Unity Ads' dispatch group (served only as an AAR): counts the generations in flight.
package com.unity3d.scar.adapter.common;

public class a_2 {
    private int count;
    private Runnable onDone;

    public synchronized void enter() {
        count++;
    }

    public synchronized void leave() {
        count--;
        notifyGroup();
    }

    /** Runs {@code runnable} once every entered generation has left. */
    public synchronized void notify(Runnable runnable) {
        onDone = runnable;
        notifyGroup();
    }

    private void notifyGroup() {
        if (count <= 0 && onDone != null) {
            onDone.run();
        }
    }
}
