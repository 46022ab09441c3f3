/*
 * Keeps the app-wide list of cloud accounts the picker has added, saves it as JSON in private
 * shared preferences and checks it against the accounts on the device. One static instance is
 * shared. It is built before any context exists, so the list stays empty until setContext runs.
 * getAccountList(boolean) restores the saved list and drops entries whose device account is gone.
 * It can write the result back, and it logs out of Facebook when no Facebook entry is left.
 * addAccount appends and saves, while the index and lookup methods read the cached list left by
 * the last sync or add.
 */
package com.teltario.mediapicker;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.teltario.mediapicker.facebook.FBDataCenter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class CloudAccountCenter {
    /**
     * Built during class initialisation while context is still null, so the constructor's load
     * yields an empty list.
     */
    static CloudAccountCenter accountCenter = new CloudAccountCenter();

    /**
     * Gson writes and restores these two private fields by reflection under their field names, so
     * renaming a field changes the stored JSON keys.
     */
    public static class PickerAccount{
        private int cloudType;
        private String accountName;
        public void setCloudType(int type){
            cloudType = type;
        }
        public void setAcountName(String name){
            accountName = name;
        }
        public int getCloudType(){return cloudType;}
        public String getAccountName(){return accountName;}
    }
    public interface CloudAccountCenterListenetr{
        void accountSaveFinished();
    }

    /**
     * Cached result of the last getAccountList(boolean) or addAccount call; getFBIndex and
     * getIndexOfDriveAccount report positions in this list.
     */
    private ArrayList<PickerAccount>  availableAccounts = null;
    private Context context = null;
    private CloudAccountCenterListenetr listener = null;

    private CloudAccountCenter(){
        availableAccounts = getAccountList(false);
    }

    /**
     * Reloads only when the cache is null or empty, so a non-empty cache is kept without checking
     * the device; syncAccounts forces a fresh check.
     */
    public void setContext(Context _context){
        context = _context;
        if(availableAccounts == null || availableAccounts.size() <= 0){
            availableAccounts = getAccountList(false);
        }
    }

    public static CloudAccountCenter defaultChenter(){
        return  accountCenter;
    }
    /**
     * Returns the cached list object itself, so callers see later adds, while a later sync swaps
     * in a new list object.
     */
    public ArrayList<PickerAccount> getAccountList(){
        return availableAccounts;
    }

    public ArrayList<PickerAccount>  syncAccounts(){
        return getAccountList(true);
    }

    /**
     * A saved Facebook entry stays if any device account has the Facebook login type, whatever its
     * name. A saved Drive entry stays only if a Google account has the same name, ignoring case,
     * and entries of any other type are dropped. With restoreBack the filtered list overwrites the
     * stored one, so accounts removed from the device stay removed. Without a context the cache
     * becomes an empty list.
     */
    private ArrayList<PickerAccount> getAccountList(boolean restoreBack){
        ArrayList<PickerAccount> _availableAccounts = new ArrayList<PickerAccount>();
        if(context != null) {
            AccountManager mAccountManager = AccountManager.get(context);
            Account[] googleAccounts = mAccountManager.getAccounts();
            ArrayList<PickerAccount> restoreAccount = restoreAccount();
            if (restoreAccount != null && restoreAccount.size() > 0) {
                for (PickerAccount account : restoreAccount) {
                    boolean find = false;
                    if(account.cloudType == FolderView.CloudType.Facebook.value()){
                        for (Account googleAccount : googleAccounts) {
                            if (googleAccount.type.equalsIgnoreCase("com.facebook.auth.login")) {
                                find = true;
                                break;
                            }
                        }
                    }else if(account.cloudType == FolderView.CloudType.Drive.value()){
                        for (Account googleAccount : googleAccounts) {
                            if (googleAccount.type.equalsIgnoreCase("com.google") && googleAccount.name.equalsIgnoreCase(account.getAccountName())) {
                                find = true;
                                break;
                            }
                        }
                    }
                    if (find) {
                        _availableAccounts.add(account);
                    }
                }
            }
            if(restoreBack) {
                saveAccounts(_availableAccounts);
            }
            boolean findFB = false;
            for(PickerAccount ac :_availableAccounts){
                if(ac.cloudType == FolderView.CloudType.Facebook.value()){
                    findFB = true;
                }
            }
            // With no Facebook entry left, Facebook session data is cleared through FBDataCenter.
            if(!findFB)
                FBDataCenter.defaultChenter().logout(context);
        }
        availableAccounts = _availableAccounts;
        return availableAccounts;
    }

    /**
     * Facebook is kept to one entry regardless of name, and Drive entries are unique by name
     * ignoring case; a duplicate returns the list unchanged and nothing is saved. Any other type
     * is appended without a duplicate check.
     */
    public ArrayList<PickerAccount> addAccount(String accountName, FolderView.CloudType type){

        if(type == FolderView.CloudType.Facebook){
            for(PickerAccount account: availableAccounts){
                if(account.getCloudType() == type.value()){
                    return availableAccounts;
                }
            }
        }else if(type == FolderView.CloudType.Drive ){
            for(PickerAccount account: availableAccounts){
                if( account.getCloudType() == type.value() && account.getAccountName().equalsIgnoreCase(accountName)){
                    return availableAccounts;
                }
            }
        }

        PickerAccount account = new PickerAccount();
        account.setAcountName(accountName);
        account.setCloudType(type.value());
        availableAccounts.add(account);
        // Sorts by descending cloud type value: with type values 1 and 2, the entry of type 2
        // comes first. The sort is stable, so accounts of the same type keep the order they were
        // added in.
        Collections.sort(availableAccounts, new Comparator<PickerAccount>() {
            @Override
            public int compare(PickerAccount lhs, PickerAccount rhs) {
                Integer one = rhs.getCloudType();
                Integer two = lhs.getCloudType();
                return one.compareTo(two);
            }
        });
        saveAccounts(availableAccounts);
        return availableAccounts;
    }

    private void saveAccounts(final ArrayList<PickerAccount> savedAccount){
        if(context == null){
            return;
        }
        // run() executes the body on the calling thread, so the commit and the listener callback
        // finish before saveAccounts returns.
        new Thread((new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences = context
                        .getSharedPreferences("PickerAccountCenter", Context.MODE_PRIVATE);
                Type accountList = new TypeToken<ArrayList<PickerAccount>>() {
                }.getType();
                Gson gson = new Gson();
                String accounts = gson.toJson(savedAccount, accountList);
                if (accounts != null) {
                    sharedPreferences.edit().putString("Accounts", accounts).commit();
                    if(listener != null){
                        listener.accountSaveFinished();
                    }
                }
            }
        })).run();
    }

    /**
     * Returns the stored list, or an empty list when there is no context, nothing is stored, or
     * the JSON fails to parse; parse errors are swallowed.
     */
    private ArrayList<PickerAccount> restoreAccount(){
        ArrayList<PickerAccount> availableAccounts = new ArrayList<PickerAccount>();
        if(context == null ){
            return availableAccounts;
        }

        SharedPreferences sharedPreferences = context
                .getSharedPreferences("PickerAccountCenter", Context.MODE_PRIVATE);
        String accounts = sharedPreferences.getString("Accounts", null);
        if(accounts != null){
            try{
                Type accountList = new TypeToken<ArrayList<PickerAccount>>() {
                }.getType();
                Gson gson = new Gson();
                ArrayList<PickerAccount> restoreAccounts = gson.fromJson(accounts, accountList);
                if(restoreAccounts != null)
                    return restoreAccounts;
            }catch (Exception e){

            }
        }

        return availableAccounts;
    }

    /**
     * Returns a 1-based position: a Facebook entry at list index 0 yields 1, and -1 means there is
     * no Facebook entry.
     */
    public int getFBIndex(){
        for(int i = 0; i < availableAccounts.size() ; i ++ ){
            PickerAccount account = availableAccounts.get(i);
            if(account.getCloudType() == FolderView.CloudType.Facebook.value() ){
                return i + 1;
            }
        }

        return -1;
    }

    /**
     * Same 1-based scheme as getFBIndex, matching the Drive account name ignoring case.
     */
    public int getIndexOfDriveAccount(String name){
        for(int i = 0; i < availableAccounts.size() ; i ++ ){
            PickerAccount account = availableAccounts.get(i);
            if(account.getCloudType() == FolderView.CloudType.Drive.value() && account.getAccountName().equalsIgnoreCase(name)){
                return i + 1;
            }
        }

        return -1;
    }

    public boolean isGoogleAccountInList(String googleAccount){
        if(availableAccounts != null) {
            for (PickerAccount item : availableAccounts) {
                if (item.getCloudType() == FolderView.CloudType.Drive.value() && item.getAccountName().equalsIgnoreCase(googleAccount)){
                    return true;
                }
            }
        }
        return  false;
    }
}
