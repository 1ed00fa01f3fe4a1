/*
 * Checks how EmailData turns the body and its direction, URL-preview and logo flags into a
 * subject, plain text and HTML, and how HtmlEmailTemplate escapes and lays out the preview page.
 * The email helper keeps the sender, recipient and subject fixed and varies only those inputs.
 * Long expected markup is built with HtmlEmailTemplate itself, so those checks test which
 * arguments EmailData passes rather than the markup text.
 */
package com.dalbedex.inboxit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The email texts: EmailData's plain and HTML renderings (its strings come from EmailData.init,
 * which MyApplication runs) and HtmlEmailTemplate's site preview page.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailRenderingTest
{
    /**
     * Used as the whole body to make a URL share, or inside a sentence to show that it is not one.
     */
    private static final String URL = "https://example.com/a";

    private static EmailData email(String body, boolean rtl, boolean urlPreview, boolean logo,
                                   EmailData.SitePreview preview)
    {
        // The subject holds a newline and a tab so that getSubject's whitespace handling is
        // exercised.
        return new EmailData("a@example.com", "b@example.com", "Sub\nject\t1", body, rtl, null,
                urlPreview, logo, preview);
    }

    @Test
    public void plainAndHtmlSignatureOnlyWithLogoAndPreviewBodyOnlyForAUrlShare()
    {
        // Each newline and tab becomes a space: "Sub\nject\t1" gives "Sub ject 1".
        assertEquals("Sub ject 1", email("x", false, false, false, null).getSubject());
        // With the logo flag, the plain text ends with the signature after a blank line. Without
        // it, the body just gets two trailing newlines.
        assertEquals("one\ntwo\n\nSaved by InboxIt", email("one\ntwo", false, false, true, null).getPlainEmail());
        assertEquals("one\n\n", email("one", false, false, false, null).getPlainEmail());
        // rtl adds dir to the body and each newline becomes <br>. Here the HTML signature follows
        // getHtmlEmail's argument, not the logo flag: false omits it even with the logo on.
        assertEquals("<html><body dir=\"rtl\">one<br>two</body></html>",
                email("one\ntwo", true, false, true, null).getHtmlEmail(false));
        assertEquals("<html><body>one" + HtmlEmailTemplate.getHtmlSignature(true) + "</body></html>",
                email("one", false, false, false, null).getHtmlEmail(true));

        // Empty description, image, direction and language fall back to their defaults.
        EmailData.SitePreview preview = new EmailData.SitePreview("T", "", "image/png", null, null, null, false);
        assertEquals(HtmlEmailTemplate.build("ltr", "en-US", "T", "No description", URL, "", false),
                email(URL, false, true, false, preview).getHtmlEmail(true));
        assertTrue(email(URL, false, true, false, preview).hasSitePreview());
        // A preview's plain text is the description, a blank line, the URL and a trailing blank
        // line.
        assertEquals("No description\n\n" + URL + "\n\n", email(URL, false, true, false, preview).getPlainEmail());
        // A text holding a URL is no URL share; a URL share without the preview setting is plain.
        assertEquals("<html><body>see " + URL + "</body></html>",
                email("see " + URL, false, true, false, preview).getHtmlEmail(false));
        assertFalse(email("see " + URL, false, true, false, preview).hasSitePreview());
        assertEquals("<html><body>" + URL + "</body></html>", email(URL, false, false, false, preview).getHtmlEmail(false));

        // A description over 400 characters is cut back to its last space within them.
        String longDesc = new String(new char[398]).replace('\0', 'a') + " bc";
        EmailData.SitePreview longPreview = new EmailData.SitePreview("T", longDesc, null, null, null, null, false);
        assertEquals(longDesc.substring(0, 398) + "...", longPreview.getDesc());
    }

    @Test
    public void templateEscapesTextOnceAndFollowsDirectionAndLanguage()
    {
        // The title, description, link and image URL between them hold every character the
        // template escapes.
        String html = HtmlEmailTemplate.build("rtl", "he-IL", "<b>\"T\" & 'x'</b>", "d<",
                "https://x.example/?a=1&b=<2>", "https://img.example/i.png?a&b", true);
        assertTrue(html.startsWith("<html dir=\"rtl\" lang=\"he-IL\" align=\"center\">"));
        // Each special character is escaped exactly once, so & becomes &amp; and never &amp;amp;.
        assertTrue(html.contains(">&lt;b&gt;&quot;T&quot; &amp; &#39;x&#39;&lt;/b&gt;</span>"));
        assertTrue(html.contains(">d&lt;</span>"));
        // The link is escaped both in its href and in its visible text.
        assertTrue(html.contains("<a style=\"color: #333333\" href=\"https://x.example/?a=1&amp;b=&lt;2&gt;\">"
                + "https://x.example/?a=1&amp;b=&lt;2&gt;</a></span>"));
        assertTrue(html.contains("src=\"https://img.example/i.png?a&amp;b\""));
        // The direction decides which side gets the 1em margin: rtl uses margin-left here and ltr
        // uses margin-right below.
        assertTrue(html.contains("margin-left: 1em;"));
        assertFalse(html.contains("margin-right: 1em;"));
        // With he-IL the field labels are localized, so the English "Title" label is absent.
        assertTrue(html.contains(">\u05db\u05d5\u05ea\u05e8\u05ea</span>"));
        assertFalse(html.contains(">Title</span>"));
        // The signature stays left to right.
        assertTrue(html.endsWith(HtmlEmailTemplate.getHtmlSignature(true) + "    </body></html>"));
        // Wrapping the signature in an ltr div keeps it left to right inside an rtl page.
        assertTrue(HtmlEmailTemplate.getHtmlSignature(true).startsWith("<br><br><div dir=\"ltr\""));

        html = HtmlEmailTemplate.build("ltr", "en-US", "T", "D", URL, "", false);
        assertTrue(html.contains("margin-right: 1em;"));
        assertTrue(html.contains(">Title</span>") && html.contains(">Description</span>") && html.contains(">Link</span>"));
        // getHtmlSignature(false) returns an empty string, so with the flag off the page ends
        // right after the table.
        assertEquals("", HtmlEmailTemplate.getHtmlSignature(false));
        assertTrue(html.endsWith("</table>            </body></html>"));
    }
}
