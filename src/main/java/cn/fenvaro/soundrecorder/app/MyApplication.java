/*
 * Application class that gives the base application its configuration: the module list, contact
 * pair, debug and test flags, and display name. attachBaseContext installs the SDK initializer
 * early. onCreate stores the application context for static access and registers an EventHandler
 * with the dispatcher.
 */
package cn.fenvaro.soundrecorder.app;

import android.content.Context;

import androidx.core.util.Pair;

import config.AppConfig;
import dispatch.Dispatcher;
import entry.ModuleEntry;
import factory.ModuleFactory;
import app.util.EventHandler;
import initializer.SdkInitializer;

import java.util.ArrayList;
import java.util.List;

import net.fenvaro.android.xmlparser.application.AbstractApplication;

public class MyApplication extends AbstractApplication implements AppConfig {
    /**
     * Set in onCreate; getAppContext returns null if called before that.
     */
    private static Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before the application's onCreate, right after the base context is attached.
        SdkInitializer.install(this);
    }

    @Override
    public List<ModuleEntry> getModuleEntries() {
        List<ModuleEntry> moduleEntryList = new ArrayList<>();
        // The list holds one module entry, made by the factory singleton.
        moduleEntryList.add(ModuleFactory.getInstance().create());
        return moduleEntryList;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Dispatcher.getInstance().register(new EventHandler());
    }

    public static Context getAppContext(){
        return appContext;
    }

    @Override
    public Pair<String, String> getContactInfo() {
        return new Pair<>("", "contact@mail.example");
    }

    @Override
    public boolean isDebugMode() {
        // Both mode flags are fixed to false for this build.
        return false;
    }

    @Override
    public boolean isTestMode() {
        return false;
    }

    @Override
    public String getAppName() {
        return "SoundRecorder3";
    }
}
