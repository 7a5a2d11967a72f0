// Part of the ad SDK stand-ins: the SDKs' inner objects in which the app's material readers (support.adp.adinfo)
// look up a shown reward ad's material, field by field. Each stand-in reward ad holds its material
// (StubAds.material) along the path of field names that the reader of its network walks.
package stub.ads;

import java.util.Collections;
import java.util.Map;
import org.json.JSONObject;

public final class Link {
    // Pangle: g.g.ro[0].gj.i.g.zc is the ad's info, with o.{g, zc, i}, sg.{gj, i, g, t}, b, r.g, fy and xc.g.e
    Object g, ro, gj, i, zc, o, sg, t, b, r, xc, e, fy;
    // GDT: c.o.M, Baidu: B.ai; each the ad's JSON
    Object c, M, B, ai;
    // Kuaishou: adInfoList[0] with adBaseInfo, adConversionInfo and adMaterialInfo.materialFeatureList[0]
    Object adInfoList, adBaseInfo, adConversionInfo, adMaterialInfo, materialFeatureList, appVersion, corporationName,
        appPackageName, appName, adDescription, appIconUrl, appDownloadUrl, coverUrl, materialUrl;

    /** A link with the given fields set: name, value, name, value, ... */
    static Link of(Object... fields) {
        Link link = new Link();
        for (int n = 0; n < fields.length; n += 2) {
            try {
                Link.class.getDeclaredField((String) fields[n]).set(link, fields[n + 1]);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return link;
    }

    /** The Pangle reward ad's "g". */
    public static Link pangle(Map<String, String> m) {
        Link info = of("o", of("g", m.get("url"), "zc", m.get("name"), "i", m.get("package")),
            "sg", of("gj", m.get("name"), "i", m.get("company"), "g", m.get("version"), "t", m.get("package")),
            "b", m.get("desc"), "r", of("g", m.get("icon")), "fy", m.get("page"), "xc", of("g", of("e", m.get("video"))));
        return of("g", of("ro", Collections.singletonList(of("gj", of("i", of("g", of("zc", info)))))));
    }

    /** The GDT reward ad's "a". */
    public static Link gdt(Map<String, String> m) {
        JSONObject json = new JSONObject(Map.of("packagename", m.get("package"), "corporate_image_name", m.get("name"),
            "corporation_name", m.get("company"), "desc", m.get("desc"), "corporate_logo", m.get("icon"),
            "rl", m.get("page"), "video", m.get("video"),
            "ext", new JSONObject(Map.of("pkgurl", m.get("url"), "appvername", m.get("version")))));
        return of("c", of("o", of("M", json)));
    }

    /** The Baidu reward ad's "mAdProd". */
    public static Link baidu(Map<String, String> m) {
        JSONObject json = new JSONObject(Map.of("pk", m.get("package"), "appname", m.get("name"),
            "publisher", m.get("company"), "desc", m.get("desc"), "curl", m.get("url"), "icon", m.get("icon"),
            "surl", m.get("page"), "vurl", m.get("video"), "act_url", m.get("act_url")));
        return of("B", of("ai", json));
    }

    /** The Kuaishou reward ad's "mAdTemplate". */
    public static Link ks(Map<String, String> m) {
        Link info = of("adBaseInfo", of("appVersion", m.get("version"), "corporationName", m.get("company"),
                "appPackageName", m.get("package"), "appName", m.get("name"), "adDescription", m.get("desc"),
                "appIconUrl", m.get("icon")),
            "adConversionInfo", of("appDownloadUrl", m.get("url")),
            "adMaterialInfo", of("materialFeatureList",
                Collections.singletonList(of("coverUrl", m.get("page"), "materialUrl", m.get("video")))));
        return of("adInfoList", Collections.singletonList(info));
    }
}
