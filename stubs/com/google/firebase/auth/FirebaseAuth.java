/*
 * Stand-in for Firebase Auth (a sign-in service, not rebuilt): signing in with a phone credential
 * succeeds only with the code that PhoneAuthProvider issued for that verification id.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public void useAppLanguage() {
    }

    public Task<Void> signInWithCredential(PhoneAuthCredential credential) {
        String issued = PhoneAuthProvider.ISSUED_CODES.get(credential.verificationId);
        if (issued == null || !issued.equals(credential.getSmsCode())) {
            return Tasks.forException(new FirebaseException("The verification code is invalid."));
        }
        return Tasks.forResult(null);
    }

    public void signOut() {
    }
}
