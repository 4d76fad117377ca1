/*
 * A process-wide front end for the account service. Each account operation fetches an
 * IAccountService from ServiceHub for the host context and forwards its arguments, with
 * ActivityThreadHolder.getDefault() added as the first argument. It catches only RemoteException,
 * which it logs and replaces with a fallback value; other exceptions propagate. Query methods
 * return the service's answer directly. Methods that take an IAccountManagerResponse pass that
 * callback to the service and return nothing, so their results arrive through the callback. No
 * state is kept between calls apart from the singleton itself.
 */
package com.qihoo.safe.clonemaster.core.account;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountManagerResponse;
import android.os.Bundle;
import android.os.RemoteException;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.core.ActivityThreadHolder;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;
import com.qihoo.safe.clonemaster.core.service.ServiceHub;

/**
 * Stateless singleton whose instance is created when the class loads, so getInstance needs no
 * locking and each caller shares one object.
 */
public class AccountManagerClient {
    private static final String TAG = AccountManagerClient.class.getSimpleName();
    private static AccountManagerClient instance = new AccountManagerClient();

    public static AccountManagerClient getInstance() {
        return instance;
    }

    /**
     * Looked up again on every call rather than cached, so each operation uses whatever ServiceHub
     * currently returns for the host context.
     */
    public IAccountService getAccountService() {
        return ServiceHub.getInstance().getAccountManager(PackageManagerHelper.getInstance().getHostContext());
    }

    /**
     * Returns null, not an empty array, when the remote call fails, so callers must null-check the
     * result.
     */
    public AuthenticatorDescription[] getAuthenticatorTypes() {
        AuthenticatorDescription[] r = null;
        try {
            r = getAccountService().getAuthenticatorTypes(ActivityThreadHolder.getDefault());
        } catch (RemoteException e) {
            Logger.error(TAG, "exception", e);
        }
        return r;
    }

    /**
     * Forwards a null options Bundle. The outcome is delivered to response. On a RemoteException
     * this method only logs, so response is never invoked from here.
     */
    public void confirmCredentials(IAccountManagerResponse response, Account account, boolean expectActivityLaunch) {
        try {
            getAccountService().confirmCredentials(ActivityThreadHolder.getDefault(), response, account, null, expectActivityLaunch);
        } catch (RemoteException e) {
            Logger.error(TAG, "exception", e);
        }
    }

    /**
     * The token result goes through response, and options is passed on unchanged. On a
     * RemoteException this method only logs, so the caller's callback receives nothing from this
     * path.
     */
    public void getAuthToken(IAccountManagerResponse response, Account account, String authTokenType, boolean notifyOnAuthFailure, boolean expectActivityLaunch, Bundle options) {
        try {
            getAccountService().getAuthToken(ActivityThreadHolder.getDefault(), response, account, authTokenType, notifyOnAuthFailure, expectActivityLaunch, options);
        } catch (RemoteException e) {
            Logger.error(TAG, "exception", e);
        }
    }

    /**
     * Returns false both when the service refuses the account and when the remote call throws, so
     * the two cases cannot be told apart from the return value.
     */
    public boolean addAccountExplicitly(Account account, String password, Bundle extras) {
        boolean r = false;
        try {
            r = getAccountService().addAccountExplicitly(ActivityThreadHolder.getDefault(), account, password, extras);
        } catch (RemoteException e) {
            Logger.error(TAG, "exception", e);
        }
        return r;
    }

    /**
     * Unlike the other lookups, a RemoteException here yields an empty array instead of null. A
     * null can still come back if the service itself returns one.
     */
    public Account[] getAccountsByType(String type) {
        Account[] r = null;
        try {
            r = getAccountService().getAccountsByType(ActivityThreadHolder.getDefault(), type);
        } catch (RemoteException e) {
            Logger.error(TAG, "exception", e);
            r = new Account[0];
        }
        return r;
    }

    /**
     * A null result may come from the service or from a failed remote call.
     */
    public String getUserData(Account account, String key) {
        String r = null;
        try {
            r = getAccountService().getUserData(ActivityThreadHolder.getDefault(), account, key);
        } catch (RemoteException e) {
            Logger.error(TAG, "exception", e);
        }
        return r;
    }

    /**
     * Returns null when the remote call fails, which the caller cannot distinguish from a null
     * returned by the service.
     */
    public String getPassword(Account account) {
        String r = null;
        try {
            r = getAccountService().getPassword(ActivityThreadHolder.getDefault(), account);
        } catch (RemoteException e) {
            Logger.error(TAG, "exception", e);
        }
        return r;
    }

    public void hasFeatures(IAccountManagerResponse response, Account account, String[] features) {
        try {
            getAccountService().hasFeatures(ActivityThreadHolder.getDefault(), response, account, features);
        } catch (RemoteException e) {
            Logger.error(TAG, "exception", e);
        }
    }

    /**
     * False covers both a removal the service reports as failed and a failed remote call.
     */
    public boolean removeAccount(Account account) {
        boolean result = false;
        try {
            result = getAccountService().removeAccount(ActivityThreadHolder.getDefault(), account);
        } catch (RemoteException e) {
            Logger.error(TAG, "exception", e);
        }
        return result;
    }

    public void clearPassword(Account account) {
        try {
            getAccountService().clearPassword(ActivityThreadHolder.getDefault(), account);
        } catch (RemoteException e) {
            Logger.error(TAG, "exception", e);
        }
    }

    public void updateCredentials(IAccountManagerResponse response, Account account, String authTokenType) {
        try {
            getAccountService().updateCredentials(ActivityThreadHolder.getDefault(), response, account, authTokenType);
        } catch (RemoteException e) {
            Logger.error(TAG, "exception", e);
        }
    }

    public void setPassword(Account account, String password) {
        try {
            getAccountService().setPassword(ActivityThreadHolder.getDefault(), account, password);
        } catch (RemoteException e) {
            Logger.error(TAG, "exception", e);
        }
    }

    public void addAccount(IAccountManagerResponse response, String accountType, String authTokenType, String[] requiredFeatures, boolean expectActivityLaunch, Bundle options) {
        try {
            getAccountService().addAccount(ActivityThreadHolder.getDefault(), response, accountType, authTokenType, requiredFeatures, expectActivityLaunch, options);
        } catch (RemoteException e) {
            Logger.error(TAG, "exception", e);
        }
    }

    /**
     * Same service call as confirmCredentials, but the caller's options Bundle is forwarded in
     * place of null.
     */
    public void confirmCredentialsAsync(IAccountManagerResponse response, Account account, String authTokenType, boolean expectActivityLaunch, Bundle options) {
        try {
            getAccountService().confirmCredentials(ActivityThreadHolder.getDefault(), response, account, options, expectActivityLaunch);
        } catch (RemoteException e) {
            Logger.error(TAG, "exception", e);
        }
    }

    /**
     * False is also the fallback value after a RemoteException.
     */
    public boolean accountAuthenticated(Account account) {
        boolean result = false;
        try {
            result = getAccountService().accountAuthenticated(ActivityThreadHolder.getDefault(), account);
        } catch (RemoteException e) {
            Logger.error(TAG, "exception", e);
        }
        return result;
    }

    public void setUserData(Account account, String key, String value) {
        try {
            getAccountService().setUserData(ActivityThreadHolder.getDefault(), account, key, value);
        } catch (RemoteException e) {
            Logger.error(TAG, "exception", e);
        }
    }

    /**
     * Shorthand for addAccount with no auth token type, no required features and no options.
     */
    public void startAddAccount(IAccountManagerResponse response, String accountType, boolean expectActivityLaunch) {
        try {
            getAccountService().addAccount(ActivityThreadHolder.getDefault(), response, accountType, null, null, expectActivityLaunch, null);
        } catch (RemoteException e) {
            Logger.error(TAG, "exception", e);
        }
    }

    public void getAuthTokenForType(IAccountManagerResponse response, String accountType, String authTokenType) {
        try {
            getAccountService().getAuthTokenLabel(ActivityThreadHolder.getDefault(), response, accountType, authTokenType);
        } catch (RemoteException e) {
            Logger.error(TAG, "exception", e);
        }
    }

    /**
     * The service is addressed by the account's type alone.
     */
    public void editProperties(IAccountManagerResponse response, Account account, Bundle options, boolean expectActivityLaunch) {
        try {
            getAccountService().editProperties(ActivityThreadHolder.getDefault(), response, account.type, expectActivityLaunch);
        } catch (RemoteException e) {
            Logger.error(TAG, "exception", e);
        }
    }

    public void setAuthenticatorSetting(String key, String value) {
        try {
            getAccountService().setAuthenticatorOption(ActivityThreadHolder.getDefault(), key, value);
        } catch (RemoteException e) {
            Logger.error(TAG, "exception", e);
        }
    }

    /**
     * Matching accounts are reported through response, not returned.
     */
    public void getAccountsByFeaturesAsync(IAccountManagerResponse response, String type, String[] features) {
        try {
            getAccountService().getAccountsByFeatures(ActivityThreadHolder.getDefault(), response, type, features);
        } catch (RemoteException e) {
            Logger.error(TAG, "exception", e);
        }
    }

    public void setAuthToken(Account account, String key, String value) {
        try {
            getAccountService().setAuthToken(ActivityThreadHolder.getDefault(), account, key, value);
        } catch (RemoteException e) {
            Logger.error(TAG, "exception", e);
        }
    }

    /**
     * Returns null when the remote call fails, as well as whenever the service returns null.
     */
    public String getPreviousName(Account account) {
        String name = null;
        try {
            name = getAccountService().getPreviousName(ActivityThreadHolder.getDefault(), account);
        } catch (RemoteException e) {
            Logger.error(TAG, "exception", e);
        }
        return name;
    }

    /**
     * Same service call as getUserData, with the same null-on-failure handling.
     */
    public String getAccountUserData(Account account, String key) {
        String value = null;
        try {
            value = getAccountService().getUserData(ActivityThreadHolder.getDefault(), account, key);
        } catch (RemoteException e) {
            Logger.error(TAG, "exception", e);
        }
        return value;
    }
}
