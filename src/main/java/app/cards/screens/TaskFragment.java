/*
 * Runs BundleApiTask instances one at a time from a retained fragment and points a task's callback
 * at whichever activity is attached. startTask executes a task on the thread-pool executor, or
 * pushes the request onto a stack if one is already running. runNextTask frees the slot and starts
 * the most recently queued request, or calls onAllFinished when none remain.
 */
package app.cards.screens;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import app.task.BundleApiTask;

import java.util.Stack;

public class TaskFragment extends BaseFragment implements BundleApiTask.TaskHost {

    protected BundleApiTask<Bundle> task;
    protected boolean running = false;
    protected BundleApiTask.TaskCallback listener;
    protected Stack<TaskRequest> pendingTasks = new Stack<>();

    public TaskFragment(){
        Log.d("mymy taskfragment create","yo");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        this.running = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.listener = (BundleApiTask.TaskCallback) activity;
        if (this.task != null) {
            this.task.setCallback(this.listener);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
        if (this.task != null) {
            this.task.clearCallback();
        }
    }

    public void startTask(Bundle args, BundleApiTask<Bundle> newTask) {
        if (!this.running) {
            this.task = newTask;
            this.task.setHost(this);
            this.running = true;
            
            try {
                this.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                this.runNextTask();
            }
        } else {
            TaskRequest req = new TaskRequest();
            req.args = args;
            req.task = newTask;
            // A stack makes queued requests run last in, first out: pushing A and then B runs B
            // before A.
            this.pendingTasks.push(req);
            Log.d("push","yoy");
        }
    }

    public void runNextTask() {
        this.running = false;
        this.task = null;
        synchronized (this.pendingTasks) {
            if (!this.pendingTasks.isEmpty()) {
                TaskRequest next = this.pendingTasks.pop();
                this.startTask(next.args, next.task);
            } else {
                if (this.listener != null) {
                    this.listener.onAllFinished();
                }
            }
        }
    }

    class TaskRequest {
        Bundle args;
        BundleApiTask task;
    }
}
