/*
 * Backs an AdapterView with a list of Consultant models, showing each one's capitalized name and
 * price on a card. The card of the consultant currently held in the DashboardActivity's
 * appointmentDetails is drawn grey and the others white. A tap on a card is forwarded to the
 * hosting fragment through CardSelectionListener with the row position.
 */
package com.zalvaza.niva.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.listener.CardSelectionListener;
import com.zalvaza.niva.model.Consultant;

import java.util.ArrayList;
import java.util.Scanner;

public class ConsultantAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<Consultant> consultants;
    private final CardSelectionListener callback;

    /**
     * The fragment must implement CardSelectionListener, and the cast here makes a mismatch fail
     * at construction. The context must be a DashboardActivity, since getView casts it on every
     * call.
     */
    public ConsultantAdapter(Context context, Fragment fragment, ArrayList<Consultant> consultants) {
        this.context = context;
        this.consultants = consultants;
        this.callback = (CardSelectionListener)fragment;
    }

    @Override
    public int getCount() {
        return consultants.size();
    }

    @Override
    public Object getItem(int position) {
        return consultants.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ConsultantViewHolder holder;

        // Read on every getView call, so redrawing the list after the selection changes recolours
        // the cards.
        Consultant selectedConsultant = ((DashboardActivity)this.context).appointmentDetails.getConsultant();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.consultant_list_view_item,
                    null);

            holder = new ConsultantViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.consultant_image);
            holder.name = (TextView) convertView.findViewById(R.id.consultant_name);
            holder.price = (TextView) convertView.findViewById(R.id.consultant_price);

            holder.card = (CardView)convertView.findViewById(R.id.consult_card_view);
            holder.card.setTag(holder);

            convertView.setTag(holder);
        } else {
            // Reuses the holder stored in the recycled view's tag. The name and price views are
            // looked up again, while the card and image are kept as stored.
            holder = (ConsultantViewHolder) convertView.getTag();

            holder.name = (TextView) convertView.findViewById(R.id.consultant_name);
            holder.price = (TextView) convertView.findViewById(R.id.consultant_price);
        }

        if(selectedConsultant == null) {
                holder.card
                        .setCardBackgroundColor(context.getResources().getColor(
                                android.R.color.white));
        }
        else {
            // The selection is matched by consultant name, ignoring case. Two consultants with the
            // same name are therefore both drawn grey when either one is chosen.
            if (selectedConsultant.getConsultantName().equalsIgnoreCase( consultants.get(position).getConsultantName())) {
                holder.card
                        .setCardBackgroundColor(context.getResources().getColor(
                                R.color.grey));
            } else {
                holder.card
                        .setCardBackgroundColor(context.getResources().getColor(
                                android.R.color.white));

            }
        }
        // Same word capitalization as above: "anna lee" becomes "Anna Lee " with a trailing space.
        String consultantName = consultants.get(position).getConsultantName();

        String fName = "";
        Scanner stringScanner = new Scanner(consultantName);
        while (stringScanner.hasNext()) {
            String name = stringScanner.next();
            fName = fName + Character.toUpperCase(name.charAt(0)) + name.substring(1)
                    + " ";
        }

        holder.name.setText(fName);
        // The stored price is divided by 100 before it fills the doller_text string; for example,
        // 2500 gives 25.
        holder.price.setText(context.getResources().getString(R.string.doller_text, (consultants.get(position).getConsultantPrice())/100));
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // position is captured from this getView call, so the callback receives the row
                // the card was last bound to.
                callback.onCardSelected(position, v);
            }
        });


        return convertView;
    }

public class ConsultantViewHolder {

    private ImageView image;
    private TextView name, price;
    private CardView card;
}

}
