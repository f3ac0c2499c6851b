/*
 * Shows a news list once a background load has succeeded. The load runs as NewsLoadTask through a
 * TaskFragment that is looked up by tag, so an existing one is reused. onPreExecute and
 * onPostExecute switch between progress, error message with reconnect button, and the list. The
 * loaded flag is saved in instance state under "loadSuccess", and onResume reads it to choose
 * between starting the task and building the adapter straight away. A logout receiver is
 * registered in each onResume and removed in onPause, and it finishes the activity.
 */
package com.synera.cards.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.facebook.appevents.AppEventsLogger;
import com.synera.cards.coral.R;
import app.cards.adapters.NewsGridAdapter;
import app.cards.screens.TaskFragment;
import app.task.NewsLoadTask;
import app.task.BundleApiTask;

public class NewsActivity extends BaseAppActivity  implements BundleApiTask.TaskCallback {
	
	ListView listView;
	View progressView;
	TextView messageView;
	private TaskFragment taskFragment;
	Button reconnectButton;
	Context context;
	
	/**
	 * True only after a successful load; it is restored on recreation so onResume does not start
	 * the request again.
	 */
	Boolean loaded = false;
	BroadcastReceiver receiver;
	/**
	 * Read once in onCreate; it is used both as the filter action and as the text matched against
	 * received intents.
	 */
	String logoutAction;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
	}

	@Override
	public void onCancelled() {
	}

	@Override
	public void onAttatchAgain() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);

		
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        listView = (ListView) findViewById(R.id.activity_news_listview);
        progressView = findViewById(R.id.activity_news_progress);
        messageView = (TextView) findViewById(R.id.activity_news_msg);
        context = this;
        reconnectButton = (Button) findViewById(R.id.activity_news_reconnect);
        reconnectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	// Inside the listener, this is the listener, so the activity is reached through
		    	// the context field and cast to the callback type.
		    	NewsLoadTask request = new NewsLoadTask(context, (BundleApiTask.TaskCallback) context);
				if (taskFragment != null){
					taskFragment.startTask(null, request);
				}
			}
		});
		
        FragmentManager fm = getSupportFragmentManager();
        // Reuses a fragment already added under tag "task" so a recreated activity does not add a
        // second one.
        taskFragment = (TaskFragment) fm.findFragmentByTag("task");
        if (taskFragment == null)
        {
        	taskFragment = new TaskFragment();
        	fm.beginTransaction().add(taskFragment, "task").commit();
        }
		
		logoutAction = getString(R.string.action_logout);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home){
			finish();
			overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
			return true;
		}
	
		return super.onOptionsItemSelected(item);
	}

	
	@Override
	public void onPause() {
		// The receiver is created and registered in onResume, so each registration is removed once
		// here.
		if (receiver != null)
			unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	public void onPostExecute(Object results) {
		Bundle result = (Bundle)results;
		
		// The result Bundle carries "status" and, on failure, a "msg" text to show.
		Boolean status = result.getBoolean("status");
		if (status){

			NewsGridAdapter adapter = new NewsGridAdapter(this);
			
			listView.setAdapter(adapter);
			
			progressView.setVisibility(View.GONE);
			messageView.setVisibility(View.GONE);
			reconnectButton.setVisibility(View.GONE);
			
			loaded = true;
		}
		else{
			// On failure the list keeps its previous adapter; the message and reconnect button
			// appear, and reconnect starts a new NewsLoadTask.
			progressView.setVisibility(View.GONE);
			String msg;
			msg = result.getString("msg");
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(msg);
			reconnectButton.setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	public void onPreExecute() {
		progressView.setVisibility(View.VISIBLE);
		messageView.setVisibility(View.GONE);
		reconnectButton.setVisibility(View.GONE);
	}

	@Override
	public void onAllFinished() {
	}

	@Override
	public void onProgressUpdate(Bundle response) {
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The key is checked first, so state saved without it keeps loaded at false.
		if (savedInstanceState.containsKey("loadSuccess"))
			this.loaded = savedInstanceState.getBoolean("loadSuccess");


	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reports an app activation to Facebook app events on every resume, using the id from
		// resources.
		AppEventsLogger.activateApp(getApplication(), getString(R.string.facebook_adid));
        supportInvalidateOptionsMenu();
		

	    IntentFilter filter = new IntentFilter();
	    filter.addAction(logoutAction);
	    // The filter needs both the logout action and the account authority category, so
	    // broadcasts without that category are not delivered here.
	    filter.addCategory(getString(R.string.account_authority));
	    receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Matches by substring, so any action containing logoutAction also finishes the
				// activity.
				if (intent.getAction().contains(logoutAction)){
					finish();
				}
			}
		};
        registerReceiver(receiver, filter);

        
        // A first visit or an earlier failure starts the request; after a success only the adapter
        // is rebuilt, with no new task.
        if (!loaded){
	    	NewsLoadTask request = new NewsLoadTask(this, this);
			if (taskFragment != null){
				taskFragment.startTask(null, request);
			}
        }
        else{
			NewsGridAdapter adapter = new NewsGridAdapter(this);
			
			listView.setAdapter(adapter);
			
			progressView.setVisibility(View.GONE);
			messageView.setVisibility(View.GONE);
			reconnectButton.setVisibility(View.GONE);
        }

	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Written before super so the flag is part of the saved state that onRestoreInstanceState
		// later reads.
		outState.putBoolean("loadSuccess",loaded);
		super.onSaveInstanceState(outState);
	}
	


}
