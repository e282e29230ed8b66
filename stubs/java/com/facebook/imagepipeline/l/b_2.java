/*
 * Stand-in (stubs/) for the image library's image request builder, under the obfuscated name
 * that the app calls: own code, with only the members that the app uses. A request is the
 * image's URI; a resource image gets a res:/// URI.
 */
package com.facebook.imagepipeline.l;

import android.net.Uri;

public final class b_2 {
    private final Uri uri;

    private b_2(final Uri uri) {
        this.uri = uri;
    }

    public static b_2 a(final Uri uri) {
        return new b_2(uri);
    }

    public static b_2 a(final int resourceId) {
        return new b_2(Uri.parse("res:///" + resourceId));
    }

    /** Builds the request. */
    public Uri a() {
        return uri;
    }
}
