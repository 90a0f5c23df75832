package com.alvolor.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of strings that joins into one.
 */
public class ZenList extends ArrayList<String> {

  public ZenList() {
  }

  public ZenList(List<String> values) {
    super(values);
  }

  /**
   * Joins with commas, the form ZenString.split reads back.
   */
  public String join() {
    return join(",");
  }

  public String join(String delimiter) {
    StringBuilder joined = new StringBuilder();
    for (String value : this) {
      if (joined.length() > 0) joined.append(delimiter);
      joined.append(value);
    }
    return joined.toString();
  }
}
