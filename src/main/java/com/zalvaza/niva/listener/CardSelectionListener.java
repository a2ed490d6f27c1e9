package com.zalvaza.niva.listener;

import android.view.View;

/**
 * Implemented by the fragment hosting a card list; the adapter reports the tapped row.
 */
public interface CardSelectionListener {

    void onCardSelected(int position, View view);
}
