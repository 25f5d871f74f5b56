// Stand-in for the platform's pair: two values with value equality, used as a cache key.
package com.galvitor.utils;

import java.io.Serializable;
import java.util.Objects;

public class Pair<A, B> implements Serializable {
  private static final long serialVersionUID = 1L;

  private final A first;
  private final B second;

  public Pair(A first, B second) {
    this.first = first;
    this.second = second;
  }

  public A getFirst() {
    return first;
  }

  public B getSecond() {
    return second;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Pair && Objects.equals(first, ((Pair<?, ?>) o).first)
        && Objects.equals(second, ((Pair<?, ?>) o).second);
  }

  @Override
  public int hashCode() {
    return Objects.hash(first, second);
  }
}
