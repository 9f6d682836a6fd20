package com.google.firebase.y;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.Iterator;
import java.util.Set;

/**
 * {@link UserAgentPublisher} implementation that builds a string from a set of {@link g_2} components
 * and the ones registered in {@link e_2}.
 */
public class d_2 implements UserAgentPublisher {

    private final String a;
    private final e_2 b;

    d_2(
            Set<g_2> libraries, e_2 registry) {
        // The injected set is formatted once here, while the registry is re-read on every getUserAgent()
        // call, so later registrations still appear.
        this.a = a(libraries);
        this.b = registry;
    }

    public static Component<UserAgentPublisher> b() {
        return Component.builder(UserAgentPublisher.class).add(Dependency.setOf(g_2.class)).factory(container -> new d_2(container.setOf(g_2.class),
                e_2.b()))
                .build();
    }

    @Override
    public String getUserAgent() {
        // Without registry entries, no trailing space is appended.
        if (b.a().isEmpty()) {
            return a;
        }
        return a + " " + a(b.a());
    }

    /**
     * Each entry becomes "name/version", joined by single spaces, e.g. "a/1 b/2". The order
     * follows the set's iteration order.
     */
    private static String a(Set<g_2> libraryVersions) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<g_2> it = libraryVersions.iterator();
             it.hasNext(); ) {
            g_2 lv = it.next();
            sb.append(lv.a()).append('/').append(lv.b());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
}
