/*
 * Stand-in (stubs/) for the card library's card with a list of rows, under the obfuscated names
 * that the app calls: own code, with only the members that the app uses.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;

import java.util.List;

public abstract class a_2 extends b_2 {
    private i header;
    private List<c_2> items;

    public a_2(final Context context) {
        super(context);
    }

    /** Makes the card's header. */
    protected abstract i a();

    /** Sets the card up. */
    protected abstract void b();

    /** Makes the card's rows. */
    protected abstract List<c_2> c();

    /** Binds a row's view, inflated from d(), to its item. */
    public abstract View a(c_2 item, View convertView);

    /** The layout of a row. */
    public abstract int d();

    /** A setting of the card library that this stand-in does not use. */
    public final void a(final boolean setting) {
    }

    /** Builds the card: its setup, header and rows. */
    public final void w() {
        b();
        header = a();
        items = c();
    }

    public final i getHeader() {
        return header;
    }

    public final List<c_2> getItems() {
        return items;
    }

    /** A row of the card. */
    public interface c_2 {
        d_2 getListener();
    }

    /** Told of a tap on a row. */
    public interface d_2 {
        void a(c_2 item);
    }

    /** A row of the card that a tap reports to its listener. */
    public static class a_3 implements c_2 {
        private d_2 listener;

        public a_3(final b_2 parentCard) {
        }

        public final void a(final d_2 listener) {
            this.listener = listener;
        }

        @Override
        public final d_2 getListener() {
            return listener;
        }
    }
}
