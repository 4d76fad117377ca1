/*
 * Tests the account store a clone sees, driven through the AccountManagerClient singleton. The
 * first test walks an account through adding, listing by type, passwords, user data, auth tokens
 * and removal. Another refuses a duplicate add. Another checks that data survives a fresh
 * AccountService. The last checks that a new password drops the cached token. Before each test the
 * ServiceHub's private binder cache is emptied by reflection and the engine's directories are set
 * for the current app, so client calls reach a service built for this test. Response records
 * whatever the auth-token call answers, either a result Bundle or an error code.
 */
package com.qihoo.safe.clonemaster.core.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountManagerResponse;
import android.os.Bundle;

import com.qihoo.safe.clonemaster.core.core.PluginEnvironment;
import com.qihoo.safe.clonemaster.core.service.ServiceHub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerClientTest {
    private static final String TYPE = "com.example.mail";
    /**
     * The client is a shared singleton, while the account is rebuilt for each test since JUnit
     * makes a new instance per test method.
     */
    private final AccountManagerClient client = AccountManagerClient.getInstance();
    private final Account account = new Account("alice@example.com", TYPE);

    /**
     * The tests read result and errorCode right after getAuthToken returns, so they rely on the
     * answer being delivered before that call returns.
     */
    static class Response extends IAccountManagerResponse.Stub {
        Bundle result;
        int errorCode;

        @Override
        public void onResult(Bundle value) {
            result = value;
        }

        @Override
        public void onError(int code, String message) {
            errorCode = code;
        }
    }

    /**
     * Each test starts a new app, so the binders cached by an earlier one are dropped, and the
     * engine's files are placed in this app's data dir.
     */
    @Before
    public void startFresh() throws Exception {
        // binderCache is private, hence reflection; without clearing it the hub could hand back
        // binders fetched during an earlier test's app.
        Field cache = ServiceHub.class.getDeclaredField("binderCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(ServiceHub.getInstance())).clear();
        // Points the engine's files at this app's data dir before any client call writes accounts
        // there.
        PluginEnvironment.initDirs(RuntimeEnvironment.getApplication());
    }

    @Test
    public void cloneAccountIsAddedListedEditedAndRemoved() {
        Bundle extras = new Bundle();
        extras.putString("server", "imap.example.com");
        assertTrue(client.addAccountExplicitly(account, "secret", extras));
        assertArrayEquals(new Account[]{account}, client.getAccountsByType(TYPE));
        // Listing filters by type: an unknown type yields an empty array rather than null.
        assertEquals(0, client.getAccountsByType("com.example.other").length);

        assertEquals("secret", client.getPassword(account));
        client.setPassword(account, "changed");
        assertEquals("changed", client.getPassword(account));
        // Clearing keeps the account but makes its password read back as null.
        client.clearPassword(account);
        assertNull(client.getPassword(account));

        assertEquals("imap.example.com", client.getUserData(account, "server"));
        client.setUserData(account, "port", "993");
        // getAccountUserData must read back the key that setUserData just wrote, alongside the
        // server key given at add time.
        assertEquals("993", client.getAccountUserData(account, "port"));

        client.setAuthToken(account, "mail", "token-1");
        // Auth tokens are stored apart from user data: the token type used as a user data key
        // finds nothing.
        assertNull(client.getUserData(account, "mail"));
        Response response = new Response();
        // With both flags false and no options, the cached token-1 must come back in the result
        // bundle under KEY_AUTHTOKEN.
        client.getAuthToken(response, account, "mail", false, false, null);
        assertEquals("token-1", response.result.getString(AccountManager.KEY_AUTHTOKEN));

        assertTrue(client.removeAccount(account));
        assertEquals(0, client.getAccountsByType(TYPE).length);
        // A second removal finds nothing left and returns false.
        assertFalse(client.removeAccount(account));
    }

    @Test
    public void sameAccountCannotBeAddedTwice() {
        assertTrue(client.addAccountExplicitly(account, "secret", null));
        // The duplicate add is refused and does not overwrite the first password.
        assertFalse(client.addAccountExplicitly(account, "other", null));
        assertEquals("secret", client.getPassword(account));
    }

    @Test
    public void accountsAreKeptAcrossARestartOfTheService() {
        assertTrue(client.addAccountExplicitly(account, "secret", null));
        client.setUserData(account, "port", "993");

        // Re-initialising builds a new AccountService that has to load the accounts the client
        // wrote; its calls take a leading 0 and must see that same data.
        AccountService.init(RuntimeEnvironment.getApplication());
        AccountService restarted = AccountService.getInstance();
        assertArrayEquals(new Account[]{account}, restarted.getAccountsByType(0, TYPE));
        assertEquals("secret", restarted.getPassword(0, account));
        assertEquals("993", restarted.getUserData(0, account, "port"));
    }

    @Test
    public void newPasswordDropsCachedTokensAndUnknownTypeAnswersWithError() {
        assertTrue(client.addAccountExplicitly(account, "secret", null));
        client.setAuthToken(account, "mail", "token-1");
        // The password change comes after the token was set, so the token must be dropped.
        // getAuthToken then has no cached token to return and answers through onError with
        // ERROR_CODE_BAD_ARGUMENTS, leaving result null.
        client.setPassword(account, "changed");

        Response response = new Response();
        client.getAuthToken(response, account, "mail", false, false, null);
        assertNull(response.result);
        assertEquals(AccountManager.ERROR_CODE_BAD_ARGUMENTS, response.errorCode);
    }
}
