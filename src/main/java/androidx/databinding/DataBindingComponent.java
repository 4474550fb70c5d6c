package androidx.databinding;

/**
 * What the data-binding compiler writes for the app (no compiler runs in this build): the
 * component that hands binding adapters to the bindings. The app declares no instance adapters,
 * so it has no members.
 */
public interface DataBindingComponent {
}
