/*
 * Stand-in (stubs/) for the card library's card view, under the name that the app calls: own
 * code, with only the members that the app uses. It shows the card's header, then its rows.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.a.i;
import it.gmariotti.cardslib.library.prototypes.a_2;

public class CardViewNative extends LinearLayout {
    private a_2 card;

    public CardViewNative(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public a_2 getCard() {
        return card;
    }

    /** Replaces the card shown. */
    public void a(final a_2 card) {
        setCard(card);
    }

    public void setCard(final a_2 card) {
        this.card = card;
        removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final i header = card.getHeader();
        if (header != null) {
            final View view = inflater.inflate(header.getLayout(), this, false);
            header.a(view);
            addView(view);
        }
        for (final a_2.c_2 item : card.getItems()) {
            final View row = card.a(item, inflater.inflate(card.d(), this, false));
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (item.getListener() != null) {
                        item.getListener().a(item);
                    }
                }
            });
            addView(row);
        }
    }
}
