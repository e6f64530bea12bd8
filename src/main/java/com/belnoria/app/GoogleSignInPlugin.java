package com.belnoria.app;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

// Sign in with Google through Credential Manager's sheet rather than a
// browser tab. Whenever the sheet cannot give a Google ID token, the call
// resolves with ok=false so the page can fall back to another way in.
@CapacitorPlugin(name = "GoogleSignIn")
public class GoogleSignInPlugin extends Plugin {

    @PluginMethod
    public void sheet(PluginCall call) {
        // The sheet needs the web client id as its server client id.
        String serverId = getContext().getString(R.string.google_web_client_id).trim();
        Activity host = getActivity();
        // Without an activity there is nothing to show the sheet over.
        if (serverId.isEmpty() || host == null) {
            unavailable(call);
            return;
        }
        host.runOnUiThread(() -> openSheet(call, host, serverId));
    }

    // The sheet is shown over the activity, on the UI thread.
    private void openSheet(PluginCall call, Activity host, String serverId) {
        try {
            // The builder throws for an empty id; that is caught below.
            GetSignInWithGoogleOption option = new GetSignInWithGoogleOption
                .Builder(serverId)
                .build();
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build();
            // The cancellation signal is never cancelled, so the sheet stays until the user ends
            // it. Callbacks run on the main thread.
            CredentialManager.create(host).getCredentialAsync(
                host,
                request,
                new CancellationSignal(),
                ContextCompat.getMainExecutor(host),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse response) {
                        Credential raw = response.getCredential();
                        // Only a custom credential of the Google ID token type is accepted. Any
                        // other credential type resolves as unavailable.
                        if (raw instanceof CustomCredential && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(raw.getType())) {
                            try {
                                GoogleIdTokenCredential parsed = GoogleIdTokenCredential.createFrom(raw.getData());
                                JSObject out = new JSObject();
                                out.put("ok", true);
                                out.put("idToken", parsed.getIdToken());
                                call.resolve(out);
                                return;
                            } catch (Exception ignored) {
                                // An unreadable credential counts as no credential.
                                unavailable(call);
                                return;
                            }
                        }
                        unavailable(call);
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        // A dismissed sheet, a missing account and other failures all get the same
                        // answer, with no detail passed on.
                        unavailable(call);
                    }
                }
            );
        } catch (RuntimeException e) {
            // Anything going wrong here is answered as an unavailable sheet.
            unavailable(call);
        }
    }

    // Resolves, never rejects, so the page can offer another way in.
    private static void unavailable(PluginCall call) {
        // The reason is always "sheet", whatever went wrong.
        JSObject out = new JSObject();
        out.put("ok", false);
        out.put("reason", "sheet");
        call.resolve(out);
    }
}
