/*
 * Gives implementers one method that reports an integer type code.
 */
package com.valrebex;

interface Typed {
    int getType();
}
