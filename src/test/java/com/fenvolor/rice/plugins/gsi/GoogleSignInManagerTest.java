/*
 * Runs GoogleSignInManager.GetCredential on a Robolectric UnityPlayerActivity with the framework
 * credential service switched off, so the provider the manifest declares answers, and checks which
 * single callback comes back. The recording callback appends each call to calls. Every test
 * asserts right after GetCredential returns, so the callback must already have run by then. An
 * added Google account must give a token naming the account and the client id. No account must
 * give OnCancel, and an empty client id must give OnError.
 */
package com.fenvolor.rice.plugins.gsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInManagerTest {

    private static final String ServerClientId = "1234-abc.apps.googleusercontent.com";

    // Records each callback as Unity's proxy would receive it.
    private final List<String> calls = new ArrayList<>();
    private final ISignInCallback callback = new ISignInCallback() {
        @Override
        public void OnSuccess(String idToken) {
            calls.add("OnSuccess " + idToken);
        }

        @Override
        public void OnCancel() {
            calls.add("OnCancel");
        }

        @Override
        public void OnError(String errorMessage) {
            calls.add("OnError " + errorMessage);
        }
    };
    private Activity activity;

    @Before
    public void setUp() {
        // A device without the framework credential service, so the manifest's provider answers.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @Test
    public void signedInAccountGetsIdTokenForServerClientId() {
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));

        new GoogleSignInManager().GetCredential(activity, ServerClientId, callback);

        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("OnSuccess "));
        // The token is split on dots and part 1, the JWT payload, is decoded with the URL-safe
        // decoder, which does not need padding; for "OnSuccess h.p." the split gives ["h", "p"],
        // so p is decoded.
        String payload = new String(
            Base64.getUrlDecoder().decode(calls.get(0).substring("OnSuccess ".length()).split("\\.")[1]),
            StandardCharsets.UTF_8);
        assertTrue(payload, payload.contains("\"aud\":\"" + ServerClientId + "\""));
        assertTrue(payload, payload.contains("player@example.com"));
    }

    @Test
    public void dismissedSignInIsCancel() {
        new GoogleSignInManager().GetCredential(activity, ServerClientId, callback);

        // No account is added, so the sheet offers nothing and its dismissal must arrive as
        // exactly one OnCancel and no other call.
        assertEquals(List.of("OnCancel"), calls);
    }

    @Test
    public void emptyServerClientIdIsError() {
        new GoogleSignInManager().GetCredential(activity, "", callback);

        assertEquals(1, calls.size());
        // Only the prefix is checked; the error text itself is left free.
        assertTrue(calls.get(0), calls.get(0).startsWith("OnError "));
    }
}
