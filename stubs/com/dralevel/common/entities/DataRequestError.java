// Stand-in for the maker's common library, which no registry serves: only the members this project calls.
package com.dralevel.common.entities;

import lombok.Value;

@Value
public class DataRequestError {
    long id;
    String message;
}
