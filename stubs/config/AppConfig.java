package config;

import androidx.core.util.Pair;

import java.util.List;

import entry.ModuleEntry;

/** Stand-in for the maker's SDK app configuration interface: the values an app hands to the SDK. */
public interface AppConfig {
    List<ModuleEntry> getModuleEntries();

    Pair<String, String> getContactInfo();

    boolean isDebugMode();

    boolean isTestMode();

    String getAppName();
}
