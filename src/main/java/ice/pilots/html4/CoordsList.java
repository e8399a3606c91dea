package ice.pilots.html4;

/** Skeleton: filled by the frames issue. */
class CoordsList {
    CoordsList(String list) { throw new UnsupportedOperationException("skeleton"); }
    int[] getListOfTypes() { throw new UnsupportedOperationException("skeleton"); }
    int[] getListOfValues() { throw new UnsupportedOperationException("skeleton"); }
}
