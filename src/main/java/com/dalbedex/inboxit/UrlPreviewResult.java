/*
 * Plain holder for one link preview, filled by SyncGetUrlPreviewTask through its setters or all at
 * once by the six-argument constructor. The getters turn a null field into an empty string, except
 * getImageMimeType, which returns the stored value as is.
 */
package com.dalbedex.inboxit;

class UrlPreviewResult {
    private String title;
    private String desc;
    private String direction;
    private String lang;
    private String imageUrl;
    private String imageMimeType;


    UrlPreviewResult() {
    }

    public UrlPreviewResult(String title, String desc, String direction, String lang, String imageUrl, String imageMimeType) {
        this.title = title;
        this.desc = desc;
        this.direction = direction;
        this.lang = lang;
        this.imageUrl = imageUrl;
        this.imageMimeType = imageMimeType;
    }

    void setTitle(String title) {
        this.title = title;
    }
    String getTitle() {
        return title == null ? "" : title;
    }

    void setDesc(String desc) {
        this.desc = desc;
    }
    String getDesc() {
        return desc == null ? "" : desc;
    }

    void setDirection(String direction) {
        this.direction = direction;
    }
    String getDirection() {
        return direction == null ? "" : direction;
    }

    void setLang(String lang) {
        this.lang = lang;
    }
    String getLang() {
        return lang == null ? "" : lang;
    }

    void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    String getImageUrl() {
        return imageUrl == null ? "" : imageUrl;
    }

    void setImageMimeType(String imageMimeType){ this.imageMimeType = imageMimeType; }
    String getImageMimeType() {
        return imageMimeType;
    }

    /**
     * With no stored MIME type, guesses one from the image URL: a URL containing ".png" gives
     * image/png, any other non-empty URL gives image/jpeg, and an empty URL gives an empty string.
     */
    private String getMimeType() {
        if (imageMimeType == null || imageMimeType.isEmpty()) {
            String url = getImageUrl();
            if (url.isEmpty()) {
                return "";
            }
            return url.contains(".png") ? "image/png" : "image/jpeg";
        }

        return imageMimeType;
    }

}
