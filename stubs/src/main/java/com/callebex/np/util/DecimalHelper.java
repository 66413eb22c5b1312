package com.callebex.np.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Stand-in for the NP framework's decimal arithmetic on numeric strings; "" and null count as 0.
 */
public class DecimalHelper {
	public static BigDecimal toDec(String s) {
		return s == null || s.trim().length() == 0 ? BigDecimal.ZERO : new BigDecimal(s.trim());
	}

	public static String add(String a, String b, int scale) {
		return toDec(a).add(toDec(b)).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}

	public static String sub(String a, String b, int scale) {
		return toDec(a).subtract(toDec(b)).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}

	public static String multi(String a, String b, int scale) {
		return toDec(a).multiply(toDec(b)).setScale(scale, RoundingMode.HALF_UP).toPlainString();
	}

	public static String divide(String a, String b, int scale) {
		return toDec(a).divide(toDec(b), scale, RoundingMode.HALF_UP).toPlainString();
	}

	/** The number without trailing zeros of its fraction, e.g. 10.500000 gives 10.5. */
	public static String trimZero(String s) {
		return s == null || s.trim().length() == 0 ? s : toDec(s).stripTrailingZeros().toPlainString();
	}

	/** Negative, 0 or positive as a is less than, equal to or greater than b. */
	public static int comparaDecimal(String a, String b) {
		return toDec(a).compareTo(toDec(b));
	}
}
