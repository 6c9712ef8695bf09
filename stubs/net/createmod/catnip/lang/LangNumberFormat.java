// Stand-in for catnip's LangNumberFormat: numbers with grouping and at most two decimals.
package net.createmod.catnip.lang;

import java.text.NumberFormat;
import java.util.Locale;

public class LangNumberFormat {

    public static String format(double d) {
        // Fixed to Locale.ROOT here; catnip follows the game's selected language.
        NumberFormat format = NumberFormat.getInstance(Locale.ROOT);
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(0);
        format.setGroupingUsed(true);
        return format.format(d).replace("\u00A0", " ");
    }
}
