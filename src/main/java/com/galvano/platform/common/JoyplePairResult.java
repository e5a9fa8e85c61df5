/*
 * Immutable generic pair. Its two values are set once in the constructor and read with GetFirst
 * and GetSecond.
 */
package com.galvano.platform.common;

/**
 * Two values handed back together.
 */
public class JoyplePairResult<F, S> {
    private final F mFirst;
    private final S mSecond;

    public JoyplePairResult(F first, S second) {
        mFirst = first;
        mSecond = second;
    }

    public F GetFirst() {
        return mFirst;
    }

    public S GetSecond() {
        return mSecond;
    }
}
