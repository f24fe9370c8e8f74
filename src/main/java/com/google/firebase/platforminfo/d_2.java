/*
 * Builds a user-agent string out of "name/version" tokens. The constructor formats the
 * LibraryVersion set that reaches it through the component built by b(), and getUserAgent appends
 * the versions held by the global registrar on every call.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class d_2 implements UserAgentPublisher {
    private final GlobalLibraryVersionRegistrar versionRegistrar;
    private final String userAgent;

    /**
     * The injected set is formatted only once, here; the registrar part is read again on each
     * getUserAgent call.
     */
    d_2(Set<LibraryVersion> set, GlobalLibraryVersionRegistrar versionSource) {
        this.userAgent = toUserAgent(set);
        this.versionRegistrar = versionSource;
    }

    public static Component<UserAgentPublisher> b() {
        Component.Builder builder = Component.builder(UserAgentPublisher.class);
        builder.add(Dependency.setOf(LibraryVersion.class));
        // The factory gets every LibraryVersion contributed into the set and the registrar
        // singleton.
        builder.factory(container -> new d_2(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance()));
        return builder.build();
    }

    @Override
    public String getUserAgent() {
        // With no registered versions the cached string is returned unchanged, so no separator
        // space is added.
        if (this.versionRegistrar.getRegisteredVersions().isEmpty()) {
            return this.userAgent;
        }
        return this.userAgent + ' ' + toUserAgent(this.versionRegistrar.getRegisteredVersions());
    }

    // Joins the entries as "first/second", separated by spaces
    private static String toUserAgent(Set<LibraryVersion> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<LibraryVersion> it = set.iterator();
        while (it.hasNext()) {
            LibraryVersion next = it.next();
            sb.append(next.getLibraryName());
            sb.append('/');
            sb.append(next.getVersion());
            // A space is written only when another entry follows. For example {core 1.0, ktx 2.0}
            // gives "core/1.0 ktx/2.0" in iteration order, and an empty set gives "".
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
}
