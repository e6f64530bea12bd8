/*
 * Stand-in for the Google sign-in service behind Credential Manager. On a phone, androidx.credentials
 * finds Google Play services' provider through a service in the app's package whose metadata names
 * it under androidx.credentials.CREDENTIAL_PROVIDER_KEY; tests register this class the same way.
 * It shows no sheet: it answers at once with an ID token made from the request (the web client id)
 * for the account signed in here, or fails as a dismissed sheet or a phone with no account.
 */
package signin;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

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

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInService implements CredentialProvider {
    /** The Google account signed in on this phone, or null for none. */
    public static String account;
    /** True when the user dismisses the sheet. */
    public static boolean dismiss;

    public GoogleSignInService(Context context) {}

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancel,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        for (CredentialOption option : request.getCredentialOptions()) {
            if (!(option instanceof GetSignInWithGoogleOption google)) continue;
            if (dismiss) {
                executor.execute(() -> callback.onError(new GetCredentialCancellationException("dismissed")));
                return;
            }
            if (account == null) break;
            GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder().setId(account)
                    .setIdToken(token(google.getServerClientId(), account)).build();
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
            return;
        }
        executor.execute(() -> callback.onError(new NoCredentialException("no Google account")));
    }

    /** An unsigned JWT naming the account for the web client: header.claims. with no signature. */
    public static String token(String clientId, String account) {
        try {
            return part(new JSONObject().put("alg", "none").put("typ", "JWT")) + "."
                    + part(new JSONObject().put("aud", clientId).put("sub", account).put("email", account)) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String part(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancel,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("sign-in only")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancel, Executor executor,
            CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onError(new ClearCredentialUnsupportedException("sign-in only")));
    }
}
