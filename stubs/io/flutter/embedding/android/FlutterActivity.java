// Stand-in for Flutter's embedding, which no registry here serves: an Activity whose engine is
// there once onCreate has run.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
