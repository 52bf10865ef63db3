/*
 * Rewrites a string by mapping each ASCII digit to another digit and copying every other character
 * as is, with "__" put in front; null becomes "" without the prefix.
 */
package app.core;

public class CodeEncoder {
    public final static String PREFIX = "__";

    /**
     * 对字符串中的数字进行变换，其它字符保持不变
     */
    public static String encode(String code) {
        if (code == null) return "";
        int length = code.length();
        StringBuilder sb = new StringBuilder(length);
        sb.append(PREFIX);
        for (int i = 0; i < length; i++) {
            int a = code.charAt(i);
            if ((a >= '0') && (a <= '9')) {
                // Each digit d becomes (complementDigit(d) * 3) % 10; e.g. '2' gives 8, then 24 %
                // 10 = 4, while '0' stays 0.
                int b = complementDigit(a - '0');
                sb.append(String.valueOf((b * 3) % 10));
            } else {
                sb.append(String.valueOf((char) a));
            }
        }
        return sb.toString();
    }

    /**
     * Returns 10 - a for 1 to 9 and 0 for anything else, including 0.
     */
    public static int complementDigit(int a) {
        switch (a) {
            case 1:
                return 9;
            case 2:
                return 8;
            case 3:
                return 7;
            case 4:
                return 6;
            case 5:
                return 5;
            case 6:
                return 4;
            case 7:
                return 3;
            case 8:
                return 2;
            case 9:
                return 1;
        }
        return 0;
    }
}
