/*
 * Holds the settings for one share: account, recipient, optional title, start time, three
 * email-format flags and a start id, all fixed at construction. Only the attachment size changes
 * afterwards, through setAttachmentsSize. hasAttachments reads that size, so callers must set it
 * before asking whether there are attachments.
 */
package com.dalbedex.inboxit.Helper;

public class ShareMetadata {
    private String accountName;
    private String recipient;
    private String optionalTitle;
    private long handlingStartTime;
    private boolean sendHtmlEmail;
    private boolean getUrlSitePreview;
    private boolean showInboxitLogoInEmail;
    private int startId;

    /**
     * Stays 0 until setAttachmentsSize is called, and hasAttachments is false while it is 0.
     */
    private long attachmentsSize;

    public ShareMetadata(String accountName, String recipient, String optionalTitle, long handlingStartTime, boolean sendHtmlEmail, boolean getUrlSitePreview, boolean showInboxitLogoInEmail, int startId) {
        this.accountName = accountName;
        this.recipient = recipient;
        this.optionalTitle = optionalTitle;
        this.handlingStartTime = handlingStartTime;
        this.sendHtmlEmail = sendHtmlEmail;
        this.getUrlSitePreview = getUrlSitePreview;
        this.showInboxitLogoInEmail = showInboxitLogoInEmail;
        this.startId = startId;
    }

    public String getAccountName() {
        return accountName;
    }

    public long getHandlingStartTime() {
        return handlingStartTime;
    }

    public String getRecipient() {
        return recipient;
    }

    /**
     * Blank titles become null: null, "" and "   " all return null. " Hi " is returned untrimmed,
     * as " Hi ".
     */
    public String getOptionalTitle() {
        if (optionalTitle == null) {
            return null;
        }

        if (optionalTitle.trim().length() == 0) {
            return null;
        }

        return optionalTitle;
    }

    public void setAttachmentsSize(long size) {
        this.attachmentsSize = size;
    }

    public boolean hasAttachments() {
        // Only a strictly positive size counts, so 0 or a negative value passed to the setter
        // means no attachments.
        return attachmentsSize > 0;
    }

    public long getAttachmentsSize() {
        return attachmentsSize;
    }

    public boolean isGetUrlSitePreview() {
        return getUrlSitePreview;
    }

    public boolean isShowInboxitLogoInEmail() {
        return showInboxitLogoInEmail;
    }

    public boolean isSendHtmlEmail() {
        return sendHtmlEmail;
    }

    public int getStartId() {
        return startId;
    }
}
