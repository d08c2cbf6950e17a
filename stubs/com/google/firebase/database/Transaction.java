// Stand-in for Firebase Realtime Database's transaction types (not served here).
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
    }

    public static Result success(MutableData resultData) {
        return new Result();
    }
}
