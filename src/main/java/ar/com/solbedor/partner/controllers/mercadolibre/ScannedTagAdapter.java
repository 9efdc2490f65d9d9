/*
 * Shows each AddressStatus as a row with its tag text and its description. A row view is inflated
 * from fragment_shipments only when none is recycled. Recycled rows reuse the TextViews kept in a
 * ViewHolder in the view's tag.
 */
package ar.com.solbedor.partner.controllers.mercadolibre;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.model.AddressStatus;

import java.util.List;

public class ScannedTagAdapter extends ArrayAdapter<AddressStatus> {

    private static class ViewHolder {
        protected TextView tagView;
        protected TextView descriptionView;
    }


    /**
     * The same list passed to the superclass, so getView sees entries the caller adds to or clears
     * from that list.
     */
    private List<AddressStatus> tags;


    public ScannedTagAdapter(Context context, int textViewResourceId, List<AddressStatus> tags) {
        super(context, textViewResourceId, tags);
        this.tags = tags;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        if(v == null) {
            // The context must be an Activity for this cast; FastScanActivity passes itself.
            LayoutInflater vi = ((Activity) getContext()).getLayoutInflater();
            v = vi.inflate(R.layout.fragment_shipments, null);

            holder = new ViewHolder();
            holder.tagView = (TextView) v.findViewById(R.id.tag);
            holder.descriptionView = (TextView) v.findViewById(R.id.description);

            v.setTag(holder);
        }
        else {
            // A recycled row already carries its holder, so findViewById runs only once per row
            // view.
            holder = (ViewHolder) v.getTag();
        }
        holder.tagView.setText(tags.get(position).tag);
        holder.descriptionView.setText(tags.get(position).description);
        return v;
    }

}
