/*
 * A BCOperation whose execute step does no work.
 */
package com.valtenor.sdk;

class IdleOperation extends BCOperation {
    public IdleOperation() {}

    @Override
    void execute() {}
}
