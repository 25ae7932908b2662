// Working replacement for the Firebase Realtime Database client's Transaction: the outcome of a read-modify-write.
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final boolean success;
        final MutableData data;

        Result(boolean success, MutableData data) {
            this.success = success;
            this.data = data;
        }
    }

    public static Result success(MutableData data) {
        return new Result(true, data);
    }
}
