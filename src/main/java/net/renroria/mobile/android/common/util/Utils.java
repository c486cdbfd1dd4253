/*
 * Static helpers for percentages, map and stack-trace formatting, null or empty checks, and
 * picking distinct random indices. The BigDecimal percentage uses a shared context that rounds
 * every step to two significant digits, half-even.
 */
package net.renroria.mobile.android.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
	public static final BigDecimal BIG_DECIMAL_HUNDRED = new BigDecimal("100");
	public static final MathContext MC = new MathContext(2, RoundingMode.HALF_EVEN);

	public static int getPercentageValue(double base, double actual) {
		// The difference is taken relative to actual, not base: base 80 and actual 100 give
		// round(20*100/100) = 20. An actual of 0 returns 0 instead of dividing.
		return actual == 0.0 ? 0 : (int) Math.round(((actual - base) * 100) / actual);
	}

	public static int getSavePercentageValue(long chipsBase, double priceBase, long chipsActual, double priceActual) {
		int percentage = 0;
		try {
			BigDecimal bdChipsBase = new BigDecimal(chipsBase);
			BigDecimal bdChipsActual = new BigDecimal(chipsActual);
			// Example: chips 100 at price 1.0 against 500 at price 4.0 gives expected 400, then
			// 400/500 = 0.8, then 1 - 0.8 = 0.2, then 100 * 0.2 = 20 percent. Each step keeps only
			// two significant digits, so 1234 becomes 1200.
			BigDecimal expectedChips = bdChipsBase.multiply(BigDecimal.valueOf(priceActual / priceBase), MC);
			BigDecimal result = BIG_DECIMAL_HUNDRED.multiply(BigDecimal.ONE.subtract(expectedChips.divide(bdChipsActual,
					MC), MC));
			// intValue truncates toward zero, and a pack worse than base gives a negative value.
			percentage = result.intValue();
		} catch (Exception e) {
		}
		// A zero chipsActual (BigDecimal divide) or a zero priceBase (infinite ratio rejected by
		// valueOf) throws. The catch then leaves the result at 0.
		return percentage;
	}

	public static String stringMapToString(final Map<String, String> map) {
		String result;
		if (map == null) {
			result = "map was null";
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			for (String key : map.keySet()) {
				sb.append("[");
				sb.append(key);
				sb.append(":");
				sb.append(map.get(key));
				sb.append("],");
			}
			// Removes the comma after the last entry, so {a=1,b=2} prints as {[a:1],[b:2]} in the
			// map's iteration order.
			if (map.size() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
			sb.append("}");
			result = sb.toString();
		}
		return result;
	}

	public static int substringCountInString(String mainString, String substring) {
		int count;
		try {
			// substring is compiled as a regex, so "." matches any character, and matches do not
			// overlap: "aa" in "aaaa" counts 2. An invalid pattern or a null argument returns -1.
			Pattern p = Pattern.compile(substring);
			Matcher m = p.matcher(mainString);
			count = 0;
			while (m.find()) {
				count++;
			}
		} catch (Exception e) {
			count = -1;
		}
		return count;
	}

	public static boolean stringIsNullOrEmpty(String string) {
		return (string == null) || (string.length() < 1);
	}

	public static <T> boolean collectionIsNullOrEmpty(Collection<T> collection) {
		return collection == null || collection.isEmpty();
	}

	public static <K, V> boolean mapIsNullOrEmpty(Map<K, V> map) {
		return map == null || map.isEmpty();
	}

	public static int[] generateDistinctRandomNumbers(int count, int max) {
		Random rand = new Random(System.nanoTime());
		// count is clamped to the range 0..max, and the drawn values lie in 0..max-1.
		if (count > max) {
			count = max;
		}
		if (count < 0) {
			count = 0;
		}
		int ans[] = new int[count];
		// When every value is needed, 0..count-1 is returned in order without sampling, e.g. count
		// 5 and max 5 give {0,1,2,3,4}.
		if (count == max) {
			for (int i = 0; i < count; i++) {
				ans[i] = i;
			}
		} else {
			HashSet<Integer> set = new HashSet<Integer>();
			// The set ignores repeated draws, so the loop keeps drawing until count distinct
			// values exist.
			while (set.size() < count) {
				set.add(rand.nextInt(max));
			}
			// Output order follows HashSet iteration, not the order of the draws.
			Iterator<Integer> iterator = set.iterator();
			for (int i = 0; i < count; i++) {
				ans[i] = iterator.next();
			}
		}
		return ans;
	}

	public static String concatenateStrings(String... strings) {
		StringBuilder sbf = new StringBuilder();
		for (int i = 0; i < strings.length; i++) {
			sbf.append(strings[i]);
		}
		return sbf.toString();
	}

	public static String getStackTrace(Throwable e) {
		String result;
		if (e == null) {
			result = "N/A";
		} else {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			// Captures the full trace, including causes, as text. A null throwable gives "N/A"
			// instead.
			e.printStackTrace(pw);
			result = sw.toString();
		}
		return result;
	}

	public static boolean isEmpty(String s) {
		// Unlike stringIsNullOrEmpty, this also treats whitespace-only strings as empty.
		return s == null || s.trim().length() == 0;
	}
}
