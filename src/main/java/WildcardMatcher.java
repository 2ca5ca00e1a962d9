import java.util.Vector;

/**
 * This class allows for case-insensitive wildcard matching of strings.
 * In matches() '*' refers to 0 or more arbitrary characters. In
 * matchesSingleWildcard() '?' refers to exactly one arbitrary character.
 */
public class WildcardMatcher {
	/**
	 * Stars escaped through this escaper stay literal and do not split the pattern.
	 */
	private static StringEscaper escaper;

	static {
		escaper = StringEscaper.starEscaper();
	}

	/**
	 * Matches a string against a wildcard pattern containing '*'.
	 * An empty wildcard matches everything.
	 * @param string string to check
	 * @param wildcard wildcard pattern
	 * @return  Does string match
	 */
	public static boolean matches(String string, String wildcard) {
		if (wildcard.length() == 0) {
			return true;
		}

		Vector splits = split(wildcard);

		string = string.toLowerCase();
		// Stays true until the first star, so the first part must match at the very start.
		boolean starPattern = true;

		for (int i = 0; i < splits.size(); i++) {
			String s = (String) splits.elementAt(i);
			if (s.equals("*")) {
				// After a star the following split string need not
				// start at the current position.
				starPattern = false;
			} else {
				String escunwilded = escaper.unescape(s).toLowerCase();
				boolean last = i + 1 == splits.size();
				// Takes the earliest occurrence of each part; the last part must end the string,
				// so it is taken at its last occurrence.
				int p = last ? string.lastIndexOf(escunwilded) : string.indexOf(escunwilded);
				if (p == -1) {
					return false;
				}

				// Check if there is something in front that we
				// didn't intend to match.
				if (starPattern && p > 0) {
					return false;
				}

				// Cut the string behind the last match.
				string = string.substring(p + escunwilded.length());
				// Special test for last element of loop.
				// Last element, but string isn't empty after cut
				if (last && string.length() > 0) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Compares two strings of equal length, ignoring case. A '?' in the
	 * wildcard matches any single character.
	 * @param string string to check
	 * @param wildcard wildcard pattern
	 * @return does string match
	 */
	public static boolean matchesSingleWildcard(String string, String wildcard) {
		// '?' stands for exactly one character, so strings of different lengths never match.
		if (string.length() != wildcard.length()) {
			return false;
		}

		string = string.toLowerCase();
		wildcard = wildcard.toLowerCase();
		for (int i = 0; i < string.length(); i++) {
			if (wildcard.charAt(i) == '?') {
				continue;
			} else if (string.charAt(i) == wildcard.charAt(i)) {
				continue;
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Split the wildcard in parts, where a star is a part of its own.
	 */
	protected static Vector split(String wildcard) {
		Vector v = new Vector();

		// Look for next star.
		int nextStar = escaper.indexOfUnescaped(wildcard, "*", 0);
		while (nextStar >= 0) {
			// Split before and after.
			String before = wildcard.substring(0, nextStar);
			v.addElement(before);
			v.addElement("*");
			wildcard = wildcard.substring(nextStar + 1);
			// Restart.
			nextStar = escaper.indexOfUnescaped(wildcard, "*", 0);
		}

		// Is there something left over in front?
		if (!wildcard.equals("")) {
			v.addElement(wildcard);
		}

		return v;
	}
}
