/*
 * Builds request URLs for AWS SDK requests: it percent-encodes values and paths, joins an endpoint
 * with a resource path, and builds a query string from request parameters. It also checks a
 * request's method and an endpoint's port. urlEncode turns Java's form encoding into the stricter
 * style used in paths, and joinPath relies on it for the resource part.
 */
package app.net.util;

import com.amazonaws.Request;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {
    /**
     * Matches the four tokens in URLEncoder output that urlEncode rewrites.
     */
    private static final Pattern ENCODE_PATTERN = Pattern.compile(Pattern.quote("+") + "|" +
                                                                          Pattern.quote("*") + "|" +
                                                                          Pattern.quote("%7E") + "|" +
                                                                          Pattern.quote("%2F"));

    private static final Pattern ENCODE_PATTERN_FOR_MULTIPLE_PARTS_UPLOAD = Pattern.compile(
            Pattern.quote(
                    "%2A") + "|" + Pattern.quote("%2B") + "|");

    public static String joinPath(String endpoint, String resourcePath) {
        return joinPath(endpoint, resourcePath, false);
    }

    public static boolean isPostWithoutBody(Request<?> request) {
        // True only for a POST whose content is null.
        boolean isPostMethod = (HttpMethodName.POST.equals(request.getHttpMethod()));
        boolean noRequestBody = (request.getContent() == null);
        return isPostMethod && noRequestBody;
    }

    public static String buildQuery(final Request<?> request) {
        Map<String, String> parameters = request.getParameters();
        // Returns null rather than an empty string when there are no parameters.
        if (parameters.isEmpty()) return null;
        StringBuilder query = new StringBuilder();
        boolean first = true;
        try {
            for (Map.Entry<String, String> entry : request.getParameters().entrySet()) {
                // Keys and values use plain form encoding, so a space becomes "+". A null value
                // gives "key=": for example {a="x y", b=null} gives "a=x+y&b=" in the map's
                // iteration order.
                String key = URLEncoder.encode(entry.getKey(), "UTF-8");

                String value = entry.getValue();
                if (value == null) {
                    value = "";
                } else {
                    value = URLEncoder.encode(value, "UTF-8");
                }

                if (!first) {
                    query.append("&");
                } else {
                    first = false;
                }
                query.append(key).append("=").append(value);
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available on the platform, so this only covers the checked
            // exception.
            throw new IllegalArgumentException(e);
        }

        return query.toString();
    }

    public static boolean isNonDefaultPort(URI endpoint) {
        String protocol = StringUtils.lowerCase(endpoint.getScheme());
        int port = endpoint.getPort();
        // getPort returns -1 when the URI names no port, which counts as default.
        if (port <= 0) return false;

        // Example: https on 443 or http on 80 gives false; https on 8443, or any explicit port
        // with another scheme, gives true.
        if ("http".equals(protocol) && port == 80) return false;
        if ("https".equals(protocol) && port == 443) return false;

        return true;
    }

    public static String urlEncode(String value, boolean forPath) {
        // A null value encodes to an empty string.
        if (value == null) return "";
        try {
            String encoded = URLEncoder.encode(value, "UTF-8");
            Matcher matcher = ENCODE_PATTERN.matcher(encoded);
            StringBuffer buffer = new StringBuffer(encoded.length());
            // Example: "a b*~/c" encodes to "a+b*%7E%2Fc" and then to "a%20b%2A~/c" with forPath,
            // or to "a%20b%2A~%2Fc" without it, where "%2F" is put back unchanged.
            while (matcher.find()) {
                String replacement = matcher.group(0);
                if ("+".equals(replacement)) {
                    replacement = "%20";
                } else if ("*".equals(replacement)) {
                    replacement = "%2A";
                } else if ("%7E".equals(replacement)) {
                    replacement = "~";
                } else if (forPath && "%2F".equals(replacement)) {
                    replacement = "/";
                }
                matcher.appendReplacement(buffer, replacement);
            }
            matcher.appendTail(buffer);
            return buffer.toString();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String joinPath(String endpoint, String resourcePath, boolean encodeParts) {
        boolean hasResourcePath = resourcePath != null && resourcePath.length() > 0;
        if (hasResourcePath) {
            if (resourcePath.startsWith("/")) {
                if (endpoint.endsWith("/"))
                    endpoint = endpoint.substring(0, endpoint.length() - 1);
            } else {
                if (!endpoint.endsWith("/")) {
                    endpoint += "/";
                }
            }
            String encodedResourcePath = UrlUtils.urlEncode(resourcePath, true);
            if (!encodeParts) {
                endpoint += encodedResourcePath;
            } else {
                // Keeps an empty path segment from collapsing: "a//b" becomes "a/%2Fb".
                endpoint += encodedResourcePath.replace("//", "/%2F");
            }
        } else {
            // With no resource path the result is the endpoint with a trailing slash.
            if (!endpoint.endsWith("/")) {
                endpoint += "/";
            }
        }
        return endpoint;
    }
}
