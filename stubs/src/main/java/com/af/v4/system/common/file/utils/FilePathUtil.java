// Stand-in for the platform's file module: files of each type lie in a folder under the setting
// "file.root" (target/files by default); their links start with the setting "file.download-base",
// by default the root folder's file: URI.
package com.af.v4.system.common.file.utils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

@Component
public class FilePathUtil {

    private final Path root;

    private final String downloadBase;

    public FilePathUtil(@Value("${file.root:target/files}") String root, @Value("${file.download-base:}") String downloadBase) {
        this.root = Paths.get(root).toAbsolutePath().normalize();
        String base = downloadBase.isEmpty() ? this.root.toUri().toString() : downloadBase;
        this.downloadBase = base.endsWith("/") ? base : base + "/";
    }

    public String getFileFullPathByServer(String type, String name) {
        return root.resolve(type) + "/" + name;
    }

    public String getFileDownloadUrlByServer(String type, String name) {
        return downloadBase + type + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
