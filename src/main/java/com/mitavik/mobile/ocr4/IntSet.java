/*
 * Sorted set of Integer ids that holds each keyword id once.
 */
package com.mitavik.mobile.ocr4;

import java.util.TreeSet;

final class IntSet extends TreeSet<Integer> { }
