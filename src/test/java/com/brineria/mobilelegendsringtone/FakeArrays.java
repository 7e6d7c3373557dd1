package com.brineria.mobilelegendsringtone;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.lang.reflect.Field;
import java.util.Map;

/** Contexts whose string arrays of the given ids are replaced, e.g. by a URL of a test server. */
final class FakeArrays {
    private FakeArrays() {
    }

    static Context wrap(Context base, Map<Integer, String[]> arrays) {
        Resources real = base.getResources();
        // Built from the real assets, metrics and configuration, so everything except the given
        // array ids reads as before.
        @SuppressWarnings("deprecation")
        Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return arrays.containsKey(id) ? arrays.get(id) : real.getStringArray(id);
            }
        };
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    /** Gives a created service such a context as its base. */
    static void install(Service service, Map<Integer, String[]> arrays) throws ReflectiveOperationException {
        // mBase is the context a ContextWrapper delegates to. Replacing it after create changes
        // where the service reads its resources from.
        Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        base.set(service, wrap(service.getBaseContext(), arrays));
    }
}
