/*
 * Three consent states, stored by constant name, so renaming one loses saved values.
 */
package com.bririlia.demo.data.local.preferences

enum class ConsentState {
    UNKNOWN,
    GRANTED,
    DECLINED,
}
