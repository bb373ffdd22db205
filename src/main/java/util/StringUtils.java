/*
 * String helpers for the HTML screens. parseUrl splits an app link into host, page file and query
 * parameters. toJsString and toJsBoolean build JavaScript literals for scripts run in a page.
 * getPageUrl gives a page's asset URL.
 */
package util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 文字列ユーティリティ
 */
public class StringUtils {
    private static final String PAGE_URL_BASE = "file:///android_asset/html/";

    /**
     * アプリURL（scheme://host/path/file.html?key=value）を分解する
     *
     * @return host, file（拡張子.htmlを除く最後のパス要素）とクエリパラメータ
     */
    public static Map<String, String> parseUrl(String url) {
        Map<String, String> params = new HashMap<>();
        // A null URL is treated as empty, giving host "" and file "".
        String rest = url == null ? "" : url;
        int scheme = rest.indexOf("://");
        // Without "://" the whole string is taken as host and path.
        rest = scheme < 0 ? rest : rest.substring(scheme + 3);
        int question = rest.indexOf('?');
        String query = question < 0 ? "" : rest.substring(question + 1);
        String path = question < 0 ? rest : rest.substring(0, question);
        int slash = path.indexOf('/');
        params.put("host", slash < 0 ? path : path.substring(0, slash));
        String file = slash < 0 ? "" : path.substring(path.lastIndexOf('/') + 1);
        params.put("file", file.endsWith(".html") ? file.substring(0, file.length() - 5) : file);
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // eq > 0 skips pairs with no = or an empty key, including the single empty string that
            // split returns when there is no query. A repeated key keeps its last value.
            if (eq > 0) {
                params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    private static String decode(String s) {
        try {
            // A malformed escape such as a lone % throws IllegalArgumentException, in which case
            // the raw text is kept.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * JavaScriptの文字列リテラルにする（nullは空文字列）
     */
    public static String toJsString(String s) {
        if (s == null) {
            return "''";
        }
        StringBuilder sb = new StringBuilder("'");
        // Only backslash, single quote, LF and CR are escaped; every other character, double
        // quotes included, passes through. For example, a'b becomes 'a\'b'.
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.append("'").toString();
    }

    public static String toJsBoolean(boolean b) {
        return b ? "true" : "false";
    }

    public static String getPageUrl(String pageName) {
        return PAGE_URL_BASE + pageName;
    }
}
