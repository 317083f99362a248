package com.pelbetia.ninjaopovespa.nellakharisma;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

/**
 * Application class that keeps the application's resources and context.
 *
 */
public class AndromoApplication extends AirBopApplication {

    /**
     * Static copies are set in onCreate; code that reads them before onCreate runs gets null.
     */
    static Context appContext;
    private static Resources resources;
    private RefWatcher refWatcher;

    /*
     * (non-Javadoc)
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.refWatcher = RefWatcher.DISABLED;

        resources = getResources();
        appContext = getApplicationContext();

        // Touch the singletons so they are set up at startup
        AppConfig config1 = AppConfig.Holder.INSTANCE;
        AppConfig config2 = AppConfig.Holder.INSTANCE;
        AppConfig config3 = AppConfig.Holder.INSTANCE;
        AppConfig config4 = AppConfig.Holder.INSTANCE;
        // AppConfig is created before initialize() runs, and AppStorage only after it.
        AppInitializer.initialize();
        AppStorage storage1 = AppStorage.Holder.INSTANCE;
        AppStorage storage2 = AppStorage.Holder.INSTANCE;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Application#attachBaseContext(android.content.Context)
     */
    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install must run here, after super, before any class from a secondary dex file
        // is loaded.
        super.attachBaseContext(base);
        // Support multi-dex builds
        android.support.multidex.MultiDex.install(this);
    }

}
