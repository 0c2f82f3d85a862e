/*
 * Stand-in for the Google sign-in provider behind androidx.credentials, a sign-in service that is
 * not rebuilt here. For a request holding a GetSignInWithGoogleOption it signs in the device's
 * first Google account and answers with an unsigned ID token that names the account and the
 * server client id; with no such account the sheet offers nothing and the user dismisses it.
 * The manifest declares it the way a provider library does, so CredentialProviderFactory finds it.
 */
package com.lanrolix.keep.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.ClearCredentialUnsupportedException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

public class GoogleSignInProvider implements CredentialProvider {

    private static final String GoogleAccountType = "com.google";

    // CredentialProviderFactory instantiates providers through this constructor.
    public GoogleSignInProvider(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        // Always true in this stub, whereas the Play services provider in androidx.credentials
        // reports availability from the device's Google Play services.
        return true;
    }

    @Override
    public void onGetCredential(
        Context context,
        GetCredentialRequest request,
        CancellationSignal cancellationSignal,
        Executor executor,
        CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        GetSignInWithGoogleOption option = null;
        for (CredentialOption candidate : request.getCredentialOptions()) {
            if (candidate instanceof GetSignInWithGoogleOption) {
                option = (GetSignInWithGoogleOption) candidate;
            }
        }
        if (option == null) {
            executor.execute(() -> callback.onError(new NoCredentialException("No Sign in with Google option.")));
            return;
        }

        Account[] accounts = AccountManager.get(context).getAccountsByType(GoogleAccountType);
        if (accounts.length == 0) {
            executor.execute(() -> callback.onError(
                new GetCredentialCancellationException("No Google account to offer; the user dismissed the sign-in.")));
            return;
        }

        // The first Google account is signed in at once and the cancellation signal is ignored,
        // while the real sign-in sheet lets the user choose an account or cancel.
        String email = accounts[0].name;
        try {
            GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId(email)
                .setIdToken(unsignedIdToken(email, option.getServerClientId()))
                .build();
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
        } catch (JSONException e) {
            executor.execute(() -> callback.onError(new NoCredentialException(e.toString())));
        }
    }

    // A JWT with "alg":"none" and an empty signature: header.payload.
    private static String unsignedIdToken(String email, String serverClientId) throws JSONException {
        JSONObject header = new JSONObject().put("alg", "none").put("typ", "JWT");
        JSONObject payload = new JSONObject()
            .put("aud", serverClientId)
            .put("sub", email)
            .put("email", email)
            .put("iat", System.currentTimeMillis() / 1000L);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
            + encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    @Override
    public void onCreateCredential(
        Context context,
        CreateCredentialRequest request,
        CancellationSignal cancellationSignal,
        Executor executor,
        CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Not served by this stand-in.")));
    }

    @Override
    public void onClearCredential(
        ClearCredentialStateRequest request,
        CancellationSignal cancellationSignal,
        Executor executor,
        CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onError(new ClearCredentialUnsupportedException("Not served by this stand-in.")));
    }
}
