package ice.util.io;

import java.io.IOException;
import java.io.Reader;

/**
 * Stream helpers.
 */
public class IOKit {

    /** Reads the reader to its end, bufferSize characters at a time. */
    public static String readAllStr(Reader reader, int bufferSize) throws IOException {
        StringBuffer result = new StringBuffer();
        char[] buffer = new char[bufferSize];
        int n;
        while ((n = reader.read(buffer)) >= 0)
            result.append(buffer, 0, n);
        return result.toString();
    }
}
