package ice.pilots.text;

import ice.storm.ContentLoader;
import ice.storm.Pilot;

import java.awt.Component;
import java.awt.TextArea;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * <b>A pilot for displaying content of type text/plain</b>, in a text area. The charset of the
 * content type is used, else UTF-8.
 */
public class ThePilot extends Pilot {

    private TextArea text;

    /** Set when memory runs low: reading stops and the text read so far is shown. */
    private volatile boolean lowMemory;

    public Component createComponent() {
        if (text == null) {
            text = new TextArea();
            text.setEditable(false);
        }
        return text;
    }

    public void clear(String contentType) {
        text.setText("");
    }

    public void parse(ContentLoader loader) throws IOException {
        lowMemory = false;
        Reader in = new InputStreamReader(loader.getInputStream(), charset(loader.getContentType()));
        StringBuffer buffer = new StringBuffer();
        try {
            char[] chars = new char[8192];
            for (int n; !lowMemory && (n = in.read(chars)) > 0; )
                buffer.append(chars, 0, n);
        } finally {
            in.close();
        }
        text.setText(buffer.toString());
        text.setCaretPosition(0);
    }

    public void onLowMemory() {
        lowMemory = true;
    }

    /** "text/plain; charset=iso-8859-1" gives "iso-8859-1". */
    private static String charset(String contentType) {
        int i = contentType.toLowerCase().indexOf("charset=");
        if (i < 0)
            return "UTF-8";
        String charset = contentType.substring(i + 8);
        int end = charset.indexOf(';');
        return (end < 0 ? charset : charset.substring(0, end)).trim();
    }
}
