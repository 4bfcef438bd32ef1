/*
 * Adapts a Kotlin one-argument function to the AndroidX arch Function interface: apply passes its
 * input to invoke and returns that result.
 */
package com.zenvavan.glocomgo.ui.sms;

import androidx.arch.core.util.Function;

import kotlin.jvm.functions.Function1;

final class FunctionWrapper implements Function {
    private final Function1 mapper;

    @Override
    public final Object apply(Object input) {
        return this.mapper.invoke(input);
    }

    FunctionWrapper(Function1 mapper) {
        this.mapper = mapper;
    }
}
