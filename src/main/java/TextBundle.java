import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The words of one language, read from a UTF-8 resource with one key=value a line. A text of
 * several lines keeps them in one value, split by LINE_MARK.
 */
public class TextBundle {
    private static final char LINE_MARK = '|';
    private Hashtable texts = new Hashtable();

    /**
     * Throws when the file is not there, so the caller can try the next language.
     */
    public TextBundle(MIDlet midlet, String file) throws IOException {
        InputStream input = midlet.getClass().getResourceAsStream("/" + file);
        if (input == null) {
            throw new IOException("no language file " + file);
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }

        input.close();
        String[] lines = split(new String(output.toByteArray(), "UTF-8"), '\n');
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i].trim();
            int equals = line.indexOf('=');
            if (equals > 0) {
                texts.put(line.substring(0, equals), line.substring(equals + 1));
            }
        }
    }

    public String get(String key) {
        return (String) texts.get(key);
    }

    public String[] getLines(String key) {
        return split(get(key), LINE_MARK);
    }

    public String getLine(String key, int n) {
        return getLines(key)[n];
    }

    /**
     * Line n of a text, broken at spaces into lines no wider than width pixels in font. A single
     * word wider than that keeps a line of its own.
     */
    public String[] wrapText(String key, int n, Font font, int width) {
        String[] words = split(getLine(key, n), ' ');
        Vector lines = new Vector();
        String line = "";

        for (int i = 0; i < words.length; ++i) {
            String longer = line.length() == 0 ? words[i] : line + " " + words[i];
            if (line.length() > 0 && font.stringWidth(longer) > width) {
                lines.addElement(line);
                line = words[i];
            } else {
                line = longer;
            }
        }

        if (line.length() > 0) {
            lines.addElement(line);
        }

        String[] wrapped = new String[lines.size()];
        lines.copyInto(wrapped);
        return wrapped;
    }

    private static String[] split(String text, char mark) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(mark, start)) != -1) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }

        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
