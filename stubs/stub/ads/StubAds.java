// Part of the ad SDK stand-ins (Pangle, GDT, Kuaishou, Baidu; ad services are not rebuilt here): the setting that
// each stand-in reads per code id, what its ads offer, and the main-thread queue on which they call back.
// A code id's setting is its eCPM in fen, or "fail" for no fill; it comes from ad-settings.properties beside this
// file ("default" applies to code ids that are not listed), and a test can change it with set().
package stub.ads;

import android.os.Handler;
import android.os.Looper;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class StubAds {
    private static final Properties SETTINGS = new Properties();
    private static Handler handler;

    /** Every code id that was asked for an ad, in order. */
    public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());

    /** The bidding results that the SDKs were told, in order: "win:id:ecpm:second" or "loss:id:winEcpm:adnType". */
    public static final List<String> BIDS = Collections.synchronizedList(new ArrayList<>());

    static {
        try (InputStream in = StubAds.class.getResourceAsStream("ad-settings.properties")) {
            if (in != null) SETTINGS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    private StubAds() {
    }

    public static void set(String codeId, String value) {
        if (value == null) SETTINGS.remove(codeId); else SETTINGS.setProperty(codeId, value);
    }

    private static String setting(String codeId) {
        String value = SETTINGS.getProperty(codeId == null ? "" : codeId);
        return value != null ? value : SETTINGS.getProperty("default", "100");
    }

    /** Records the request and tells whether the code id fills. */
    public static boolean fills(String codeId) {
        REQUESTS.add(codeId == null ? "" : codeId);
        return !"fail".equals(setting(codeId));
    }

    public static int ecpm(String codeId) {
        try {
            return Integer.parseInt(setting(codeId).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * What an ad of the code id offers, by the "app." settings: "package" (empty for an ad that opens a page), "name",
     * "url" (the app's download, empty for a page), "icon", "page", "video", "desc", "company", "version" and
     * "act_url" (1 for a download, 2 for a page).
     */
    public static Map<String, String> material(String codeId) {
        String app = SETTINGS.getProperty("app." + codeId, SETTINGS.getProperty("app.default", "") + codeId);
        boolean download = !"page".equals(app);
        String base = SETTINGS.getProperty("app.url", "");
        Map<String, String> material = new HashMap<>();
        material.put("package", download ? app : "");
        material.put("name", "应用" + codeId);
        material.put("url", download ? base + app + ".apk" : "");
        material.put("icon", base + codeId + ".png");
        material.put("page", base + "page/" + codeId);
        material.put("video", base + "video/" + codeId + ".mp4");
        material.put("desc", "激励视频 " + codeId);
        material.put("company", "开发者" + codeId);
        material.put("version", "1.0");
        material.put("act_url", download ? "1" : "2");
        return material;
    }

    private static synchronized Handler handler() {
        if (handler == null) handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    /** Runs the task on the main thread after the calls already queued, as the SDKs call back. */
    public static void post(Runnable task) {
        handler().post(task);
    }

    public static void postDelayed(long millis, Runnable task) {
        handler().postDelayed(task, millis);
    }
}
