package com.synera.cards.client;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.synera.cards.coral.R;
import callbacks.TaskCallback;
import app.cards.screens.UpdateFragment;
import app.task.BundleApiTask;

public class UpdateActivity extends BaseAppActivity implements BundleApiTask.TaskCallback,
        TaskCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        UpdateFragment fragment = new UpdateFragment();
        Bundle bundle = new Bundle();
        bundle.putString("card_id", "");
        fragment.setArguments(bundle);

        if (savedInstanceState == null) {
            fragmentTransaction.add(R.id.update_container, fragment, "container");
        }
        fragmentTransaction.commit();

    }

    @Override
    public void onPostExecute(Object param) {
        Bundle result = (Bundle) param;

        Boolean status = result.getBoolean("status");

        FragmentManager fragmentManager = getSupportFragmentManager();
        UpdateFragment fragment = (UpdateFragment) fragmentManager
                .findFragmentByTag("container");

        if (status) {
            if (fragment != null) {
                fragment.updateTo = result.getLong("to");
                fragment.applyUpdate();
            }
        }

        if (fragment != null) {
            fragment.setProgressVisible(false);
        }
    }

    @Override
    public void onProgressUpdate(Bundle param) {

    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public String getTaskKey() {
        return null;
    }

    @Override
    public void onTaskMessage(String taskId, String message) {
    }

    @Override
    public void onAttatchAgain() {
    }

    @Override
    public void onAllFinished() {
    }

    @Override
    public String getTaskName() {
        return null;
    }

    @Override
    public Bundle getTaskArguments() {
        return null;
    }

}
