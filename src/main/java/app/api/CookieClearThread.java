/*
 * Clears all WebView cookies from a worker thread that prepares its own Looper and ignores the
 * removal result.
 */
package app.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

class CookieClearThread extends Thread {
    public void run(){
        //Looper.loop() 前に Looper#prepare を呼ぶ必要がある
        Looper.prepare();

        CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookies(new ValueCallback<Boolean>() {
            public void onReceiveValue(Boolean value) {
            }
        });

        new Handler(){
            @Override
            public void handleMessage(Message msg) {

            }
        };

        // Nothing here quits this looper, so the thread stays in the loop.
        Looper.loop();
    }
}
