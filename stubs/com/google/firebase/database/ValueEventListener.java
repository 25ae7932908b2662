// Stand-in for the Firebase Realtime Database client's ValueEventListener: receives snapshots of a location.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
