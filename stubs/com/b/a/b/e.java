/*
 * Stand-in for the image loader whose library is not served under these names (see README):
 * a future result of a load.
 */
package com.b.a.b;

import java.util.concurrent.Future;

public interface e<T> extends Future<T> {
}
