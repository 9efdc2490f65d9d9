/*
 * Renders each order of a history list as one row and, for rows without a subtotal breakdown,
 * offers to attach an image to that order. getView inflates a row only once, caches its views in
 * an OrderHolder tag, then rebinds every field on each call because rows are recycled across
 * positions. A row uses one of two layouts: a subtotal row when subtotalAmount is positive, or the
 * main row with a tap handler that sets PartnerManager's active order and opens FirmaActivity. The
 * constructor's context must be an Activity, since it is cast for inflation and used for dialogs
 * and activity starts.
 */
package ar.com.solbedor.partner.controllers.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.controllers.pedido.FirmaActivity;
import ar.com.solbedor.partner.model.Extra;
import ar.com.solbedor.partner.model.Order;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class OrderAdapter extends ArrayAdapter<Order> {
    /**
     * The same list handed to the superclass; getView indexes into it directly, so it must match
     * the count the superclass reports.
     */
    private List<Order> orders;
    Context context;

    public OrderAdapter(Context context, int textViewResourceId, ArrayList<Order> orders) {
        super(context, textViewResourceId, orders);
        this.orders = orders;
        this.context = context;
    }

    @Override
    public View getView(int position, final View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater vi = ((Activity) getContext()).getLayoutInflater();
            view = vi.inflate(R.layout.order_row, null);

            // View lookups happen once per inflated row; later calls reuse the tag.
            final OrderHolder holder = new OrderHolder();
            holder.friendlyName = (TextView) view.findViewById(R.id.friendly);
            holder.date = (TextView) view.findViewById(R.id.date);
            holder.amount = (TextView) view.findViewById(R.id.importe);
            holder.extras = (TextView) view.findViewById(R.id.adicionales);
            holder.mainRow = (LinearLayout) view.findViewById(R.id.order_row_main);
            holder.detailRow = (LinearLayout) view.findViewById(R.id.order_row_main2);
            holder.detailAmount = (TextView) view.findViewById(R.id.row_order_main2_importe);
            holder.subtotal = (TextView) view.findViewById(R.id.order_row_main2_subtotal);
            view.setTag(holder);
        }

        OrderHolder holder = (OrderHolder) view.getTag();
        final Order order = orders.get(position);

        // friendlyId must be non-null; an empty one falls back to the raw id.
        if (order.friendlyId.equals("")) {
            holder.friendlyName.setText(order.id);
        } else {
            holder.friendlyName.setText(order.friendlyId);
        }

        // Unpaid orders are drawn in gray. The detail amount is grayed only when there is no
        // subtotal, since the subtotal branch below sets it to black anyway.
        if (!order.paid) {
            holder.friendlyName.setTextColor(context.getResources().getColor(R.color.dark_gray));
            holder.date.setTextColor(context.getResources().getColor(R.color.dark_gray));
            holder.amount.setTextColor(context.getResources().getColor(R.color.dark_gray));
            if (order.subtotalAmount == 0) {
                holder.detailAmount.setTextColor(context.getResources().getColor(R.color.dark_gray));
            }
        } else {
            // A recycled row may still carry an unpaid order's gray.
            holder.friendlyName.setTextColor(context.getResources().getColor(R.color.black));
            holder.date.setTextColor(context.getResources().getColor(R.color.black));
            holder.amount.setTextColor(context.getResources().getColor(R.color.black));
        }

        // Expects a UTC timestamp with milliseconds and a literal Z; it is parsed as UTC and then
        // shown in the device's default time zone.
        SimpleDateFormat initialDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        initialDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // If parsing fails this current time stays in place, so a malformed timestamp shows as now
        // instead of leaving the row blank.
        Date date = new Date();
        try {
            date = initialDateFormat.parse(order.date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Shown as day, month and two-digit year, then 24-hour time.
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm");
        holder.date.setText(dateFormat.format(date));
        holder.amount.setText("$ " + order.partnerAmount);

        String extrasStr = "";
        // With no extras the label is hidden, and its placeholder text is set but not seen.
        // Otherwise each value goes on its own line and trim drops the final newline, so values A
        // and B give "A\nB".
        if (order.extras.size() == 0) {
            extrasStr = "Sin adicionales";
            holder.extras.setVisibility(View.GONE);
        } else {
            for (Extra extra : order.extras) {
                extrasStr += extra.value + "\n";
            }
            holder.extras.setVisibility(View.VISIBLE);
        }
        holder.extras.setText(extrasStr.trim());

        // A positive subtotal switches to the detail layout with a black amount and clears any tap
        // handler a recycled row still had; zero or a negative value keeps the main layout with
        // the image prompt.
        if (order.subtotalAmount > 0) {
            holder.detailRow.setVisibility(View.VISIBLE);
            holder.mainRow.setVisibility(View.GONE);

            holder.subtotal.setText(order.subtotal);
            holder.detailAmount.setText("$ " + order.subtotalAmount);
            holder.detailAmount.setTextColor(context.getResources().getColor(R.color.black));
            view.setOnClickListener(null);
        } else {
            holder.detailRow.setVisibility(View.GONE);
            holder.mainRow.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(context)
                            .setMessage("Quiere agregar una imagen a este pedido?")
                            .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The order travels through the shared manager, not the
                                    // Intent, which carries only an index of 0 and a history flag,
                                    // so this assignment must come before startActivity.
                                    PartnerManager.getInstance(context).activeOrder = order;
                                    Intent i = new Intent(context, FirmaActivity.class);
                                    i.putExtra("index", 0);
                                    i.putExtra("isHistory", true);
                                    context.startActivity(i);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });
        }

        return view;
    }

    /**
     * Views of one inflated row, stored as its tag so a recycled row skips the lookups.
     */
    private static class OrderHolder {
        protected TextView friendlyName;
        protected TextView date;
        protected TextView amount;
        protected TextView extras;
        protected TextView detailAmount;
        protected TextView subtotal;
        protected LinearLayout detailRow;
        protected LinearLayout mainRow;
    }
}
