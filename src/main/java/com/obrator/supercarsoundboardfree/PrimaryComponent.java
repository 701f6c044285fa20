package com.obrator.supercarsoundboardfree;

/**
 * App-wide singleton created at startup by AndromoApplication.
 */
final class PrimaryComponent {

    static final class Holder {
        static final PrimaryComponent INSTANCE = new PrimaryComponent();
    }

    private PrimaryComponent() {
    }
}
