package com.google.firebase.z;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class d_2 implements i_2 {
    private final e_2 b;
    private final String a;

    d_2(Set<g_2> set, e_2 versionSource) {
        this.a = a(set);
        this.b = versionSource;
    }

    public static Component<i_2> b() {
        Component.Builder builder = Component.a(i_2.class);
        builder.add(Dependency.e(g_2.class));
        builder.factory(container -> new d_2(container.d(g_2.class), e_2.b()));
        return builder.build();
    }

    @Override
    public String a() {
        if (this.b.a().isEmpty()) {
            return this.a;
        }
        return this.a + ' ' + a(this.b.a());
    }

    // Joins the entries as "first/second", separated by spaces
    private static String a(Set<g_2> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<g_2> it = set.iterator();
        while (it.hasNext()) {
            g_2 next = it.next();
            sb.append(next.a());
            sb.append('/');
            sb.append(next.b());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
}
