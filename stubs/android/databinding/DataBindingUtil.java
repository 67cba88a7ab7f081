// Stand-in for the data-binding runtime's android.databinding.DataBindingUtil (not served by a registry).
// It inflates the layout and asks the modules' mappers (the app's commons mapper and what it depends on,
// as the generated app mapper would) for the binding; with no generated binding for a layout it hands
// back a plain binding over the inflated root.
package android.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class DataBindingUtil {
    private static final List<DataBinderMapper> sMappers = new ArrayList<>();

    static {
        addMapper(new com.cynovio.holmes.commons.DataBinderMapperImpl());
    }

    private static void addMapper(DataBinderMapper mapper) {
        for (DataBinderMapper known : sMappers) {
            if (known.getClass() == mapper.getClass()) return;
        }
        sMappers.add(mapper);
        for (DataBinderMapper dependency : mapper.collectDependencies()) {
            addMapper(dependency);
        }
    }

    private static class RootBinding extends ViewDataBinding {
        RootBinding(View root) {
            super(null, root, 0);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends ViewDataBinding> T bind(View root, int layoutId) {
        for (DataBinderMapper mapper : sMappers) {
            ViewDataBinding binding = mapper.getDataBinder(null, root, layoutId);
            if (binding != null) return (T) binding;
        }
        // Where no mapper knows the layout, the data-binding library returns null instead of a
        // binding.
        return (T) new RootBinding(root);
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
                                                        boolean attachToParent) {
        View view = inflater.inflate(layoutId, parent, false);
        if (attachToParent && parent != null) parent.addView(view);
        return bind(view, layoutId);
    }

    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        // The library binds every child when the content holds more than one; this stub binds only
        // the first.
        return bind(content.getChildAt(0), layoutId);
    }
}
