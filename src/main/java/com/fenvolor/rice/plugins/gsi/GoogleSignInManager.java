/*
 * Requests a Google ID token through the Credential Manager and reports the outcome to an
 * ISignInCallback. GetCredential wraps the setup in a try, so failures during setup become
 * OnError. The async result then arrives in onResult or onError, which map it to OnSuccess,
 * OnCancel or OnError. Every callback use is null-checked, so a null callback just drops the
 * result.
 */
package com.fenvolor.rice.plugins.gsi;

import android.app.Activity;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;

import java.util.concurrent.Executor;

/**
 * Holds no state; each call builds a fresh request and CredentialManager.
 */
public class GoogleSignInManager {
    // 외부에서 사용될 메인 함수
    public void GetCredential(Activity activity, String serverClientId, ISignInCallback callback){
        // Only exceptions thrown while building or starting the request land here; later failures
        // come through the async handlers.
        try {
            // 실질적 일감은 하부에서 진행
            DoGetCredential(activity, serverClientId, callback);
        }
        catch (Exception e){
            // 여기서 예외를 잡아서 사용자에게 알려주는 인터페이스를 제공하고 있다.
            if(callback != null)
                callback.OnError(e.toString());
        }
    }

    // 실질적 일감을 수행하는 함수
    private void DoGetCredential(Activity activity, String serverClientId, ISignInCallback callback){

        // 1. GSI 옵션 설정
        GetSignInWithGoogleOption getSignInWithGoogleOption =
                // 구글 콘솔에 등록한 서버 클라이언트 Id를 전달
                new GetSignInWithGoogleOption.Builder(serverClientId)
                        .build();

        // 2. 위에서 설정한 GSI 옵션을 등록
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(getSignInWithGoogleOption)
                .build();

        // 3. 콜백을 호출한 스레드에서 바로 실행하는 Executor
        Executor executor = Runnable::run;

        // No reference to the signal is kept after this method returns, so callers cannot cancel
        // the request.
        CancellationSignal cancellationSignal = new CancellationSignal();

        // 4. 실제 호출
        CredentialManager credentialManager = CredentialManager.create(activity);
        // Because the executor runs tasks directly, the handlers run on whatever thread the
        // Credential Manager delivers its result on.
        credentialManager.getCredentialAsync(activity, request, cancellationSignal, executor, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {

            // 성공 수신
            @Override
            public void onResult(GetCredentialResponse getCredentialResponse) {
                try{
                    // A null data bundle ends with OnError, and OnSuccess is not called.
                    Bundle bundle = getCredentialResponse.getCredential().getData();
                    if(bundle == null)
                    {
                        if(callback != null){
                            callback.OnError("Credential data is null");
                        }
                        return;
                    }

                    // getString returns null if the key is absent, and that null is passed to
                    // OnSuccess unchanged.
                    String idToken = bundle.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN");
                    if(callback != null)
                        callback.OnSuccess(idToken);
                }
                catch(Exception e)
                {
                    // Catches any exception thrown while reading the response, so it reaches
                    // OnError instead of escaping the handler.
                    if(callback != null)
                        callback.OnError(e.toString());
                }
            }

            // 실패 수신
            @Override
            public void onError(GetCredentialException e) {
                // 사용자가 취소한 경우는 에러가 아닌 cancel로 전달한다.
                if(e instanceof GetCredentialCancellationException){
                    // Cancellation is reported separately, so callers can treat a dismissed prompt
                    // differently from a real failure.
                    if(callback != null)
                        callback.OnCancel();
                }
                else{
                    if(callback != null)
                        callback.OnError(e.toString());
                }
            }
        });
    }

}
