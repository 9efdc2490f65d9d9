/*
 * Binds each Notice to a notification_row view and wires its click; an inflated row keeps a
 * ViewHolder in its tag for reuse. A row shows either an image, loaded by Glide from a URL or
 * decoded from Base64, or its text block. The text block has an icon glyph from a hex code drawn
 * in a font from assets, plus a title, status, message, detail and a UTC date reformatted for
 * display. A click shows a blocked-info dialog, or opens a question or a pending order, and then
 * runs the item's clickAction. The context must be an Activity for inflation, and a MainActivity
 * for the noLocation and profile actions.
 */
package ar.com.solbedor.partner.controllers.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.model.Notice;
import ar.com.solbedor.partner.controllers.pedido.AceptacionActivity;
import ar.com.solbedor.partner.controllers.pedido.ArbolActivity;

import com.bumptech.glide.Glide;
import com.freshchat.consumer.sdk.Freshchat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class NotificationAdapter extends ArrayAdapter<Notice> {
    /**
     * The same list handed to the ArrayAdapter superclass, so changes the caller makes to that
     * list show up here.
     */
    private List<Notice> items;
    Context context;

    /**
     * textViewResourceId only goes to the superclass; getView inflates its own row layout.
     */
    public NotificationAdapter (Context context, int textViewResourceId, ArrayList<Notice> items) {
        super(context, textViewResourceId, items);
        this.items = items;
        this.context = context;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Only a freshly inflated row has its views looked up and the font loaded. Recycled rows
        // reuse the holder from their tag.
        if (v == null) {
            LayoutInflater vi = ((Activity) getContext()).getLayoutInflater();
            v = vi.inflate(R.layout.notification_row, null);

            ViewHolder viewHolder = new ViewHolder();

            viewHolder.iconView = v.findViewById(R.id.lbl_icon);
            Typeface font = Typeface.createFromAsset(new ContextWrapper(getContext().getApplicationContext()).getAssets(), "fontawesome-webfont.ttf");
            viewHolder.iconView.setTypeface(font);
            viewHolder.titleView = v.findViewById(R.id.lbl_title);
            viewHolder.endText = v.findViewById(R.id.end_text);
            viewHolder.dateView = v.findViewById(R.id.noti_fechaEnvio);
            viewHolder.messageView = v.findViewById(R.id.lbl_notification);
            viewHolder.imageView = v.findViewById(R.id.notif_row_img);
            viewHolder.imageLayout = v.findViewById(R.id.notif_row_img_layout);
            viewHolder.mainLayout = v.findViewById(R.id.notif_row_main_layout);
            viewHolder.statusView = v.findViewById(R.id.estadolabel);


            v.setTag(viewHolder);
        }

        final ViewHolder holder = (ViewHolder) v.getTag();

        final Notice item = items.get(position);

        // imageUrl holds either a valid URL or Base64 image data. Either way the text block is
        // hidden, so the row shows only the image.
        if (item.imageUrl != null) {
            boolean isUrl = URLUtil.isValidUrl(item.imageUrl);
            Log.i("partnerly", "" + isUrl);
            if (isUrl) {
                holder.imageLayout.setVisibility(View.VISIBLE);
                holder.mainLayout.setVisibility(View.GONE);
                Glide.with(context).load(item.imageUrl).fitCenter().into(holder.imageView);
            } else {
                // Si no es una URL, la imagen viene en Base64
                holder.imageLayout.setVisibility(View.VISIBLE);
                holder.mainLayout.setVisibility(View.GONE);
                byte[] imageBytes = android.util.Base64.decode(item.imageUrl, android.util.Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                // decodeByteArray gives null when the bytes are not a decodable image, and the
                // ImageView is then left as it was.
                if (bitmap != null) {
                    holder.imageView.setImageBitmap(bitmap);
                }
            }
        } else {
            // A recycled row that showed an image gets its text layout back.
            holder.imageLayout.setVisibility(View.GONE);
            holder.mainLayout.setVisibility(View.VISIBLE);
        }

        // A null or empty icon gets a default code, and that code is written back into the Notice
        // itself.
        if (item.icon == null || item.icon.equalsIgnoreCase("")) {
            item.icon = "0xf071";
        }
        // icon must be "0x" followed by hex digits. For example, "0x41" gives the substring "41",
        // which parses to 65, and toChars(65) gives "A". Any other form makes parseInt throw.
        final int codePoint = Integer.parseInt(item.icon.substring(2), 16);
        final String iconText = new String(Character.toChars(codePoint));

        holder.iconView.setText(iconText);


        if (item.title == null || item.title.equalsIgnoreCase("")) {
            holder.titleView.setVisibility(View.GONE);
        } else {
            holder.titleView.setText(item.title);
            holder.titleView.setVisibility(View.VISIBLE);
        }

        // Cleared first so a recycled row does not keep the previous item's status when this item
        // has none.
        holder.statusView.setText("");

        if (item.status != null){
            holder.statusView.setText(item.status);
        }

        if (item.text == null || item.text.equalsIgnoreCase("")) {
            holder.messageView.setVisibility(View.GONE);
        } else {
            holder.messageView.setText(item.title);
            holder.messageView.setVisibility(View.VISIBLE);
        }

        holder.messageView.setText(item.text);

        holder.endText.setText(item.detail);

        // sentDate is parsed as UTC in the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z'. It is shown as
        // "Fecha: dd/MM/yy HH:mm" in the device's default time zone, because outputFormat sets no
        // zone. If parsing fails, the question's explanation is shown when there is a question.
        if (item.sentDate != null) {
            holder.dateView.setVisibility(View.VISIBLE);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date;
            try {
                date = format.parse(item.sentDate);
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yy HH:mm");
                holder.dateView.setText("Fecha: " + outputFormat.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
                if (item.question != null)
                    holder.dateView.setText(item.question.explanation);
            }
        } else {
            holder.dateView.setVisibility(View.GONE);
        }

        // A blocked item only opens its title and message dialog. Question, order and clickAction
        // handling apply only to unblocked rows.
        if (item.blockedInfo != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    new AlertDialog.Builder(NotificationAdapter.this.context)
                            .setTitle(item.blockedInfo.title).setMessage(item.blockedInfo.message)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick (DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });
        } else {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    // A question opens ArbolActivity with the row position as destino. It then
                    // returns, so clickAction never runs for a row with a question.
                    if (item.question != null) {
                        Intent in = new Intent(NotificationAdapter.this.context, ArbolActivity.class);
                        in.putExtra("pregunta", item.question);
                        in.putExtra("destino", position);
                        in.putExtra("isOutOfOrder", true);
                        NotificationAdapter.this.context.startActivity(in);
                        return;
                    } else {
                        // The pending order is marked with origin main and saved before
                        // AceptacionActivity starts. CLEAR_TASK together with NEW_TASK replaces
                        // the current task. clickAction is still checked afterwards.
                        if (item != null && item.pendingOrder != null) {
                            item.pendingOrder.origin = "main";
                            item.pendingOrder.save(NotificationAdapter.this.getContext().getApplicationContext());
                            Intent intent = new Intent(NotificationAdapter.this.getContext(), AceptacionActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // A mode of 1 is opened with push=false, and every other mode with
                            // push=true.
                            if (item.mode == 1) {
                                intent.putExtra("push", false);
                            } else {
                                intent.putExtra("push", true);
                            }

                            intent.putExtra("silent", true);

                            NotificationAdapter.this.getContext().startActivity(intent);
                        }
                    }

                    // Any clickAction value not listed below is ignored.
                    if (item.clickAction != null) {
                        switch (item.clickAction) {
                            case "support":
                                Log.i("PARTNERLY", "support");
                                Freshchat.showConversations(context, PartnerManager.getInstance(context).chatOptions);
                                break;
                            // Asks MainActivity for background, fine and coarse location plus the
                            // camera with request code 1. The cast throws unless the adapter's
                            // context is a MainActivity.
                            case "noLocation":
                                ((MainActivity) getContext()).requestLocationPermissions(new String[]{
                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA}, 1);
                                break;
                            // Needs a MainActivity context, as with noLocation.
                            case "profile":
                                Log.i("PARTNERLY", "profile");
                                ((MainActivity) context).openProfile();
                                break;
                            case "telefono":
                                Log.i("PARTNERLY", "tele");
                                // The dial and WhatsApp actions both take the phone number from
                                // clickMeta and do nothing without it. WhatsApp passes it as the
                                // phone parameter of its web send link.
                                if (item.clickMeta != null) {
                                    Intent in = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", item.clickMeta, null));
                                    context.startActivity(in);
                                }
                                break;
                            case "whatsapp":
                                Log.i("PARTNERLY", "wapp");
                                if (item.clickMeta != null) {
                                    String whatsappUrl = "https://api.whatsapp.com/send?phone=" + item.clickMeta;
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(whatsappUrl));
                                    context.startActivity(i);
                                }
                                break;
                            case "url":
                                // clickMeta is opened as-is with ACTION_VIEW, so any scheme it
                                // holds goes to whatever app handles that scheme.
                                if (item.clickMeta != null) {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(item.clickMeta)));
                                }
                                break;
                        }
                    }
                }
            });
        }

        return v;
    }

    /**
     * Stored in each inflated row's tag, so getView looks its views up only once per row.
     */
    private static class ViewHolder {
        protected TextView iconView;
        protected TextView titleView;
        protected TextView dateView;
        protected TextView messageView;
        protected TextView endText;
        protected TextView statusView;
        protected ImageView imageView;
        protected LinearLayout imageLayout;
        protected LinearLayout mainLayout;
    }
}
