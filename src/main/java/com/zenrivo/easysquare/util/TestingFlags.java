package com.zenrivo.easysquare.util;

/**
 * Class that holds flags that are used to alter behavior in the app under test, so it can be tested
 * more reliable.
 */
public class TestingFlags {

    /**
     * Set to true while the app runs under Espresso tests.
     */
    private static boolean espressoTesting = false;

    /**
     * This only ever switches the flag on. Passing false leaves an earlier true in place for the
     * rest of the process.
     */
    public static void setEspressoTesting(boolean forceExecutionOnMainThread) {
        if(forceExecutionOnMainThread) {
            espressoTesting = true;
        }
    }

    public static boolean isEspressoTesting(){
        return espressoTesting;
    }
}
