package androidx.databinding;

/**
 * The component interface that the data-binding compiler generates for an app and that the
 * data-binding runtime refers to. The app has no instance binding adapters, so it is empty.
 */
public interface DataBindingComponent {
}
