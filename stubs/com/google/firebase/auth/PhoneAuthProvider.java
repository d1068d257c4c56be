/*
 * Stand-in for Firebase Auth's PhoneAuthProvider (a sign-in service, not rebuilt): each
 * verification gets an id and a random 6-digit code, which is "sent" as a log line in place of the
 * SMS; the callbacks are answered on the main thread.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    static final Map<String, String> ISSUED_CODES = new ConcurrentHashMap<>();
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private final SecureRandom random = new SecureRandom();

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /**
     * The timeout, its unit and the activity are ignored, and onVerificationCompleted is never
     * called, unlike Firebase, which can complete verification by itself when it retrieves the SMS
     * automatically.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        Handler main = new Handler(Looper.getMainLooper());
        if (!phoneNumber.matches("\\+\\d{10,15}")) {
            main.post(() -> callbacks.onVerificationFailed(new FirebaseException("Invalid phone number: " + phoneNumber)));
            return;
        }
        String verificationId = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1000000));
        ISSUED_CODES.put(verificationId, code);
        Log.i("PhoneAuthProvider", "SMS to " + phoneNumber + ": verification code " + code);
        main.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static class ForceResendingToken {
    }
}
