// Stand-in for the Facebook SDK's LoginResult (not served here).
package com.facebook.login;

public class LoginResult {
    LoginResult() {
    }
}
