// Stand-in for the Facebook SDK's LoginResult (not served here; no login ever succeeds).
package com.facebook.login;

public class LoginResult {
    private LoginResult() {
    }
}
