package com.obrator.supercarsoundboardfree;

/**
 * App-wide singleton created at startup by AndromoApplication.
 */
final class SecondaryComponent {

    static final class Holder {
        static final SecondaryComponent INSTANCE = new SecondaryComponent();
    }

    private SecondaryComponent() {
    }
}
