/*
 * Lists the list layout styles, each with a numeric type from 1 to 5.
 */
package com.pelrizo.happlaylet.utils

enum class ListStyle(val type: Int) {
    ORG_BLACK_TYPE(1),
    NEW_LIST_TYPE(2),
    NEW_MULTIPLE_TYPE(3),
    NEW_MULTIPLE_SIMPLE_TYPE(4),
    NEW_SIMPLE_TYPE(5)
}
