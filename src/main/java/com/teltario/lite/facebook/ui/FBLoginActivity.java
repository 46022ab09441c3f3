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
import android.os.Bundle;
import android.view.WindowManager;

import com.teltario.lite.facebook.Constants;
import com.teltario.lite.facebook.Listener.LoginCallback;
import com.teltario.lite.facebook.Listener.LoginListener;
import com.teltario.lite.facebook.R;
import com.teltario.lite.facebook.api.FacebookGraphApi;
import com.teltario.lite.facebook.util.LogUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class FBLoginActivity extends Activity{
    
    private static final String TAG = FBLoginActivity.class.getSimpleName();
    private FacebookGraphApi mFBapi;
    private ProgressDialog mProgressDailog;
    /**
     * Gets the results of the SDK's login dialogs from onActivityResult.
     */
    private CallbackManager mCallbackManager;
    /**
     * These are static, so they are shared by all instances and stay set until replaced. On
     * success the login listener is also handed to the post activities.
     */
    private static LoginListener mLoginListener = null;
    private static LoginListener mClientListener = null;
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
    private String mDescription;
    private int mAction;
    /**
     * The request code of the login dialog now open: 64206 base permission, 45056 publish
     * permission.
     */
    private int mDialogRequest;
    
    /**
     * listener gets the login result; clientListener is the post callback handed on, with
     * listener, to the post screen.
     */
    public static void setLoginListener(LoginListener listener, LoginListener clientListener) {
        mLoginListener = listener;
        mClientListener = clientListener;
    }
    
    public static void setLoginCallback(LoginCallback callback){
        mLoginCallback = callback;
    }
    
    public FBLoginActivity() {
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
        mDescription = intent.getStringExtra("com.light.facebook.action.data.description");
        // Selects the screen opened after success: 1 for video, 2 for picture, and any other
        // value, including the default -1, for none.
        mAction = intent.getIntExtra("com.light.facebook.action", -1);
        ActionBar actionBar = getActionBar();
        if(actionBar != null){
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setTitle(mAppName);
        }
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, mFacebookCallback);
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
     * Start sign on with the token the SDK holds: one from the Facebook app or an earlier login,
     * restored by the SDK when it started.
     */
    private void signOnService(){
        LogUtils.d(TAG, "## Login sign on with service");
        mPhase = LOGIN_PHASE.SERVCIE;
        getTokenCompleted(AccessToken.getCurrentAccessToken());
    }
    
    /**
     * Handle callback from FB service
     */
    private void getTokenCompleted(AccessToken result){
        LogUtils.d(TAG, "From service get token completed.");
        if(result != null){
            Set<String> currentPermissions = result.getPermissions();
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
            // No token in the SDK, so login starts over from the base-permission dialog.
            mPhase = LOGIN_PHASE.DIALOG;
            signOnBasePermission();
        }
    }
    
    /**
     * Login FB with only basic permission 
     */
    private void signOnBasePermission(){
        LogUtils.d(TAG, "## Login sign on with base permission dialog");
        // This request code marks the base-permission dialog for the login callback.
        mDialogRequest = 64206;
        initSingOnIntent().logInWithReadPermissions(this, Arrays.asList(Constants.PERMISSIONS_BASE));
    }
    
    /**
     * After got basic permission, sign on with publish permission
     */
    private void signOnPublishPermission(){
        LogUtils.d(TAG, "## Login sign on with publish permission dialog");
        // This request code marks the publish-permission dialog for the login callback.
        mDialogRequest = 45056;
        initSingOnIntent().logInWithPublishPermissions(this, Arrays.asList(Constants.PERMISSIONS_PUBLISH));
    }
    
    /**
     * The SDK's login manager; its dialogs answer through onActivityResult.
     */
    private LoginManager initSingOnIntent(){
        // Both dialogs use the same app id and FRIENDS audience; only the permission list differs.
        return LoginManager.getInstance().setDefaultAudience(DefaultAudience.FRIENDS);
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
        // The SDK's login dialogs answer under its own request code and reach mFacebookCallback.
        if(!mCallbackManager.onActivityResult(requestCode, resultCode, data)){
            // An unknown request code finishes with mState unchanged, so onDestroy reports the
            // current state.
            finish();
        }
    }
    
    private FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {
        // The base dialog must succeed before the publish dialog starts; a cancel or an error
        // goes to handleError, so checkAccount is reached only after both succeed.
        @Override
        public void onSuccess(LoginResult result) {
            if(mDialogRequest == 64206){
                signOnPublishPermission();
            }else{
                checkAccount(1, result.getAccessToken());
            }
        }

        @Override
        public void onCancel() {
            handleError(null, Activity.RESULT_CANCELED);
        }

        @Override
        public void onError(FacebookException exception) {
            LogUtils.d(TAG, "Unexpected resultCode from authorization.");
            handleError(exception, Activity.RESULT_OK);
        }
    };
    
    /**
     * Doing after get account. The SDK's token carries the user id, so no user request is made.
     */
    private void checkAccount(final int from, final AccessToken result){
        AccountManager mAccountManager = AccountManager.get(this);
        // A device account of this type is required even when a token was obtained; without it
        // login fails with the account-missing message.
        Account[] accounts = mAccountManager.getAccountsByType("com.facebook.auth.login");
        if(accounts != null && accounts.length > 0){
            // 0 means the token was already held, anything else means a dialog result.
            if(from != 0){
                LogUtils.d(TAG, "Get permission size = " + result.getPermissions().size());
            }
            LogUtils.d(TAG, "User id = " + result.getUserId());
            mState = LOGIN_STATE.SUCCESS;
            uid = result.getUserId();
            // The result reaches the listeners only through mState in onDestroy.
            finish();
        }else{
            LogUtils.d(TAG, "account is null, we can't set syncAdapter");
            mState = LOGIN_STATE.FAIL;
            showErrorDialog("", R.string.login_account_miss);
        }
    }
    
    /**
     * Handle Error
     */
    private void handleError(FacebookException exception, int resultCode){
        String error = "";
        if(resultCode == Activity.RESULT_CANCELED){
            error += "RESULT CANCELED\n";
        }else{
            error += "RESULT OTHER\n";
        }
        
        // The SDK reports a user cancel without an exception; that path finishes without a dialog.
        if(exception == null){
            LogUtils.d(TAG, "Activity result is null");
            error += "User canceled operation.";
            mState = LOGIN_STATE.CANCEL;
            finish();
        }else{
            String type = exception.getClass().getSimpleName();
            String description = exception.getMessage();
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
                PostVideoActivity.setLoginListener(mClientListener, mLoginListener);
                i = new Intent(this, PostVideoActivity.class);
            } else if (mAction == 2) { // Picture
                PostPictureActivity.setLoginListener(mClientListener, mLoginListener);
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
            i.putExtra("com.light.facebook.action.data.description", mDescription);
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
     * Sends the error code to the listener with id 0 and an empty message. It then logs out of
     * the SDK so a failed login leaves no token behind.
     */
    private void callBackFail(boolean isSucess, int error){
        if(mLoginListener != null){
            mLoginListener.onLoginFail(0, error, "");
        }else{
            LogUtils.d(TAG, "Login listener is null.");
        }
        if(AccessToken.getCurrentAccessToken() != null){
            LoginManager.getInstance().logOut();
        }
        
    }
    
}
