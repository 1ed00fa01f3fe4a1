/*
 * Fetches a web page synchronously with Jsoup and pulls link-preview data from its HTML: title,
 * description, image URL, text direction and language. execute builds a one-off instance and runs
 * it, and run fills a UrlPreviewResult through helpers. Each helper tries a fixed list of meta or
 * link tags in order and moves to the next when a value is empty. Any exception while connecting
 * or parsing is stored in lastException and turned into a logged error with a null result, so
 * callers must handle null. startId only labels log lines.
 */
package com.dalbedex.inboxit;

import android.util.Log;
import android.webkit.URLUtil;

import com.dalbedex.inboxit.Logger.Logger;
import com.dalbedex.inboxit.Security.SslHelper;

import java.net.URI;
import java.net.URISyntaxException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

class SyncGetUrlPreviewTask {
    private static final String TAG = "SyncGetUrlPreviewTask";

    private static final String REFERRER = "http://www.google.com";
    private static final String AGENT = "Chrome";
    /**
     * In milliseconds, passed to Jsoup's timeout.
     */
    private static final int CONNECTION_TIMEOUT = 30000;

    private String url;
    private int startId;

    /**
     * Set only in run's catch, then read by onCancelled.
     */
    private Exception lastException;

    /**
     * Blocks the calling thread for the whole network request.
     */
    static UrlPreviewResult execute(String url, int startId) {
        return new SyncGetUrlPreviewTask(url, startId).run();
    }

    private SyncGetUrlPreviewTask(String url, int startId) {
        this.url = url;
        this.startId = startId;
    }

    private void log(int priority, String msg) {
        Logger.log(priority, TAG, msg + " | startId=" + startId);
    }

    private UrlPreviewResult run() {
        UrlPreviewResult urlPreviewResult = new UrlPreviewResult();
        try {
            new SslHelper().enableSSLSocket();
            Document doc = Jsoup.connect(url).userAgent(AGENT)
                    .timeout(CONNECTION_TIMEOUT).referrer(REFERRER)
                    .header("Connection", "close").get();
            urlPreviewResult.setTitle(getTitle(doc));
            // The title is computed first because the description falls back to it.
            urlPreviewResult.setDesc(getDescription(doc, urlPreviewResult.getTitle()));
            urlPreviewResult.setImageUrl(getImageUrl(doc));
            Elements htmlElements = doc.getElementsByTag("html");
            urlPreviewResult.setDirection(getDirection(doc));
            // Elements.attr reads the first html element that has lang; with none, the result is
            // an empty string.
            urlPreviewResult.setLang(htmlElements.attr("lang"));
            return urlPreviewResult;
        } catch (Exception e) {
            lastException = e;
            return onCancelled();
        }
    }

    /**
     * Checks dir on html, then on body, then maps lang on html, then on body. Only the exact
     * values he and ar map to rtl, so a value like he-IL ends as ltr.
     */
    private String getDirection(Document doc) {
        Elements htmlElements = doc.getElementsByTag("html");
        if (htmlElements.hasAttr("dir")) return htmlElements.attr("dir");
        Elements bodyElements = doc.getElementsByTag("body");
        if (bodyElements.hasAttr("dir")) return bodyElements.attr("dir");
        if (htmlElements.hasAttr("lang")) {
            String lang = htmlElements.attr("lang");
            if ("he".equals(lang) || "ar".equals(lang))
                return "rtl"; // Hebrew or Arabic
        }
        if (bodyElements.hasAttr("lang")) {
            String lang = bodyElements.attr("lang");
            if ("he".equals(lang) || "ar".equals(lang))
                return "rtl"; // Hebrew or Arabic
        }
        return "ltr";
    }

    /**
     * Example: no twitter:title, og:title "Release notes" and og:site_name "Example" gives
     * "Release notes - Example".
     */
    private String getTitle(Document doc) {
        // pass on all title options, using the next ones as fallbacks
        String title = doc.select("meta[property=twitter:title]").attr("content");
        if (!title.isEmpty()) return addSiteNameIfNotInContained(doc, title);
        title = doc.select("meta[property=og:title]").attr("content");
        if (!title.isEmpty()) return addSiteNameIfNotInContained(doc, title);

        title = doc.title();
        return addSiteNameIfNotInContained(doc, title);
    }

    /**
     * The containment test ignores case, so title "Example Blog" with site name "example" stays as
     * it is. An empty title becomes just the site name.
     */
    private String addSiteNameIfNotInContained(Document doc, String title) {
        // if title does not contain sitename, add it to end
        String siteName = getSiteName(doc);
        if (siteName.isEmpty()) return title;
        if (!title.toLowerCase().contains(siteName.toLowerCase())) {
            title = title.isEmpty() ? siteName : title + " - " + siteName;
        }
        return title;
    }

    private String getSiteName(Document doc) {
        // A search link's title attribute comes before og:site_name; an empty result means no site
        // name, and the title is left alone.
        String siteName = doc.select("meta[rel=search]").attr("title");
        if (!siteName.isEmpty()) return siteName;

        siteName = doc.select("meta[property=og:site_name]").attr("content");
        return siteName;
    }

    /**
     * Returns title when all four tags are empty, so the description is never blank while a title
     * exists.
     */
    private String getDescription(Document doc, String title) {
        // pass on all description options, using the next ones as fallbacks
        String description = doc.select("meta[name=description]").attr("content");
        if (!description.isEmpty()) return description;

        description = doc.select("meta[name=Description]").attr("content");
        if (!description.isEmpty()) return description;

        description = doc.select("meta[property=og:description]").attr("content");
        if (!description.isEmpty()) return description;

        description = doc.select("meta[name=twitter:description]").attr("content");
        if (!description.isEmpty()) return description;

        return title;
    }

    /**
     * Tries og:image, image_src, any rel containing apple-touch-icon, then rel=icon. A source that
     * is empty or fails to resolve yields null and the next one is tried; null is returned when
     * all of them fail.
     */
    private String getImageUrl(Document doc) {
        String img = resolveImageUrl(doc.select("meta[property=og:image]").attr("content"),
                "og:image");
        if (img != null) return img;

        img = resolveImageUrl(doc.select("link[rel=image_src]").attr("href"), "image_src");
        if (img != null) return img;

        img = resolveImageUrl(doc.select("link[rel*=apple-touch-icon]").attr("href"), "rel*=apple" +
                "-touch-icon");
        if (img != null) return img;

        img = resolveImageUrl(doc.select("link[rel=icon]").attr("href"), "rel=icon");
        if (img != null) return img;

        return null;
    }

    /**
     * Returns null for an empty value. Exceptions from resolving, such as an unparseable relative
     * reference, are logged as a warning and also give null.
     */
    private String resolveImageUrl(String url, String imgSource) {
        try {
            if (!url.isEmpty()) {
                return resolveURL(this.url, url);
            }
        } catch (Exception e) {
            log(Log.WARN, "Error getting " + imgSource + " url=" + url);
        }
        return null;
    }

    /**
     * Only logs, and returns null in every case.
     */
    private UrlPreviewResult onCancelled() {
        if (lastException != null) {
            log(Log.ERROR, "Exception getting URL preview, calling failed cb, e=" + lastException.getMessage());
            lastException.printStackTrace();
        } else {
            log(Log.ERROR, "Get URL preview task cancelled");
        }
        return null;
    }

    private String resolveURL(String url, String relative) throws IllegalArgumentException {
        if (URLUtil.isValidUrl(relative)) {
            return relative;
        }

        URI absoluteURI;
        try {
            absoluteURI = new URI(url).resolve(relative);
            return absoluteURI.toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return null;
    }

}
