/*
 * Mutable pair of a string key and a value of type V.
 */
package app.model;

public class KeyValue2<V> {
  public String key;
  public V value;

  public KeyValue2(String key, V value) {
    this.key = key;
    this.value = value;
  }
}
