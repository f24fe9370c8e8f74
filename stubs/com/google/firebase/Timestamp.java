// Stand-in for the Firebase Timestamp: a point in time as stored in Firestore documents.
package com.google.firebase;

import java.util.Date;

public final class Timestamp {
    private final long millis;

    public Timestamp(Date date) { millis = date.getTime(); }

    public Date toDate() { return new Date(millis); }
}
