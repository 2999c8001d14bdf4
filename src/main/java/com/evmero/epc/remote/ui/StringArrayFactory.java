/*
 * Creates a String array of the requested length; 3 yields three null slots.
 */
package com.evmero.epc.remote.ui;

import java.util.function.IntFunction;

public final class StringArrayFactory implements IntFunction {

    @Override
    public final Object apply(int value) {
        return new String[value];
    }
}
