/*
 * Stand-in (stubs/) for the card library's card header, under the obfuscated name that the app
 * calls: own code, with only the members that the app uses.
 */
package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.View;

public class i {
    /** The header's title. */
    public String A;
    private final int layout;

    public i(final Context context, final int layout) {
        this.layout = layout;
    }

    public final int getLayout() {
        return layout;
    }

    /** Binds the header's view, inflated from its layout; the app's headers fill it. */
    public void a(final View view) {
    }
}
