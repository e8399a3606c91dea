package ice.pilots.html4;

/** Skeleton: filled by the CSS issue. */
class CSSDecl {
    int id;
    CSSDecl next;
    int type;
}
