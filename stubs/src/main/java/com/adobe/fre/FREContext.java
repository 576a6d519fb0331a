// Stand-in for the AIR runtime's Java API (com.adobe.fre), which no registry serves.
// The host (the AIR runtime's part) hands in its activity and listens to the status events.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {

    /** The host side of a context: what the AIR runtime would give and receive. */
    public interface Host {
        Activity getActivity();

        void onStatusEvent(FREContext context, String code, String level);
    }

    private static Host host;

    public static void setHost(Host runtimeHost) {
        host = runtimeHost;
    }

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return host.getActivity();
    }

    /** name is "type.name", e.g. "layout.main"; an unknown resource throws IllegalArgumentException. */
    public int getResourceId(String name) {
        Activity activity = getActivity();
        int dot = name.indexOf('.');
        int id = activity.getResources().getIdentifier(name.substring(dot + 1), name.substring(0, dot),
                activity.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("No resource " + name);
        }
        return id;
    }

    public void dispatchStatusEventAsync(String code, String level) {
        host.onStatusEvent(this, code, level);
    }
}
