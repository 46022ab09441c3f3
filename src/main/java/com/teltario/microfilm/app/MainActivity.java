package com.teltario.microfilm.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.microfilm.R;

import java.lang.reflect.Method;

public class MainActivity extends Activity {
    final String TAG = "MainActivity";
    private AlertDialog alert;
    private boolean mIsCN = false;
    private String dialogTitle,dialogLine1,dialogLine2,dialogButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asus_entrance);
        // The store texts are used only when all three hold; any CN or CTA build, or no store
        // package, gets the other texts.
        if(!isCNSku() && !isCTA() && hasMarket(this)){
        	mIsCN = false;    	
            dialogTitle = getString(R.string.update_now);
            dialogLine1 = getString(R.string.startpage_introduction);
            dialogLine2 = getString(R.string.startpage_go_playstore);
            dialogButton = getString(R.string.startpage_go_store);          
        }else {
        	mIsCN = true;
        	dialogTitle = getString(R.string.download_now);
        	dialogLine1 = getString(R.string.startpage_introduction);
            dialogLine2 = getString(R.string.startpage_go_wandoujia);
            dialogButton = getString(R.string.startpage_go_doujia);
        }
  
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // A dialog is built only when none is held, so resuming while it is still showing does not
        // stack a second one.
        if(alert == null)
            goStoreDialog(this);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    public void goStoreDialog(final Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        final View dialogView = this.getLayoutInflater().inflate(R.layout.go_store_dialog_layout, null);
        final TextView dialogMessage = (TextView) dialogView.findViewById(R.id.text);
        dialogMessage.setText(dialogLine1+"\n\n"+dialogLine2);
        builder.setView(dialogView);
        builder.setTitle(dialogTitle);
        builder.setIcon(R.mipmap.app_icon_release);
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The dialog is not cancelable, so Back would otherwise do nothing; it closes the
                // activity instead. Returning false leaves the key to the dialog's default
                // handling.
                if (keyCode == KeyEvent.KEYCODE_BACK){
                    activity.finish();//Go back will finish Main Activity
                }
                return false;
            }
        });
        // Placeholder listener; the real handler is set on the button after show()
        builder.setPositiveButton(dialogButton,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });

        alert = builder.create();
        alert.show();
        // Set only after show(), because getButton() returns null before that. A View listener
        // replaces the dialog's own click handling, which would dismiss the dialog on every press,
        // so the dialog stays open when the store can't be opened.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
        new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Override the button");
                Boolean closeDialog = false;
                if(mIsCN){
                    try{
                        closeDialog = true;
                        String inWhere = "market://details?id=com.teltario.microfilm&referrer=utm_source%3DMiniMovie";
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(inWhere));
                        startActivity(intent);
                    }catch(Exception e){
                        closeDialog = false;
                        e.printStackTrace();
                    }
                }else{
                    try{
                        String playStorePackageName = "com.android.vending";
                        // Throws NameNotFoundException when the package is absent; that is caught
                        // and the dialog stays open. A disabled store falls back to the web page
                        // below.
                        boolean enabled = activity.getPackageManager().getApplicationInfo(playStorePackageName, 0).enabled;
                        if(enabled){                                
                            closeDialog = true;
                            String inWhere = "market://details?id=com.teltario.microfilm&referrer=utm_source%3DMiniMovie";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(inWhere));
                            startActivity(intent);
                        }else{
                            Log.d(TAG,"Play Store is disabled");
                            closeDialog = true;
                            String inWhere = "https://play.google.com/store/apps/details?id=com.teltario.microfilm";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(inWhere));
                            startActivity(intent);
                        }
                    }catch(Exception e){
                        closeDialog = false;
                        e.printStackTrace();
                    }
                }
                // closeDialog stays false only when an exception was caught, so the dialog remains
                // up for another try. Clearing alert lets onResume build a fresh dialog when the
                // user comes back from the store.
                if(closeDialog){
                    alert.dismiss();
                    alert = null;
                }
             }
         });

        // button1 is the positive button. The cast assumes its parent lays it out as a
        // LinearLayout.
        Button nButton = (Button)alert.findViewById(android.R.id.button1);
        if(nButton.getLayoutParams() != null){
            // set margin and text background
            LinearLayout.LayoutParams neuLayoutParams = (LinearLayout.LayoutParams)nButton.getLayoutParams();
            // Values are raw pixels, not dp, so the spacing differs with screen density.
            neuLayoutParams.setMargins(25, 15, 25, 15);
            neuLayoutParams.gravity = Gravity.CENTER;
            nButton.setLayoutParams(neuLayoutParams);
            nButton.setPadding(25, 15, 25, 15);
            nButton.setBackgroundResource(R.drawable.round_button);
            nButton.setTextColor(Color.WHITE);
        }

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Dismissed here so the dialog window does not outlive the activity.
        if(alert != null){
            alert.dismiss();
            alert = null;
        }
    }

    public static boolean hasMarket(Context mContext) {
        boolean hasMarket = true;
        final PackageManager packageManager = mContext.getPackageManager();
        try {
            String GPackageName = "com.android.vending";
            packageManager.getPackageInfo(GPackageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            hasMarket = false;
        }
        return hasMarket;
    }

    public static boolean isCTA() {
        String sCtaOrCTS = AsusSystemProperties.get("ro.asus.cta");
		String sCtaOrCTS_kk = AsusSystemProperties
				.get("persist.sys.cta.security");
        // TextUtils.equals accepts null, and only an exact "1" in either property counts.
        if (TextUtils.equals(sCtaOrCTS, "1") || TextUtils.equals(sCtaOrCTS_kk, "1")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isCNSku() {
        boolean isCN = false;
        String sku = AsusSystemProperties.get("ro.build.asus.sku").toLowerCase();
        String productName = AsusSystemProperties.get("ro.product.name").toLowerCase();
		String amaxSku = AsusSystemProperties.get("ro.build.asus.oem.region").toLowerCase();
		// The OEM region is checked first; SKU and product name are consulted only when it does
		// not start with "cn". Matching is case-insensitive because all values are lower-cased.
		if (amaxSku != null && amaxSku.startsWith("cn")) {
			isCN = true;
		} else if (sku != null && productName != null) {
            if (sku.startsWith("cn") || sku.startsWith("cucc") || productName.startsWith("cn") || productName.startsWith("cucc")) {
                isCN = true;
            }
		}
        return isCN;
    }

    public static class AsusSystemProperties {
		/**
		 * Reads the hidden SystemProperties.get by reflection. Any failure or null result yields
		 * "", so callers may call toLowerCase() directly.
		 */
		public static String get(String key) {
			String prop = null;
			try {
				Class<?> clazz = Class.forName("android.os.SystemProperties");
				Method method = clazz.getDeclaredMethod("get", String.class);
				prop = (String) method.invoke(null, key);
			} catch (Exception localException) {

			}
			if (prop == null)
				prop = "";
			return prop;
		}
    }

}
