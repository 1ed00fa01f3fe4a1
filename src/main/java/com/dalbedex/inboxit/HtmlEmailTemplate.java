/*
 * Builds the HTML body of an email that previews a web page: an image row, then title, description
 * and link sections, then an optional signature. `build` escapes the title, description, link and
 * image values and picks English or Hebrew headline text. It then joins the fixed markup with the
 * output of the row and cell helpers into one string. Each section becomes two table rows: a
 * headline row, then an icon-and-text row, with spacer rows between sections. All styling is
 * written inline into `style` attributes, so the constants below are pasted verbatim into that
 * markup.
 */
package com.dalbedex.inboxit;

/**
 * Holds only static members and no state, so every call to build returns a fresh string computed
 * from its arguments alone.
 */
class HtmlEmailTemplate {

    private static final String TEXT_COLOR = "#333333";
    private static final String HEADLINES_TEXT_COLOR = "#797979";

    /**
     * Used for both the maximum width and the maximum height of the signature logo, so the logo
     * fits a 50px square.
     */
    private static final String SIGNATURE_LOGO_MAX_WIDTH = "50px";

    private static final String SITE_PREVIEW_LINK_ICON_SRC = "https://static.example/mail/link_32x32.png";
    private static final String SITE_PREVIEW_TITLE_ICON_SRC = "https://static.example/mail/title_32x32.png";
    private static final String SITE_PREVIEW_DESCRIPTION_ICON_SRC = "https://static.example/mail/alignment_32x32.png";

    /**
     * Caps both the width and height of each section icon, and is also passed as the font size of
     * every section headline.
     */
    private static final String SITE_PREVIEW_ICONS_SIZE = "12px";

    private static final String SITE_PREVIEW_IMAGE_MAX_WIDTH = "100%";
    private static final String SITE_PREVIEW_IMAGE_MAX_HEIGHT = "150px";

    private static final String SITE_PREVIEW_TITLE_FONT_SIZE = "15px";
    private static final String SITE_PREVIEW_DESCRIPTION_FONT_SIZE = "15px";
    private static final String SITE_PREVIEW_LINK_FONT_SIZE = "14px";

    private static final int URL_PREVIEW_DESCRIPTION_MAX_CHARS = 400;

    private static final String TABLE_WIDTH = "600px";
    private static final String TABLE_PADDING = "20px";
    private static final String TABLE_BACKGROUND_COLOR = "#f6f6f6";

    /**
     * The title, description and image go through escapeHtml here, inside this method. The link is
     * escaped once and then wrapped in an anchor, so formattedLink is already markup and is passed
     * on without a second escape. Escaping it again would print the tags as text. textDirection is
     * written into every dir attribute and must not be null, because getIconTd compares it by
     * calling equals on it.
     */
    static String build(String textDirection, String mainLanguageTag, String title,
                        String description, String link, String image, boolean includeSignature) {

        // The link is wrapped in an anchor so it is displayed and clickable as a link.
        String escapedLink = escapeHtml(link);
        // The escaped link serves as both the href and the visible text; for a&b both become
        // a&amp;b, which the mail client decodes back to a&b inside the attribute.
        String formattedLink = "<a style=\"" + "color: " + TEXT_COLOR + "\" href=\"" + escapedLink + "\">" + escapedLink + "</a>";

        // The headline language depends only on mainLanguageTag, while the layout direction comes
        // only from textDirection; the two are not tied together here.
        String titleHeadlineText = isHebrew(mainLanguageTag) ? "\u05db\u05d5\u05ea\u05e8\u05ea" : "Title";
        String descriptionHeadlineText = isHebrew(mainLanguageTag) ? "\u05ea\u05d0\u05d5\u05e8" : "Description";
        String linkHeadlineText = isHebrew(mainLanguageTag) ? "\u05e7\u05d9\u05e9\u05d5\u05e8" : "Link";

        // The image row's cell spans two columns so it sits above both the icon column and the
        // text column used by every section row below.
        String fullHtml = "<html dir=\"" + textDirection + "\" lang=\"" + mainLanguageTag + "\" align=\"center\">" +
            "    <body dir=\"" + textDirection + "\" lang=\"" + mainLanguageTag + "\" align=\"center\">" +
            "        <table dir=\"" + textDirection + "\" style=\" " +
                        "border-spacing: 0px 0px; " +
                        "border-collapse:separate; " +
                        "border: 0px; " +
                        "padding: " + TABLE_PADDING + ";" +
                        "max-width: " + TABLE_WIDTH + ";" +
                        "background-color: " + TABLE_BACKGROUND_COLOR +
                ";\" >" +
            "            <tr dir=\"" + textDirection + "\" align=\"center\" style=\"border: 0px; vertical-align:top; \" >" +
            "                " + getSiteImageTd(textDirection, escapeHtml(image)) +
            "            </tr>" +
            genContentTr(textDirection, titleHeadlineText, SITE_PREVIEW_ICONS_SIZE, SITE_PREVIEW_TITLE_ICON_SRC, escapeHtml(title), SITE_PREVIEW_TITLE_FONT_SIZE) +
            genSpacerTr() +
            genContentTr(textDirection, descriptionHeadlineText, SITE_PREVIEW_ICONS_SIZE, SITE_PREVIEW_DESCRIPTION_ICON_SRC, escapeHtml(description), SITE_PREVIEW_DESCRIPTION_FONT_SIZE) +
            genSpacerTr() +
            genContentTr(textDirection, linkHeadlineText, SITE_PREVIEW_ICONS_SIZE, SITE_PREVIEW_LINK_ICON_SRC, formattedLink, SITE_PREVIEW_LINK_FONT_SIZE) +
            "        </table>" +
            "        " + getHtmlSignature(includeSignature) +
            "    </body>" +
            "</html>";

        return fullHtml;
    }

    /**
     * The headline row leaves its first cell empty so the headline lines up with the text column
     * rather than the icon. The headline span takes SITE_PREVIEW_ICONS_SIZE as its font size,
     * while the iconSize parameter is used only for the icon. text is inserted as is, so callers
     * must pass escaped text or ready markup.
     */
    private static String genContentTr(String textDirection, String headlineText,
                                       String iconSize,String iconSrc,
                                       String text, String textFontSize) {
         return  "            <tr dir=\"" + textDirection + "\" style=\" border: 0px; vertical-align:top; \" >" +
                 "              <td></td>" +
                 "              " + getHeadlineTextTd(textDirection, headlineText, SITE_PREVIEW_ICONS_SIZE, HEADLINES_TEXT_COLOR) +
                 "            </tr>" +
                 "            <tr dir=\"" + textDirection + "\" style=\" border: 0px; padding-bottom: 1em; vertical-align:top; \" >" +
                 "              " + getIconTd(textDirection, iconSize, iconSrc) +
                 "              " + getTextTd( textDirection, text, textFontSize, TEXT_COLOR)  +
                 "            </tr>" ;
    }

    /**
     * Replaces the five characters that are special in HTML text and quoted attributes. For
     * example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Running it twice escapes again, so
     * "&" ends up as "&amp;amp;". Null input returns null.
     */
    private static String escapeHtml(String text)
    {
        if (text == null)
            return null;
        // The capacity is only a starting size; each replaced character adds several, so the
        // builder grows when needed.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The single empty cell spans both columns, and its 0.5em bottom padding is the only thing
     * that gives the row height.
     */
    private static String genSpacerTr()
    {
        return  "            <tr>" +
                "              <td style=\"padding-bottom: 0.5em;\" colspan=\"" + "2" + "\">" +
                "              </td>" +
                "            </tr>";
    }
    /**
     * The check is a substring match on the whole tag, so "he" and "he-IL" both return true and
     * "en-US" returns false.
     */
    private static boolean isHebrew(String mainLanguageTag)
    {
        if (mainLanguageTag == null)
            return false;
        return mainLanguageTag.contains("he");
    }
    /**
     * height and width auto with both maximums keep the aspect ratio, so a wide image shrinks to
     * the table width and a tall one to 150px.
     */
    private static String getSiteImageTd(String textDirection, String imageSrc)
    {
        return  "<td dir=\"" + textDirection + "\" " +
                    "align=\"center\" "+
                    "style=\"width:100%; border: 0px; vertical-align:middle;\" colspan=\"2\">" +
                "    <img style=\"margin-bottom: 1em; height:auto; width:auto; max-width: " + SITE_PREVIEW_IMAGE_MAX_WIDTH + "; max-height: " + SITE_PREVIEW_IMAGE_MAX_HEIGHT +
                    ";\" src=\"" + imageSrc + "\">" +
                "</td>";
    }
    /**
     * The 1em margin goes on the side facing the text: left when textDirection is exactly "rtl",
     * right for any other value. The 7px top margin lowers the small icon toward the first line of
     * text.
     */
    private static String getIconTd(String textDirection, String iconSize, String iconSrc)
    {
        return  "<td dir=\"" + textDirection + "\" style=\"border: 0px; vertical-align:top;\">" +
                "    <img style=\"" +
                    ((textDirection.equals("rtl"))?
                             "margin-left: ":
                             "margin-right: " )  +
                       "1em;" +
                " max-width: " + iconSize +
                "; border: 0px; max-height: " + iconSize +
                "; height:auto; width:auto; margin-top: 7px;\" " +
                "src=\"" + iconSrc + "\">" +
                "</td>";
    }
    /**
     * Same markup as getTextTd except that this cell has no bottom padding, so the headline sits
     * directly on its text row.
     */
    private static String getHeadlineTextTd(String textDirection, String text, String fontSize, String textColor)
    {
        return  "<td dir=\"" + textDirection + "\" style=\"border: 0px; vertical-align:top; \" >" +
                "   <span dir=\"" + textDirection + "\" style=\"color: " + textColor +
                        "; font-size: " + fontSize + " !important; font-family: Arial, sans-serif, 'Open Sans'\">" + text + "</span>" +
                "</td>";
    }
    /**
     * The 1em bottom padding here separates each section's text from the spacer row that follows.
     */
    private static String getTextTd(String textDirection, String text, String fontSize, String textColor)
    {
        return  "<td dir=\"" + textDirection + "\" style=\"padding-bottom: 1em; border: 0px; vertical-align:top; \" >" +
                "   <span dir=\"" + textDirection + "\" style=\"color: " + textColor +
                    "; font-size: " + fontSize + " !important; font-family: Arial, sans-serif, 'Open Sans'\">" + text + "</span>" +
                "</td>";
    }

    /**
     * Returns the empty string when the signature is off, so build can concatenate the result
     * without checking. The block is always left to right with fixed English text, whatever
     * language build was given. Both the logo and the bold name link to
     * Constants.APP_PLAY_STORE_URL_BITLY.
     */
    static String getHtmlSignature(boolean includeSignature)
    {
        if (!includeSignature)
            return "";
        String logoUrl = Constants.EMAIL_LOGO_URL;
        String logoHtml = "<img style=\"max-width: " + SIGNATURE_LOGO_MAX_WIDTH + "; max-height: " + SIGNATURE_LOGO_MAX_WIDTH + "; height:auto; width:auto;\" src=\"" + logoUrl + "\">";
        String appStoreUrl = Constants.APP_PLAY_STORE_URL_BITLY, textSaveBy = "Saved by";
        String signature = "<br><br><div dir=\"ltr\" align=\"center\" width=100% style=\"color:" + TEXT_COLOR + "; font-family: Arial, sans-serif, 'Open Sans'\">" +
                "<a href=\"" + Constants.APP_PLAY_STORE_URL_BITLY + "\">" +
                    logoHtml +
                "</a>" +
                "<br>" +
                textSaveBy + " " +
                "<b>" +
                    "<a style=\"text-decoration:none; color: " + TEXT_COLOR + ";\" href=\"" + appStoreUrl + "\">InboxIt</a>" +
                        "</b>" +
                "</div>";
        return signature;
    }


}
