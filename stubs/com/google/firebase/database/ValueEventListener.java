// Stand-in for Firebase Realtime Database's ValueEventListener: told the value at a location, and
// again each time it changes.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
