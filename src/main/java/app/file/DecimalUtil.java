/*
 * Formats a float with exactly two decimals, e.g. 3.14159 becomes "3.14" and 0.5 becomes "0.50".
 */
package app.file;

import java.text.DecimalFormat;

public class DecimalUtil {

    /**
     * 返回保留两个小数点的数据
     * @param value
     * @return
     */
    public static String formatTwoDecimals(float value) {
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        return decimalFormat.format(value);
    }
}
