/*
 * Formats dates with cached SimpleDateFormat instances, one ThreadLocal per pattern, so each
 * thread gets its own formatter. Each formatter uses US locale, GMT and strict parsing, and is
 * created lazily and reused for the life of the process.
 */
package app.net.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class DateFormats {
    private static final Map<String, ThreadLocal<SimpleDateFormat>> formatterCache = new ConcurrentHashMap<>();
    private static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");

    public static String format(final String pattern, final Date date) {
        ThreadLocal<SimpleDateFormat> formatter = getFormatter(pattern);
        return formatter.get().format(date);
    }

    private static ThreadLocal<SimpleDateFormat> getFormatter(final String pattern) {
        ThreadLocal<SimpleDateFormat> formatter = formatterCache.get(pattern);
        if (formatter == null) {
            // Checks the map again under the lock so two threads racing on a new pattern register
            // only one ThreadLocal; the lock-free first read serves every later call.
            synchronized (formatterCache) {
                formatter = formatterCache.get(pattern);
                if (formatter == null) {
                    formatter = new ThreadLocal<SimpleDateFormat>() {

                        @Override
                        protected SimpleDateFormat initialValue() {
                            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                            format.setTimeZone(GMT_ZONE);
                            format.setLenient(false);
                            return format;
                        }
                    };
                    formatterCache.put(pattern, formatter);
                }
            }
        }
        return formatter;
    }
}
