// Stand-in for the maker's common library, which no registry serves: only the members this project calls.
package com.dralevel.common.utils;

import io.vavr.CheckedFunction0;
import io.vavr.control.Try;

import java.util.Optional;

public final class OptTry {

    private OptTry() {
    }

    /**
     * The supplier's value, empty when it throws or gives null.
     */
    public static <T> Optional<T> of(CheckedFunction0<T> supplier) {
        return Try.of(supplier).toJavaOptional();
    }
}
