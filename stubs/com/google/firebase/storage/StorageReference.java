/*
 * Stand-in for Firebase Storage's StorageReference: putFile copies the file under the storage
 * folder, and its download URL is that copy's Uri.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public Task<UploadTask.TaskSnapshot> putFile(Uri uri) {
        File stored = new File(storage.folder, path);
        try {
            stored.getParentFile().mkdirs();
            // The copy runs synchronously and an already completed Task is returned, whereas
            // Firebase uploads in the background.
            Files.copy(new File(uri.getPath()).toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return Tasks.forResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Uri> getDownloadUrl() {
        File stored = new File(storage.folder, path);
        if (!stored.exists()) {
            // Real Firebase fails here with a StorageException, a FirebaseException subclass.
            return Tasks.forException(new FirebaseException("Object does not exist at location " + path));
        }
        return Tasks.forResult(Uri.fromFile(stored));
    }
}
