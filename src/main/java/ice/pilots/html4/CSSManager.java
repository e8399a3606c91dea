/*
 * Supplies the sheets that come before a page's own. The default sheet is read once from the
 * html4.css resource as UTF-8, parsed, and kept in a static field for all callers. The user sheet
 * is kept on each StormData and is created empty the first time it is asked for.
 */
package ice.pilots.html4;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The style sheets every document has: the default one of HTML 4 (the html4.css resource) and
 * the user style sheet of each engine.
 */
class CSSManager {

    private static DStyleSheet defaultStyle;

    /**
     * The sheet is built with the StormData of the first caller, and later callers share it. If
     * the read fails, IllegalStateException is thrown and the field stays null, so the next call
     * tries again.
     */
    static synchronized DStyleSheet getDefaultStyle(StormData sdata) {
        if (defaultStyle == null) {
            StringBuffer sb = new StringBuffer();
            try {
                InputStream in = CSSManager.class.getResourceAsStream("html4.css");
                Reader reader = new InputStreamReader(in, "UTF-8");
                char[] buf = new char[4096];
                for (int n; (n = reader.read(buf)) > 0; ) {
                    sb.append(buf, 0, n);
                }
                reader.close();
            }
            catch (IOException e) {
                throw new IllegalStateException("html4.css: " + e);
            }
            defaultStyle = new DStyleSheet(sdata);
            defaultStyle.parse(sb.toString(), null, null, null, 0);
        }
        return defaultStyle;
    }

    static synchronized DStyleSheet getUserStyle(StormData sdata) {
        if (sdata.userStyle == null) {
            sdata.userStyle = new DStyleSheet(sdata);
        }
        return sdata.userStyle;
    }
}
