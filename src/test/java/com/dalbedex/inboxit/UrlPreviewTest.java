package com.dalbedex.inboxit;

import com.dalbedex.inboxit.Helper.ShareMetadata;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * AsyncGetUrlPreviewTask's fallbacks for title, site name, description, image and direction, on
 * small pages served from 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlPreviewTest
{
    private static final Map<String, String> PAGES = Map.of(
            "/rich.html", "<html dir=\"rtl\"><head>"
                    + "<meta property=\"twitter:title\" content=\"Tw title\"><meta property=\"og:title\" content=\"Og title\">"
                    + "<meta property=\"og:site_name\" content=\"Site\"><meta name=\"description\" content=\"Plain desc\">"
                    + "<link rel=\"image_src\" href=\"img/a.jpg\"><link rel=\"icon\" href=\"/favicon.ico\"></head></html>",
            "/titled.html", "<html lang=\"he\"><head><title>SITE news</title>"
                    + "<meta property=\"og:site_name\" content=\"Site\"><link rel=\"icon\" href=\"/favicon.ico\"></head></html>",
            "/bare.html", "<html lang=\"he-IL\"><head><meta property=\"og:site_name\" content=\"Only site\">"
                    + "<meta name=\"twitter:description\" content=\"Tw desc\"></head><body lang=\"ar\"></body></html>",
            "/plain.html", "<html lang=\"he-IL\"><head></head><body></body></html>");

    private HttpServer web;
    private UrlPreviewResult result;

    @After
    public void tearDown()
    {
        web.stop(0);
    }

    private UrlPreviewResult preview(String url) throws Exception
    {
        result = null;
        ShareMetadata metadata = new ShareMetadata(TestMail.ACCOUNT, TestMail.ACCOUNT, null, 0, true, true, true, 1);
        new AsyncGetUrlPreviewTask(url, metadata, new AsyncGetUrlPreviewTask.Observer()
        {
            @Override
            public void getUrlInfoSuccess(UrlPreviewResult urlPreviewResult, ShareMetadata shareMetadata)
            {
                result = urlPreviewResult;
            }

            @Override
            public void getUrlInfoFailure(ShareMetadata shareMetadata)
            {
                throw new AssertionError("preview failed: " + url);
            }
        }).execute();
        TestMail.waitFor(() -> result != null, 20000);
        return result;
    }

    @Test
    public void previewFallsBackSourceBySource() throws Exception
    {
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            byte[] body = PAGES.get(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        web.start();
        String base = ShareTest.base(web);

        // twitter:title before og:title, with the site name added; a relative image_src resolved
        // against the shared URL; dir on <html>.
        UrlPreviewResult rich = preview(base + "rich.html");
        assertEquals("Tw title - Site", rich.getTitle());
        assertEquals("Plain desc", rich.getDesc());
        assertEquals(base + "img/a.jpg", rich.getImageUrl());
        assertEquals("rtl", rich.getDirection());

        // <title> already holding the site name (any case) stays; the description falls back to
        // the title; the icon is the last image source; lang="he" reads right to left.
        UrlPreviewResult titled = preview(base + "titled.html");
        assertEquals("SITE news", titled.getTitle());
        assertEquals("SITE news", titled.getDesc());
        assertEquals(base + "favicon.ico", titled.getImageUrl());
        assertEquals("rtl", titled.getDirection());
        assertEquals("he", titled.getLang());

        // No title at all gives the site name; twitter:description; no image; lang on <body>.
        UrlPreviewResult bare = preview(base + "bare.html");
        assertEquals("Only site", bare.getTitle());
        assertEquals("Tw desc", bare.getDesc());
        assertEquals("", bare.getImageUrl());
        assertEquals("rtl", bare.getDirection());

        // Only the exact codes he and ar read right to left.
        assertEquals("ltr", preview(base + "plain.html").getDirection());
    }
}
