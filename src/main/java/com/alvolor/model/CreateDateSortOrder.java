/*
 * Compares content by creation date and negates the result to reverse the order; the no-argument
 * constructor sorts in ascending order.
 */
package com.alvolor.model;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.Comparator;

/**
 * Orders content by creation date, oldest first unless descending.
 */
public class CreateDateSortOrder implements Comparator<ContentEntityObject> {

  private final boolean descending;

  public CreateDateSortOrder() {
    this(false);
  }

  public CreateDateSortOrder(boolean descending) {
    this.descending = descending;
  }

  public int compare(ContentEntityObject o1, ContentEntityObject o2) {
    int result = o1.getCreationDate().compareTo(o2.getCreationDate());
    // Negation flips the sign: comparing a January date with a March date gives -1 ascending and 1
    // descending, while equal dates stay 0.
    return descending ? -result : result;
  }
}
