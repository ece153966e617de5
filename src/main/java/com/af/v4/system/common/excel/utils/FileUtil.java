/*
 * Sets the download header for an attachment name.
 */
package com.af.v4.system.common.excel.utils;

import jakarta.servlet.http.HttpServletResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * 文件处理工具
 */
public class FileUtil {

    private FileUtil() {
    }

    /**
     * Marks the response as an attachment named filename, percent-encoded as UTF-8.
     */
    public static void setAttachmentResponseHeader(HttpServletResponse response, String filename) {
        // URLEncoder encodes a space as '+', so it is replaced by %20: "my report" becomes
        // "my%20report". The same text fills both the plain filename and the utf-8 filename*
        // parameter.
        String encoded = URLEncoder.encode(filename, StandardCharsets.UTF_8).replace("+", "%20");
        response.setHeader("Content-Disposition", "attachment; filename=" + encoded + "; filename*=utf-8''" + encoded);
    }
}
