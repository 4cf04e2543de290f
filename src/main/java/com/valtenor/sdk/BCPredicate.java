/*
 * A single test on a value of type T, returning true to accept it.
 */
package com.valtenor.sdk;

interface BCPredicate<T> {
    boolean apply(T input);
}
