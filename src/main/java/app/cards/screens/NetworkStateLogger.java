/*
 * Singleton LiveData observer that logs each NetworkState it receives; a value of another type
 * fails the cast, and null fails at toString.
 */
package app.cards.screens;

import android.util.Log;

import androidx.lifecycle.Observer;

import com.synera.cards.client.models.NetworkState;

public final class NetworkStateLogger implements Observer {
    public static final NetworkStateLogger INSTANCE = new NetworkStateLogger();

    private NetworkStateLogger() {
    }

    @Override
    public final void onChanged(Object t) {
        NetworkState state = (NetworkState) t;
        Log.d("network result", state.toString());
    }
}
