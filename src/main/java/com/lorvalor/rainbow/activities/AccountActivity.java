/*
 * Authenticator screen that runs the base setup in onCreate and then finishes at once, showing
 * nothing.
 */
package com.lorvalor.rainbow.activities;

import android.accounts.AccountAuthenticatorActivity;
import android.os.Bundle;

public class AccountActivity extends AccountAuthenticatorActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
