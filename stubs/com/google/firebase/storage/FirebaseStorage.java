// Stand-in for Firebase Storage (in-memory, for running the app here): bytes by path, also written to files.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    static final Map<String, byte[]> objects = new HashMap<>();
    private static File dir;

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    public StorageReference getReferenceFromUrl(String url) {
        // Only the Uri's path is kept; unlike Firebase, the bucket is ignored and https download
        // URLs are not unpacked.
        String path = Uri.parse(url).getPath();
        return new StorageReference(StorageReference.clean(path == null ? "" : path));
    }

    public static synchronized void resetForTests() {
        objects.clear();
        dir = null;
    }

    // The file that holds an object's bytes, under a directory of java.io.tmpdir made for this process.
    static synchronized File file(String path) throws IOException {
        if (dir == null) dir = Files.createTempDirectory("firebase-storage").toFile();
        return new File(dir, path);
    }
}
