/*
 * Key names for crash-report custom values, plus a builder for per-index URI keys.
 */
package com.dalbedex.inboxit;

public class CrashlyticsConstants
{
	public static final String
			SHARED_TEXT = "shared_text",
			ATTACHMENTS_SIZE_KB = "attachment_size_kb",
			SEND_TRIGGER = "trigger",
			RECIPIENT_NAME = "recipient_name",
			ACCOUNT_NAME = "account_name",
			IS_PREMIUM = "is_premium",
			DEBUG_MODE = "debug_mode",
			SHARE_ACTION = "share_action",
			SHARE_TYPE = "share_type";

	/**
	 * Any int is accepted: index 2 gives "uri_2", and -1 gives "uri_-1".
	 */
	public static String genUriKey(int index)
	{
		return "uri_" + index;
	}
}
