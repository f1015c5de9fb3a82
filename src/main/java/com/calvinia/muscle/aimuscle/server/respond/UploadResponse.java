/*
 * Upload result carrying the uploaded file's link.
 */
package com.calvinia.muscle.aimuscle.server.respond;

public class UploadResponse {

    /**
     * 文件链接
     */
    public String fileUrl;
}
