/*
 * Stand-in for the image loader whose library is not served under these names (see README):
 * the future a loader completes: b(result), a(error), b(error, result).
 */
package com.b.a.b;

import java.util.concurrent.CompletableFuture;

public class h<T> extends CompletableFuture<T> implements e<T> {

    public boolean b(T result) {
        return complete(result);
    }

    public boolean a(Exception error) {
        return completeExceptionally(error);
    }

    public boolean b(Exception error, T result) {
        return error != null ? a(error) : b(result);
    }
}
