/*
 * Handles the Facebook Graph reply on the welcome screen. It reads the user's id and e-mail into
 * the activity. When an id was found, it sends a login request with the access token, that id and
 * the app id through the activity's API client. Without an id it shows an error and logs out of
 * Facebook.
 */
package com.synera.cards.client;

import android.os.Bundle;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.synera.cards.coral.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.AppUtils;
import app.task.BundleApiTask;
import app.task.LoginTask;

/**
 * Reads the Facebook id and e-mail and starts the login request
 * with the Facebook id.
 */
class WelcomeFacebookCallback implements GraphRequest.GraphJSONObjectCallback {
  final WelcomeActivity.WelcomeFacebookRequest owner;
  
  WelcomeFacebookCallback(WelcomeActivity.WelcomeFacebookRequest w) {
    owner = w;
  }
  
  @Override
  public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
    // Cleared first so that no values from before this reply remain if it is null or fails to
    // parse.
    owner.activity.facebookEmail = null;
    owner.activity.facebookId = null;
    try {
      if (jsonObject != null) {
        owner.activity.facebookId = jsonObject.getString("id");
        // Read after the id, so a reply with no e-mail throws here but leaves the id set, and
        // login still goes ahead.
        owner.activity.facebookEmail = jsonObject.getString("email");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    
    if (owner.activity.facebookId != null) {
      Bundle bundle = new Bundle();
    
      bundle.putString("access_token", owner.activity.facebookToken);
      bundle.putString("userid", owner.activity.facebookId);
      bundle.putString("appid", owner.activity.getString(R.string.app_id));
      LoginTask task = new LoginTask(owner.activity.context,
          (BundleApiTask.TaskCallback) owner.activity.context);
      if (owner.activity.apiClient == null) {
        owner.activity.initApiClient();
      }
      // If creating the client still leaves it null, no login request is sent.
      if (owner.activity.apiClient != null) {
        owner.activity.apiClient.requestLogin(bundle, task);
      }
    } else {
      AppUtils.showMessage("Cannot retrieve Facebook UID", owner.activity.messageView);
      LoginManager.getInstance().logOut();
    }
  }
  
} /* End of WelcomeFacebookCallback class */
