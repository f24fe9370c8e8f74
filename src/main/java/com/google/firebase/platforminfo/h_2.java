/*
 * Creates components that add a LibraryVersion to the set-valued dependency. One kind has a fixed
 * version; the other gets its version from the Context through a supplied extractor when the
 * component is created.
 */
package com.google.firebase.platforminfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class h_2 {

    public interface a_2<T> {
        String a(T value);
    }

    public static Component<?> a(String name, String version) {
        return Component.intoSet(LibraryVersion.create(name, version), LibraryVersion.class);
    }

    public static Component<?> a(String name, a_2<Context> extractor) {
        Component.Builder builder = Component.intoSetBuilder(LibraryVersion.class);
        builder.add(Dependency.required(Context.class));
        // Context is declared a required dependency, so the container supplies it to the
        // extractor.
        builder.factory(container -> LibraryVersion.create(name, extractor.a(container.get(Context.class))));
        return builder.build();
    }
}
