// Stand-in for the data-binding runtime's android.databinding.DataBindingComponent (not served by a registry).
package android.databinding;

public interface DataBindingComponent {
}
