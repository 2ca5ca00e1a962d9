/**
 * Holds a length parsed from text: "12px" is absolute, while "50%" and a bare "50" both become
 * percentages, so resolve(300) gives 150 by integer division; a bad number throws
 * NumberFormatException.
 */
class CssLength {
    int value;
    boolean percent;

    int resolve(int containerSize) {
        return percent ? (containerSize * value / 100) : value;
    }

    CssLength(String s) {
        if (s.endsWith("px")) {
            value = Integer.parseInt(s.substring(0, s.length() - 2));
        } else if (s.endsWith("%")) {
            value = Integer.parseInt(s.substring(0, s.length() - 1));
            percent = true;
        } else {
            value = Integer.parseInt(s);
            percent = true;
        }
    }

    CssLength(int value, boolean percent) {
        this.value = value;
        this.percent = percent;
    }

}
