/**
 * Escapes text with a backslash. getInstance() escapes for the inside of a JSON string;
 * starEscaper() keeps a '*' literal in a wildcard pattern.
 */
public class StringEscaper {
	private static StringEscaper instance;
	private static StringEscaper stars;

	/** Characters written behind a backslash. */
	private final String special;

	private StringEscaper(String special) {
		this.special = special;
	}

	public static StringEscaper getInstance() {
		if (instance == null) {
			instance = new StringEscaper("\"\\");
		}
		return instance;
	}

	public static StringEscaper starEscaper() {
		if (stars == null) {
			stars = new StringEscaper("*\\");
		}
		return stars;
	}

	/**
	 * Null gives the empty string. Control characters become \\u escapes.
	 */
	public String escape(String string) {
		if (string == null) {
			return "";
		}
		StringBuffer result = new StringBuffer(string.length());
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			if (special.indexOf(c) >= 0) {
				result.append('\\').append(c);
			} else if (c < ' ') {
				result.append("\\u00").append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 0xf, 16));
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	/**
	 * Drops each escaping backslash and keeps the character behind it.
	 */
	public String unescape(String string) {
		StringBuffer result = new StringBuffer(string.length());
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			if (c == '\\' && i + 1 < string.length()) {
				c = string.charAt(++i);
			}
			result.append(c);
		}
		return result.toString();
	}

	/**
	 * The first index at or after from where target stands unescaped, or -1.
	 */
	public int indexOfUnescaped(String string, String target, int from) {
		for (int i = from; i < string.length(); i++) {
			if (string.charAt(i) == '\\') {
				i++;
			} else if (string.startsWith(target, i)) {
				return i;
			}
		}
		return -1;
	}
}
