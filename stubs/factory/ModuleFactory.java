package factory;

import entry.ModuleEntry;

/** Stand-in for the maker's SDK module factory: builds the one module entry the app lists. */
public class ModuleFactory {
    private static final ModuleFactory INSTANCE = new ModuleFactory();

    public static ModuleFactory getInstance() {
        return INSTANCE;
    }

    public ModuleEntry create() {
        return new ModuleEntry();
    }
}
