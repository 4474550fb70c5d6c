/*
 * Declares one constant, _all, with the value 0.
 */
package com.zenrivo.easysquare;

public class BR {
  public static final int _all = 0;
}
