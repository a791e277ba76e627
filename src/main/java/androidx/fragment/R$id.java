/*
 * Holds fixed integer id constants that are read statically, so no instance is needed.
 */
package androidx.fragment;

public final class R$id {
    public static final int fragment_container_view_tag = 2131296605;
    public static final int special_effects_controller_view_tag = 2131297110;
    public static final int visible_removing_fragment_view_tag = 2131297298;

    /**
     * Private, so code outside this class cannot create instances.
     */
    private R$id() {
    }
}
