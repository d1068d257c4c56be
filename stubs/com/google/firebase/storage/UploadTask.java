/* Stand-in for Firebase Storage's UploadTask: putFile answers a Task of its TaskSnapshot. */
package com.google.firebase.storage;

public class UploadTask {

    public static class TaskSnapshot {
    }
}
