/*
 * Carries the consent page's answer back to the screen that asked for it, through a LiveData that
 * the asking screen observes. Every construction replaces the static instance, so getInstance
 * returns the newest view model, or makes one when none was built yet. The asking screen sets the
 * mode first, and the page calls setOK or setCancel later. The answer is delivered from whichever
 * thread the page calls on.
 */
package com.synera.cards.client.models;

import android.app.Activity;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The consent step shared by the screen that asks for it (login or a card subscription) and the
 * consent page: the page answers through the latest instance (getInstance), which is the one the
 * asking screen made. The response is 1 when the user accepted and 2 when the user declined.
 */
public class ConsentViewmodel extends ViewModel {

    /**
     * Values returned by getMode; the mode is MODE_NONE until a setMode call.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_LOGIN = 1;
    private static final int MODE_SUBSCRIBE = 2;

    private static ConsentViewmodel instance;

    private final MutableLiveData<Integer> response = new MutableLiveData<>();
    private int mode = MODE_NONE;

    public ConsentViewmodel() {
        instance = this;
    }

    /** The consent of the screen that asked last. */
    public static synchronized ConsentViewmodel getInstance() {
        if (instance == null) {
            instance = new ConsentViewmodel();
        }
        return instance;
    }

    /** Consent asked at sign-in. */
    public void setModeLogin() {
        mode = MODE_LOGIN;
    }

    /** Consent asked before subscribing to the card; the page may then be closed. */
    public void setModeSubscrib(String cardId) {
        mode = MODE_SUBSCRIBE;
    }

    public int getMode() {
        return mode;
    }

    public LiveData<Integer> getResponse() {
        return response;
    }

    /** The user accepted on the consent page. */
    public void setOK(Activity consentPage) {
        answer(1);
    }

    /** The user declined or closed the consent page. */
    public void setCancel() {
        answer(2);
    }

    private void answer(int value) {
        // setValue is allowed only on the main thread and delivers at once; from any other thread
        // postValue hands the value to the main thread later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            response.setValue(value);
        } else {
            response.postValue(value);
        }
    }
}
