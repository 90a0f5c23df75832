/*
 * Splits text on commas, or on runs of commas and whitespace, into trimmed non-empty values, and
 * reduces blank text to null.
 */
package com.alvolor.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
public class ZenString {

  /**
   * Comma-separated values, trimmed, without empty ones. A null string gives an empty list.
   */
  public static List<String> split(String text) {
    return splitOn(text, ",");
  }

  public static List<String> splitCommaOrSpaceSeparated(String text) {
    return splitOn(text, "[,\\s]+");
  }

  private static List<String> splitOn(String text, String separator) {
    List<String> values = new ArrayList<String>();
    if (text == null) return values;
    // String.split keeps a leading empty piece and blank pieces, so ",a, ,b" gives "", "a", " ",
    // "b"; the trim test keeps only a and b.
    for (String value : text.split(separator)) {
      if (value.trim().length() > 0) values.add(value.trim());
    }
    return values;
  }

  public static String trimToNull(String text) {
    return text == null || text.trim().length() == 0 ? null : text.trim();
  }
}
