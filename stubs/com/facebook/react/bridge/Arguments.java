/*
 * Stands in for the React Native host: builds the maps and arrays that cross to JavaScript. They
 * are plain Java collections here, kept in insertion order. JavaScript has one number type, so
 * makeNativeMap passes Integers as ints and every other Number as a double.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    return new PlainMap();
  }

  public static WritableArray createArray() {
    return new PlainArray();
  }

  /** Copies a map of nulls, Booleans, Numbers, Strings, Maps and Lists (nested as deep as needed). */
  public static WritableMap makeNativeMap(Map<String, Object> source) {
    PlainMap map = new PlainMap();
    if (source != null) {
      for (Map.Entry<String, Object> entry : source.entrySet()) {
        map.values.put(entry.getKey(), convert(entry.getValue()));
      }
    }
    return map;
  }

  @SuppressWarnings("unchecked")
  private static Object convert(Object value) {
    if (value == null || value instanceof Boolean || value instanceof String
        || value instanceof Integer) {
      return value;
    }
    if (value instanceof Number) return ((Number) value).doubleValue();
    if (value instanceof Map) return makeNativeMap((Map<String, Object>) value);
    if (value instanceof List) {
      PlainArray array = new PlainArray();
      for (Object item : (List<Object>) value) array.values.add(convert(item));
      return array;
    }
    throw new IllegalArgumentException("Cannot pass " + value.getClass().getName() + " to JavaScript");
  }

  private static Object plain(Object value) {
    if (value instanceof WritableMap) return ((WritableMap) value).toHashMap();
    if (value instanceof WritableArray) return ((WritableArray) value).toArrayList();
    return value;
  }

  private static final class PlainMap implements WritableMap {
    final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    @Override public void putNull(String key) { values.put(key, null); }
    @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
    @Override public void putDouble(String key, double value) { values.put(key, value); }
    /**
     * The int stays an Integer, and toHashMap gives it back as one; React Native's native maps
     * give every number back as a Double from toHashMap.
     */
    @Override public void putInt(String key, int value) { values.put(key, value); }
    @Override public void putString(String key, String value) { values.put(key, value); }
    @Override public void putArray(String key, WritableArray value) { values.put(key, value); }

    @Override
    public HashMap<String, Object> toHashMap() {
      // The copy is a LinkedHashMap and so keeps insertion order; React Native's toHashMap builds
      // a plain HashMap, whose order is not fixed.
      HashMap<String, Object> copy = new LinkedHashMap<>();
      for (Map.Entry<String, Object> entry : values.entrySet()) {
        copy.put(entry.getKey(), plain(entry.getValue()));
      }
      return copy;
    }

    @Override public boolean equals(Object other) {
      return other instanceof WritableMap && toHashMap().equals(((WritableMap) other).toHashMap());
    }
    @Override public int hashCode() { return toHashMap().hashCode(); }
    @Override public String toString() { return toHashMap().toString(); }
  }

  private static final class PlainArray implements WritableArray {
    final ArrayList<Object> values = new ArrayList<>();

    @Override public void pushString(String value) { values.add(value); }
    @Override public void pushMap(WritableMap value) { values.add(value); }

    @Override
    public ArrayList<Object> toArrayList() {
      ArrayList<Object> copy = new ArrayList<>();
      for (Object value : values) copy.add(plain(value));
      return copy;
    }

    @Override public boolean equals(Object other) {
      return other instanceof WritableArray && toArrayList().equals(((WritableArray) other).toArrayList());
    }
    @Override public int hashCode() { return toArrayList().hashCode(); }
    @Override public String toString() { return toArrayList().toString(); }
  }
}
