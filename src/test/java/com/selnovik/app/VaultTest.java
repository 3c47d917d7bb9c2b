/*
 * The device token is generated on first use and then kept, so the same vault and any new vault on
 * the same context return it. The token is 43 characters of the URL-safe base64 alphabet, which is
 * how 32 bytes encode without padding. The stored preference is not empty and does not contain the
 * token in clear. The paired flag starts false, and once set it persists across instances.
 */
package com.selnovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selnovik.stubs.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    /**
     * The keystore provider is installed before any Vault is built so that its encryption can use
     * it.
     */
    @Before public void keystore() { AndroidKeyStoreProvider.install(); }

    @Test public void tokenIsMadeOnceStoredEncryptedAndKept() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Vault vault = new Vault(context);
        String token = vault.token();
        assertTrue(token.matches("[A-Za-z0-9_-]{43}"));
        assertEquals(token, vault.token());
        assertEquals(token, new Vault(context).token());
        String stored = context.getSharedPreferences("selnovik", Context.MODE_PRIVATE).getString("device", "");
        assertFalse(stored.contains(token));
        assertNotEquals("", stored);
        assertFalse(vault.paired());
        vault.paired(true);
        assertTrue(new Vault(context).paired());
    }
}
