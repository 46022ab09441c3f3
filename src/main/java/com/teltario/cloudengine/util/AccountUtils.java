/*
 * Looks up accounts of one type through AccountManager and returns the first match, or null when
 * the type is empty or no such account exists.
 */
package com.teltario.cloudengine.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

public class AccountUtils {

    private static final String TAG = AccountUtils.class.getSimpleName();

    public static Account getAccount(Context context, String accountType) {

        Account result = null;
        if (!TextUtils.isEmpty(accountType)) {
            Account[] account = AccountManager.get(context).getAccountsByType(
                    accountType);

            if (account != null && account.length > 0) {
                LogUtils.d(TAG, "Account[%s] is exist.", accountType);
                // With several accounts of this type, the order of the returned array decides
                // which one is used.
                result = account[0];
            } else {
                LogUtils.d(TAG, "Can't find account : %s", accountType);
            }
        }
        return result;
    }
}
