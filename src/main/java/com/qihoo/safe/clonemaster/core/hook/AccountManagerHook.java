/*
 * Sends a clone process's account-service calls to AccountManagerClient instead of the system.
 * registerHooks first lets the stub hook map every interface method to package-argument rewriting,
 * then overwrites the names in CLIENT_CALLS with a single ClientHook. Those calls therefore never
 * reach the system service, while the rest still do, with packages rewritten. ClientHook unpacks
 * the positional arguments by method name. It either returns the client's result or, for
 * response-based calls, returns null and leaves the reply to the client or to the response object.
 */
package com.qihoo.safe.clonemaster.core.hook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountManagerResponse;
import android.content.Context;
import android.os.Bundle;

import com.qihoo.safe.clonemaster.core.account.AccountManagerClient;

import java.lang.reflect.Method;

/**
 * The "account" service of a clone's process: the calls AccountManagerClient offers go to the
 * engine's AccountService, every other one to the system as a stub service call.
 */
class AccountManagerHook extends ServiceHookHelper.ServiceStubHook {
    /**
     * Every name here must also have a case in ClientHook.invoke; a listed name with no case would
     * fall to the default and reach the system with its arguments unchanged.
     */
    private static final String[] CLIENT_CALLS = {"getPassword", "getUserData", "getAuthenticatorTypes",
            "getAccountsAsUser", "hasFeatures", "getAccountsByFeatures", "addAccountExplicitly",
            "removeAccountExplicitly", "removeAccountAsUser", "setAuthToken", "setPassword", "clearPassword",
            "setUserData", "getAuthToken", "addAccount", "updateCredentials", "confirmCredentialsAsUser",
            "accountAuthenticated", "getAuthTokenLabel", "getPreviousName"};

    AccountManagerHook(Context context) {
        super(context);
    }

    @Override
    protected void registerHooks() {
        // Must run before the loop: the stub mappings for all interface methods are put first, and
        // the puts below replace them for the listed names only.
        super.registerHooks();
        // One ClientHook instance serves every listed name and tells them apart by
        // method.getName().
        ClientHook hook = new ClientHook(context);
        for (String name : CLIENT_CALLS) {
            hooks.put(name, hook);
        }
    }

    /** Answers each call with the AccountManagerClient method of the same job; a is the call's args. */
    private static class ClientHook extends MethodHook {
        private ClientHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] a) throws Throwable {
            AccountManagerClient client = AccountManagerClient.getInstance();
            switch (method.getName()) {
                case "getPassword": return client.getPassword((Account) a[0]);
                case "getUserData": return client.getUserData((Account) a[0], (String) a[1]);
                case "getAuthenticatorTypes": return client.getAuthenticatorTypes();
                // Only the type in a[0] is passed on; any later arguments of the call are dropped.
                case "getAccountsAsUser": return client.getAccountsByType((String) a[0]);
                case "hasFeatures":
                    client.hasFeatures((IAccountManagerResponse) a[0], (Account) a[1], (String[]) a[2]);
                    return null;
                case "getAccountsByFeatures":
                    client.getAccountsByFeaturesAsync((IAccountManagerResponse) a[0], (String) a[1], (String[]) a[2]);
                    return null;
                case "addAccountExplicitly": return client.addAccountExplicitly((Account) a[0], (String) a[1], (Bundle) a[2]);
                case "removeAccountExplicitly": return client.removeAccount((Account) a[0]);
                case "removeAccountAsUser":
                    // The system method reports through a response object rather than a return
                    // value, so the client's boolean is wrapped under KEY_BOOLEAN_RESULT and sent
                    // with onResult; the account is a[1] because a[0] is the response.
                    Bundle removed = new Bundle();
                    removed.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, client.removeAccount((Account) a[1]));
                    ((IAccountManagerResponse) a[0]).onResult(removed);
                    return null;
                case "setAuthToken":
                    client.setAuthToken((Account) a[0], (String) a[1], (String) a[2]);
                    return null;
                case "setPassword":
                    client.setPassword((Account) a[0], (String) a[1]);
                    return null;
                case "clearPassword":
                    client.clearPassword((Account) a[0]);
                    return null;
                case "setUserData":
                    client.setUserData((Account) a[0], (String) a[1], (String) a[2]);
                    return null;
                case "getAuthToken":
                    client.getAuthToken((IAccountManagerResponse) a[0], (Account) a[1], (String) a[2], (Boolean) a[3],
                            (Boolean) a[4], (Bundle) a[5]);
                    return null;
                case "addAccount":
                    client.addAccount((IAccountManagerResponse) a[0], (String) a[1], (String) a[2], (String[]) a[3],
                            (Boolean) a[4], (Bundle) a[5]);
                    return null;
                case "updateCredentials":
                    client.updateCredentials((IAccountManagerResponse) a[0], (Account) a[1], (String) a[2]);
                    return null;
                case "confirmCredentialsAsUser":
                    // The arguments are reordered for the client: a[1] is the account, null fills
                    // the third parameter, a[3] comes before a[2].
                    client.confirmCredentialsAsync((IAccountManagerResponse) a[0], (Account) a[1], null, (Boolean) a[3],
                            (Bundle) a[2]);
                    return null;
                case "accountAuthenticated": return client.accountAuthenticated((Account) a[0]);
                case "getAuthTokenLabel":
                    client.getAuthTokenForType((IAccountManagerResponse) a[0], (String) a[1], (String) a[2]);
                    return null;
                case "getPreviousName": return client.getPreviousName((Account) a[0]);
                default: return super.invoke(receiver, method, a);
            }
        }
    }
}
