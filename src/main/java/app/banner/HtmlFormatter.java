package app.banner;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

public final class HtmlFormatter {

    private HtmlFormatter() {
    }

    /**
     * Null reads as empty text.
     */
    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * The value, or the fallback when it is null or empty.
     */
    public static String format(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /**
     * Makes an image address from the backend loadable: protocol-relative addresses get https and
     * spaces are escaped.
     */
    public static String formatUrl(String url) {
        if (url == null) return null;
        String trimmed = url.trim().replace(" ", "%20");
        return trimmed.startsWith("//") ? "https:" + trimmed : trimmed;
    }
}
