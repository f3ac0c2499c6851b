package com.synera.cards.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.synera.cards.client.view.AccountAuthenticatorActivity;
import com.synera.cards.coral.R;

import app.api.AppUtils;
import app.api.SessionStore;
import app.api.Urls;
import app.task.BundleApiTask;
import app.task.LoginTask;

/**
 * Sign-in with the user's e-mail and password, checked by the server; also the way to OneID and to
 * the forgot-password page. When the server accepts, the account (type R.string.account_type, user
 * data "token" and "uid") is added, the welcome screen is started again to route the new account,
 * and RESULT_FIRST_USER closes the welcome screen that opened this one. A refused sign-in shows the
 * server's message and keeps the form.
 */
public class LoginActivity extends AccountAuthenticatorActivity implements BundleApiTask.TaskCallback<Bundle> {
  EditText usernameField;
  EditText passwordField;
  TextView messageView;
  Button loginButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    usernameField = findViewById(R.id.login_username);
    passwordField = findViewById(R.id.login_password);
    messageView = findViewById(R.id.login_message);
    loginButton = findViewById(R.id.login_button);
    loginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        signIn();
      }
    });
    findViewById(R.id.login_oneid).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivityForResult(new Intent(LoginActivity.this, OneActivity.class), 1007);
      }
    });
    findViewById(R.id.login_forgot).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
      }
    });
  }

  void signIn() {
    String username = usernameField.getText().toString().trim();
    String password = passwordField.getText().toString();
    if (username.isEmpty() || password.isEmpty()) {
      messageView.setText(R.string.login_empty);
      return;
    }
    Bundle args = new Bundle();
    args.putString("username", username);
    args.putString("password", password);
    requestLogin(args);
  }

  private void requestLogin(Bundle args) {
    new SessionStore(this, Urls.CLIENT_JSON_URL).requestLogin(args, new LoginTask(this, this));
  }

  /** OneID (request 1007): the code the OneID page returned is signed in with like a password. */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 1007) {
      String code = data == null ? null : data.getStringExtra("code");
      if (resultCode == RESULT_OK && code != null) {
        Bundle args = new Bundle();
        args.putString("code", code);
        requestLogin(args);
      } else {
        AppUtils.showToast("Login Fail", this);
      }
    }
  }

  @Override
  public void onPostExecute(Bundle result) {
    loginButton.setEnabled(true);
    if (!result.getBoolean("status")) {
      String msg = result.getString("msg");
      messageView.setText(msg == null || msg.isEmpty() ? getString(R.string.MSG_NETWORK_ERROR) : msg);
      return;
    }
    String token = result.getString("token");
    Account account = new Account(result.getString("user"), getString(R.string.account_type));
    AccountManager manager = AccountManager.get(this);
    manager.addAccountExplicitly(account, "", null);
    manager.setUserData(account, "token", token);
    manager.setUserData(account, "uid", result.getString("uid"));
    Bundle extras = new Bundle();
    extras.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
    extras.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
    extras.putString(AccountManager.KEY_AUTHTOKEN, token);
    setAuthenticatorResult(extras);
    startActivity(new Intent(this, WelcomeActivity.class));
    setResult(RESULT_FIRST_USER);
    finish();
  }

  @Override
  public void onPreExecute() {
    messageView.setText(R.string.login_progress);
    loginButton.setEnabled(false);
  }

  @Override
  public void onProgressUpdate(Bundle progress) {
  }

  @Override
  public void onCancelled() {
    loginButton.setEnabled(true);
  }

  @Override
  public void onAllFinished() {
  }

  @Override
  public void onAttatchAgain() {
  }
}
