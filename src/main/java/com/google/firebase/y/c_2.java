/*
 * Holds a single token string; equality, hash and string form depend on that token alone, so two
 * instances with null tokens are equal.
 */
package com.google.firebase.y;

import com.google.android.gms.common.internal.Objects;

public class c_2 {
    private String token;

    @Override
    public boolean equals(Object obj) {
        // instanceof rejects null and every other type.
        if (!(obj instanceof c_2)) {
            return false;
        }
        return Objects.equal(this.token, ((c_2) obj).token);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(new Object[]{this.token});
    }

    @Override
    public String toString() {
        Objects.ToStringHelper helper = Objects.toStringHelper((Object) this);
        helper.add("token", this.token);
        return helper.toString();
    }

    public c_2(String token) {
        this.token = token;
    }
}
