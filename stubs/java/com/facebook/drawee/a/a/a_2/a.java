/*
 * Stand-in (stubs/) for the image library's controller builder, under the obfuscated name that
 * the app calls: own code, with only the members that the app uses.
 */
package com.facebook.drawee.a.a.a_2;

import android.net.Uri;

public final class a {
    private Uri uri;

    public static a b() {
        return new a();
    }

    /** The image request. */
    public a a(final Uri request) {
        uri = request;
        return this;
    }

    /** A setting of the image library that this stand-in does not use. */
    public a a(final boolean setting) {
        return this;
    }

    /** The view's old controller, which the new one replaces. */
    public a a(final Controller oldController) {
        return this;
    }

    public Controller c() {
        return new Controller(uri);
    }

    /** Shows the image at uri in the view that it is set on. */
    public static final class Controller {
        public final Uri uri;

        Controller(final Uri uri) {
            this.uri = uri;
        }
    }
}
