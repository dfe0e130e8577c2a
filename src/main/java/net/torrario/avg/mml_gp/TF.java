package net.torrario.avg.mml_gp;

/**
 * Text helpers for the script reader.
 */
public class TF {
    /**
     * Reads a leading sign and digits; anything else gives 0. "12ab" gives 12, "ab" gives 0.
     */
    public static int strToInt(String s) {
        int i = sign(s), value = 0;
        for (; i < s.length() && Character.isDigit(s.charAt(i)); i++)
            value = value * 10 + (s.charAt(i) - '0');
        return s.startsWith("-") ? -value : value;
    }

    /**
     * Reads a leading sign, digits and a decimal part; anything else gives 0.
     */
    public static float strToFloat(String s) {
        int i = sign(s);
        while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.'))
            i++;
        try {
            return Float.parseFloat(s.substring(0, i));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int sign(String s) {
        return s.startsWith("-") || s.startsWith("+") ? 1 : 0;
    }

    /**
     * The first index at or after i that is not a space or tab, or the length.
     */
    public static int skipSpace(String s, int i) {
        while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t'))
            i++;
        return i;
    }

    /**
     * The first space or tab at or after i, or the length.
     */
    public static int skipWord(String s, int i) {
        while (i < s.length() && s.charAt(i) != ' ' && s.charAt(i) != '\t')
            i++;
        return i;
    }
}
