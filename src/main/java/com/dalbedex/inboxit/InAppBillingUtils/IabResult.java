package com.dalbedex.inboxit.InAppBillingUtils;

/**
 * Represents the result of an in-app billing operation.
 * A result is basically a wrapper that contains a response code and a
 * message. A IabResult indicates success or failure of a given operation,
 * depending on the response code.
 */
public class IabResult {
    private int mResponse;
    private String mMessage;

    /**
     * A null, empty or whitespace-only message is replaced by the response description alone.
     * Otherwise the description is appended, e.g. "Error" becomes "Error (response: <desc>)".
     */
    IabResult(int response, String message) {
        this.mResponse = response;
        if (message != null && message.trim().length() != 0) {
            this.mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        } else {
            this.mMessage = IabHelper.getResponseDesc(response);
        }
    }

    public int getResponse() {
        return this.mResponse;
    }

    public String getMessage() {
        return this.mMessage;
    }

    /**
     * Only response code 0 counts as success. Every other code is a failure.
     */
    public boolean isSuccess() {
        return this.mResponse == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + this.getMessage();
    }
}
