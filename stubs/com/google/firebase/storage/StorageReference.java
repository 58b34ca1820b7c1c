// Stand-in for Firebase Storage (in-memory, for running the app here): one object path.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    static String clean(String path) {
        StringBuilder sb = new StringBuilder();
        for (String s : path.split("/")) {
            if (s.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(s);
        }
        return sb.toString();
    }

    public StorageReference child(String pathString) {
        return new StorageReference(clean(path + "/" + pathString));
    }

    /**
     * Firebase uploads in the background; here the write finishes on the calling thread before the
     * task is returned, and a failure is the IOException itself, not a StorageException.
     */
    public UploadTask putBytes(byte[] bytes) {
        UploadTask task = new UploadTask();
        try {
            File f = FirebaseStorage.file(path);
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(bytes);
            }
            synchronized (FirebaseStorage.class) {
                FirebaseStorage.objects.put(path, bytes.clone());
            }
            task.source.setResult(task.new TaskSnapshot(new StorageMetadata(this)));
        } catch (IOException e) {
            task.source.setException(e);
        }
        return task;
    }

    // A file:// Uri of the stored bytes; fails when nothing was stored at this path.
    public Task<Uri> getDownloadUrl() {
        try {
            synchronized (FirebaseStorage.class) {
                if (!FirebaseStorage.objects.containsKey(path)) throw new FileNotFoundException("Object does not exist at location: " + path);
            }
            return Tasks.forResult(Uri.fromFile(FirebaseStorage.file(path)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
