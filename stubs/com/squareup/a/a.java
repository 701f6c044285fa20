// Stand-in for the ad SDK's manager that the application holds (AndromoApplication reads a.a).
// It serves no ads.
package com.squareup.a;

public final class a {

    public static final a a = new a();

    private a() {
    }
}
