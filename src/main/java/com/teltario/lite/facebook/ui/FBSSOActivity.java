package com.teltario.lite.facebook.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.WindowManager;

import com.teltario.lite.facebook.Constants;
import com.teltario.lite.facebook.Listener.LoginCallback;
import com.teltario.lite.facebook.Listener.LoginListener;
import com.teltario.lite.facebook.R;
import com.teltario.lite.facebook.api.FacebookGraphApi;
import com.teltario.lite.facebook.data.User;
import com.teltario.lite.facebook.exception.CloudException;
import com.teltario.lite.facebook.util.DialogUtils;
import com.teltario.lite.facebook.util.FacebookUtils;
import com.teltario.lite.facebook.util.LogUtils;
import com.facebook.GetTokenClient;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.internal.NativeProtocol;
import com.facebook.internal.PlatformServiceClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class FBSSOActivity extends Activity{
    
    private static final String TAG = FBSSOActivity.class.getSimpleName();
    private FacebookGraphApi mFBapi;
    private ProgressDialog mProgressDailog;
    private GetTokenClient mGetTokenClient;
    /**
     * These are static, so they are shared by all instances and stay set until replaced. On
     * success the login listener is also handed to the post activities.
     */
    private static LoginListener mLoginListener = null;
    private static LoginCallback mLoginCallback = null;
    private enum LOGIN_STATE{
        NONE, SUCCESS, FAIL, PERMISSION_DENY, ACCOUNT_ERROR, CANCEL
    }

    private enum LOGIN_PHASE{
        NONE, SERVCIE, DIALOG, CHECKING
    }
    
    /**
     * mState is the outcome reported from onDestroy and starts as NONE. mPhase tracks which login
     * step is active.
     */
    private LOGIN_STATE mState;
    private LOGIN_PHASE mPhase;
    private String uid = null;
    private String mAppName;
    private String mDataUrl;
    private String mDataThumbUrl;
    private String mDataTag;
    private int mAction;
    
    public static void setLoginListener(LoginListener listener) {
        mLoginListener = listener;
    }
    
    public static void setLoginCallback(LoginCallback callback){
        mLoginCallback = callback;
    }
    
    public FBSSOActivity() {
        mState = LOGIN_STATE.NONE;
        mPhase = LOGIN_PHASE.NONE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreate(Bundle savedInstanceState)");
        super.onCreate(savedInstanceState);
        
        mFBapi = FacebookGraphApi.getInstance(this);
        Intent intent = getIntent();
        mAppName = intent.getStringExtra("com.light.facebook.action.data.app_name");
        mDataUrl = intent.getStringExtra("com.light.facebook.action.data.data_path");
        mDataThumbUrl = intent.getStringExtra("com.light.facebook.action.data.thumbnail_path");
        mDataTag = intent.getStringExtra("com.light.facebook.action.data.message_tag");
        // Selects the screen opened after success: 1 for video, 2 for picture, and any other
        // value, including the default -1, for none.
        mAction = intent.getIntExtra("com.light.facebook.action", -1);
        ActionBar actionBar = getActionBar();
        if(actionBar != null){
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setTitle(mAppName);
        }
        initDialog();
        signOnService();
    }
    
    private void initDialog(){
        mProgressDailog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while login runs. FLAG_DIM_BEHIND is
        // cleared so the screen behind is not darkened.
        mProgressDailog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mProgressDailog.setCancelable(false);
        mProgressDailog.setMessage(getString(R.string.action_loading));
        mProgressDailog.show();
    }
    
    /**
     * Start sign on with FB service
     */
    private void signOnService(){
        LogUtils.d(TAG, "## Login sign on with service");
        mPhase = LOGIN_PHASE.SERVCIE;
        mGetTokenClient = new GetTokenClient(this, FacebookUtils.getAppID(this));
        // If start() returns false the service could not be bound, and the installed app version
        // decides which message is shown.
        if(!mGetTokenClient.start()){
            LogUtils.d(TAG, "Fail bind service");
            mState = LOGIN_STATE.FAIL;
            int fbVersion = getFBAppMainVersion();
            // A major version below 20 prompts an update. -1 (app not installed) and newer
            // versions get the generic retry message.
            if(fbVersion != -1 && fbVersion< 20){
                showUpdateDialog("", R.string.update_fb_app);
            }else{
                showErrorDialog("", R.string.login_again_later);
            }
        }else{
            PlatformServiceClient.CompletedListener callback = new PlatformServiceClient.CompletedListener(){
                @Override
                public void completed(Bundle result) {
                    getTokenCompleted(result);
                }
            };
            mGetTokenClient.setCompletedListener(callback);
        }
        
    }
    
    /**
     * Handle callback from FB service
     */
    private void getTokenCompleted(Bundle result){
        LogUtils.d(TAG, "From service get token completed.");
        // The service request is one-shot; the client is dropped once its reply arrives.
        mGetTokenClient = null;
        if(result != null){
            ArrayList<String> currentPermissions = result.getStringArrayList("com.facebook.platform.extra.PERMISSIONS");
            List<String> permissions = Arrays.asList(Constants.PERMISSIONS_ALL);
            // The service token is accepted only if its permission list covers PERMISSIONS_ALL; a
            // missing list is treated as insufficient.
            if(currentPermissions != null && (permissions == null || currentPermissions.containsAll(permissions))){
                checkAccount(0, result);
            }else{
                LogUtils.d(TAG, "The permission of token get from FB official service is scanty!");
                mPhase = LOGIN_PHASE.DIALOG;
                // With base permissions already granted, the base dialog is skipped and only
                // publish permission is requested.
                if (currentPermissions != null && currentPermissions.containsAll(Arrays.asList(Constants.PERMISSIONS_BASE))){
                    signOnPublishPermission();
                }else{
                    signOnBasePermission();
                }
            }
        }else{
            // No reply bundle from the service, so login starts over from the base-permission
            // dialog.
            mPhase = LOGIN_PHASE.DIALOG;
            signOnBasePermission();
        }
    }
    
    /**
     * Login FB with only basic permission 
     */
    private void signOnBasePermission(){
        LogUtils.d(TAG, "## Login sign on with base permission dialog");
        Intent intent = initSingOnIntent(Constants.PERMISSIONS_BASE);
        // This request code marks the base-permission dialog and must match the check in
        // onActivityResult.
        startActivityForResult(intent, 64206); 
    }
    
    /**
     * After got basic permission, sign on with publish permission
     */
    private void signOnPublishPermission(){
        LogUtils.d(TAG, "## Login sign on with publish permission dialog");
        Intent intent = initSingOnIntent(Constants.PERMISSIONS_PUBLISH);
        // This request code marks the publish-permission dialog and must match the check in
        // onActivityResult.
        startActivityForResult(intent, 45056);
    }
    
    /**
     * Builds the proxy auth intent requesting the given permissions.
     */
    private Intent initSingOnIntent(String permission[]){
        // Both dialogs use the same app id and FRIENDS audience; only the permission list differs.
        Intent intent = NativeProtocol.createProxyAuthIntent(this, FacebookUtils.getAppID(this), Arrays.asList(permission), null, true, SessionDefaultAudience.FRIENDS);
        return intent;
    }

    @Override
    public void onResume(){
        LogUtils.d(TAG, "onResume() Login Phase = " + mPhase.name());
        super.onResume();
        if(mPhase.equals(LOGIN_PHASE.SERVCIE)){

        }else if(mPhase.equals(LOGIN_PHASE.DIALOG)){

        }
    }
    
    @Override
    public void onPause(){
        LogUtils.d(TAG, "onPause() Login Phase = %s | State = %s", mPhase.name(), mState.name());
        super.onPause();
        if(mPhase.equals(LOGIN_PHASE.SERVCIE)){

        }else if(mPhase.equals(LOGIN_PHASE.DIALOG)){

        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d(TAG, "[onActivityResult] requestCode = " + requestCode + " resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // The base dialog must return RESULT_OK before the publish dialog starts; any other result
        // goes to handleError, so checkAccount is reached only after both succeed.
        if(requestCode == 64206){
            if(resultCode == Activity.RESULT_OK){
                signOnPublishPermission();
            }else if(resultCode == Activity.RESULT_CANCELED){
                handleError(data, resultCode);
            }else{
                LogUtils.d(TAG, "Unexpected resultCode from authorization.");
                handleError(data, resultCode);
            }
        }else if(requestCode == 45056){
            if(resultCode == Activity.RESULT_OK){
                checkAccount(1, data.getExtras());
            }else if(resultCode == Activity.RESULT_CANCELED){
                handleError(data, resultCode);
            }else{
                LogUtils.d(TAG, "Unexpected resultCode from authorization.");
                handleError(data, resultCode);
            }
        }else{
            // An unknown request code finishes with mState unchanged, so onDestroy reports the
            // current state.
            finish();
        }
    }
    
    /**
     * Doing after get account, it will getUser once and close and return.
     */
    private void checkAccount(final int from, final Bundle result){
        AccountManager mAccountManager = AccountManager.get(this);
        // A device account of this type is required even when a token was obtained; without it
        // login fails with the account-missing message.
        Account[] accounts = mAccountManager.getAccountsByType("com.facebook.auth.login");
        if(accounts != null && accounts.length > 0){
            // 0 means the bundle came from the service, anything else means a dialog result.
            if(from == 0){
                mFBapi.createSessionTokenFromService(result);
            }else{
                mFBapi.createSessionTokenFromDialog(result);
                LogUtils.d(TAG, "Get permission size = " + Session.getActiveSession().getPermissions().size());
            }
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    try {
                        // Runs off the main thread because getUser does network I/O. If it throws,
                        // mState is left as it was, so onDestroy reports that earlier state,
                        // usually NONE.
                        User u = mFBapi.getUser("me()");
                        LogUtils.d(TAG, "User name = " + u.getUserName());
                        LogUtils.d(TAG, "User id = " + u.getUserId());
                        // This is written on the worker thread and read in onDestroy after the
                        // posted finish.
                        mState = LOGIN_STATE.SUCCESS;
                        uid = u.getUserId();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (CloudException e) {
                        e.printStackTrace();
                    }
                    // Finishes whether or not the user fetch succeeded; the result reaches the
                    // listeners only through mState in onDestroy.
                    runOnUiThread(new Runnable(){

                        @Override
                        public void run() {
                          finish();                          
                        }
                        
                    });
                }
            }).start();
            
        }else{
            LogUtils.d(TAG, "account is null, we can't set syncAdapter");
            mState = LOGIN_STATE.FAIL;
            showErrorDialog("", R.string.login_account_miss);
        }
    }
    
    /**
     * Handle Error
     */
    private void handleError(Intent data, int resultCode){
        String error = "";
        if(resultCode == Activity.RESULT_CANCELED){
            error += "RESULT CANCELED\n";
        }else{
            error += "RESULT OTHER\n";
        }
        
        // && binds tighter than ||, so a null data alone counts as a cancel, as does either of the
        // two user-cancel descriptions; those paths finish without a dialog.
        if(data == null || data.getStringExtra("com.facebook.platform.status.ERROR_DESCRIPTION") != null && 
                (data.getStringExtra("com.facebook.platform.status.ERROR_DESCRIPTION").equals("The user denied the app") || 
                        data.getStringExtra("com.facebook.platform.status.ERROR_DESCRIPTION").equals("User canceled login") )){
            LogUtils.d(TAG, "Activity result is null");
            error += "User canceled operation.";
            mState = LOGIN_STATE.CANCEL;
            finish();
        }else{
            String type = data.getStringExtra("com.facebook.platform.status.ERROR_TYPE");
            String description = data.getStringExtra("com.facebook.platform.status.ERROR_DESCRIPTION");
            error += "Error type:" + type + "\nError description:" + description;
            LogUtils.d(TAG, error);
            mState = LOGIN_STATE.FAIL;
            showErrorDialog(error, R.string.login_again_later);
        }
    }
    
    /**
     * Show dialog when get error code from FB callback
     */
    @SuppressLint("InlinedApi")
    private void showErrorDialog(String error, int msg){
        if(mProgressDailog != null && mProgressDailog.isShowing()){
            // The progress dialog is closed first so it does not stay behind the alert.
            mProgressDailog.dismiss();
        }
        final AlertDialog ad = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        .setTitle(R.string.facebook)
        .setMessage(msg)
        .setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialog) {
                // Every exit from this dialog finishes, so onDestroy reports the mState that was
                // set before the dialog was shown.
                finish();
            }
          
        })
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        })
        .create();
        ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ad.show();
    }

    @SuppressLint("InlinedApi")
    private void showUpdateDialog(String error, int msg){
        if(mProgressDailog != null && mProgressDailog.isShowing()){
            mProgressDailog.dismiss();
        }
        final AlertDialog ad = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        .setTitle(R.string.facebook)
        .setMessage(msg)
        .setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
          
        })
        .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if(FacebookUtils.isExistGoogleAccount(FBSSOActivity.this)){
                    FacebookUtils.triggerGooglePlay(FBSSOActivity.this);
                }else{
                    DialogUtils diaUtils = new DialogUtils();
                    diaUtils.sendActivity(FBSSOActivity.this, 0);
                }
                // The activity finishes on every button, whichever update route was taken.
                finish();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
        
        public void onClick(DialogInterface dialog, int whichButton) {
            finish();
        }
    })
        .create();
        ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ad.show();
    }

    
    public void onDestroy(){
        LogUtils.d(TAG, "onDestroy() Phase:" + mPhase.name());
        mPhase = LOGIN_PHASE.NONE;
        // Dismissed here so the progress dialog does not outlive the activity window.
        if(mProgressDailog != null && mProgressDailog.isShowing()){
            mProgressDailog.dismiss();
        }
        // Runs before super.onDestroy so the outcome in mState is sent to the listeners once the
        // activity closes.
        handleState();
        super.onDestroy();
    }
    
    private void handleState(){
        switch(mState){
        case SUCCESS:
            LogUtils.d(TAG, "LOGIN_SUCCESS");
            if(mLoginListener != null){
                mLoginListener.onLoginSuccess(0);
            }
            Intent i = new Intent();
            if (mAction == 1) { // video
                PostVideoActivity.setLoginListener(mLoginListener);
                i = new Intent(this, PostVideoActivity.class);
            } else if (mAction == 2) { // Picture
                PostPictureActivity.setLoginListener(mLoginListener);
                i = new Intent(this, PostPictureActivity.class);
            } else {
                // Any other action reports success only to the listener, with no follow-up screen.
                break;
            }
            Bundle bunlde = new Bundle();
            i.putExtra("com.light.facebook.action.data.app_name", mAppName);
            i.putExtra("com.light.facebook.action.data.data_path", mDataUrl);
            i.putExtra("com.light.facebook.action.data.thumbnail_path", mDataThumbUrl);
            i.putExtra("com.light.facebook.action.data.message_tag", mDataTag);
            // mLoginCallback is used without a null check, so it must be set through
            // setLoginCallback before a login with action 1 or 2 succeeds.
            mLoginCallback.onLoginSuccessCallback(i);
            break;
            
        case PERMISSION_DENY:
            LogUtils.d(TAG, "MSG_PERMISSION_DENY");
            callBackFail(false, 57601);
            break;
            
        case FAIL:
            LogUtils.d(TAG, "MSG_LOGIN_FAIL");
            callBackFail(false, 57603);
            break;
            
        case ACCOUNT_ERROR:
            LogUtils.d(TAG,"MSG_LOGIN_ACCOUNT_ERROR");
            callBackFail(false, 57605);
            break;
            
        case CANCEL:
            LogUtils.d(TAG, "MSG_LOGIN_CANCEL");
            callBackFail(false, 57602);
            break;
            
        case NONE:
            LogUtils.d(TAG, "MSG_LOGIN_NONE");
            // NONE is reported with the same code as CANCEL.
            callBackFail(false, 57602);
            break;
        }
    }
    
    /**
     * Sends the error code to the listener with id 0 and an empty message. It then closes and
     * clears the active session token so a failed login leaves no token behind.
     */
    private void callBackFail(boolean isSucess, int error){
        if(mLoginListener != null){
            mLoginListener.onLoginFail(0, error, "");
        }else{
            LogUtils.d(TAG, "Login listener is null.");
        }
        if(Session.getActiveSession() != null){
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        
    }
    
    /**
     * Get the major version of the installed FB app, or -1 if it is not installed
     */
    private int getFBAppMainVersion(){
        int version = -1;
        PackageManager packageManager = getPackageManager();
        PackageInfo pi;
        try {
            pi = packageManager.getPackageInfo("com.facebook.katana", PackageManager.GET_SIGNATURES);
            // The major version is the text before the first '.'; for example "19.0.0.23.14" gives
            // 19.
            int splitIndex = pi.versionName.indexOf(".");
            String versionCode = pi.versionName.substring(0, splitIndex);
            version = Integer.valueOf(versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            
            e.printStackTrace();
        }
        return version;
    }

}
