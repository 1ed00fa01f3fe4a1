/*
 * Shared keys and codes for the app: Intent extra names, notification channel ids, request codes
 * for activity results and permission prompts, trace metric names, the MIME types accepted for
 * sharing, fixed URLs and the list of purchasable SKUs. EmailData reads TEST_EMAIL_RECIPIENT, and
 * ALL_SKUS is built from SKU_PREMIUM, so changing either value changes those users too.
 */
package com.dalbedex.inboxit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class Constants
{
	/**
	 * Declared final, unlike the string groups below, so it is a compile-time constant and can
	 * appear in switch case labels.
	 */
	public static final int INVALID_START_ID = -1;

	/**
	 * Keys for Intent extras; each value must differ from every other key put into the same
	 * Intent, because a repeated key overwrites the earlier entry in its Bundle, and sender and
	 * receiver must use the same string.
	 */
	public static String
			EXTRA_RECIPIENT = "selectedRecipient",
			EXTRA_SELECTED_LABEL = "extra_selected_label",
			EXTRA_ACCOUNT_NAME = "account_name",
			EXTRA_MESSAGE = "extra_message",
			EXTRA_MESSAGE_LONG = "extra_message_long",
			EXTRA_STOP_SERVICE = "stop_service",
			EXTRA_NOTIFICATION_ID_TO_CANCEL = "cancel_notification",
			EXTRA_SCHEDULED_REMINDER_ID = "scheduled_reminder_id",
			EXTRA_REMINDER_IS_SCHEDULED = "extra_reminder_is_scheduled",
			EXTRA_REMINDER_SUBJECT = "extra_reminder_subject",
			EXTRA_REMINDER_BODY = "extra_reminder_body",
			EXTRA_REMINDER_SCHEDULED_TIME = "extra_reminder_scheduled_date",
			EXTRA_HANDLING_START_TIME = "extra_handling_start_time",
			EXTRA_REMINDER_ID_TO_RESCHEDULE = "reschedule_notification",
			EXTRA_FAILED_SCHEDULED_REMINDER_ID = "failed_scheduled_reminder_id",
			EXTRA_SHOULD_SHOW_LABELS = "extra_should_show_labels",
			EXTRA_REMINDER_HAS_FAILED = "extra_reminder_has_failed";

	/**
	 * Product id for the single purchasable item; it is the only entry in ALL_SKUS.
	 */
	public static final String SKU_PREMIUM = "all_features";

	public static String
			NOTIFICATION_CHANNEL_GENERAL_ID = "general",
			NOTIFICATION_CHANNEL_ERRORS_ID = "errors";

	/**
	 * TEST_EMAIL_RECIPIENT is the "to" address used by EmailData.genTestEmailData.
	 */
	public static String
			EXTRA_SHARE_TEXT = "share_text",
			EXTRA_SHARE_FILES = "share_multiple",
			TEST_EMAIL_RECIPIENT = "test.recipient@example.com";

	/**
	 * The request codes 1000 to 1010 are all distinct so result and permission callbacks can tell
	 * which request returned; SESSIONS_BEFORE_SHOWING_RATE_DIALOG is a plain count of 3, not a
	 * request code.
	 */
	public static final int
			REQUEST_ACCOUNT_PICKER = 1000,
			REQUEST_AUTHORIZATION = 1001,
			REQUEST_GOOGLE_PLAY_SERVICES = 1002,
			REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 1003,
			REQUEST_PERMISSION_GET_ACCOUNTS = 1004,
			REQUEST_CODE_PURCHASE_ITEM = 1005,
			REQUEST_PERMISSION_DRAW_OVER_LAYERS_FOR_LABELS = 1006,
			REQUEST_FILE_BROWSER = 1007,
			REQUEST_MIUI_BATTERY_SAVER = 1008,
			REQUEST_PERMISSION_DRAW_OVER_LAYERS_FOR_OPTIONAL_TITLE = 1009,
			REQUEST_PERMISSION_DRAW_OVER_LAYERS_ON_CREATE = 1010,
			SESSIONS_BEFORE_SHOWING_RATE_DIALOG = 3;

	public static long INVALID_SIZE = -1;

	public static String
			TRACE_SHARE = "share",
			TRACE_METRIC_HANDLING_TIME_FILES = "handling_time_files",
			TRACE_METRIC_HANDLING_TIME_TEXT = "handling_time_text",
			TRACE_METRIC_HANDLING_TIME_URL = "handling_time_url_with_site_preview",
			TRACE_METRIC_ATTACHMENTS_SIZE = "attachments_size";

	/**
	 * Supported mime types for sharing with the app (both as a file and as a text)
	 * <p>
	 * application/xxx suffix includes (not real list) rar, zip, 7z, odt, doc, docx, json, bin, ...
	 */
	public static final List<String> SUPPORTED_MIME_TYPES = Arrays.asList("video/*", "application/*", "application/pdf", "image/*", "text/plain", "audio/*");

	public static String
			EMAIL_LOGO_URL = "https://assets.example/logo_100x100.png",
			LABELS_MORE_INFO_URL = "https://www.lifewire.com/easy-gmail-address-hacks-1616186",
			APP_PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.example.mailapp",
			APP_PLAY_STORE_URL_BITLY = "http://bit.ly/2NS46Ml";

	/**
	 * Built with double-brace initialization: an anonymous ArrayList subclass whose instance
	 * initializer adds SKU_PREMIUM, then wrapped as unmodifiable, so add or remove on ALL_SKUS
	 * throws UnsupportedOperationException.
	 */
	public static final List<String> ALL_SKUS = Collections.unmodifiableList(new ArrayList<String>()
	{
		{
			add(SKU_PREMIUM);
		}
	});
}
