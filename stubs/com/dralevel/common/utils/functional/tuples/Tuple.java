// Stand-in for the maker's common library, which no registry serves: only the members this project calls.
package com.dralevel.common.utils.functional.tuples;

import io.vavr.Tuple2;

public final class Tuple {

    private Tuple() {
    }

    public static <A, B> Tuple2<A, B> of(A first, B second) {
        return io.vavr.Tuple.of(first, second);
    }
}
