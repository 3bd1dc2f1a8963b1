// Stand-in for the Facebook SDK's Sharer (not served here; no share ever succeeds).
package com.facebook.share;

public interface Sharer {
    final class Result {
        private Result() {
        }
    }
}
