/*
 * Picks one of three sign-in calls from the keys in the argument Bundle and runs it on the
 * background thread. It then tags the API's reply Bundle with the task name, so a callback shared
 * by several tasks can tell this result apart.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

/**
 * A sign-in call. The arguments pick the kind: "userid" (with "access_token" and "appid") signs in
 * with Facebook (task "loginfacebook"), "code" with a OneID code (task "loginoneid"), otherwise
 * "username" and "password" (task "login"). The result carries "task", "status", "msg" and, when it
 * worked, the session's "token", "uid" and "user".
 */
public class LoginTask extends BundleApiTask<Bundle> {

    public LoginTask(Context context, BundleApiTask.TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {
        // A missing or null argument Bundle becomes an empty one, so the username and password
        // branch still runs and its getString calls return null.
        Bundle args = params.length > 0 && params[0] != null ? params[0] : new Bundle();
        Bundle result;
        String task;
        // The branch is chosen by which keys are present, not by their values, and the order of
        // the checks matters: a Bundle holding both userid and code signs in through
        // loginFacebook.
        if (args.containsKey("userid")) {
            task = "loginfacebook";
            result = api.loginFacebook(args.getString("access_token"), args.getString("userid"), args.getString("appid"));
        } else if (args.containsKey("code")) {
            task = "loginoneid";
            result = api.loginOneId(args.getString("code"));
        } else {
            task = "login";
            result = api.login(args.getString("username"), args.getString("password"));
        }
        result.putString("task", task);
        return result;
    }
}
