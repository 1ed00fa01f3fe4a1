/*
 * Fetches a web page off the main thread and builds a link preview from it: title, description,
 * image URL, text direction and language. doInBackground downloads the page with Jsoup and
 * overwrites url with the page's final location. The get* helpers then read meta tags in a fixed
 * priority order, with YouTube fallbacks that regex-scan script text. Image candidates are
 * resolved against that updated url, so it must be stored before they run. On any exception the
 * task cancels itself, so the observer hears of failure from onCancelled rather than
 * onPostExecute.
 */
package com.dalbedex.inboxit;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.URLUtil;

import com.dalbedex.inboxit.Helper.ShareMetadata;
import com.dalbedex.inboxit.Logger.Logger;
import com.dalbedex.inboxit.Security.SslHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class AsyncGetUrlPreviewTask extends AsyncTask<Void, Void, UrlPreviewResult> {

    private static final String TAG = "AsyncGetUrlPreviewTask";

    private static final String AGENT = "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.121 Safari/537.36";
    private static final String REFERRER = "http://www.google.com";
    /**
     * Jsoup's timeout takes milliseconds, so this is 30 * 1000 = 30000.
     */
    private static final int CONNECTION_TIMEOUT = 30 * 1000;  //30 sec

    /**
     * Starts as the requested address and is replaced by the post-redirect location in
     * doInBackground; resolveImageUrl uses it as the base for relative links.
     */
    private String url;
    private ShareMetadata shareMetadata;
    /**
     * Set only in doInBackground's catch block; onCancelled uses it to tell a failed fetch from a
     * cancel requested elsewhere.
     */
    private Exception lastException;
    private Observer observer;

    public interface Observer
    {
        void getUrlInfoSuccess(UrlPreviewResult urlPreviewResult, ShareMetadata shareMetadata);
        void getUrlInfoFailure(ShareMetadata shareMetadata);
    }

    AsyncGetUrlPreviewTask(String url, ShareMetadata shareMetadata, Observer observer)
    {
        this.url = url;
        this.shareMetadata = shareMetadata;
        this.observer = observer;
    }

    private void  log(int level, String msg)
    {
        // Appending the start id ties each log line to one share request; shareMetadata must be
        // non-null here.
        Logger.log(level, TAG, msg + " | startId=" + shareMetadata.getStartId());
    }

    @Override
    protected UrlPreviewResult doInBackground(Void... voids) {
        UrlPreviewResult urlPreviewResult = new UrlPreviewResult();
        try
        {
            // Called before Jsoup.connect, so whatever socket setup it does is in place for this
            // request.
            SslHelper sslHelper = new SslHelper();
            sslHelper.enableSSLSocket();

            // Relative image links are later resolved against the url the page ends up at, after
            // any redirect.
            Document doc = Jsoup.connect(url)
                    .userAgent(AGENT)
                    .timeout(CONNECTION_TIMEOUT)
                    .referrer(REFERRER)
                    .header("Connection", "keep-alive")
                    .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                    .get();  // throws IOException
            url = doc.location();

            String title = getTitle(doc);
            urlPreviewResult.setTitle(title);
            // The title doubles as the default, so a page with no description tags shows its title
            // twice.
            urlPreviewResult.setDesc(getDescription(doc, title));
            urlPreviewResult.setImageUrl(getImageUrl(doc));

            // get rtl or ltr
            Elements htmlElement = doc.getElementsByTag("html");
            String dir = getDirection(doc);
            urlPreviewResult.setDirection(dir);
            // Read separately from getDirection; this is an empty string when the html tag has no
            // lang attribute.
            String lang = htmlElement.attr("lang");
            urlPreviewResult.setLang(lang);

        } catch (Exception e) {
            lastException = e;
            // Cancelling before returning null makes AsyncTask call onCancelled instead of
            // onPostExecute, so the failure callback fires once, from there.
            cancel(true);
            return null;
        }

        return urlPreviewResult;
    }

    private String getTitle(Document doc)
    {
        String title;

        // Check twitter:title, if not found check og:title, if not
        // found again get the <title> text
        title = doc.select("meta[property=twitter:title]").attr("content");
        if (!title.isEmpty())
            return addSiteNameIfNotInContained(doc, title);

        title = doc.select("meta[property=og:title]").attr("content");
        if (!title.isEmpty())
            return addSiteNameIfNotInContained(doc, title);

        // handle youtube
        if (doc.baseUri().contains("youtu")) {
            Elements elems = doc.select("script");
            // The lazy group stops at the first double quote after "title":", taking the raw JSON
            // string text. It adds " - YouTube" rather than the page's site name.
            final Matcher title_matcher = Pattern.compile("\"title\":\"(.+?)\"").
                    matcher(elems.html());
            if (title_matcher.find()) {
                title = title_matcher.group(1);
                if (!title.isEmpty())
                    return title + " - YouTube";
            }
        }

        // doc.title() may be empty; addSiteNameIfNotInContained then returns the site name alone,
        // or an empty string if there is none.
        return addSiteNameIfNotInContained(doc, doc.title());
    }

    private String addSiteNameIfNotInContained(Document doc, String title)
    {
        String siteName = getSiteName(doc);
        if (siteName.isEmpty()) return title;

        // The check ignores case: title "Example News - Home" with site name "example news" is
        // kept as is, while "Home" becomes "Home - Example News".
        if (!title.toLowerCase().contains(siteName.toLowerCase())) {
            // site name is not included in title, add it
            if (title.isEmpty())
                title = siteName;
            else
                title += " - " + siteName;
        }

        return title;
    }

    private String getSiteName(Document doc)
    {
        // A meta rel=search title takes priority over og:site_name; an empty result means no site
        // name is added.
        String siteName = doc.select("meta[rel=search]").attr("title");
        if (!siteName.isEmpty())
            return siteName;

        siteName = doc.select("meta[property=og:site_name]").attr("content");
        if (!siteName.isEmpty())
            return siteName;

        return "";
    }

    /**
     * Tries Open Graph, Twitter, then both spellings of the plain description tag, then YouTube
     * script data, returning defaultVal if all are empty.
     */
    private String getDescription(Document doc, String defaultVal) {
        String desc;

        desc = doc.select("meta[property=og:description]").attr("content");
        if (!desc.isEmpty()) {
            return desc;
        }

        desc = doc.select("meta[name=twitter:description]").attr("content");
        if (!desc.isEmpty()) {
            return desc;
        }

        desc = doc.select("meta[name=description]").attr("content");
        if (!desc.isEmpty()) {
            return desc;
        }

        desc = doc.select("meta[name=Description]").attr("content");
        if (!desc.isEmpty()) {
            return desc;
        }

        // handle youtube
        if (doc.baseUri().contains("youtu")) {
            Elements elems = doc.select("script");
            final Matcher desc_matcher = Pattern.compile("\"shortDescription\":\"(.+?)\"").
                    matcher(elems.html());
            if (desc_matcher.find()) {
                desc = desc_matcher.group(1);
                if (!desc.isEmpty()) {
                    // Turns the two-character escape sequence backslash-n from the JSON text into
                    // HTML line breaks.
                    desc = desc.replace("\\n", "<br>");
                    return desc;
                }
            }
        }

        return defaultVal;
    }

    private String getImageUrl(Document doc)
    {
        String imgUrl;
        // resolveImageUrl returns null for an empty attribute or a failed resolution, so each null
        // moves on to the next candidate.
        imgUrl = resolveImageUrl(doc.select("meta[property=og:image]").attr("content"), "og:image");
        if (imgUrl != null) return imgUrl;

        imgUrl = resolveImageUrl(doc.select("link[rel=image_src]").attr("href"), "image_src");
        if (imgUrl != null) return imgUrl;

        imgUrl = resolveImageUrl(doc.select("link[rel*=apple-touch-icon]").attr("href"), "rel*=apple-touch-icon");
        if (imgUrl != null) return imgUrl;

        // handle youtube
        if (doc.baseUri().contains("youtu")) {
            String videoId = "";
            Elements elems = doc.select("script");
            final Matcher videoid_matcher = Pattern.compile("\"video_id\":\"(.+?)\"").
                    matcher(elems.html());
            if (videoid_matcher.find()) {
                videoId = videoid_matcher.group(1);
                // The built thumbnail address is already absolute, so resolveURL returns it
                // unchanged.
                imgUrl = resolveImageUrl("https://img.youtube.com/vi/"+videoId+"/hqdefault.jpg", "YouTube thumbnail url");
                if (imgUrl != null) return imgUrl;
            }
        }

        // Last resort; the result, and so the preview's image URL, can be null.
        return resolveImageUrl(doc.select("link[rel=icon]").attr("href"), "rel=icon");
    }

    /**
     * Returns an explicit dir attribute verbatim (for example "auto"). Only lang values exactly
     * "he" or "ar" map to "rtl", so lang="he-IL" falls through to "ltr".
     */
    private String getDirection(Document document)
    {
        // try at least 3 options:

        // <html dir="rtl" ...> or <html dir="ltr" ...>
        Elements htmlElement = document.getElementsByTag("html");
        if (htmlElement.hasAttr("dir"))
            return htmlElement.attr("dir");

        // <body dir="rtl" ...> or <body dir="ltr" ...>
        Elements bodyElement = document.getElementsByTag("body");
        if (bodyElement.hasAttr("dir"))
            return bodyElement.attr("dir");

        // <html lang="he">
        if (htmlElement.hasAttr("lang")) {
            String lang = htmlElement.attr("lang");
            if ("he".equals(lang) || "ar".equals(lang))
                return "rtl";
        }

        // <body lang="he">
        if (bodyElement.hasAttr("lang")) {
            String lang = bodyElement.attr("lang");
            if ("he".equals(lang) || "ar".equals(lang))
                return "rtl";
        }

        return "ltr";
    }

    /**
     * The parameter shadows the field; this.url is the page location used as the base.
     */
    private String resolveImageUrl(String url, String name)
    {
        try
        {
            if (!url.isEmpty()) {
                return resolveURL(this.url, url);
            }
        } catch (Exception ex) {
            //noinspection ConstantConditions
            log(Log.WARN, "Error getting " + name + " url=" + url);
        }
        // Also reached when resolveURL itself returns null after a URI syntax error.
        return null;
    }

    @Override
    protected void onPostExecute(UrlPreviewResult feed) {
        super.onPostExecute(feed);
        // doInBackground returns null only together with cancel(true), after which this method is
        // not called; the check still keeps a null result from reaching getUrlInfoSuccess.
        if (feed == null)
        {
            observer.getUrlInfoFailure(shareMetadata);
            return;
        }
        observer.getUrlInfoSuccess(feed, shareMetadata);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // A null lastException means the task was cancelled from outside rather than by a failed
        // fetch.
        if (lastException != null) {
            //noinspection ConstantConditions
            log(Log.ERROR, "Exception getting URL preview, calling failed cb, e=" + lastException.getMessage());
            lastException.printStackTrace();
        }
        else
        {
            log(Log.ERROR, "Get URL preview task cancelled");
        }

        // Both branches end in the failure callback, so the observer always gets an answer on
        // cancel.
        observer.getUrlInfoFailure(shareMetadata);
    }

    private String resolveURL(String baseURL, String subURL)
            throws IllegalArgumentException {
        if (URLUtil.isValidUrl(subURL)) {
            return subURL;
        }

        try {
            URI baseURI = new URI(baseURL);
            URI absoluteURI = baseURI.resolve(subURL);

            return absoluteURI.toString();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return null;
    }
}
