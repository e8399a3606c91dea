package ice.pilots.html4;

/**
 * One declaration (property id and value), or one term of a value while it is parsed.
 * Declarations of one block are chained through next.
 */
class CSSDecl {

    /** The property id (CSSLookup.PROPERTIES), 0 for a term. */
    int id;
    /** The value id (CSSLookup.VALUES): a keyword, or the type of num or obj. */
    int type;
    float num;
    /** A Color, a String (text or URL), a String[] (font families, counter), a Vector or a CSSDecl[]. */
    Object obj;
    boolean important;
    CSSDecl next;

    CSSDecl(int id, int type, float num, Object obj) {
        this.id = id;
        this.type = type;
        this.num = num;
        this.obj = obj;
    }
}
