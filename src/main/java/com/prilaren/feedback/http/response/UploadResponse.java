/*
 * Holder for a single image URL string.
 */
package com.prilaren.feedback.http.response;

public class UploadResponse {
    public String imgUrl;
}
