package com.teltario.microfilm.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.microfilm.R;

/**
 * Shown when storage access was denied: says the app needs it and opens the app's settings page
 * to turn it on. It closes with RESULT_OK once the permission is granted, and with
 * RESULT_CANCELED on Back; the caller re-reads the permission state on either result.
 */
public class PermissionActivity extends Activity {
    private static final int REQUEST_SETTINGS = 52314;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_activity);
        ((TextView) findViewById(R.id.permission_text)).setText(
                getString(R.string.storage_permission_text)
                        + "\n\n" + getString(R.string.permission_setting_description));
        Button settings = (Button) findViewById(R.id.permission_setting_button);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                intent.putExtra(":settings:fragment_args_key", "permission_settings");
                intent.putExtra(":settings:fragment_args_key_highlight_times", 3);
                startActivityForResult(intent, REQUEST_SETTINGS);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
