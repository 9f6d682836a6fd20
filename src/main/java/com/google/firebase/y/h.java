/*
 * Builds set-contribution components of g_2 library versions. One is built from fixed strings. In
 * the other, an extractor computes the version from the container's Context when the component's
 * factory runs.
 */
package com.google.firebase.y;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

/**
 * Factory class for {@link g_2} components.
 */
public class h {

    private h() {}

    public static Component<?> a(String libraryName, String version) {
        return Component.intoSet(
                g_2.a(libraryName, version), g_2.class);
    }

    /**
     * Creates a component whose version is taken from the {@link Context}.
     */
    public static Component<?> a(
            String libraryName, final a<Context> extractor) {
        // Declares Context as a required dependency so that container.get(Context.class) in the
        // factory can be satisfied.
        return Component.intoSetBuilder(g_2.class)
                .add(Dependency.required(Context.class))
                .factory(
                        container ->
                                g_2.a(
                                        libraryName, extractor.a(container.get(Context.class))))
                .build();
    }

    public interface a<T> {
        String a(T source);
    }
}
