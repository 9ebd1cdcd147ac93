package wireless.link;

import java.math.BigDecimal;
import java.math.RoundingMode;

final class FloatUtils {
    private FloatUtils() {
    }

    /** Rounds half up through the decimal text, e.g. 2.675f to 2 places gives 2.68f. */
    static float roundTo(float value, int places) {
        return new BigDecimal(Float.toString(value)).setScale(places, RoundingMode.HALF_UP).floatValue();
    }
}
