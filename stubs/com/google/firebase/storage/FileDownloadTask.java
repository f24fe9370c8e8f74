// Stand-in for a Cloud Storage FileDownloadTask: a finished download, told to listeners through a real Task.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Already finished when built; unlike Cloud Storage, it is not itself a Task and reports no
 * progress.
 */
public final class FileDownloadTask {
    public static final class TaskSnapshot {
        private TaskSnapshot() {}
    }

    private final Task<TaskSnapshot> task;

    FileDownloadTask(Exception failure) {
        TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
        if (failure == null) source.setResult(new TaskSnapshot());
        else source.setException(failure);
        task = source.getTask();
    }

    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }
}
