/*
 * Holds fixed app-wide values: a notification channel name, a subject length for shared text, an
 * attachment size ceiling and a labels timeout.
 */
package com.dalbedex.inboxit;

public class Configurations {
  public static final String NOTIFICATION_CHANNEL_GENERAL_NAME = "General";
  public static final int SHARED_TEXT_SUBJECT_LENGTH = 80;
  /**
   * 50 * 1024 KB is 51200 KB, or 50 MB.
   */
  public static final long MAX_ATTACHMENTS_SIZE_KB = 50 * 1024;
  public static final int LABELS_TIMEOUT_MS = 7 * 1000;
}
