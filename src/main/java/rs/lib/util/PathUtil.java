/*
 * String helpers that cut slash-separated paths at their last slash, clean up dot segments, and
 * read or rewrite URL query strings through android.net.Uri. getExtension builds on
 * getLastSegment; removeParameter and normalizeUrl both rebuild the query on a cleared
 * Uri.Builder, so kept values are decoded and encoded again.
 */
package rs.lib.util;

import android.net.Uri;

/**
 * Helpers for slash-separated paths (file paths, JSON paths) and URL query parameters.
 */
public final class PathUtil {
    private PathUtil() {
    }

    /**
     * The extension after the last dot of the last segment, or null: "a/b.mp3" gives "mp3".
     */
    public static String getExtension(String path) {
        String last = getLastSegment(path);
        int i = last.lastIndexOf('.');
        // No dot, a leading dot or a trailing dot gives null: ".hidden" and "a." have no
        // extension.
        if (i <= 0 || i == last.length() - 1) {
            return null;
        }
        return last.substring(i + 1);
    }

    /**
     * "a/b/c" gives "a/b"; a path without a slash gives null (the root: JsonUtil.getValue reads a
     * null path as the object itself, so removePath("widgets") removes a top-level key).
     */
    public static String getParentPath(String path) {
        int i = path.lastIndexOf('/');
        // A leading slash gives the empty string: "/a" gives "".
        return i == -1 ? null : path.substring(0, i);
    }

    public static String getLastSegment(String path) {
        int i = path.lastIndexOf('/');
        return i == -1 ? path : path.substring(i + 1);
    }

    /**
     * Drops empty and "." segments and resolves "..": "a//b/./c/../d" gives "a/b/d".
     */
    public static String normalizePath(String path) {
        boolean absolute = path.startsWith("/");
        // Splitting "/a" yields an empty first part, which the loop drops; the leading slash comes
        // back through absolute.
        String[] parts = path.split("/");
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        for (String p : parts) {
            if (p.length() == 0 || p.equals(".")) {
                continue;
            }
            if (p.equals("..")) {
                // A ".." with nothing left to pop is dropped, so "../a" gives "a".
                if (!out.isEmpty()) {
                    out.remove(out.size() - 1);
                }
                continue;
            }
            out.add(p);
        }
        String s = android.text.TextUtils.join("/", out);
        return absolute ? "/" + s : s;
    }

    /**
     * The value of a query parameter, or null when the URL has none.
     */
    public static String getParameter(String url, String name) {
        if (url == null) {
            return null;
        }
        return Uri.parse(url).getQueryParameter(name);
    }

    public static String removeParameter(String url, String name) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        // With the parameter absent the URL text is returned untouched.
        if (uri.getQueryParameter(name) == null) {
            return url;
        }
        Uri.Builder b = uri.buildUpon().clearQuery();
        for (String key : uri.getQueryParameterNames()) {
            // Every value of the named key is skipped; other keys keep all their values.
            if (key.equals(name)) {
                continue;
            }
            for (String v : uri.getQueryParameters(key)) {
                b.appendQueryParameter(key, v);
            }
        }
        return b.build().toString();
    }

    /**
     * The URL with its query parameters sorted by name, so equal requests give equal keys.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        // TreeSet sorts names in case-sensitive String order, so uppercase names come before
        // lowercase ones.
        java.util.TreeSet<String> names = new java.util.TreeSet<>(uri.getQueryParameterNames());
        if (names.isEmpty()) {
            return url;
        }
        Uri.Builder b = uri.buildUpon().clearQuery();
        for (String key : names) {
            // Values of one key keep their order; only keys are sorted.
            for (String v : uri.getQueryParameters(key)) {
                b.appendQueryParameter(key, v);
            }
        }
        return b.build().toString();
    }
}
