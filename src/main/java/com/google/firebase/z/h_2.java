package com.google.firebase.z;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class h_2 {

    public interface a_2<T> {
        String a(T value);
    }

    public static Component<?> a(String name, String version) {
        return Component.intoSet(g_2.a(name, version), g_2.class);
    }

    public static Component<?> a(String name, a_2<Context> extractor) {
        Component.Builder builder = Component.b(g_2.class);
        builder.add(Dependency.d(Context.class));
        builder.factory(container -> g_2.a(name, extractor.a(container.a(Context.class))));
        return builder.build();
    }
}
