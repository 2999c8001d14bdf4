/*
 * Predicate that casts each element to String and keeps it only when it is neither null nor empty.
 */
package com.evmero.epc.remote.ui;

import android.text.TextUtils;

import java.util.function.Predicate;

public final class NonEmptyStringFilter implements Predicate {

    @Override
    public final boolean test(Object object) {
        String errorFilter = (String) object;
        return !TextUtils.isEmpty(errorFilter);
    }
}
