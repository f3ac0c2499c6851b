/*
 * Enables the bind-plastic submit button once the code field holds any text, and disables it when
 * the field is emptied, unless the activity's keepButtonEnabled flag is set.
 */
package com.synera.cards.client;

import android.text.Editable;
import android.text.TextWatcher;

class BindPlasticTextWatcher implements TextWatcher {
    final BindPlasticActivity activity;
    BindPlasticTextWatcher(BindPlasticActivity activity){
        this.activity=activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(activity.codeInput.length()>0){
            activity.submitButton.setEnabled(true);
        }else{
            // With keepButtonEnabled true, clearing the field leaves the button in whatever state
            // it was in.
            if(!activity.keepButtonEnabled) {
                activity.submitButton.setEnabled(false);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
