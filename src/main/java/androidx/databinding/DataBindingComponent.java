package androidx.databinding;

/**
 * Written by hand in place of the one the data-binding compiler generates for an app. The app's
 * layouts use no binding adapters, so it declares no getters.
 */
public interface DataBindingComponent {
}
