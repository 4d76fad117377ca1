/*
 * Keeps the accounts of every user in one in-memory list. Every query and change scans this list
 * under its monitor, and each change writes the whole list back to disk. init must run first: it
 * builds the single instance, loads the saved list and scans every package's authenticators, and
 * until then getInstance and getBinder return null. Passwords, user data, stored tokens and
 * timestamps are answered from the list. The calls that take a response build a Session, which
 * looks up the authenticator service for the account type, binds it and forwards its answer.
 */
package com.qihoo.safe.clonemaster.core.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.IAccountManagerResponse;
import android.app.IServiceConnection;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.qihoo.safe.clonemaster.core.activity.PluginActivityManager;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.core.PluginEnvironment;
import com.qihoo.safe.clonemaster.core.install.PluginPackageManager;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine's AccountManager for clones, run in the server process. Accounts are kept per user
 * id and saved as DroidAccount parcels in PluginEnvironment.getAccountRecordFile(). Authenticators
 * are the clones' services that declare android.accounts.AccountAuthenticator; the calls that need
 * one bind it through PluginActivityManager and answer through the caller's response.
 */
public class AccountService extends IAccountService.AccountServiceStub {
    private static final String TAG = AccountService.class.getSimpleName();
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Set by init; null before the first init call.
     */
    private static AccountService instance;

    private final Context context;
    /**
     * Opens the authenticator XML named by a clone service's metadata.
     */
    private final ResourceResolver resolver = new PluginResourceLoader();
    /**
     * Entries for all users share this list and are told apart by userId together with name and
     * type; its monitor also guards the two maps below.
     */
    private final List<DroidAccount> accounts = new ArrayList<>();
    /**
     * Keyed by account type, so when two services declare the same type the one scanned last
     * replaces the other.
     */
    private final Map<String, AuthenticatorDescription> authenticators = new HashMap<>();
    /**
     * Has the same keys as authenticators: refreshAccounts always removes and adds the two
     * together, and Session reads this map to find which service to bind.
     */
    private final Map<String, ServiceInfo> authenticatorServices = new HashMap<>();
    // Set through setAuthenticatorOption; handed to every authenticator call in its options.
    private final Bundle authenticatorOptions = new Bundle();

    private AccountService(Context context) {
        this.context = context;
    }

    /**
     * Calling init again builds a new instance and rereads the file, replacing the previous
     * instance and its in-memory state.
     */
    public static void init(Context context) {
        instance = new AccountService(context);
        instance.load();
        instance.refreshAccounts(null);
    }

    public static AccountService getBinder() {
        return instance;
    }

    public static AccountService getInstance() {
        return instance;
    }

    /**
     * Scans the authenticators again, those of one package, or all when packageName is null.
     */
    public void refreshAccounts(String packageName) {
        // With a package set, the query returns only that package's services, so the loop below
        // re-adds only its types.
        Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        List<ResolveInfo> services = PluginPackageManager.getInstance().queryIntentServices(intent, null, PackageManager.GET_META_DATA);
        synchronized (accounts) {
            // Iterates over a copy of the keys because entries are removed inside the loop, which
            // would throw ConcurrentModificationException on the live key set.
            for (String type : new ArrayList<>(authenticators.keySet())) {
                // Example: refreshAccounts("a.b") drops only the types whose description names
                // package a.b, while refreshAccounts(null) drops every type before the full
                // rescan.
                if (packageName == null || packageName.equals(authenticators.get(type).packageName)) {
                    authenticators.remove(type);
                    authenticatorServices.remove(type);
                }
            }
            // When the query returns nothing, the types removed above are not added back; this is
            // how an uninstalled package's authenticators disappear.
            if (services == null) {
                return;
            }
            for (ResolveInfo info : services) {
                // A service whose XML is missing or has no accountType gives null and is skipped.
                AuthenticatorDescription desc = parseAuthenticator(info.serviceInfo);
                if (desc != null) {
                    authenticators.put(desc.type, desc);
                    authenticatorServices.put(desc.type, info.serviceInfo);
                }
            }
        }
        Logger.debug(TAG, "refreshAccounts %s: %s", packageName, authenticators.keySet());
    }

    /**
     * Called on every uninstall: drops the authenticators of packages that are gone.
     */
    public void onPackageRemoved(String packageName) {
        refreshAccounts(packageName);
    }

    /**
     * Walks the XML to the first account-authenticator element and builds the description from its
     * android attributes. Resource attributes that are left out default to 0, and customTokens
     * defaults to false.
     */
    private AuthenticatorDescription parseAuthenticator(ServiceInfo service) {
        XmlResourceParser parser = resolver.getXml(context, service, AccountManager.AUTHENTICATOR_META_DATA_NAME);
        if (parser == null) {
            return null;
        }
        try {
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "account-authenticator".equals(parser.getName())) {
                    String type = parser.getAttributeValue(ANDROID_NS, "accountType");
                    // Without an accountType the service cannot be registered, because the type is
                    // the key in both maps; the finally block still closes the parser.
                    if (type == null) {
                        return null;
                    }
                    return new AuthenticatorDescription(type, service.packageName,
                            parser.getAttributeResourceValue(ANDROID_NS, "label", 0),
                            parser.getAttributeResourceValue(ANDROID_NS, "icon", 0),
                            parser.getAttributeResourceValue(ANDROID_NS, "smallIcon", 0),
                            parser.getAttributeResourceValue(ANDROID_NS, "accountPreferences", 0),
                            parser.getAttributeBooleanValue(ANDROID_NS, "customTokens", false));
                }
            }
        } catch (Exception e) {
            // A parse error is logged and ends in null, just like a document with no
            // account-authenticator element.
            Logger.error(TAG, "parse authenticator of " + service.name, e);
        } finally {
            parser.close();
        }
        return null;
    }

    /**
     * Rebuilds the list from a count followed by that many DroidAccount parcels, which is the
     * layout that save writes.
     */
    private void load() {
        File file = PluginEnvironment.getAccountRecordFile();
        if (!file.exists()) {
            return;
        }
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length. The loop keeps reading because a single
            // read may return fewer bytes than requested.
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                // An early end of stream stops the loop, and only the bytes actually read are
                // unmarshalled.
                if (n < 0) {
                    break;
                }
                read += n;
            }
            parcel.unmarshall(bytes, 0, read);
            // unmarshall leaves the position at the end of the data, so the parcel is rewound
            // before the count is read.
            parcel.setDataPosition(0);
            int count = parcel.readInt();
            for (int i = 0; i < count; i++) {
                accounts.add(new DroidAccount(parcel));
            }
        } catch (Exception e) {
            // If the file is damaged, the accounts read before the failure stay in the list; the
            // error is only logged.
            Logger.error(TAG, "load accounts", e);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Rewrites the whole file from the current list. Every caller holds the accounts lock, so two
     * saves never interleave.
     */
    private void save() {
        File file = PluginEnvironment.getAccountRecordFile();
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInt(accounts.size());
            for (DroidAccount account : accounts) {
                account.writeToParcel(parcel, 0);
            }
            // Creates the directory on the first save; load simply returns when the file does not
            // exist yet.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(parcel.marshall());
            }
        } catch (Exception e) {
            // A failed write is only logged, so the file can differ from memory until the next
            // successful save.
            Logger.error(TAG, "save accounts", e);
        } finally {
            parcel.recycle();
        }
    }

    /**
     * Linear scan that needs userId, name and type to match exactly. A null account gives null, so
     * every caller treats null as not found; callers hold the accounts lock.
     */
    private DroidAccount find(int userId, Account account) {
        if (account == null) {
            return null;
        }
        for (DroidAccount a : accounts) {
            if (a.userId == userId && a.name.equals(account.name) && a.type.equals(account.type)) {
                return a;
            }
        }
        return null;
    }

    @Override
    public AuthenticatorDescription[] getAuthenticatorTypes(int userId) {
        synchronized (accounts) {
            return authenticators.values().toArray(new AuthenticatorDescription[0]);
        }
    }

    @Override
    public boolean addAccountExplicitly(int userId, Account account, String password, Bundle extras) {
        synchronized (accounts) {
            // Refuses a null account or a name and type that already exist for this user; nothing
            // is saved in that case.
            if (account == null || find(userId, account) != null) {
                return false;
            }
            DroidAccount a = new DroidAccount(userId, account);
            a.password = password;
            if (extras != null) {
                // Only string values are kept. getString returns null for a key whose value has
                // another type, and that null is what gets stored.
                for (String key : extras.keySet()) {
                    a.userDatas.put(key, extras.getString(key));
                }
            }
            accounts.add(a);
            save();
            return true;
        }
    }

    @Override
    public Account[] getAccountsByType(int userId, String type) {
        synchronized (accounts) {
            List<Account> list = new ArrayList<>();
            for (DroidAccount a : accounts) {
                // A null type lists all of this user's accounts.
                if (a.userId == userId && (type == null || type.equals(a.type))) {
                    list.add(new Account(a.name, a.type));
                }
            }
            return list.toArray(new Account[0]);
        }
    }

    @Override
    public boolean removeAccount(int userId, Account account) {
        synchronized (accounts) {
            // Only the stored record is removed; the authenticator is not consulted.
            DroidAccount a = find(userId, account);
            if (a == null) {
                return false;
            }
            accounts.remove(a);
            save();
            return true;
        }
    }

    @Override
    public String getPassword(int userId, Account account) {
        synchronized (accounts) {
            DroidAccount a = find(userId, account);
            return a != null ? a.password : null;
        }
    }

    @Override
    public void setPassword(int userId, Account account, String password) {
        synchronized (accounts) {
            DroidAccount a = find(userId, account);
            if (a != null) {
                a.password = password;
                // A new password makes the cached tokens stale, as in the system AccountManager.
                a.authTokens.clear();
                save();
            }
        }
    }

    @Override
    public void clearPassword(int userId, Account account) {
        // Goes through setPassword, so clearing also drops the cached tokens.
        setPassword(userId, account, null);
    }

    @Override
    public String getUserData(int userId, Account account, String key) {
        synchronized (accounts) {
            DroidAccount a = find(userId, account);
            return a != null ? a.userDatas.get(key) : null;
        }
    }

    @Override
    public void setUserData(int userId, Account account, String key, String value) {
        synchronized (accounts) {
            DroidAccount a = find(userId, account);
            if (a != null) {
                // A null value deletes the key instead of storing null.
                if (value == null) {
                    a.userDatas.remove(key);
                } else {
                    a.userDatas.put(key, value);
                }
                save();
            }
        }
    }

    @Override
    public void setAuthToken(int userId, Account account, String authTokenType, String authToken) {
        synchronized (accounts) {
            DroidAccount a = find(userId, account);
            if (a != null) {
                // A null token deletes the cached token for that type.
                if (authToken == null) {
                    a.authTokens.remove(authTokenType);
                } else {
                    a.authTokens.put(authTokenType, authToken);
                }
                save();
            }
        }
    }

    @Override
    public boolean accountAuthenticated(int userId, Account account) {
        synchronized (accounts) {
            DroidAccount a = find(userId, account);
            if (a == null) {
                return false;
            }
            // Records the time of this call; an unknown account gives false and nothing is saved.
            a.lastAuthenticatedTime = System.currentTimeMillis();
            save();
            return true;
        }
    }

    @Override
    public String getPreviousName(int userId, Account account) {
        synchronized (accounts) {
            DroidAccount a = find(userId, account);
            return a != null ? a.previousName : null;
        }
    }

    @Override
    public void setAuthenticatorOption(int userId, String key, String value) {
        // These options have their own lock, apart from the accounts lock. They are shared by all
        // users, userId is not used, and a later value for a key replaces the earlier one.
        synchronized (authenticatorOptions) {
            authenticatorOptions.putString(key, value);
        }
    }

    @Override
    public void getAuthToken(final int userId, IAccountManagerResponse response, final Account account, final String authTokenType, boolean notifyOnAuthFailure, boolean expectActivityLaunch, final Bundle options) throws RemoteException {
        String token;
        // The lock is held only for the cache lookup; the remote call and the reply to the caller
        // happen outside it.
        synchronized (accounts) {
            DroidAccount a = find(userId, account);
            token = a != null ? a.authTokens.get(authTokenType) : null;
        }
        // A cached token is answered at once, together with the account name and type, without
        // binding the authenticator.
        if (token != null) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_AUTHTOKEN, token);
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            response.onResult(result);
            return;
        }
        // On a cache miss the authenticator is asked. A token in its reply is cached through
        // setAuthToken before the reply goes on, so the next call for that type is answered from
        // the cache.
        new Session(userId, response, account.type) {
            @Override
            void run(IAccountAuthenticator authenticator) throws RemoteException {
                // withOptions adds the shared options first and the caller's options after them,
                // so the caller's value wins when both set the same key.
                authenticator.getAuthToken(this, account, authTokenType, withOptions(options));
            }

            @Override
            public void onResult(Bundle result) throws RemoteException {
                String token = result != null ? result.getString(AccountManager.KEY_AUTHTOKEN) : null;
                if (token != null) {
                    setAuthToken(userId, account, authTokenType, token);
                }
                super.onResult(result);
            }
        }.bind();
    }

    @Override
    public void addAccount(int userId, IAccountManagerResponse response, final String accountType, final String authTokenType, final String[] requiredFeatures, boolean expectActivityLaunch, final Bundle options) {
        new Session(userId, response, accountType) {
            @Override
            void run(IAccountAuthenticator authenticator) throws RemoteException {
                authenticator.addAccount(this, accountType, authTokenType, requiredFeatures, withOptions(options));
            }
        }.bind();
    }

    @Override
    public void hasFeatures(int userId, IAccountManagerResponse response, final Account account, final String[] features) {
        new Session(userId, response, account.type) {
            @Override
            void run(IAccountAuthenticator authenticator) throws RemoteException {
                authenticator.hasFeatures(this, account, features);
            }
        }.bind();
    }

    @Override
    public void updateCredentials(int userId, IAccountManagerResponse response, final Account account, final String authTokenType) {
        new Session(userId, response, account.type) {
            @Override
            void run(IAccountAuthenticator authenticator) throws RemoteException {
                // Only the shared options are sent, since this call takes no options from the
                // caller.
                authenticator.updateCredentials(this, account, authTokenType, withOptions(null));
            }
        }.bind();
    }

    @Override
    public void getAuthTokenLabel(int userId, IAccountManagerResponse response, String accountType, final String authTokenType) {
        new Session(userId, response, accountType) {
            @Override
            void run(IAccountAuthenticator authenticator) throws RemoteException {
                authenticator.getAuthTokenLabel(this, authTokenType);
            }
        }.bind();
    }

    @Override
    public void confirmCredentials(int userId, IAccountManagerResponse response, final Account account, final Bundle options, boolean expectActivityLaunch) {
        new Session(userId, response, account.type) {
            @Override
            void run(IAccountAuthenticator authenticator) throws RemoteException {
                authenticator.confirmCredentials(this, account, withOptions(options));
            }
        }.bind();
    }

    @Override
    public void editProperties(int userId, IAccountManagerResponse response, final String accountType, boolean expectActivityLaunch) {
        new Session(userId, response, accountType) {
            @Override
            void run(IAccountAuthenticator authenticator) throws RemoteException {
                authenticator.editProperties(this, accountType);
            }
        }.bind();
    }

    /**
     * Without features, answers at once with the accounts of the type. Otherwise asks the
     * authenticator about each account and answers once all have replied.
     */
    @Override
    public void getAccountsByFeatures(int userId, final IAccountManagerResponse response, String type, final String[] features) throws RemoteException {
        // Candidates come from the local list. With no features or no candidates, the answer is
        // given at once, even when no authenticator exists for the type.
        final Account[] candidates = getAccountsByType(userId, type);
        if (features == null || features.length == 0 || candidates.length == 0) {
            Bundle result = new Bundle();
            result.putParcelableArray(AccountManager.KEY_ACCOUNTS, candidates);
            response.onResult(result);
            return;
        }
        new Session(userId, response, type) {
            // Per-session state: accounts are checked one at a time, and each reply starts the
            // check of the next account.
            private final List<Account> matched = new ArrayList<>();
            private int next;

            @Override
            void run(IAccountAuthenticator authenticator) throws RemoteException {
                authenticator.hasFeatures(this, candidates[next], features);
            }

            @Override
            public void onResult(Bundle result) throws RemoteException {
                // Example: three candidates whose replies are true, false, true. next becomes 1,
                // then 2, then 3, and after the third reply matched holds the first and third
                // accounts, which are sent in one result.
                if (result != null && result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                    matched.add(candidates[next]);
                }
                if (++next < candidates.length) {
                    // Reuses the authenticator set at connect time; the service stays bound until
                    // super.onResult unbinds it after the last reply.
                    run(authenticator);
                    return;
                }
                Bundle accounts = new Bundle();
                accounts.putParcelableArray(AccountManager.KEY_ACCOUNTS, matched.toArray(new Account[0]));
                super.onResult(accounts);
            }
        }.bind();
    }

    /**
     * Builds a new bundle on each call, so neither the shared options nor the caller's bundle is
     * changed.
     */
    private Bundle withOptions(Bundle options) {
        Bundle bundle = new Bundle();
        synchronized (authenticatorOptions) {
            bundle.putAll(authenticatorOptions);
        }
        if (options != null) {
            bundle.putAll(options);
        }
        return bundle;
    }

    /**
     * One call to a clone's authenticator: binds its service, runs the call once connected, hands
     * the authenticator's answer to the caller's response and unbinds.
     */
    private abstract class Session extends IAccountAuthenticatorResponse.Stub {
        private final int userId;
        private final IAccountManagerResponse response;
        private final String accountType;
        /**
         * Set when the service connects; package-private so the feature loop can call run on it
         * again.
         */
        IAccountAuthenticator authenticator;

        /**
         * Passed to bindService; the engine's activity manager calls connected on it once the
         * authenticator's binder is ready or has died.
         */
        private final IServiceConnection.Stub connection = new IServiceConnection.Stub() {
            @Override
            public void connected(ComponentName name, IBinder service, boolean dead) throws RemoteException {
                if (service == null || dead) {
                    // A null or dead binder is reported as a remote error, and onError also
                    // unbinds.
                    onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "authenticator died: " + name);
                    return;
                }
                authenticator = IAccountAuthenticator.Stub.asInterface(service);
                try {
                    // The session itself is the response the authenticator answers to, so its
                    // reply comes back through onResult or onError.
                    run(authenticator);
                } catch (RemoteException e) {
                    // A failed call is reported to the caller as a remote error, which also
                    // unbinds the service.
                    onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "remote exception");
                }
            }
        };

        Session(int userId, IAccountManagerResponse response, String accountType) {
            this.userId = userId;
            this.response = response;
            this.accountType = accountType;
        }

        abstract void run(IAccountAuthenticator authenticator) throws RemoteException;

        /**
         * Looks up the service for the account type under the accounts lock, then binds it with
         * auto-create for the session's user. An unknown type, or a bind result of zero or less,
         * is reported through the response right away.
         */
        void bind() {
            ServiceInfo info;
            synchronized (accounts) {
                info = authenticatorServices.get(accountType);
            }
            try {
                if (info == null) {
                    response.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "no authenticator for " + accountType);
                    return;
                }
                Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
                intent.setComponent(new ComponentName(info.packageName, info.name));
                if (PluginActivityManager.getInstance().bindService(intent, null, connection, Context.BIND_AUTO_CREATE, userId) <= 0) {
                    response.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "bind failure");
                }
            } catch (RemoteException e) {
                // A RemoteException here can only come from answering the caller, so it is just
                // logged.
                Logger.error(TAG, "answer " + accountType, e);
            }
        }

        /**
         * Both onResult and onError call this first, so the service is released before the caller
         * hears back.
         */
        private void finish() {
            PluginActivityManager.getInstance().unbindService(connection, userId);
        }

        @Override
        public void onResult(Bundle result) throws RemoteException {
            finish();
            response.onResult(result);
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) throws RemoteException {
            finish();
            response.onError(errorCode, errorMessage);
        }
    }
}
