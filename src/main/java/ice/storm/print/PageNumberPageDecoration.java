package ice.storm.print;

/**
 * The page number and the page count, "Page 2 of 5".
 */
public class PageNumberPageDecoration extends AbstractPageDecoration {

    public PageNumberPageDecoration(String name, int verticalAlignment, int horizontalAlignment) {
        super(name, verticalAlignment, horizontalAlignment);
    }

    public String getText(int pageIndex, int pageCount) {
        return "Page " + (pageIndex + 1) + " of " + pageCount;
    }
}
