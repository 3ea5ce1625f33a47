/*
 * Holds one database row as an ordered map from column name to value, with typed getters that
 * defer to Json and conversions to canonical and plain JSON text.
 */
package com.elrorel.sync;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row: column name to value, in insertion order.
 */
public final class Row extends LinkedHashMap<String, Object> {

  private static final long serialVersionUID = 1L;

  public Row() {}

  public Row(Map<String, Object> m) {
    // A null map gives an empty row.
    if (m != null) putAll(m);
  }

  public String id() {
    return str("id");
  }

  public String str(String key) {
    return Json.str(this, key);
  }

  public long num(String key, long dflt) {
    return Json.num(this, key, dflt);
  }

  public boolean flag(String key) {
    return Json.bool(this, key);
  }

  /** The row revision as text; 0 when absent. */
  public String rev() {
    // An absent rev yields the text "0" rather than null.
    return Long.toString(num("rev", 0));
  }

  public Row copy() {
    // Copies the entries only; nested maps or lists stay shared with the original.
    return new Row(this);
  }

  /** Canonical JSON. */
  public String canonical() {
    return Json.canonical(this);
  }

  /** Plain JSON. */
  @Override public String toString() {
    return Json.write(this);
  }
}
