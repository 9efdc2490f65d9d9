/*
 * Binds each feedback entry to a row showing its stars, message and date, reusing recycled rows
 * through a RateHolder kept as the view's tag.
 */
package ar.com.solbedor.partner.controllers.rates;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.model.Feedback;

import java.util.ArrayList;
import java.util.List;

public class RateAdapter extends ArrayAdapter<Feedback> {

    private static class RateHolder {
        protected TextView message;
        protected TextView stars;
        protected TextView date;
    }

    private List<Feedback> rates;

    public RateAdapter(Context context, int textViewResourceId, ArrayList<Feedback> rates) {
        super(context, textViewResourceId, rates);
        this.rates = rates;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // The context must be an Activity, as it is cast here to get the inflater.
            LayoutInflater vi = ((Activity) getContext()).getLayoutInflater();
            view = vi.inflate(R.layout.rate_row, null);
            final RateHolder holder = new RateHolder();
            holder.message = (TextView) view.findViewById(R.id.message);
            holder.stars = (TextView) view.findViewById(R.id.stars);
            holder.date = (TextView) view.findViewById(R.id.date);
            view.setTag(holder);
        }

        RateHolder holder = (RateHolder) view.getTag();
        // Reads from the list given to the constructor, the same one the superclass counts.
        Feedback rate = this.rates.get(position);

        holder.stars.setText(rate.stars);
        holder.message.setText(rate.text);
        holder.date.setText(rate.date);

        return view;
    }
}
