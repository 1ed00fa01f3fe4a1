/*
 * Mutable holder for a link preview: title, description, text direction, language, image URL and
 * image MIME type. All getters except getImageMimeType turn a null field into an empty string, and
 * getMimeType derives a type from the image URL when none was set.
 */
package com.dalbedex.inboxit;

/**
 * URL meta data
 */
class UrlPreviewMetadata {
    private String title;
    private String desc;
    private String direction;
    private String lang;
    private String imageUrl;
    private String imageMimeType;

    /**
     * Leaves every field null, which the getters report as empty strings.
     */
    UrlPreviewMetadata() {
    }

    @SuppressWarnings("unused")
    public UrlPreviewMetadata(String title, String desc, String direction, String lang, String imageUrl, String imageMimeType) {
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
        return title == null? "" : title;
    }

    void setDesc(String desc) {
        this.desc = desc;
    }

    String getDesc() {
        return desc == null? "" : desc;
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
        return lang == null? "" : lang;
    }

    /**
     * @param imageUrl URL of image
     */
    void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    String getImageUrl() {
        return imageUrl == null? "" : imageUrl;
    }

    void setImageMimeType(String imageMimeType) {
        this.imageMimeType = imageMimeType;
    }

    String getImageMimeType() {
        // Unlike the other getters this returns the raw field, so it can be null.
        return imageMimeType;
    }

    /**
     * An explicit non-empty type wins. Otherwise an empty URL gives an empty string, a URL
     * containing .png anywhere gives image/png, and anything else gives image/jpeg, so a.gif
     * yields image/jpeg and a.png?x=1 yields image/png.
     */
    private String getMimeType() {
        if ((imageMimeType == null) || (imageMimeType.isEmpty())) {
            String imgUrl = getImageUrl();
            if (imgUrl.isEmpty()) {
                return "";
            }
            if (imgUrl.contains(".png")) {
                return "image/png";
            } else {
                return "image/jpeg";
            }
        }
        return imageMimeType;
    }

}
