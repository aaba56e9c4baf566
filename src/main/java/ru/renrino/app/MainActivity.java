/*
 * Creates the Capacitor bridge activity, then paints its WebView background with the planner_bg
 * color resource.
 */
package ru.renrino.app;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

/**
 * WebView Capacitor: задаём фон цветом planner_bg, пока страница не прорисовалась.
 */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the bridge or its WebView is null, the background is left unchanged and startup
        // continues.
        WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv != null) {
            wv.setBackgroundColor(ContextCompat.getColor(this, R.color.planner_bg));
        }
    }
}
