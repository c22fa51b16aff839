/*
 * Part of the stand-in for the app's backend (see StubServer), written from the app's own callers for tests and local
 * runs. It is not the real server.
 */
package expo.stub;

import static expo.stub.StubServer.page;
import static expo.stub.StubServer.routes;
import static expo.stub.StubServer.wrapped;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The endpoints that serve what the app reads, answered from stubs/data/data.json.
 * Keys starting with "_" in the data are the server's own (category, place, colour, relative dates, an ad page's title) and are never sent.
 * Map.Data and every MapConfig are written as JSON in the file and sent as JSON strings, as the beans hold them.
 */
final class Data {
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    /** The first-page cursor of News/List3 (HuiHuiEInfoNewsAcitivty, CInformationActivity). */
    static final long NEWS_FIRST_PAGE = 1588498218883L;

    final JsonObject root;
    final List<JsonObject> cities, exhibitions, companies, users, cates, products, productImages, models, modelPhotos,
            news, ads, insideMaps, servicePoints, maps, events;
    private final long loaded = System.currentTimeMillis();

    Data(Path file) throws IOException {
        root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        cities = list("cities");
        exhibitions = list("exhibitions");
        companies = list("companies");
        users = list("users");
        cates = list("productCates");
        products = list("products");
        productImages = list("productImages");
        models = list("models");
        modelPhotos = list("modelPhotos");
        news = list("news");
        ads = list("ads");
        insideMaps = list("insideMaps");
        servicePoints = list("servicePoints");
        maps = list("maps");
        events = list("companyEvents");
        for (JsonObject o : exhibitions)
            dates(o);
        for (JsonObject o : events)
            dates(o);
        for (JsonObject o : news) {
            long t = loaded - o.get("_ago").getAsLong() * 3600_000L;
            o.addProperty("PublishTime", t);
            o.addProperty("UpdateOn", t);
        }
        for (List<JsonObject> l : List.of(products, productImages, models, modelPhotos, insideMaps, servicePoints, maps, users))
            for (JsonObject o : l)
                if (!o.has("UpdateOn"))
                    o.addProperty("UpdateOn", loaded);
        for (String key : root.keySet())
            if (root.get(key).isJsonArray())
                for (JsonElement e : root.getAsJsonArray(key)) {
                    JsonObject o = e.getAsJsonObject();
                    for (String k : List.of("Data", "MapConfig"))
                        if (o.has(k) && !o.get(k).isJsonPrimitive())
                            o.addProperty(k, o.get(k).toString());
                    if (o.has("_color"))
                        StubServer.colours.put(str(o, o.has("ID") ? "ID" : "UserID"), Integer.parseInt(str(o, "_color"), 16));
                }
    }

    private List<JsonObject> list(String key) {
        List<JsonObject> l = new ArrayList<>();
        if (root.has(key))
            for (JsonElement e : root.getAsJsonArray(key))
                l.add(e.getAsJsonObject());
        return l;
    }

    /** "_start" (days from today) and "_days" give StartTime (09:00), EndTime (18:00 of the last day) and the Time text. */
    private void dates(JsonObject o) {
        LocalDate first = LocalDate.now(ZONE).plusDays(o.get("_start").getAsLong());
        LocalDate last = first.plusDays(o.get("_days").getAsLong() - 1);
        o.addProperty("StartTime", first.atTime(9, 0).atZone(ZONE).toInstant().toEpochMilli());
        o.addProperty("EndTime", last.atTime(18, 0).atZone(ZONE).toInstant().toEpochMilli());
        o.addProperty("Time", first.getYear() + "年" + first.getMonthValue() + "月" + first.getDayOfMonth() + "日 - "
                + last.getYear() + "年" + last.getMonthValue() + "月" + last.getDayOfMonth() + "日");
        o.addProperty("UpdateOn", loaded);
    }

    String summary() {
        return exhibitions.size() + " exhibitions, " + users.size() + " users, " + products.size() + " products, "
                + maps.size() + " vector maps";
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static long num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    /** A copy without the server's own "_" keys. */
    static JsonObject out(JsonObject o) {
        JsonObject c = new JsonObject();
        for (var e : o.entrySet())
            if (!e.getKey().startsWith("_"))
                c.add(e.getKey(), e.getValue());
        return c;
    }

    static JsonArray array(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (JsonObject o : l)
            a.add(out(o));
        return a;
    }

    static List<JsonObject> where(List<JsonObject> l, Predicate<JsonObject> p) {
        return l.stream().filter(p).collect(Collectors.toList());
    }

    static Predicate<JsonObject> eq(String k, String v) {
        return o -> str(o, k).equals(v);
    }

    JsonObject find(List<JsonObject> l, String k, String v) {
        return l.stream().filter(eq(k, v)).findFirst().orElse(null);
    }

    /** "c1,c3," (the product filter's list with a trailing comma) -> {c1, c3}. */
    private static Set<String> ids(String s) {
        Set<String> set = new HashSet<>(Arrays.asList(s.split(",")));
        set.removeIf(String::isBlank);
        return set;
    }

    void register() {
        routes.put("/exhibition/home/list", this::exhibitionList);
        routes.put("/exhibition/home/citys", r -> array(cities));
        routes.put("/exhibition/home/ad", this::ad);
        routes.put("/exhibition/home/maps", r -> array(where(insideMaps, eq("ExhibitionID", r.s("eid")))));
        routes.put("/exhibition/home/maps_new", r -> array(where(maps, eq("ExhibitionID", r.s("eid")))));
        routes.put("/exhibition/home/getmaps", r -> {
            Set<String> wanted = ids(r.s("ids"));
            return array(where(maps, o -> wanted.contains(str(o, "ID"))));
        });
        routes.put("/exhibition/home/servicepoint", r -> array(where(servicePoints,
                eq("ExhibitionMapID", r.s("mid")).and(eq("_type", r.s("type"))))));
        routes.put("/exhibition/home/systemmessage", r -> root.get("systemMessage"));
        routes.put("/exhibition/home/apperrorlog", r -> {
            StubServer.log("APPERRORLOG " + r.p);
            return "ok";
        });
        routes.put("/exhibition/news/list3", this::newsList);
        routes.put("/exhibition/companys/list", r -> array(where(companies, eq("ExhibitionID", r.s("eid")))));
        routes.put("/exhibition/companys/list1", r -> array(where(companies, eq("ExhibitionID", r.s("eid")))));
        routes.put("/exhibition/companys/list2", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject c : where(companies, eq("ExhibitionID", r.s("eid"))))
                if (StubServer.social.users.containsKey(str(c, "ID")))
                    a.add(StubServer.social.brief(StubServer.social.users.get(str(c, "ID"))));
            return wrapped(a);
        });
        routes.put("/exhibition/companys/detail", r -> {
            JsonObject c = find(companies, "ID", r.s("cid"));
            boolean in = c != null && (r.s("eid").isEmpty() || str(c, "ExhibitionID").equals(r.s("eid")));
            return in ? out(c) : JsonNull.INSTANCE;
        });
        routes.put("/exhibition/companys/getactivitylist", r -> wrapped(array(where(events, eq("CompanyId", r.s("uid"))))));
        routes.put("/exhibition/cate/list", r -> array(where(cates, eq("_eid", r.s("eid")))));
        routes.put("/exhibition/product/list", this::productList);
        routes.put("/exhibition/product/detail", r -> one(products, r.s("pid")));
        routes.put("/exhibition/product/imagelist", r -> array(where(productImages, eq("RelateID", r.s("pid")))));
        routes.put("/exhibition/model/list", r -> array(where(models, eq("ExhibitionId", r.s("eid")))));
        routes.put("/exhibition/model/detail", r -> one(models, r.s("mid")));
        routes.put("/exhibition/model/imagelist", r -> array(where(modelPhotos, eq("_mid", r.s("mid")))));
        routes.put("/exhibition/version.txt", r -> str(root, "version").getBytes(StandardCharsets.UTF_8));
        routes.put("/exhibition/exhibition.apk", r -> apk());
    }

    /** Page/<name> (the addresses in DetailUrl, URL and CommentURL): a plain web page with the item's title and text, or null. */
    byte[] webPage(String path) {
        List<JsonObject> items = new ArrayList<>();
        for (String key : root.keySet()) {
            JsonElement e = root.get(key);
            if (e.isJsonObject())
                items.add(e.getAsJsonObject());
            else if (e.isJsonArray())
                for (JsonElement i : e.getAsJsonArray())
                    items.add(i.getAsJsonObject());
        }
        for (JsonObject o : items)
            for (var e : o.entrySet())
                if (e.getValue().isJsonPrimitive() && e.getValue().getAsString().toLowerCase(Locale.ROOT).endsWith(path)) {
                    String title = first(o, "Title", "Name", "title", "_title"), text = first(o, "Introduce", "Content", "Description");
                    return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                            + title + "</h1><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
                }
        return null;
    }

    private static String first(JsonObject o, String... keys) {
        for (String k : keys)
            if (!str(o, k).isEmpty())
                return str(o, k);
        return "";
    }

    private JsonElement one(List<JsonObject> l, String id) {
        JsonObject o = find(l, "ID", id);
        return o == null ? JsonNull.INSTANCE : out(o);
    }

    /**
     * Home/List {page, type (CateName, "" = all), citycode, time ("" or 今天/明天/周末/一周内/一月内: the exhibition
     * runs on at least one of those days), orderby ("" = DisplayOrder high first, 时间正序/时间倒序 = StartTime up/down),
     * key (in the Title)} -> Exhibition[] page.
     */
    private Object exhibitionList(StubServer.Req r) {
        String type = r.s("type"), city = r.s("citycode"), key = r.s("key").trim().toLowerCase(Locale.ROOT);
        long[] range = range(r.s("time"));
        Comparator<JsonObject> order = switch (r.s("orderby")) {
            case "时间正序" -> Comparator.comparingLong(o -> num(o, "StartTime"));
            case "时间倒序" -> Comparator.<JsonObject>comparingLong(o -> num(o, "StartTime")).reversed();
            default -> Comparator.<JsonObject>comparingLong(o -> num(o, "DisplayOrder")).reversed();
        };
        List<JsonObject> l = where(exhibitions, o -> (type.isEmpty() || str(o, "CateName").equals(type))
                && (city.isEmpty() || str(o, "CityCode").equals(city))
                && (range == null || num(o, "StartTime") < range[1] && num(o, "EndTime") >= range[0])
                && (key.isEmpty() || str(o, "Title").toLowerCase(Locale.ROOT).contains(key)));
        l.sort(order);
        return array(page(l, r.page()));
    }

    /** The [from, to) milliseconds of a Home/List time choice, or null for no time filter. */
    static long[] range(String time) {
        LocalDate today = LocalDate.now(ZONE), from = today, to;
        switch (time) {
            case "今天" -> to = today.plusDays(1);
            case "明天" -> {
                from = today.plusDays(1);
                to = today.plusDays(2);
            }
            case "周末" -> {
                from = today.getDayOfWeek() == DayOfWeek.SUNDAY ? today : today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY));
                to = today.with(TemporalAdjusters.next(DayOfWeek.MONDAY));
            }
            case "一周内" -> to = today.plusDays(7);
            case "一月内" -> to = today.plusMonths(1);
            default -> {
                return null;
            }
        }
        return new long[]{from.atStartOfDay(ZONE).toInstant().toEpochMilli(), to.atStartOfDay(ZONE).toInstant().toEpochMilli()};
    }

    /** Home/AD {eid, place, type}: the ad for that page of that exhibition (a data ad without "_type" fits any type). */
    private Object ad(StubServer.Req r) {
        for (JsonObject o : ads)
            if (str(o, "_eid").equals(r.s("eid")) && str(o, "_place").equals(r.s("place"))
                    && (!o.has("_type") || str(o, "_type").equals(r.s("type"))))
                return out(o);
        JsonObject none = new JsonObject();
        none.addProperty("Display", 0);
        none.addProperty("URL", "");
        return none;
    }

    /** News/List3 {eid or cid, time}: PublishTime < time, newest first; time 1588498218883 (the app's first page) or 0 = newest. */
    private Object newsList(StubServer.Req r) {
        String eid = r.s("eid"), cid = r.s("cid");
        long time = r.l("time", 0);
        boolean first = time <= 0 || time == NEWS_FIRST_PAGE;
        List<JsonObject> l = where(news, o -> (eid.isEmpty() || str(o, "ExhibitionID").equals(eid))
                && (cid.isEmpty() || str(o, "CompanyID").equals(cid))
                && (first || num(o, "PublishTime") < time));
        l.sort(Comparator.<JsonObject>comparingLong(o -> num(o, "PublishTime")).reversed());
        return wrapped(array(page(l, 1)));
    }

    /** Product/List {eid?, page, cateid, cid (comma lists, "" = all), key (in Name or Description)}, newest first. */
    private Object productList(StubServer.Req r) {
        String eid = r.s("eid"), key = r.s("key").trim().toLowerCase(Locale.ROOT);
        Set<String> cateIds = ids(r.s("cateid")), companyIds = ids(r.s("cid"));
        List<JsonObject> l = where(products, o -> (eid.isEmpty() || str(o, "ExhibitionID").equals(eid))
                && (cateIds.isEmpty() || cateIds.contains(str(o, "_cate")))
                && (companyIds.isEmpty() || companyIds.contains(str(o, "CompanyID")))
                && (key.isEmpty() || (str(o, "Name") + "\n" + str(o, "Description")).toLowerCase(Locale.ROOT).contains(key)));
        l.sort(Comparator.<JsonObject>comparingLong(o -> num(o, "UpdateOn")).reversed().thenComparing(o -> str(o, "ID")));
        return array(page(l, r.page()));
    }

    /** Exhibition.apk: a placeholder package (a zip holding the version text); the app installs it only if signed like itself. */
    private byte[] apk() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("assets/version.txt"));
            z.write(str(root, "version").getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        return out.toByteArray();
    }
}
