package ice.pilots.html4;

/**
 * The entries of a FRAMESET rows or cols list such as "100,30%,*,2*": each a value with its
 * type, 0 pixels, 1 per cent, 2 a relative share ("*" is a share of 1). An entry without a
 * number is a share of 1.
 */
class CoordsList {
    private final int[] values;
    private final int[] types;

    CoordsList(String list) {
        String[] entries = list.split(",");
        values = new int[entries.length];
        types = new int[entries.length];
        for (int i = 0; i < entries.length; i++) {
            String s = entries[i].trim();
            int digits = 0;
            while (digits < s.length() && Character.isDigit(s.charAt(digits))) {
                digits++;
            }
            int value = CSSUtil.parseInt(s.substring(0, digits), -1);
            int type = s.endsWith("%") ? 1 : s.endsWith("*") || value < 0 ? 2 : 0;
            values[i] = value < 0 ? (type == 2 ? 1 : 0) : value;
            types[i] = type;
        }
    }

    int[] getListOfTypes() {
        return types;
    }

    int[] getListOfValues() {
        return values;
    }
}
