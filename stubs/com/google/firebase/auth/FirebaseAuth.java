/*
 * Stand-in for Firebase Authentication, a sign-in service that can't be had here. It keeps the
 * signed-in user in memory; signIn stands for the sign-in screen.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final List<AuthStateListener> mListeners = new ArrayList<>();
    private final Set<String> mKnownEmails = new HashSet<>();
    private FirebaseUser mCurrentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    /** Stands for the sign-in screen: the user is signed in and every listener is told. */
    public void signIn(String uid, String email) {
        mCurrentUser = new FirebaseUser(uid, email);
        mKnownEmails.add(email);
        notifyListeners();
    }

    public void signOut() {
        mCurrentUser = null;
        notifyListeners();
    }

    /** The listener is called at once, then on each sign-in or sign-out. */
    public void addAuthStateListener(AuthStateListener listener) {
        mListeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        mListeners.remove(listener);
    }

    /** Succeeds for the email of a user who has signed in, fails for any other. */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (mKnownEmails.contains(email)) {
            return Tasks.forResult(null);
        }
        return Tasks.forException(new IllegalArgumentException("No user with the email " + email));
    }

    private void notifyListeners() {
        for (AuthStateListener listener : new ArrayList<>(mListeners)) {
            listener.onAuthStateChanged(this);
        }
    }
}
