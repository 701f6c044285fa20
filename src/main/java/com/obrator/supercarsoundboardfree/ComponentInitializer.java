/*
 * Keeps one lazily created app-wide instance; initialize is synchronized, so concurrent first
 * calls create only one.
 */
package com.obrator.supercarsoundboardfree;

/**
 * App-wide singleton that AndromoApplication creates at startup through initialize().
 */
final class ComponentInitializer {

    private static ComponentInitializer instance;

    private ComponentInitializer() {
    }

    /** Creates the instance on the first call; later calls keep it. */
    static synchronized void initialize() {
        if (instance == null) {
            instance = new ComponentInitializer();
        }
    }
}
