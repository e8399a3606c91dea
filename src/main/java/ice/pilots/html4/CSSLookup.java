package ice.pilots.html4;

/** Skeleton: filled by the CSS issue. */
class CSSLookup {
    static void apply(CSSAttribs css, CSSDecl decl, int zoom, CSSAttribs parent) { throw new UnsupportedOperationException("skeleton"); }
    static CSSDecl parseDeclaration(StormData sdata, char[] chars, int nameOff, int nameLen, int valueOff, int valueLen) { throw new UnsupportedOperationException("skeleton"); }
}
