package com.bumptech.glide.load;

import java.security.MessageDigest;

/**
 * Contains a set of {@link Option}s and their associated values.
 */
public final class Options implements Key {
  private final e.d.a<Option<?>, Object> values = new com.bumptech.glide.u.b<>();

  /**
   * The unchecked cast holds because set() stores a value only under an Option of the same type.
   */
  private static <T> void updateOption(Option<T> option, Object value, MessageDigest md) {
    option.update((T) value, md);
  }

  @Override
  public void updateDiskCacheKey(MessageDigest md) {
    // Every stored option writes its value into the digest, so any change in values changes the
    // disk cache key.
    for (int i = 0; i < values.size(); i++) {
      Option<?> option = values.i(i);
      Object value = values.m(i);
      updateOption(option, value, md);
    }
  }

  /**
   * Returns the current value for the given {@link Option} or the {@code Option}'s default value
   * if no other value has been set.
   *
   * @param <T> The type of value that will be returned.
   * @param option The {@link Option} to get the value for.
   */
  public <T> T get(Option<T> option) {
    // containsKey, not a null check, decides between value and default: an explicitly stored null
    // is returned as null.
    return values.containsKey(option) ? (T) values.get(option) : option.getDefaultValue();
  }

  public void putAll(Options options) {
    values.j(options.values);
  }

  /**
   * Sets the value for the given {@link Option} and returns {@code this} for easy chaining.
   *
   * @param <T> The type of value that will be inserted.
   * @param option The {@link Option} to set the value for.
   * @param value The new value for the {@link Option}.
   */
  public <T> Options set(Option<T> option, T value) {
    values.put(option, value);
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof Options) {
      Options other = (Options) o;
      // Equality and hash depend only on the stored values, so two Options built the same way
      // compare equal.
      return values.equals(other.values);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  @Override
  public String toString() {
    return "Options{" + "values=" + values + '}';
  }
}
