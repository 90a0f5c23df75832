/*
 * Stores and reads per-space values in Bandana: each call fetches the Bandana component from the
 * container and scopes the key with a context built from the space, so equal keys in different
 * spaces hold separate values.
 */
package com.alvolor.bandana;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.spring.container.ContainerManager;

import java.util.Map;

/**
 * Per-space settings kept in Bandana.
 */
public class ZenBandanaManager {

  private static BandanaManager getBandanaManager() {
    return (BandanaManager) ContainerManager.getComponent("bandanaManager");
  }

  public static String getEntry(Space aSpace, String key) {
    return (String) getBandanaManager().getValue(new ConfluenceBandanaContext(aSpace), key);
  }

  /**
   * The stored map itself, or null when the key is unset.
   */
  public static Map getEntryAsMap(Space aSpace, String key) {
    return (Map) getBandanaManager().getValue(new ConfluenceBandanaContext(aSpace), key);
  }

  public static void saveEntry(Space aSpace, String key, Object value) {
    // Readers cast what is stored, so getEntry needs a String under the key and getEntryAsMap
    // needs a Map.
    getBandanaManager().setValue(new ConfluenceBandanaContext(aSpace), key, value);
  }
}
