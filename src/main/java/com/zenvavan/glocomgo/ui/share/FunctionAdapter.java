/*
 * Wraps a Kotlin one-argument function so it can be passed where an androidx Function is expected,
 * forwarding apply to invoke.
 */
package com.zenvavan.glocomgo.ui.share;

import kotlin.jvm.functions.Function1;

final class FunctionAdapter implements androidx.arch.core.util.Function {
  private final Function1 function;

  FunctionAdapter(Function1 function) {
    this.function = function;
  }

  @Override
  public final Object apply(Object obj) {
    return function.invoke(obj);
  }
}
