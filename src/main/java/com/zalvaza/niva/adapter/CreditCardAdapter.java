/*
 * Lists saved credit cards, each row showing the last four digits and the expiry through formatted
 * string resources, plus a checkbox that mirrors the card's status flag. Clicks on the checkbox go
 * to the fragment's CardSelectionListener with the row position. The fragment decides what a
 * selection means; this adapter only reads the flags when a row is bound.
 */
package com.zalvaza.niva.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.listener.CardSelectionListener;
import com.zalvaza.niva.model.CreditCardDetails;

import java.util.ArrayList;

public class CreditCardAdapter extends BaseAdapter
{
    private final Context                             context;
    private final ArrayList<CreditCardDetails>        cards;
    private final CardSelectionListener               listener;

    /**
     * instantiate data set for this adapter
     *
     * @param context
     *            , context
     * @param fragment
     *            , fragment which implements CardSelectionListener
     * @param cards
     *            , credit card details list
     */
    public CreditCardAdapter(final Context context, final Fragment fragment, final ArrayList<CreditCardDetails> cards)
    {
        this.context = context;
        this.cards = cards;
        // The fragment must implement CardSelectionListener, or this cast throws
        // ClassCastException.
        listener = (CardSelectionListener) fragment;
    }

    @Override
    public int getCount()
    {
        return cards.size();
    }

    @Override
    public Object getItem(final int i)
    {
        return cards.get(i);
    }

    @Override
    public long getItemId(final int i)
    {
        // All rows share id 0; selection is identified by position alone.
        return 0;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup viewGroup)
    {
        final CreditCardViewHolder holder;
        if (view == null)
        {
            final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.credit_card_list_view_item, null);

            holder = new CreditCardViewHolder();
            holder.expDateText = view.findViewById(R.id.tvCardExpDate);
            holder.cardNumberText = view.findViewById(R.id.tvCreditCardNumber);
            holder.checkBox = view.findViewById(R.id.cbCardSelected);
            holder.cardView = view.findViewById(R.id.consult_card_view);
            // The holder is tagged on both the card view and the row, so it can be reached from
            // either view.
            holder.cardView.setTag(holder);
            view.setTag(holder);
        }
        else
        {
            holder = (CreditCardViewHolder) view.getTag();
            holder.expDateText = view.findViewById(R.id.tvCardExpDate);
            holder.cardNumberText = view.findViewById(R.id.tvCreditCardNumber);
            holder.checkBox = view.findViewById(R.id.cbCardSelected);
        }
        // The checked state is set in both branches because a recycled row keeps the checkbox
        // state of the card it showed before.
        if (cards != null && cards.get(position).isStatus())
        {
            holder.checkBox.setChecked(true);
        }
        else
        {
            holder.checkBox.setChecked(false);
        }
        // The last four digits are inserted into the card_ending_with format string.
        holder.cardNumberText.setText(context.getResources().getString(R.string.card_ending_with, cards.get(position).getLast4()));
        // Month and year are passed in that order to the credit_card_month format string.
        holder.expDateText.setText(context.getResources().getString(R.string.credit_card_month, cards.get(position).getExpMonth(), cards.get(position).getExpYear()));

        /**
         * send checkbox click event
         */
        holder.checkBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                listener.onCardSelected(position, view);
            }
        });
        return view;
    }

    public class CreditCardViewHolder
    {
        private TextView expDateText;
        private TextView cardNumberText;
        private CardView cardView;
        private CheckBox checkBox;
    }
}
