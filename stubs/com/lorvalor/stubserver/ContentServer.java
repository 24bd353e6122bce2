// Stand-in for the app's content servers (config, sections, layouts, articles, images, ads bundle,
// horoscopes, comics, search, live blog, audio API), served from a small in-memory store.
package com.lorvalor.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A small content server on 127.0.0.1. {@link #start(int)} binds it (0 = a free port); every URL it
 * hands out, the config's included, points at its own address. Each request path is recorded in
 * {@link #requests}.
 */
public final class ContentServer {
    public static final long LMT = 1700000000000L;
    private static final String[] SIGNS = {"Aries", "Taurus", "Gemini", "Cancer", "Leo", "Virgo", "Libra", "Scorpio",
            "Sagittarius", "Capricorn", "Aquarius", "Pisces"};

    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The paths answered 304 Not Modified. */
    public final List<String> notModified = new CopyOnWriteArrayList<>();
    /** The stored podcast items by the episode (media) id they hold, and the stored Vimeo clip ids. */
    private final Map<String, JsonObject> episodes = new LinkedHashMap<>();
    private final java.util.Set<String> vimeoIds = new java.util.HashSet<>();
    /** Free articles before the paywall; below 0 the paywall is off (the default). */
    public volatile int paywallLimit = -1;
    /** The app version code the config asks to update (none by default), and whether it forces it. */
    public volatile Integer updateVersionCode;
    public volatile boolean forceUpdate;
    /** Whether the config asks users to move to the other app (a prompt they cannot dismiss). */
    public volatile boolean unification;
    /** Whether the ads bundle lists the native sponsored ad ahead of the other campaign ad. */
    private boolean sponsoredFirst;
    /** Whether the config turns article text-to-speech on (off by default). */
    public volatile boolean tts;
    /** Whether the config turns PostTV on (the default), and whether /health answers healthy (the default). */
    public volatile boolean postTv = true;
    public volatile boolean healthy = true;
    private final Map<String, JsonObject> articles = new LinkedHashMap<>();
    private final Map<String, String[]> sections = new LinkedHashMap<>();
    private final Map<String, JsonObject> galleries = new LinkedHashMap<>();
    private final Gson gson = new Gson();
    private HttpServer server;
    private String base;
    private byte[] adsZip;

    public static ContentServer start(int port) throws IOException {
        ContentServer s = new ContentServer();
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.base = "http://127.0.0.1:" + s.server.getAddress().getPort();
        s.fill();
        s.server.createContext("/", s::handle);
        s.server.setExecutor(Executors.newCachedThreadPool());
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        ContentServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("content server at " + s.baseUrl());
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    /** Ids of the stored articles, in order. */
    public List<String> articleIds() {
        return new ArrayList<>(articles.keySet());
    }

    public String articleUrl(String id) {
        return base + "/article/" + id;
    }

    // ---- the store ----

    private void fill() throws IOException {
        sections.put("topweb", new String[]{"Top Stories", "#231f20", "1", "2", "3", "4"});
        sections.put("world", new String[]{"World", "#1d4e89", "5", "6"});
        article("1", "City opens new river park", "The long-awaited park opens this weekend along the river.",
                text("The city opened a new park along the river on Saturday, after three years of work."),
                image("park", 1200, 800, "Families walk along the new river path."),
                text("Officials said the park would host concerts through the summer."),
                pullQuote("It is a place for everyone in the city.", "The mayor"),
                list("Free entry every day", "Bike parking at both gates"));
        article("2", "Storm season: what to expect", "Forecasters expect a busy storm season.",
                text("Forecasters say warm seas point to a busy season."),
                gallery("Storm clouds over the bay", "storm1", "storm2", "storm3"),
                text("Residents are asked to check their emergency kits."));
        article("3", "Highlights from the night's match", "A late goal decided the final.",
                videoWithRelated("match", "Match highlights"),
                text("A header in the last minute settled the final."),
                tweet("What a finish tonight!", "Sports Desk", "sportsdesk"),
                instagram("Fans celebrate after the final whistle", "stadiumfan"));
        article("4", "Live: election night results", "Results as they come in.",
                liveblog("Election night", base + "/live/election"),
                text("Polls closed at eight; counting is under way."),
                embedded("5", "Markets steady ahead of results"));
        article("5", "Markets steady ahead of results", "Shares moved little on the day.",
                text("Shares moved little as traders waited for the results."),
                image("market", 1000, 600, "Traders on the floor."),
                podcast("daily-brief", "Daily Brief", "Markets today", 60));
        article("6", "Talks resume on the trade deal", "Negotiators meet again next week.",
                text("Negotiators will meet again next week to settle the last points."),
                interstitial("Read more: City opens new river park", base + "/article/1"));
        article("7", "A comet passes close on Friday", "It will be seen without a telescope.",
                text("The comet comes closest to Earth on Friday night and is seen best after midnight."),
                podcast("sky-notes", "Sky Notes", "The comet special", 90));
        adsZip = buildAdsZip();
    }

    private void article(String id, String title, String blurb, JsonObject... items) {
        JsonObject a = new JsonObject();
        a.addProperty("type", "article");
        a.addProperty("id", id);
        a.addProperty("title", title);
        a.addProperty("blurb", blurb);
        a.addProperty("published", LMT);
        a.addProperty("first_published", LMT);
        a.addProperty("lmt", LMT);
        a.addProperty("contenturl", "/article/" + id);
        a.addProperty("sourceurl", "/article/" + id);
        a.addProperty("shareurl", "/article/" + id);
        a.addProperty("content_restriction_code", "free");
        a.addProperty("showdisplaydate", true);
        JsonArray authors = new JsonArray();
        JsonObject author = new JsonObject();
        author.addProperty("name", "Staff Writer");
        authors.add(author);
        a.add("authors", authors);
        JsonObject omniture = new JsonObject();
        omniture.addProperty("pageName", "article:" + id);
        omniture.addProperty("contentType", "article");
        a.add("omniture", omniture);
        JsonArray list = new JsonArray();
        list.add(item("title", "content", title));
        list.add(item("byline", "content", "By Staff Writer"));
        for (JsonObject i : items) list.add(i);
        a.add("items", list);
        articles.put(id, a);
    }

    private static JsonObject item(String type, String... kv) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        for (int i = 0; i + 1 < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    private static JsonObject text(String s) {
        return item("sanitized_html", "content", "<p>" + s + "</p>", "mime", "text/html");
    }

    private JsonObject image(String name, int w, int h, String caption) {
        JsonObject o = item("image", "imageURL", base + "/images/" + name + ".png", "blurb", caption, "fullcaption", caption);
        o.addProperty("imageWidth", w);
        o.addProperty("imageHeight", h);
        return o;
    }

    private static JsonObject pullQuote(String q, String who) {
        return item("pull_quote", "content", q, "attribution", who);
    }

    private static JsonObject list(String... entries) {
        JsonObject o = item("list", "subType", "unordered");
        JsonArray content = new JsonArray();
        for (String e : entries) content.add(e);
        o.add("content", content);
        return o;
    }

    private static JsonObject interstitial(String text, String url) {
        return item("interstitial_link", "content", text, "url", url);
    }

    private JsonObject gallery(String title, String... names) {
        JsonObject o = item("gallery", "title", title, "contenturl", base + "/gallery/" + names[0], "shareurl", base + "/gallery/" + names[0]);
        JsonArray imgs = new JsonArray();
        for (String n : names) imgs.add(image(n, 1200, 800, title));
        o.add("images", imgs);
        o.addProperty("size", names.length);
        storeGallery(title, names);
        return o;
    }

    /** The gallery page itself, served at /gallery/{first photo} and found by search like an article. */
    private void storeGallery(String title, String... names) {
        JsonObject g = item("gallery", "id", names[0], "title", title, "blurb", title, "contenturl", "/gallery/" + names[0]);
        JsonArray imgs = new JsonArray();
        for (int i = 0; i < names.length; i++) {
            JsonObject img = image(names[i], 1200, 800, title + ", photo " + (i + 1));
            img.addProperty("title", "Photo " + (i + 1));
            img.addProperty("fullcaption", "Staff photographer");
            imgs.add(img);
        }
        g.add("images", imgs);
        g.add("items", new JsonArray());
        JsonObject omniture = new JsonObject();
        omniture.addProperty("pageName", "gallery:" + names[0]);
        omniture.addProperty("contentType", "gallery");
        g.add("omniture", omniture);
        galleries.put(names[0], g);
    }

    public String galleryUrl(String name) {
        return base + "/gallery/" + name;
    }

    private JsonObject galleryJson(String url) {
        int i = url.indexOf("/gallery/");
        JsonObject g = i < 0 ? null : galleries.get(url.substring(i + 9));
        if (g == null) return null;
        JsonObject copy = g.deepCopy();
        copy.addProperty("contenturl", base + g.get("contenturl").getAsString());
        return copy;
    }

    private JsonObject video(String name, String title) {
        JsonObject o = item("video", "title", title, "mediaURL", base + "/media/" + name + ".mp4", "streamURL", base + "/media/" + name + ".mp4",
                "mp4url", base + "/media/" + name + ".mp4", "imageURL", base + "/images/" + name + ".png", "blurb", title);
        o.addProperty("imageWidth", 1280);
        o.addProperty("imageHeight", 720);
        o.addProperty("subtitlesURL", base + "/captions/" + name + ".vtt");
        o.addProperty("host", "posttv");
        o.addProperty("contenturl", base + "/pages/video-" + name);
        return o;
    }

    /** The match video with two related clips for the end screen, one of them on Vimeo. */
    private JsonObject videoWithRelated(String name, String title) {
        JsonObject o = video(name, title);
        JsonArray related = new JsonArray();
        related.add(video(name + "-goals", "All the goals"));
        JsonObject vimeo = video(name + "-interview", "Coach interview");
        vimeo.addProperty("host", "vimeo");
        JsonObject content = new JsonObject();
        content.addProperty("id", "7001");
        vimeo.add("content", content);
        vimeoIds.add("7001");
        related.add(vimeo);
        o.add("relatedVideos", related);
        return o;
    }

    private static String captions(String name) {
        return "WEBVTT\n\n00:00:00.000 --> 00:00:01.500\nKick-off at the " + name + ".\n\n00:00:01.500 --> 00:00:03.000\nA late header wins it.\n";
    }

    /** A Vimeo-style player config with progressive streams served from /media/. */
    private JsonObject vimeoConfig(String id) {
        JsonArray progressive = new JsonArray();
        for (String quality : new String[]{"360p", "720p", "540p"}) {
            JsonObject f = new JsonObject();
            f.addProperty("quality", quality);
            f.addProperty("url", base + "/media/vimeo-" + id + "-" + quality + ".mp4");
            progressive.add(f);
        }
        JsonObject files = new JsonObject();
        files.add("progressive", progressive);
        JsonObject request = new JsonObject();
        request.add("files", files);
        JsonObject r = new JsonObject();
        r.add("request", request);
        return r;
    }

    private JsonObject tweet(String text, String name, String handle) {
        JsonObject content = new JsonObject();
        content.addProperty("id_str", "1001");
        content.addProperty("text", text);
        content.addProperty("created_at", "Tue Nov 14 22:13:20 +0000 2023");
        JsonObject user = new JsonObject();
        user.addProperty("name", name);
        user.addProperty("screen_name", handle);
        user.addProperty("profile_image_url", base + "/images/" + handle + ".png");
        content.add("user", user);
        JsonObject o = item("tweet");
        o.add("content", content);
        return o;
    }

    private JsonObject instagram(String caption, String author) {
        JsonObject content = new JsonObject();
        content.addProperty("title", caption);
        content.addProperty("author_name", author);
        content.addProperty("url", base + "/images/" + author + ".png");
        JsonObject o = item("instagram", "contenturl", base + "/pages/instagram-" + author, "imageURL", base + "/images/" + author + ".png");
        o.addProperty("imageWidth", 640);
        o.addProperty("imageHeight", 640);
        o.add("content", content);
        return o;
    }

    private JsonObject liveblog(String title, String primetimeUrl) {
        JsonObject o = item("liveblog", "title", title, "headline", title, "primetimeURL", primetimeUrl, "contentURL", primetimeUrl);
        o.addProperty("maxEntries", 5);
        return o;
    }

    private JsonObject embedded(String id, String headline) {
        JsonObject o = item("inline_story", "headline", headline, "url", articleUrl(id), "deck", headline,
                "imageURL", base + "/images/embed" + id + ".png");
        o.addProperty("lmt", LMT);
        return o;
    }

    private JsonObject podcast(String series, String seriesName, String episode, int seconds) {
        JsonObject o = item("podcast", "seriesSlug", series, "seriesName", seriesName, "episodeName", episode, "mediaID", series + "-1",
                "episodeSlug", series + "-1", "podtracURL", base + "/media/" + series + "-1.wav", "seriesImageURL", base + "/images/" + series + ".png");
        o.addProperty("duration", seconds);
        episodes.put(series + "-1", o);
        return o;
    }

    private byte[] buildAdsZip() throws IOException {
        JsonObject ads = new JsonObject();
        JsonArray list = new JsonArray();
        JsonObject ad = new JsonObject();
        ad.addProperty("headline", "Visit the river park");
        ad.addProperty("contentType", "image");
        ad.addProperty("creativeType", "housead");
        ad.addProperty("clickThruUrl", articleUrl("1"));
        ad.addProperty("portraitImageUrl", base + "/images/ad-portrait.png");
        ad.addProperty("landscapeImageUrl", base + "/images/ad-landscape.png");
        ad.addProperty("mimeType", "image/png");
        ad.addProperty("order", 1);
        JsonObject uid = new JsonObject();
        uid.addProperty("campaignId", "c1");
        uid.addProperty("creativeId", "k1");
        ad.add("uniqueId", uid);
        list.add(ad);
        list.add(campaignAd("Summer concerts by the river", "c2", "k2"));
        list.add(sponsoredAd());
        if (sponsoredFirst) list.add(list.remove(1));
        for (JsonElement a : list) a.getAsJsonObject().add("tags", gson.fromJson("[{\"tagName\":\"US\"}]", JsonArray.class));
        ads.add("responseList", list);
        ads.addProperty("lmt", LMT);
        ads.addProperty("adSpacingIdx", 5);
        ads.addProperty("adOffset", 3);
        ads.addProperty("firstAdSpacingIdx", 3);
        JsonObject manifest = new JsonObject();
        manifest.addProperty("name", "bundle-ads");
        manifest.add("manifest", rm(base + "/ads/manifest.json", null));
        manifest.add("bundle", rm(base + "/ads/bundle-ads.zip", null));
        manifest.add("images", new JsonArray());
        manifest.add("lmtLookUp", new JsonObject());
        manifest.add("ads", rm(base + "/ads/ads.json", "ads.json"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("/manifest.json"));
            zip.write(gson.toJson(manifest).getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("ads.json"));
            zip.write(gson.toJson(ads).getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private JsonObject campaignAd(String headline, String campaign, String creative) {
        JsonObject ad = gson.fromJson("{\"contentType\":\"image\",\"creativeType\":\"external\",\"mimeType\":\"image/png\",\"order\":2}", JsonObject.class);
        ad.addProperty("headline", headline);
        ad.addProperty("clickThruUrl", base + "/pages/concerts");
        ad.addProperty("contentUrl", base + "/images/" + creative + ".png");
        ad.addProperty("portraitImageUrl", base + "/images/" + creative + "-portrait.png");
        ad.addProperty("landscapeImageUrl", base + "/images/" + creative + "-landscape.png");
        ad.add("uniqueId", gson.fromJson("{\"campaignId\":\"" + campaign + "\",\"creativeId\":\"" + creative + "\"}", JsonObject.class));
        return ad;
    }

    /** Rotates the native sponsored ad ahead of the other campaign ad in the ads bundle (or back behind it). */
    public void sponsoredAdFirst(boolean first) throws IOException {
        sponsoredFirst = first;
        adsZip = buildAdsZip();
    }

    /** A native sponsored ad of the concerts campaign: its content is a stored article (contentType "text"). */
    private JsonObject sponsoredAd() {
        article("sponsored", "Partner story: a weekend of open-air music", "Brought to you by the concert hall.",
                text("Brass bands, choirs and folk groups play the riverside stages all weekend."),
                text("Tickets are free; bring a blanket and arrive early."));
        JsonObject ad = campaignAd("Partner story: a weekend of open-air music", "c2", "k3");
        ad.addProperty("contentType", "text");
        ad.addProperty("contentUrl", articleUrl("sponsored"));
        return ad;
    }

    /** The push service's topic registration endpoints (they accept every token) and one optional topic. */
    private JsonObject pushConfig() {
        return gson.fromJson("{\"serviceUrl\":\"" + base + "/push\",\"googleConfig\":{\"appName\":\"rainbow\",\"appType\":\"android\"},"
                + "\"availableSubscriptionTopics\":[{\"key\":\"breaking-news\",\"appTopicName\":\"breaking-news\",\"isOptional\":true}]}", JsonObject.class);
    }

    /** Bodies posted to the ad collector and log endpoints, by path, in arrival order. */
    public final Map<String, List<String>> posted = new java.util.concurrent.ConcurrentHashMap<>();

    /** The ad service (tags, event and page-view collectors) and the log upload endpoints: store what arrives. */
    private void collector(HttpExchange ex, String path) throws IOException {
        if (path.equals("/adpush/ad-server-collector/getAdTags")) {
            json(ex, gson.fromJson("{\"tags\":[{\"tagName\":\"US\"},{\"tagName\":\"NoGeo\"}]}", JsonObject.class));
            return;
        }
        if (!"POST".equals(ex.getRequestMethod()) || !path.matches("/adpush/ad-server-collector/collect(napv)?|/logs/(sumo|splunk)")) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = readAll(ex.getRequestBody());
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
            body = readAll(new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(body)));
        posted.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(new String(body, StandardCharsets.UTF_8));
        send(ex, 200, "text/plain", "1".getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(java.io.InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static JsonObject rm(String url, String path) {
        JsonObject o = new JsonObject();
        o.addProperty("url", url);
        o.addProperty("lmt", LMT);
        if (path != null) o.addProperty("filePath", path);
        return o;
    }

    // ---- the views the app reads ----

    private JsonObject ttsConfig() {
        JsonObject t = new JsonObject();
        t.addProperty("active", true);
        t.addProperty("enabled", true);
        return t;
    }

    private JsonObject appUpdateConfig() {
        JsonObject play = new JsonObject();
        JsonArray codes = new JsonArray();
        codes.add(updateVersionCode);
        play.add("versionCodesToUpdate", codes);
        play.addProperty("forceUpdate", forceUpdate);
        JsonObject update = new JsonObject();
        update.add("playStore", play);
        return update;
    }

    private JsonObject paywallConfig() {
        JsonObject pw = new JsonObject();
        pw.addProperty("on", paywallLimit >= 0);
        if (paywallLimit < 0) return pw;
        pw.addProperty("limit", paywallLimit);
        JsonObject m = new JsonObject();
        String[][] texts = {{"heading", "Keep reading"}, {"message", "Subscribe for full access."}, {"signInText", "Already a subscriber?"},
                {"offer1Label", "Basic"}, {"offer1Price", "$4 every 4 weeks"}, {"offer1ButtonText", "Get Basic"}, {"offer1SKU", "basic_4w"},
                {"offer2Label", "Premium"}, {"offer2Price", "$6 every 4 weeks"}, {"offer2ButtonText", "Get Premium"}, {"offer2SKU", "premium_4w"}};
        for (String[] t : texts) m.addProperty(t[0], t[1]);
        pw.add("nativePaywallModelUnauthenticated", m);
        return pw;
    }

    private JsonObject config() {
        JsonObject bc = new JsonObject();
        bc.addProperty("id", "phone");
        bc.addProperty("imgHeight", 800);
        bc.addProperty("imgWidth", 800);
        bc.addProperty("superJsonUrl", base + "/superjson");
        bc.addProperty("previewSuperJsonUrl", base + "/superjson");
        bc.addProperty("superJson3g", base + "/superjson3g");
        JsonArray bcs = new JsonArray();
        bcs.add(bc);
        JsonObject c = new JsonObject();
        c.add("bundleConfigs", bcs);
        JsonObject sync = new JsonObject();
        sync.addProperty("refreshRate", 1800);
        sync.addProperty("passiveRefreshRate", 3600);
        JsonArray syncs = new JsonArray();
        syncs.add(sync);
        c.add("syncConfigs", syncs);
        String[][] urls = {{"sectionsServiceUrl", "/sections"}, {"imageServiceUrlPattern", "/img?w=%2$d&h=%3$d&u=%1$s"},
                {"dataServiceUrlPattern", "/data?url=%s"}, {"vimeoBaseURL", "/vimeo/"},
                {"liveBlogServiceURL", "/liveblog?after=LIVE_BLOG_TIMESTAMP&limit=LIVE_BLOG_MAX_ENTRIES&src_url="},
                {"searchURL", "/search?q=%@&start=%i&size=%i"}, {"privacyPolicyURL", "/pages/privacy"},
                {"termsOfServiceURL", "/pages/terms"}, {"thirdPartyPartnersURL", "/pages/partners"}, {"faqURL", "/pages/faq"},
                {"noticeOfCollectionUrl", "/pages/notice-of-collection"}, {"commentsUrlHost", ""}, {"adPushUrl", "/adpush"},
                {"carouselImageLocation", "/images/carousel.png"}, {"carouselImageDownloadUrlPattern", "/img?u=%s&w=%d&h=%d&lmt=%d"},
                {"horoscopeUrl", "/horoscope.xml"}, {"comicsServiceUrl", "/api/v1/comics/"}};
        for (String[] u : urls) c.addProperty(u[0], base + u[1]);
        c.addProperty("articleReadTimeout", 5);
        c.addProperty("adFrequency", 5);
        c.addProperty("maxTimeToSwitch3g", 30000);
        c.addProperty("contentTTL", 1800000);
        c.addProperty("isPostTvEnabled", postTv);
        c.add("paywallConfigV3", paywallConfig());
        if (updateVersionCode != null) c.add("appUpdateConfig", appUpdateConfig());
        c.addProperty("isUnificationEnabled", unification);
        if (unification) c.add("unification_onboarding_config", gson.fromJson("{\"title\":\"We are moving\",\"subTitleTombstone\":"
                + "\"This app closes soon.\",\"ctaAccountOrSubAvailable\":\"Get the new app\",\"nondismissable\":true}", JsonObject.class));
        c.add("ttsConfig", tts ? ttsConfig() : gson.fromJson("{\"active\":true,\"enabled\":false}", JsonObject.class));
        c.add("userPreferenceConfig", new JsonObject());
        JsonObject audio = new JsonObject();
        audio.add("fullWidth", bc);
        audio.add("thumbnail", bc);
        audio.addProperty("audioApiBaseUrl", base + "/audio-api/");
        c.add("audioConfig", audio);
        JsonObject logger = new JsonObject();
        logger.addProperty("appName", "rainbow");
        logger.addProperty("sumoHttpURL", base + "/logs/sumo");
        logger.addProperty("splunkHttpURL", base + "/logs/splunk");
        for (String flag : new String[]{"isSplunkLoggingActive", "isSumoLoggingActive", "isSplunkSamplingActive"}) logger.addProperty(flag, false);
        for (String flag : new String[]{"active", "errorActive", "isSumoLoggingActive"}) logger.addProperty(flag, true);
        logger.addProperty("fileSizeThreshold", 2048);
        logger.addProperty("splunkSamplingPercentageRate", 0);
        c.add("loggerConfig", logger);
        c.add("pushConfigV2", pushConfig());
        JsonObject health = new JsonObject();
        health.addProperty("backendHealthMonitorURL", base + "/health");
        health.addProperty("fallbackURL", base + "/pages/fallback");
        c.add("backendHealthConfig", health);
        return c;
    }

    private JsonObject superJson() {
        JsonObject ads = new JsonObject();
        ads.addProperty("id", "bundle-ads");
        ads.addProperty("name", "bundle-ads");
        ads.addProperty("display_name", "bundle-ads");
        JsonArray all = new JsonArray();
        all.add("all");
        ads.add("availability", all);
        ads.add("manifest", rm(base + "/ads/manifest.json", null));
        JsonObject bundle = rm(base + "/ads/bundle-ads.zip", null);
        bundle.addProperty("size", adsZip.length);
        ads.add("bundle", bundle);
        JsonArray list = new JsonArray();
        list.add(ads);
        JsonObject sj = new JsonObject();
        sj.add("sections", list);
        return sj;
    }

    private JsonObject tocLayout(String id) {
        JsonObject l = new JsonObject();
        l.addProperty("lmt", LMT);
        l.addProperty("url", base + "/section/" + id + "/layout.json");
        l.addProperty("public_url", base + "/section/" + id + "/layout.json");
        return l;
    }

    private JsonObject sectionsList() {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String[]> e : sections.entrySet()) {
            JsonObject s = new JsonObject();
            s.addProperty("id", e.getKey());
            s.addProperty("display_name", e.getValue()[0]);
            s.addProperty("background_color", e.getValue()[1]);
            s.addProperty("font_color", "#ffffff");
            s.addProperty("commercial_node", e.getKey());
            s.addProperty("sponsored", false);
            s.addProperty("min_compatible_version", 1);
            JsonArray all = new JsonArray();
            all.add("all");
            s.add("availability", all);
            s.add("layout", tocLayout(e.getKey()));
            list.add(s);
        }
        JsonObject r = new JsonObject();
        r.add("sections", list);
        return r;
    }

    private JsonObject layout(String id) {
        String[] s = sections.get(id);
        if (s == null) return null;
        JsonObject l = tocLayout(id);
        l.addProperty("id", id);
        l.addProperty("name", s[0]);
        l.addProperty("background_color", s[1]);
        l.addProperty("font_color", "#ffffff");
        l.addProperty("commercial_node", id);
        JsonArray platforms = new JsonArray();
        platforms.add("phone");
        platforms.add("tablet");
        l.add("platform", platforms);
        JsonArray list = new JsonArray();
        for (int i = 2; i < s.length; i++) {
            JsonObject a = articles.get(s[i]);
            JsonObject stub = new JsonObject();
            stub.addProperty("url", articleUrl(s[i]));
            stub.addProperty("title", a.get("title").getAsString());
            stub.addProperty("type", 0);
            stub.addProperty("lmt", LMT);
            stub.addProperty("canonical_url", articleUrl(s[i]));
            stub.addProperty("sourceurl", articleUrl(s[i]));
            stub.addProperty("social_image", base + "/images/social" + s[i] + ".png");
            stub.addProperty("content_restriction_code", "free");
            list.add(stub);
        }
        l.add("articles", list);
        return l;
    }

    private JsonObject articleJson(String id) {
        JsonObject a = articles.get(id);
        if (a == null) return null;
        JsonObject copy = a.deepCopy();
        for (String k : new String[]{"contenturl", "sourceurl", "shareurl"}) copy.addProperty(k, base + a.get(k).getAsString());
        return copy;
    }

    private String articleText(JsonObject a) {
        StringBuilder sb = new StringBuilder(a.get("title").getAsString()).append(' ').append(a.get("blurb").getAsString());
        for (JsonElement e : a.getAsJsonArray("items")) {
            JsonElement c = e.getAsJsonObject().get("content");
            if (c != null && c.isJsonPrimitive()) sb.append(' ').append(c.getAsString().replaceAll("<[^>]*>", ""));
        }
        return sb.toString().toLowerCase(Locale.US);
    }

    private JsonObject search(String q, int start, int size) {
        List<String> hits = new ArrayList<>();
        String[] words = q.toLowerCase(Locale.US).trim().split("\\s+");
        Map<String, JsonObject> store = new LinkedHashMap<>(articles);
        store.putAll(galleries);
        for (Map.Entry<String, JsonObject> e : store.entrySet()) {
            String text = articleText(e.getValue());
            boolean all = true;
            for (String w : words) all &= text.contains(w);
            if (all && !q.trim().isEmpty()) hits.add(e.getKey());
        }
        JsonArray docs = new JsonArray();
        for (int i = Math.max(0, start); i < hits.size() && docs.size() < Math.max(1, size); i++) {
            JsonObject a = store.get(hits.get(i));
            JsonObject d = new JsonObject();
            d.addProperty("systemid", hits.get(i));
            d.addProperty("contenttype", a.get("type").getAsString().equals("gallery") ? "Gallery" : "Article");
            d.addProperty("contenturl", base + a.get("contenturl").getAsString());
            d.addProperty("smallthumburl", base + "/images/thumb" + hits.get(i) + ".png");
            d.addProperty("headline", a.get("title").getAsString());
            d.addProperty("webheadline", a.get("title").getAsString());
            d.addProperty("displaydatetime", iso(LMT));
            d.addProperty("byline", "By Staff Writer");
            d.addProperty("blurb", a.get("blurb").getAsString());
            docs.add(d);
        }
        JsonObject criteria = new JsonObject();
        criteria.addProperty("query", q);
        criteria.addProperty("startingrow", start);
        criteria.addProperty("offset", size);
        JsonObject results = new JsonObject();
        results.addProperty("total", hits.size());
        results.add("documents", docs);
        JsonObject r = new JsonObject();
        r.add("criteria", criteria);
        r.add("results", results);
        return r;
    }

    /** Entries of the one live blog stored (election night); any other blog has none yet. */
    private JsonArray liveBlog(long after, int limit, String src) {
        JsonArray list = new JsonArray();
        if (!src.endsWith("/live/election")) return list;
        String[] updates = {"Counting begins in the north", "First results from the coast", "Turnout higher than last time"};
        for (int i = 0; i < updates.length && list.size() < Math.max(1, limit); i++) {
            long t = LMT + (updates.length - i) * 600000L;
            if (t <= after) continue;
            JsonObject e = new JsonObject();
            e.addProperty("cms_title", updates[i]);
            e.addProperty("cms_date", iso(t));
            e.addProperty("cms_modified", iso(t));
            JsonObject tc = new JsonObject();
            tc.addProperty("slug", base + "/live/election#" + i);
            e.add("transformed_content", tc);
            list.add(e);
        }
        return list;
    }

    private JsonObject comics(String from, String to) {
        JsonObject r = new JsonObject();
        String[][] strips = {{"c1", "Morning Cat", "A. Artist"}, {"c2", "Office Hours", "B. Drawer"}};
        for (String day : new String[]{from, to}) {
            if (day == null || r.has(day)) continue;
            JsonArray list = new JsonArray();
            for (String[] s : strips) {
                JsonObject o = new JsonObject();
                o.addProperty("_id", s[0] + "-" + day);
                o.addProperty("name", s[1]);
                o.addProperty("author", s[2]);
                o.addProperty("provider", "Stub Features");
                o.addProperty("published", day + " 06:00:00 +0000");
                JsonObject formats = new JsonObject();
                int w = 300;
                for (String f : new String[]{"small", "medium", "large", "xlarge"}) {
                    JsonObject fm = new JsonObject();
                    fm.addProperty("width", w);
                    fm.addProperty("height", w / 3);
                    fm.addProperty("url", base + "/images/" + s[0] + "-" + f + ".png");
                    formats.add(f, fm);
                    w *= 2;
                }
                o.add("formats", formats);
                list.add(o);
            }
            r.add(day, list);
        }
        return r;
    }

    private String horoscopeXml() {
        String date = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date());
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Astrology FileName=\"horoscope\" CreationDate=\"")
                .append(date).append("\">\n<Record Number=\"1\"><ID>1</ID><Date>").append(date).append("</Date>");
        for (String s : SIGNS) sb.append('<').append(s).append('>').append("A calm day for ").append(s).append(" with good news by evening.</").append(s).append('>');
        return sb.append("</Record>\n</Astrology>\n").toString();
    }

    /** The audio API's answer for a stored episode, from the podcast item that holds it; null (404) for any other. */
    private JsonObject audio(String mediaId) {
        JsonObject item = episodes.get(mediaId);
        if (item == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("id", mediaId);
        o.addProperty("slug", mediaId);
        o.addProperty("title", item.get("episodeName").getAsString());
        o.addProperty("duration", item.get("duration").getAsLong() * 1000);
        o.addProperty("publicationDate", LMT);
        JsonObject meta = new JsonObject();
        meta.addProperty("seriesName", item.get("seriesName").getAsString());
        meta.addProperty("seriesSlug", item.get("seriesSlug").getAsString());
        JsonObject cover = new JsonObject();
        cover.addProperty("url", item.get("seriesImageURL").getAsString());
        JsonObject images = new JsonObject();
        images.add("coverImage", cover);
        meta.add("images", images);
        JsonObject links = new JsonObject();
        links.addProperty("spotify", base + "/pages/subscribe-spotify");
        links.addProperty("tuneIn", base + "/pages/subscribe-tunein");
        meta.add("subscriptionLinks", links);
        o.add("seriesMeta", meta);
        JsonObject au = new JsonObject();
        au.addProperty("podTracUrl", item.get("podtracURL").getAsString());
        o.add("audio", au);
        return o;
    }

    private String drabebexControl(int blockSize) throws Exception {
        StringBuilder sb = new StringBuilder("drabebex 1\nlength: ").append(adsZip.length).append("\nblocksize: ").append(blockSize)
                .append("\nurl: ").append(base).append("/ads/bundle-ads.zip\n");
        for (int off = 0; off < adsZip.length; off += blockSize) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(adsZip, off, Math.min(blockSize, adsZip.length - off));
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            sb.append('\n');
        }
        return sb.toString();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            requests.add(path + (query == null ? "" : "?" + query));
            Map<String, String> q = params(query);
            if (path.equals("/config")) json(ex, config());
            else if (path.equals("/superjson") || path.equals("/superjson3g")) json(ex, superJson());
            else if (path.equals("/sections")) json(ex, sectionsList());
            else if (path.matches("/section/[^/]+/layout\\.json")) json(ex, layout(path.split("/")[2]));
            else if (path.startsWith("/article/")) json(ex, articleJson(path.substring(9)));
            else if (path.startsWith("/gallery/")) json(ex, galleryJson(path));
            else if (path.equals("/data")) {
                String url = query != null && query.startsWith("url=") ? URLDecoder.decode(query.substring(4), "UTF-8") : "";
                int i = url.indexOf("/article/");
                json(ex, i < 0 ? galleryJson(url) : articleJson(url.substring(i + 9)));
            } else if (path.equals("/img")) {
                png(ex, Math.min(400, intParam(q, "w", 64)), Math.min(400, intParam(q, "h", 64)), q.getOrDefault("u", path));
            } else if (path.startsWith("/images/")) png(ex, 64, 40, path);
            else if (path.equals("/ads/bundle-ads.zip")) ranged(ex, adsZip, "application/zip");
            else if (path.equals("/ads/bundle-ads.zip.drabebex")) send(ex, 200, "text/plain", drabebexControl(512).getBytes(StandardCharsets.UTF_8));
            else if (path.equals("/horoscope.xml")) ranged(ex, horoscopeXml().getBytes(StandardCharsets.UTF_8), "text/xml");
            else if (path.startsWith("/api/v1/comics")) json(ex, comics(q.get("from"), q.get("to")));
            else if (path.equals("/search")) json(ex, search(q.getOrDefault("q", ""), intParam(q, "start", 0), intParam(q, "size", 10)));
            else if (path.equals("/liveblog")) json(ex, liveBlog(afterParam(q), intParam(q, "limit", 5), q.getOrDefault("src_url", "")));
            else if (path.startsWith("/audio-api/audio/")) json(ex, audio(path.substring(17)));
            else if (path.startsWith("/captions/")) send(ex, 200, "text/vtt", captions(path.substring(10).replace(".vtt", "")).getBytes(StandardCharsets.UTF_8));
            else if (path.matches("/vimeo/[^/]+/config") && vimeoIds.contains(path.split("/")[2])) json(ex, vimeoConfig(path.split("/")[2]));
            else if (path.startsWith("/media/")) send(ex, 200, "audio/wav", wav());
            else if (path.startsWith("/pages/")) send(ex, 200, "text/html", ("<html><body><h1>" + path.substring(7)
                    + "</h1><p>This page is served by the local content server.</p></body></html>").getBytes(StandardCharsets.UTF_8));
            else if (path.equals("/health")) send(ex, healthy ? 200 : 503, "application/json", ("{\"status\":\"" + (healthy ? "ok" : "unhealthy") + "\"}").getBytes(StandardCharsets.UTF_8));
            else if (path.equals("/adpush")) json(ex, new JsonObject());
            else if (path.startsWith("/adpush/") || path.startsWith("/logs/")) collector(ex, path);
            else if (path.equals("/push/register") || path.equals("/push/unregister")) json(ex, gson.fromJson("{\"status\":\"Success\"}", JsonObject.class));
            else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (query == null) return m;
        int u = query.indexOf("u=");
        if (u == 0 || (u > 0 && query.charAt(u - 1) == '&')) {
            m.put("u", URLDecoder.decode(query.substring(u + 2), "UTF-8"));
            query = query.substring(0, u);
        }
        for (String p : query.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static int intParam(Map<String, String> q, String k, int d) {
        try {
            return Integer.parseInt(q.get(k));
        } catch (Exception e) {
            return d;
        }
    }

    /** The app sends back the newest entry's cms_modified (ISO, UTC), or "0" (everything) at first. */
    private static long afterParam(Map<String, String> q) {
        try {
            return isoFormat().parse(q.get("after")).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String iso(long t) {
        return isoFormat().format(new Date(t));
    }

    private void json(HttpExchange ex, JsonElement body) throws IOException {
        if (body == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Last-Modified", httpDate(LMT));
        ex.getResponseHeaders().set("Date", httpDate(System.currentTimeMillis()));
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        ex.close();
    }

    private static String httpDate(long t) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(t));
    }

    /** Serves a body honouring If-Modified-Since and Range (one or several ranges). */
    private void ranged(HttpExchange ex, byte[] body, String type) throws IOException {
        String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (ims != null) {
            try {
                SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                if (f.parse(ims).getTime() >= LMT / 1000 * 1000) {
                    ex.getResponseHeaders().set("Last-Modified", httpDate(LMT));
                    notModified.add(ex.getRequestURI().getPath());
                    ex.sendResponseHeaders(304, -1);
                    ex.close();
                    return;
                }
            } catch (Exception ignored) {
            }
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(ex, 200, type, body);
            return;
        }
        String[] parts = range.substring(6).split(",");
        if (parts.length == 1) {
            long[] r = range(parts[0], body.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + r[0] + "-" + r[1] + "/" + body.length);
            byte[] slice = java.util.Arrays.copyOfRange(body, (int) r[0], (int) r[1] + 1);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(206, slice.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(slice);
            }
            ex.close();
            return;
        }
        String boundary = "stubrange";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String p : parts) {
            long[] r = range(p, body.length);
            out.write(("\r\n--" + boundary + "\r\nContent-Type: " + type + "\r\nContent-Range: bytes " + r[0] + "-" + r[1] + "/"
                    + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body, (int) r[0], (int) (r[1] - r[0] + 1));
        }
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        ex.getResponseHeaders().set("Content-Type", "multipart/byteranges; boundary=" + boundary);
        byte[] b = out.toByteArray();
        ex.sendResponseHeaders(206, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
        ex.close();
    }

    /**
     * No range is refused here. A start past the end, an end before the start, or a number that
     * does not parse makes the copy or parse in ranged throw, so handle answers 500. A suffix
     * longer than the body gives a negative start, with the same result. An HTTP server following
     * the standard would instead answer 416, ignore the invalid Range header, or serve the whole
     * body for the long suffix.
     */
    private static long[] range(String spec, int length) {
        String[] se = spec.trim().split("-", 2);
        long start = se[0].isEmpty() ? length - Long.parseLong(se[1]) : Long.parseLong(se[0]);
        long end = se[0].isEmpty() || se[1].isEmpty() ? length - 1 : Math.min(length - 1, Long.parseLong(se[1]));
        return new long[]{start, end};
    }

    /** A solid-colour PNG whose colour comes from the name, so images tell apart. */
    private void png(HttpExchange ex, int w, int h, String name) throws IOException {
        int rgb = name.hashCode() & 0x7f7f7f | 0x404040;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < Math.max(1, h); y++) {
            raw.write(0);
            for (int x = 0; x < Math.max(1, w); x++) {
                raw.write(rgb >> 16 & 0xff);
                raw.write(rgb >> 8 & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, Math.max(1, w));
        writeInt(ihdr, Math.max(1, h));
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16 & 0xff);
        out.write(v >>> 8 & 0xff);
        out.write(v & 0xff);
    }

    /** One second of silence, 8 kHz mono 8-bit PCM. */
    private static byte[] wav() throws IOException {
        int n = 8000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeLe(out, 36 + n, 4);
        out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeLe(out, 16, 4);
        writeLe(out, 1, 2);
        writeLe(out, 1, 2);
        writeLe(out, 8000, 4);
        writeLe(out, 8000, 4);
        writeLe(out, 1, 2);
        writeLe(out, 8, 2);
        out.write("data".getBytes(StandardCharsets.US_ASCII));
        writeLe(out, n, 4);
        for (int i = 0; i < n; i++) out.write(128);
        return out.toByteArray();
    }

    private static void writeLe(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(v >>> (8 * i) & 0xff);
    }
}
