// Stand-in for Umeng's analytics SDK (an analytics service, not rebuilt here): it keeps the events it is given in
// memory, newest last, instead of sending them.
package com.umeng.analytics;

import android.content.Context;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MobclickAgent {
    /** Each event as "id:label". */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

    public enum PageMode { AUTO, MANUAL }

    private static PageMode pageMode = PageMode.MANUAL;

    private MobclickAgent() {
    }

    public static void setPageCollectionMode(PageMode mode) {
        pageMode = mode;
    }

    public static void onEvent(Context context, String eventId, String label) {
        // The event is only kept in memory, unlike Umeng's SDK, which sends it.
        EVENTS.add(eventId + ":" + label);
    }
}
