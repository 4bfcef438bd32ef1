package com.zenvavan.glocomgo.ui.share;

import i.e0.c.l_2;

/**
 * Passes its argument straight to the wrapped function and returns that result unchanged.
 */
final class FunctionAdapter implements e.b.a.c.a {
  private final l_2 function;

  FunctionAdapter(l_2 function) {
    this.function = function;
  }

  @Override
  public final Object a(Object obj) {
    return function.k(obj);
  }
}
