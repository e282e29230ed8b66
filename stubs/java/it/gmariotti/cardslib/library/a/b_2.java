/*
 * Stand-in (stubs/) for the card library's card, under the obfuscated name that the app calls:
 * own code, with only the members that the app uses.
 */
package it.gmariotti.cardslib.library.a;

import android.content.Context;

public abstract class b_2 {
    /** The context that the card was made with. */
    protected final Context v;

    protected b_2(final Context context) {
        v = context;
    }
}
