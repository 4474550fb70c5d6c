/*
 * Three horizontal alignments, with lowercase constant names.
 */
package com.zenrivo.easysquare.data.forms;

public enum Alignment {
    left, right, center
}
