package com.alvolor.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map whose keys can be listed in the order of their values.
 */
public class ZenMap extends HashMap {

  public ZenMap(Map map) {
    super(map);
  }

  /**
   * Keys ordered by the text of their values, then by the keys themselves.
   */
  public List getKeysSortedByValues() {
    List keys = new ArrayList(keySet());
    Collections.sort(keys, new Comparator() {
      public int compare(Object key1, Object key2) {
        int byValue = String.valueOf(get(key1)).compareTo(String.valueOf(get(key2)));
        return byValue != 0 ? byValue : String.valueOf(key1).compareTo(String.valueOf(key2));
      }
    });
    return keys;
  }
}
