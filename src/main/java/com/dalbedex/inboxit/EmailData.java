/*
 * Holds one outgoing email and renders its body as plain text or HTML. The constructor flattens
 * the subject, replaces a null body with "" and records whether the body parses as a URL.
 * getHtmlEmail then picks either a site-preview page built by the nested SitePreview through
 * HtmlEmailTemplate or a general HTML body. getPlainEmail joins the preview description, the body
 * and an optional signature. init must run before rendering, since the static signature, app name
 * and default description strings are null until it sets them.
 */
package com.dalbedex.inboxit;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.annotation.Nonnull;

public class EmailData
{
	private String from;
	private String to;
	private String subject;
	private String body;
	/**
	 * Adds dir="rtl" to the body tag, but only in the general HTML layout.
	 */
	private boolean isRtl;
	private ArrayList<Uri> attachments;

	private boolean getUrlSitePreview;
	/**
	 * Governs only the plain-text signature; the HTML paths take their own flags (showCreditsLogo,
	 * and SitePreview's showInboxitLogo).
	 */
	private boolean showInboxitLogo;

	private SitePreview sitePreview;

	private static String
			SIGNATURE_BASE,
			APP_NAME,
			DEFAULT_DESCRIPTION;

	/**
	 * Computed once from the body passed to the constructor; setBody does not update it.
	 */
	private boolean isUrlShare;

	/**
	 * Replaces each CR, LF, backspace, tab and form feed with one space, so the subject stays on
	 * one line at the same length: "a\r\nb" becomes "a  b".
	 */
	private static String escapeSubject(String s)
	{
		if (s == null)
			return "";

		return s.replace("\r", " ").replace("\n", " ").replace("\b", " ").replace("\t", " ").replace("\f", " ");
	}

	static void init(Context context)
	{
		SIGNATURE_BASE = context.getString(R.string.saved_by);
		APP_NAME = context.getString(R.string.app_name);
		DEFAULT_DESCRIPTION = context.getString(R.string.default_site_preview_description);
	}

	EmailData(String from,
	          String to,
	          String subject,
	          String body,
	          boolean isRtl,
	          ArrayList<Uri> attachments,
	          boolean getUrlSitePreview,
	          boolean showInboxitLogo,
	          SitePreview sitePreview)
	{
		this.from = from;
		this.to = to;
		this.subject = escapeSubject(subject);
		this.body = body == null ? "" : body;
		this.isRtl = isRtl;
		this.attachments = attachments;
		this.sitePreview = sitePreview;
		this.getUrlSitePreview = getUrlSitePreview;
		this.showInboxitLogo = showInboxitLogo;
		this.isUrlShare = isUrl(body);
	}

	/**
	 * Without a preview the result is body + "\n\n" + signature; with a preview it is description
	 * + "\n\n" + body + "\n\n" + signature. The trailing "\n\n" is added even when the signature
	 * is "".
	 */
	String getPlainEmail()
	{
		String emailBody = getPlainDescIfApplicable();
		emailBody += (emailBody.isEmpty() ? "" : "\n\n") + getBody();
		emailBody += "\n\n";
		emailBody += getSignature();

		return emailBody;
	}

	@Override
	public String toString()
	{
		return "from=" + from + ", to=" + to + ", subject=" + subject + ", body=" + body + ", hasAttachments=" + (attachments != null);
	}

	String getFrom()
	{
		return from;
	}

	String getTo()
	{
		return to;
	}

	String getSubject()
	{
		return subject;
	}

	void setBody(String body)
	{
		this.body = body;
	}

	String getBody()
	{
		return body;
	}

	/**
	 * The preview layout needs both the flag and a URL body; it ignores showCreditsLogo and uses
	 * the preview's own logo flag instead.
	 */
	String getHtmlEmail(boolean showCreditsLogo)
	{
		if (getUrlSitePreview && isUrlShare())
			return genUrlPreviewHtmlBody();

		return genGeneralHtmlEmail(showCreditsLogo);
	}

	private String genGeneralHtmlEmail(boolean showCreditsLogo)
	{
		String emailBody = "";

		emailBody += "<html><body" + (isRtl ? " dir=\"rtl\"" : "") + ">";
		// Only "\n" becomes "<br>", so a "\r\n" pair leaves its "\r" in the output.
		emailBody += getBody().replace("\n", "<br>");
		emailBody += HtmlEmailTemplate.getHtmlSignature(showCreditsLogo);
		emailBody += "</body></html>";

		return emailBody;
	}

	private String genUrlPreviewHtmlBody()
	{
		// With no stored preview this renders from an empty SitePreview, which falls back to ltr,
		// en-US, the default description and an empty image URL.
		return getSitePreview().genUrlPreviewHtmlBody(getBody());
	}

	private String getSignature()
	{
		if (!showInboxitLogo)
			return "";

		return SIGNATURE_BASE + " " + APP_NAME;
	}

	ArrayList<Uri> getAttachments()
	{
		return attachments;
	}

	int numAttachments()
	{
		return attachments == null ? 0 : attachments.size();
	}

	boolean hasSitePreview()
	{
		return isUrlShare() && sitePreview != null;
	}

	SitePreview getSitePreview()
	{
		return sitePreview == null ? new SitePreview() : sitePreview;
	}

	/**
	 * Uses the stored preview even when the body is not a URL, unlike hasSitePreview.
	 */
	@Nonnull
	private String getPlainDescIfApplicable()
	{
		if (sitePreview == null)
			return "";

		return sitePreview.getDesc();
	}

	private boolean isUrlShare()
	{
		return isUrlShare;
	}

	private boolean isUrl(String text)
	{
		try
		{
			new URL(text);
			return true;
		}
		catch (MalformedURLException e)
		{
			return false;
		}
	}

	/**
	 * The line break matches the HTML-email preference, so the test message reads correctly in
	 * either format; no preview and no attachments are passed, and the plain signature is on.
	 */
	public static EmailData genTestEmailData(String sender, Context context)
	{
		String newline;

		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_send_html_emails_indication_key), context.getResources().getBoolean(R.bool.pref_send_html_emails_default)))
			newline = "<br><br>";
		else
			newline = "\n\n";

		return new EmailData(sender,
				Constants.TEST_EMAIL_RECIPIENT,
				context.getString(R.string.test_message_subject, context.getString(R.string.app_name)),
				context.getString(R.string.test_message_message, newline, newline),
				false,
				null,
				false,
				true, null);
	}

	/**
	 * Cuts to maxLen characters, then back to the last space, then appends "...": with maxLen 10,
	 * "hello brave world" becomes "hello brav" and then "hello...". With no space, "abcdefghijkl"
	 * becomes "abcdefghij...". Because the test is >=, a string of exactly maxLen characters is
	 * also cut, and the result can be up to three characters longer than maxLen.
	 */
	private static String abbreviate(String stringToAbbreviate, int maxLen)
	{
		if (!TextUtils.isEmpty(stringToAbbreviate) && stringToAbbreviate.length() >= maxLen)
		{
			stringToAbbreviate = stringToAbbreviate.substring(0, maxLen);
			stringToAbbreviate = (stringToAbbreviate.lastIndexOf(" ") != -1 ? stringToAbbreviate.substring(0, stringToAbbreviate.lastIndexOf(" ")) : stringToAbbreviate) + "...";
		}

		return stringToAbbreviate;
	}

	static class SitePreview
	{
		private static final int URL_PREVIEW_DESCRIPTION_MAX_CHARS = 400;

		private String title; // Title of the site preview
		private String desc; // Description of the site preview
		private String mimeType; // Mime type of the site
		private String imageUrl; // Image url of the site preview
		private String direction; // Text direction of the text
		private String language; // Language of the text

		private boolean showInboxitLogo;

		SitePreview()
		{
		}

		SitePreview(String title, String desc, String mimeType, String imageUrl, String direction, String language, boolean showInboxitLogo)
		{
			this.title = title;
			this.desc = desc;
			this.mimeType = mimeType;
			this.imageUrl = imageUrl;
			this.direction = direction;
			this.language = language;
			this.showInboxitLogo = showInboxitLogo;
		}

		String getTitle()
		{
			return title;
		}

		/**
		 * A null or empty description gives the default text set by init; any other is abbreviated
		 * to at most 400 characters before the "...".
		 */
		String getDesc()
		{
			if (TextUtils.isEmpty(desc))
				return DEFAULT_DESCRIPTION;
			else
				return abbreviate(desc, URL_PREVIEW_DESCRIPTION_MAX_CHARS);
		}

		String getMimeType()
		{
			return mimeType == null ? "" : mimeType;
		}

		String getImageUrl()
		{
			return imageUrl == null ? "" : imageUrl;
		}

		@Nonnull
		private String getDirection()
		{
			return direction == null || direction.isEmpty() ? "ltr" : direction;
		}

		@Nonnull
		private String getLang()
		{
			return language == null || language.isEmpty() ? "en-US" : language;
		}

		/**
		 * Here url is the email body, which the caller has already found to be a URL.
		 */
		private String genUrlPreviewHtmlBody(String url)
		{
			return HtmlEmailTemplate.build(getDirection(), getLang(), getTitle(), getDesc(), url, getImageUrl(), showInboxitLogo);
		}
	}
}
