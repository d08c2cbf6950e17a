// Stand-in for Firebase Realtime Database's DatabaseError (not served here); the in-memory store gives none.
package com.google.firebase.database;

public class DatabaseError {
}
