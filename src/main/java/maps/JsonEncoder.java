package maps;

import java.util.LinkedHashMap;
import java.util.Map;

import values.NamedValue;

/**
 * Builds channel result maps.
 */
public final class JsonEncoder {
  private JsonEncoder() {}

  /** The entries in the given order; a later entry of the same name replaces an earlier one. */
  public static Map<String, Object> toMap(NamedValue[] values) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (NamedValue value : values) {
      map.put(value.name, value.value);
    }
    return map;
  }
}
