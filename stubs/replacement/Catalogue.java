/*
 * Part of the replacement server for the app store's backend (stubs/replacement, a stand-in run on
 * loopback): the catalogue read from its JSON data file, and the answer of each API name computed
 * from it. Result JSON uses the field names the app's beans read.
 */
package replacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Catalogue {

    static final String API_PREFIX = "mtop.yunos.tvasserver.";
    static final String CHECK_APP_LIST_UPDATE = API_PREFIX + "appversioncheck.checkAppListUpdate";

    /** A result code the app maps (exception/AppstoreResultCode). */
    static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The APK built for an app, as served. */
    static class Apk {
        final File file;
        final String sha1;

        Apk(File file, String sha1) {
            this.file = file;
            this.sha1 = sha1;
        }
    }

    final JsonObject root;
    private final String base;
    private final Map<String, Apk> apks;

    Catalogue(File file, String base, Map<String, Apk> apks) throws IOException {
        this.root = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), Charset.forName("UTF-8")))
                .getAsJsonObject();
        this.base = base;
        this.apks = apks;
    }

    List<JsonObject> all(String name) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : root.getAsJsonArray(name)) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    /** Apps shown in lists: those with a category (the store's own package has none). */
    private List<JsonObject> listed() {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject app : all("apps")) {
            if (app.has("category")) {
                list.add(app);
            }
        }
        return list;
    }

    private List<JsonObject> where(String field, String value) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject app : listed()) {
            if (value.equals(s(app, field))) {
                list.add(app);
            }
        }
        return list;
    }

    private JsonObject find(String name, String field, String value) {
        for (JsonObject o : all(name)) {
            if (value != null && value.equals(s(o, field))) {
                return o;
            }
        }
        return null;
    }

    static String s(JsonObject o, String field) {
        return o != null && o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : null;
    }

    private String img(String kind, String id) {
        return base + "/img/" + kind + "/" + id + ".png";
    }

    private List<JsonObject> sorted(List<JsonObject> apps, final String order) {
        List<JsonObject> list = new ArrayList<JsonObject>(apps);
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                if ("latest".equals(order)) {
                    return s(b, "released").compareTo(s(a, "released"));
                } else if ("downloadTimes".equals(order)) {
                    return Long.compare(b.get("downloadTimes").getAsLong(), a.get("downloadTimes").getAsLong());
                }
                return b.get("rank").getAsInt() - a.get("rank").getAsInt();
            }
        });
        return list;
    }

    private static String positionRank(int i) {
        return String.format(Locale.US, "%03d", i);
    }

    String apkSize(JsonObject app) {
        Apk apk = apks.get(s(app, "packageName"));
        return apk == null ? "0" : String.valueOf(apk.file.length());
    }

    private JsonObject appInfo(JsonObject app) {
        Apk apk = apks.get(s(app, "packageName"));
        JsonObject o = new JsonObject();
        o.addProperty("appId", s(app, "appId"));
        o.addProperty("appName", s(app, "name"));
        o.addProperty("appIcon", img("icon", s(app, "appId")));
        o.addProperty("appScore", app.get("score").getAsFloat());
        o.addProperty("appTag", s(app, "tag"));
        o.addProperty("appSize", String.format(Locale.US, "%.2fM", Long.parseLong(apkSize(app)) / 1048576f));
        o.addProperty("appVersion", s(app, "versionName"));
        o.addProperty("verNumber", app.get("versionCode").getAsInt());
        o.addProperty("apkUrl", base + "/apk/" + s(app, "packageName") + ".apk");
        o.addProperty("sha1", apk == null ? "" : apk.sha1);
        o.addProperty("action", "APP");
        o.addProperty("rank", app.has("rank") ? app.get("rank").getAsInt() : 0);
        o.addProperty("downloadTimes", s(app, "downloadTimes"));
        o.addProperty("packageName", s(app, "packageName"));
        return o;
    }

    private JsonArray appInfos(List<JsonObject> apps) {
        JsonArray a = new JsonArray();
        for (JsonObject app : apps) {
            a.add(appInfo(app));
        }
        return a;
    }

    private static JsonObject section(String type, int rank) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("rank", rank);
        return o;
    }

    private static JsonObject extra(String catType, String catId, String name) {
        JsonObject e = new JsonObject();
        e.addProperty("catType", catType);
        e.addProperty("catId", catId);
        e.addProperty("name", name);
        return e;
    }

    private JsonObject tile(int i, String action, JsonObject extra, String image) {
        JsonObject t = new JsonObject();
        t.addProperty("id", i + 1);
        t.addProperty("recommendImage", image);
        t.addProperty("action", action);
        t.addProperty("positionRank", positionRank(i));
        t.add("extra", extra);
        return t;
    }

    /** Category bar; action CATEGORY_RECOMMEND_PAGE opens a category's typed page, else its list. */
    private JsonObject navigation(String action) {
        JsonObject nav = section("CATEGORY_BAR", 1);
        JsonArray items = new JsonArray();
        for (JsonObject c : all("categories")) {
            JsonObject item = new JsonObject();
            item.addProperty("id", s(c, "id"));
            item.addProperty("name", s(c, "name"));
            item.addProperty("bgImage", img("bg", "cat" + s(c, "id")));
            item.addProperty("logoImage", img("logo", "cat" + s(c, "id")));
            item.addProperty("action", action);
            JsonObject extra = extra("2", s(c, "id"), null);
            extra.addProperty("module", s(c, "id"));
            item.add("extra", extra);
            items.add(item);
        }
        nav.add("categoryList", items);
        return nav;
    }

    private static JsonObject dynamic(int tempType, JsonArray tiles) {
        JsonObject dyn = section("DYNAMIC_RECOMMEND", 2);
        dyn.addProperty("tempType", tempType);
        dyn.addProperty("tempPositionCount", tiles.size());
        dyn.add("positionList", tiles);
        return dyn;
    }

    private JsonObject appTile(int i, JsonObject app) {
        JsonObject e = extra(null, null, s(app, "name"));
        e.addProperty("appId", s(app, "appId"));
        e.addProperty("packageName", s(app, "packageName"));
        return tile(i, "APP", e, img("tile", s(app, "appId")));
    }

    JsonObject home() {
        JsonObject r = new JsonObject();
        r.add("navigation", navigation("CATEGORY_RECOMMEND_PAGE"));
        // topics first, then each category's first app
        JsonArray tiles = new JsonArray();
        for (JsonObject t : all("topics")) {
            tiles.add(tile(tiles.size(), "HORIZONTAL_SUBJEC", extra("1", s(t, "id"), s(t, "name")),
                    img("tile", "topic" + s(t, "id"))));
        }
        for (JsonObject c : all("categories")) {
            List<JsonObject> apps = sorted(where("category", s(c, "id")), "rank");
            if (!apps.isEmpty()) {
                tiles.add(appTile(tiles.size(), apps.get(0)));
            }
        }
        r.add("dynamic", dynamic(1, tiles));

        JsonObject rec = section("APP_RECOMMEND", 3);
        JsonArray recApps = new JsonArray();
        List<JsonObject> byScore = new ArrayList<JsonObject>(listed());
        Collections.sort(byScore, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Float.compare(b.get("score").getAsFloat(), a.get("score").getAsFloat());
            }
        });
        for (JsonObject app : byScore.subList(0, Math.min(6, byScore.size()))) {
            JsonObject item = appInfo(app);
            item.addProperty("id", s(app, "appId"));
            item.addProperty("positionRank", positionRank(recApps.size()));
            recApps.add(item);
        }
        rec.add("recAppList", recApps);
        r.add("appRecommond", rec);

        JsonObject ranks = section("APP_RANKCARD", 4);
        ranks.addProperty("action", "APP_RANK");
        JsonArray cards = new JsonArray();
        for (JsonObject rank : all("ranks")) {
            JsonObject card = new JsonObject();
            card.addProperty("label", s(rank, "name"));
            card.addProperty("bgImage", img("bg", "rank" + s(rank, "id")));
            card.addProperty("action", "APP_RANK");
            JsonObject extra = new JsonObject();
            extra.addProperty("rankId", s(rank, "id"));
            extra.addProperty("rankName", s(rank, "name"));
            card.add("extra", extra);
            JsonArray list = new JsonArray();
            List<JsonObject> apps = sorted(listed(), s(rank, "order"));
            for (JsonObject app : apps.subList(0, Math.min(5, apps.size()))) {
                JsonObject item = appInfo(app);
                item.addProperty("appID", s(app, "appId"));
                list.add(item);
            }
            card.add("appRankList", list);
            cards.add(card);
        }
        ranks.add("appRankCards", cards);
        r.add("appRank", ranks);
        return r;
    }

    private JsonObject catItem(String catType, String id, String title, String action, List<JsonObject> apps) {
        JsonObject item = new JsonObject();
        item.addProperty("catType", catType);
        item.addProperty("catId", id);
        item.addProperty("catTitle", title);
        item.addProperty("catIcon", img("logo", "cat" + id));
        item.addProperty("action", action);
        item.add("appList", appInfos(apps));
        return item;
    }

    /** A category's page: the category bar, its apps as tiles, its app list and its topics. */
    JsonObject typedRec(String module) throws ApiError {
        JsonObject c = find("categories", "id", module);
        if (c == null) {
            throw new ApiError(300002, "no category " + module);
        }
        List<JsonObject> apps = sorted(where("category", module), "rank");
        JsonObject r = new JsonObject();
        r.add("navigation", navigation("CATEGORY_APP_LIST"));
        JsonArray tiles = new JsonArray();
        for (JsonObject app : apps) {
            tiles.add(appTile(tiles.size(), app));
        }
        r.add("dynamic", dynamic(2, tiles));
        JsonObject lists = section("CATEGORY_LIST", 3);
        JsonArray items = new JsonArray();
        items.add(catItem("2", module, s(c, "name"), "CATEGORY_APP_LIST", apps));
        for (JsonObject t : all("topics")) {
            List<JsonObject> topicApps = where("topic", s(t, "id"));
            if (!Collections.disjoint(topicApps, apps)) {
                items.add(catItem("1", s(t, "id"), s(t, "name"), "HORIZONTAL_SUBJEC", topicApps));
            }
        }
        lists.add("categoryAppList", items);
        r.add("appNavigateRecommend", lists);
        return r;
    }

    private static JsonArray page(JsonArray all, JsonObject params) {
        int size = Integer.parseInt(s(params, "itemPerPage"));
        int from = (Integer.parseInt(s(params, "pageNum")) - 1) * size;
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, from); i < Math.min(all.size(), from + size); i++) {
            page.add(all.get(i));
        }
        return page;
    }

    /** catType 1 lists a topic's apps, any other a category's. */
    JsonObject catList(JsonObject params) throws ApiError {
        String catId = s(params, "catId");
        boolean topic = "1".equals(s(params, "catType"));
        JsonObject c = find(topic ? "topics" : "categories", "id", catId);
        if (c == null) {
            throw topic ? new ApiError(300001, "no topic " + catId) : new ApiError(300002, "no category " + catId);
        }
        JsonArray apps = appInfos(sorted(where(topic ? "topic" : "category", catId), s(params, "orderType")));
        JsonObject r = new JsonObject();
        r.addProperty("backgroundImage", img("bg", "cat" + catId));
        r.addProperty("leftImage", img("left", "cat" + catId));
        r.addProperty("rightImage", img("right", "cat" + catId));
        r.addProperty("catIcon", img("logo", "cat" + catId));
        r.addProperty("appCount", apps.size());
        r.addProperty("catId", catId);
        r.addProperty("catTitle", s(c, "name"));
        r.addProperty("catType", topic ? 1 : 2);
        r.add("appList", page(apps, params));
        return r;
    }

    JsonObject rankList(String rankId) throws ApiError {
        JsonObject rank = find("ranks", "id", rankId);
        if (rank == null) {
            throw new ApiError(400001, "no rank " + rankId);
        }
        JsonObject r = new JsonObject();
        r.addProperty("backgroundImage", img("bg", "rank" + rankId));
        r.addProperty("prospectImage", img("fg", "rank" + rankId));
        r.addProperty("rankType", rankId);
        r.add("appList", appInfos(sorted(listed(), s(rank, "order"))));
        return r;
    }

    JsonObject detail(JsonObject params) throws ApiError {
        JsonObject app = find("apps", "packageName", s(params, "packageName"));
        if (app == null) {
            app = find("apps", "appId", s(params, "appId"));
        }
        if (app == null || !app.has("category")) {
            throw new ApiError(500001, "no app " + params);
        }
        JsonObject r = appInfo(app);
        r.addProperty("appScore", s(app, "score"));
        r.addProperty("appVersionNumber", s(app, "versionCode"));
        r.addProperty("appDesc", s(app, "description"));
        r.addProperty("developer", s(app, "developer"));
        // same category first, then the others
        List<JsonObject> others = new ArrayList<JsonObject>(where("category", s(app, "category")));
        for (JsonObject o : listed()) {
            if (!others.contains(o)) {
                others.add(o);
            }
        }
        others.remove(app);
        r.add("recommendAppList", appInfos(others.subList(0, Math.min(6, others.size()))));
        JsonArray shots = new JsonArray();
        for (int i = 1; i <= app.get("screenshots").getAsInt(); i++) {
            JsonObject shot = new JsonObject();
            shot.addProperty("appId", app.get("appId").getAsInt());
            shot.addProperty("resType", 1);
            shot.addProperty("imageUrl", img("shot", s(app, "appId") + "-" + i));
            shot.addProperty("preResAddr", img("shot", s(app, "appId") + "-" + i));
            shot.addProperty("targetResAddr", img("shot", s(app, "appId") + "-" + i));
            shots.add(shot);
        }
        r.add("sceenShotList", shots);
        JsonArray peripherals = new JsonArray();
        if (app.has("peripherals")) {
            for (JsonElement p : app.getAsJsonArray("peripherals")) {
                JsonObject o = new JsonObject();
                o.addProperty("label", p.getAsString());
                o.addProperty("name", p.getAsString());
                o.addProperty("icon2ndEdition", img("logo", p.getAsString().toLowerCase(Locale.US)));
                peripherals.add(o);
            }
        }
        r.add("peripheralList", peripherals);
        return r;
    }

    /** Name, tag, developer or description holding the keyword, optionally in one category or topic. */
    JsonObject search(JsonObject params) throws ApiError {
        String kw = s(params, "keyWord") == null ? "" : s(params, "keyWord").toLowerCase(Locale.US);
        String catId = s(params, "catId");
        String field = "1".equals(s(params, "catType")) ? "topic" : "category";
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject app : sorted(listed(), "downloadTimes")) {
            String text = (s(app, "name") + " " + s(app, "tag") + " " + s(app, "developer") + " "
                    + s(app, "description")).toLowerCase(Locale.US);
            if (kw.trim().length() > 0 && text.contains(kw.trim()) && (catId == null || catId.equals(s(app, field)))) {
                found.add(app);
            }
        }
        if (found.isEmpty()) {
            throw new ApiError(600001, "nothing for " + kw);
        }
        JsonObject r = new JsonObject();
        JsonArray apps = appInfos(found);
        r.add("appList", page(apps, params));
        r.addProperty("appCount", apps.size());
        return r;
    }

    JsonObject wifiRec() {
        JsonObject r = new JsonObject();
        r.add("appList", appInfos(sorted(listed(), "downloadTimes")));
        return r;
    }

    /** The store's own package when the catalogue holds a newer version than the client's. */
    JsonObject selfUpdate(String packageName, int clientVersion) throws ApiError {
        JsonObject app = find("apps", "packageName", packageName);
        if (app == null) {
            throw new ApiError(200004, "no version of " + packageName);
        }
        if (app.get("versionCode").getAsInt() < clientVersion) {
            throw new ApiError(200003, packageName + " is newer than the catalogue");
        } else if (app.get("versionCode").getAsInt() == clientVersion) {
            throw new ApiError(200002, packageName + " is up to date");
        }
        JsonObject r = new JsonObject();
        r.addProperty("appSize", apkSize(app));
        r.addProperty("apkUrl", base + "/apk/" + packageName + ".apk");
        r.addProperty("packageName", packageName);
        r.addProperty("desc", s(app, "description"));
        r.addProperty("forceUpdate", "0");
        r.addProperty("appVersion", s(app, "versionName"));
        r.addProperty("appVersionNumber", s(app, "versionCode"));
        r.addProperty("sha1", apks.containsKey(packageName) ? apks.get(packageName).sha1 : "");
        return r;
    }

    /** appVerList is "pkg:versionCode,pkg2:versionCode,"; lists each app with a higher version. */
    JsonObject checkUpdate(String appVerList) {
        JsonArray list = new JsonArray();
        for (String entry : (appVerList == null ? "" : appVerList).split(",")) {
            int colon = entry.lastIndexOf(':');
            if (colon > 0) {
                JsonObject app = find("apps", "packageName", entry.substring(0, colon).trim());
                if (app != null && app.get("versionCode").getAsInt() > Integer.parseInt(entry.substring(colon + 1).trim())) {
                    list.add(appInfo(app));
                }
            }
        }
        JsonObject r = new JsonObject();
        r.add("appList", list);
        return r;
    }

    /** Counts one more download of the app. */
    synchronized JsonObject syncDownload(String packageName) throws ApiError {
        JsonObject app = find("apps", "packageName", packageName);
        if (app == null) {
            throw new ApiError(500001, "no app " + packageName);
        }
        app.addProperty("downloadTimes", app.get("downloadTimes").getAsLong() + 1);
        return new JsonObject();
    }

    JsonObject answer(String api, JsonObject params, JsonObject system) throws ApiError {
        String name = api == null ? "" : api.substring(api.startsWith(API_PREFIX) ? API_PREFIX.length() : 0);
        if ("homepage.getHomeRecommendPage".equals(name)) {
            return home();
        } else if ("recommendPage.getRecommendPage".equals(name)) {
            return typedRec(s(params, "module"));
        } else if ("classSubject.listClassSubject".equals(name)) {
            return catList(params);
        } else if ("rank.listAppRank".equals(name)) {
            return rankList(s(params, "rankId"));
        } else if ("appdetail.queryAppDetailInfo".equals(name)) {
            return detail(params);
        } else if ("appSearch.searchApp".equals(name)) {
            return search(params);
        } else if ("WirelessRecommend.listWirelessRecommend".equals(name)) {
            return wifiRec();
        } else if ("appStoreUpdate.checkAppStoreUpdate".equals(name)) {
            return selfUpdate(s(params, "packageName"), Integer.parseInt(s(system, "clientVersion")));
        } else if ("appversioncheck.checkAppListUpdate".equals(name)) {
            return checkUpdate(s(params, "appVerList"));
        } else if ("syncapp.syncAppDownloadTimes".equals(name)) {
            return syncDownload(s(params, "packageName"));
        }
        throw new ApiError(500, "unknown api " + api);
    }
}
