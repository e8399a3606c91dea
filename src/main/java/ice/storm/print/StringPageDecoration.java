package ice.storm.print;

/**
 * A decoration with a fixed text, such as the title, the URL or the date.
 */
public class StringPageDecoration extends AbstractPageDecoration {

    private final String text;

    public StringPageDecoration(String name, String text, int verticalAlignment, int horizontalAlignment) {
        super(name, verticalAlignment, horizontalAlignment);
        this.text = text;
    }

    public String getText(int pageIndex, int pageCount) {
        return text;
    }
}
