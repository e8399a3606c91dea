package ice.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the three date forms of HTTP: RFC 1123 ("Sun, 06 Nov 1994 08:49:37 GMT"),
 * RFC 850 ("Sunday, 06-Nov-94 08:49:37 GMT") and asctime ("Sun Nov  6 08:49:37 1994").
 */
public class ParseDate {

    private static final String[] FORMS = {
        "EEE, dd MMM yyyy HH:mm:ss zzz",
        "EEEE, dd-MMM-yy HH:mm:ss zzz",
        "EEE MMM d HH:mm:ss yyyy"
    };

    /** Returns the date, or null when the text has none of the three forms. */
    public static Date parseDate(String text) {
        if (text == null)
            return null;
        text = text.trim().replaceAll("\\s+", " ");
        for (int i = 0; i < FORMS.length; i++) {
            SimpleDateFormat format = new SimpleDateFormat(FORMS[i], Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date date = format.parse(text, new ParsePosition(0));
            if (date != null)
                return date;
        }
        return null;
    }
}
