package strings;

/**
 * Empty and blank checks, and trimming with whitespace as Kotlin counts it: Character.isWhitespace or
 * Character.isSpaceChar, so Unicode spaces such as U+00A0 count too.
 */
public final class StringChecks {
  private StringChecks() {}

  public static boolean isWhitespace(char ch) {
    return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
  }

  /** Null or empty. */
  public static boolean isEmpty(String value) {
    return value == null || value.length() == 0;
  }

  public static boolean isNotEmpty(String value) {
    return !isEmpty(value);
  }

  public static boolean isBlank(CharSequence text) {
    return trim(text).length() == 0;
  }

  public static CharSequence trim(CharSequence text) {
    int start = 0;
    int end = text.length();
    while (start < end && isWhitespace(text.charAt(start))) start++;
    while (end > start && isWhitespace(text.charAt(end - 1))) end--;
    return text.subSequence(start, end);
  }
}
