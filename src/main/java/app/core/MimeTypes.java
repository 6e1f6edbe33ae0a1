/*
 * Maps a served file's path to a Content-Type value by its extension alone; it is a single
 * stateless static method.
 */
package app.core;

import java.util.Locale;

public abstract class MimeTypes {

    /**
     * MIME type of a served file by its extension, case-insensitive: "app.JS" gives
     * application/javascript. Text types carry charset utf-8; an unknown or missing extension gives
     * application/octet-stream.
     */
    public static final String forPath(String path) {
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // The dot counts only after the last slash, so "assets.v2/readme" has no extension, and
        // "file." yields an empty one; both reach the default.
        String ext = dot > slash ? path.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        switch (ext) {
            case "html":
            case "htm":
                return "text/html; charset=utf-8";
            case "js":
            case "mjs":
                return "application/javascript; charset=utf-8";
            case "css":
                return "text/css; charset=utf-8";
            case "json":
            case "map":
                return "application/json; charset=utf-8";
            case "webmanifest":
                return "application/manifest+json; charset=utf-8";
            case "txt":
                return "text/plain; charset=utf-8";
            case "csv":
                return "text/csv; charset=utf-8";
            // Image and font types carry no charset parameter, svg included, though it is text.
            case "svg":
                return "image/svg+xml";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "webp":
                return "image/webp";
            case "gif":
                return "image/gif";
            case "ico":
                return "image/x-icon";
            case "woff2":
                return "font/woff2";
            case "woff":
                return "font/woff";
            case "ttf":
                return "font/ttf";
            // Every unmatched extension, the empty one too, is served as generic binary.
            default:
                return "application/octet-stream";
        }
    }
}
