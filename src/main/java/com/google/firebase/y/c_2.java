package com.google.firebase.y;

import com.google.android.gms.common.internal.Objects;

public class c_2 {
    private String a;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof c_2)) {
            return false;
        }
        return Objects.equal(this.a, ((c_2) obj).a);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(new Object[]{this.a});
    }

    @Override
    public String toString() {
        Objects.ToStringHelper helper = Objects.toStringHelper((Object) this);
        helper.add("token", this.a);
        return helper.toString();
    }

    public c_2(String token) {
        this.a = token;
    }
}
