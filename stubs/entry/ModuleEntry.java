package entry;

/** Stand-in for the maker's SDK module entry: an opaque module handle the app lists. */
public class ModuleEntry {
}
