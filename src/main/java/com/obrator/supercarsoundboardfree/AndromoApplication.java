/*
 * Application subclass that turns on multidex support before anything else loads. On creation it
 * keeps the app resources and context in static fields for global access, and it forces the
 * primary and secondary component singletons to be created around a component initialization call.
 */
package com.obrator.supercarsoundboardfree;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

    private static Context appContext;
    private static Resources appResources;
    private a adManager;

    /**
     * Returns null until onCreate has run.
     */
    public static Resources getAppResources() {
        return appResources;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate, so that classes in secondary dex
        // files can be loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        adManager = a.a;

        appResources = getResources();
        appContext = getApplicationContext();
        // reading the holders makes sure the singletons are created at startup
        PrimaryComponent primaryComponent = PrimaryComponent.Holder.INSTANCE;
        ComponentInitializer.initialize();
        SecondaryComponent secondaryComponent = SecondaryComponent.Holder.INSTANCE;
    }
}
