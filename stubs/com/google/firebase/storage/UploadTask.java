// Stand-in for a Cloud Storage UploadTask: a finished upload, told to listeners through a real Task.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Already done when built; unlike Cloud Storage, it is not itself a Task, and its snapshot holds
 * no metadata.
 */
public final class UploadTask {
    public static final class TaskSnapshot {
        private TaskSnapshot() {}
    }

    private final Task<TaskSnapshot> task;

    UploadTask(Exception failure) {
        TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
        if (failure == null) source.setResult(new TaskSnapshot());
        else source.setException(failure);
        task = source.getTask();
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }
}
