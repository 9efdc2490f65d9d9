/*
 * Shows a list of delivery destinations, one row each, and routes taps on a row's buttons to an
 * AddressActionListener by position. The class of the hosting activity decides which row layout is
 * inflated, how the pin image is drawn, and whether the sign, next, problem and texts controls are
 * wired up. With NavigationActivity, rows also show time and distance and an options block, but
 * only for active destinations. Rows are recycled through a ViewHolder, so every per-row setting
 * that varies is set on each call.
 */
package ar.com.solbedor.partner.controllers.pedido;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.api.PartnerManager;
import ar.com.solbedor.partner.model.Destination;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * The context passed in must be an Activity, since getView casts it to choose layouts and
 * behaviour.
 */
public class AddressListAdapter extends ArrayAdapter<Destination> {
  private Context context;
  private List<Destination> addresses;
  private AddressActionListener listener;
  private boolean showAccess = false;
  PartnerManager session;

  AddressListAdapter(Context context, int resource, ArrayList<Destination> addresses) {
    super(context, resource, addresses);
    this.addresses = addresses;
    this.context = context;
  }

  /**
   * This constructor is the only one that sets showAccess and session; the other leaves showAccess
   * false and session unset.
   */
  AddressListAdapter(
      Context context,
      int resource,
      ArrayList<Destination> addresses,
      boolean showAccess,
      PartnerManager session) {
    super(context, resource, addresses);
    this.addresses = addresses;
    this.context = context;
    this.showAccess = showAccess;
    this.session = session;
  }

  /**
   * Expected to be set before any row control is clicked, since clickListener calls it directly.
   */
  public void setListener(AddressActionListener listener) {
    this.listener = listener;
  }

  /**
   * A single listener shared by all rows; it tells controls apart by view id and reads the row
   * position from the view's tag, which getView sets.
   */
  private View.OnClickListener clickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          switch (v.getId()) {
            case R.id.lbl_firma:
              int index = (Integer) v.getTag();
              listener.onSignClick(index);
              break;
            case R.id.lbl_problema:
              index = (Integer) v.getTag();
              listener.onProblemClick(index);
              break;
            case R.id.pin:
              index = (Integer) v.getTag();
              listener.onPinClick(index);
              break;
            case R.id.lbl_next:
              index = (Integer) v.getTag();
              listener.onNextClick(index);
              break;
            case R.id.textos:
              index = (Integer) v.getTag();
              listener.onTextsClick(index);
              break;
          }
        }
      };

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      // Inflation happens only when there is no recycled view, so the ViewHolder lookups and the
      // font load below run once per new row.
      LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
      // The comparison is by exact class, so a subclass of PedidoActivity gets direccion_row_2.
      if (((Activity) context).getClass() == PedidoActivity.class) {
        view = inflater.inflate(R.layout.direccion_row, null);
      } else {
        view = inflater.inflate(R.layout.direccion_row_2, null);
      }

      final ViewHolder viewHolder = new ViewHolder();
      viewHolder.address = (TextView) view.findViewById(R.id.direccion);
      viewHolder.locality = (TextView) view.findViewById(R.id.localidad);
      viewHolder.info = (TextView) view.findViewById(R.id.info);
      viewHolder.pinImage = (ImageView) view.findViewById(R.id.pin);
      viewHolder.iconLabel = (TextView) view.findViewById(R.id.lbl_icon);
      viewHolder.nextButton = (LinearLayout) view.findViewById(R.id.lbl_next);
      viewHolder.signButton = (LinearLayout) view.findViewById(R.id.lbl_firma);
      viewHolder.problemButton = (LinearLayout) view.findViewById(R.id.lbl_problema);
      viewHolder.timeLabel = (TextView) view.findViewById(R.id.row_navi_time);
      viewHolder.distanceLabel = (TextView) view.findViewById(R.id.row_navi_distance);
      viewHolder.textsLayout = (LinearLayout) view.findViewById(R.id.textos);

      // The icon font is loaded from assets so the glyph strings built below render as icons in
      // iconLabel.
      Typeface font;
      font =
          Typeface.createFromAsset(
              new ContextWrapper(getContext().getApplicationContext()).getAssets(),
              "fontawesome-webfont.ttf");

      viewHolder.iconLabel.setTypeface(font);

      view.setTag(viewHolder);
    }
    final ViewHolder holder = (ViewHolder) view.getTag();
    Destination address = addresses.get(position);
    String date = "f2c3";
    // Each hex string is parsed as a code point and turned into a one-character string in the icon
    // font.
    int code = Integer.parseInt(date, 16);
    String iconDate = new String(Character.toChars(code));
    String text = "f044";
    int codeText = Integer.parseInt(text, 16);
    String iconText = new String(Character.toChars(codeText));

    String resultText = "";

    if (address.showTextIcon) {
      resultText += iconText;
    }

    if (address.showDateIcon) {
      // A newline separates the two glyphs only when the text glyph was already added.
      if (!resultText.equalsIgnoreCase("")) {
        resultText += "\n";
      }
      resultText += iconDate;
    }

    // The composed icons take the label; a destination with neither flag shows its status.
    holder.iconLabel.setText(resultText.equals("") ? address.state : resultText);

    // The state is compared trimmed and lower-cased, so " Pendiente " matches as pending; any
    // other value gets the signed colour.
    if (address.state.trim().toLowerCase().equals("pendiente")) {
      holder.iconLabel.setTextColor(getContext().getResources().getColor(R.color.pending));
    } else if (address.state.trim().toLowerCase().equals("cancelado")) {
      holder.iconLabel.setTextColor(getContext().getResources().getColor(R.color.cancel));
    } else {
      holder.iconLabel.setTextColor(getContext().getResources().getColor(R.color.signed));
    }

    // The tag holds the row position that clickListener reads on a pin tap.
    holder.pinImage.setTag(position);
    if (((Activity) context).getClass() == PedidoActivity.class) {
      holder.pinImage.setImageResource(address.pinResId);
    } else {

      // Inactive destinations get a grey pin scaled to 65 by 90 pixels; active ones get a remote
      // image fetched by Glide and keyed by the row position.
      if (!address.active) {
        // Pintar el icono en gris si la dirección no está activa
        holder.pinImage.setImageBitmap(
            Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(context.getResources(), R.mipmap.pin_gris), 65, 90,
                false));

      } else {
        String path = "https://assets.example/access/" + position + ".png";

        Glide.with(context)
            .load(path)
            .centerCrop()
            .into(holder.pinImage);
      }
    }

    // Everything in this block runs only for NavigationActivity, which is the only host whose
    // sign, next, problem and texts controls get tags and click handling.
    if (((Activity) context).getClass() == NavigationActivity.class) {
      holder.problemButton.setTag(position);
      holder.signButton.setTag(position);
      holder.nextButton.setTag(position);
      holder.address.setTag(position);
      holder.textsLayout.setTag(position);
      holder.signButton.setOnClickListener(clickListener);
      holder.nextButton.setOnClickListener(clickListener);
      holder.problemButton.setOnClickListener(clickListener);

      if (((Activity) context).getClass() == NavigationActivity.class) {
        holder.textsLayout.setOnClickListener(clickListener);
        holder.nextButton.setVisibility(View.VISIBLE);
        holder.signButton.setVisibility(View.VISIBLE);
        holder.problemButton.setVisibility(View.VISIBLE);
        view.findViewById(R.id.row_separator2).setVisibility(View.VISIBLE);
      }

      if (address.active) {
        holder.problemButton.setVisibility(View.VISIBLE);
        view.findViewById(R.id.row_separator).setVisibility(View.VISIBLE);

      }

      // time and distance must be non-null. They are shown only for active destinations, and
      // hidden otherwise, since a recycled row may still show the previous row's.
      if (!addresses.get(position).time.equals("") && address.active) {
        holder.timeLabel.setVisibility(View.VISIBLE);
        holder.timeLabel.setText(addresses.get(position).time);
      } else {
        holder.timeLabel.setVisibility(View.GONE);
      }
      if (!addresses.get(position).distance.equals("") && address.active) {
        holder.distanceLabel.setVisibility(View.VISIBLE);
        holder.distanceLabel.setText(addresses.get(position).distance);
      } else {
        holder.distanceLabel.setVisibility(View.GONE);
      }

      // showAccess is checked first, so session is read only when the five-argument constructor
      // was given true. The pin is then reloaded using the destination's index in the route, which
      // may differ from its list position.
      if (showAccess && session.routeData.destinations.contains(addresses.get(position))) {
        int routeIndex = session.routeData.destinations.indexOf(addresses.get(position));
        String path = "https://assets.example/access/" + routeIndex + ".png";

        Glide.with(context)
            .load(path)
            .centerCrop()
            .into(holder.pinImage);
      }

      // The options block is hidden for inactive rows, so a recycled row cannot keep a previous
      // row's visible options.
      if (address.active && ((Activity) context).getClass() == NavigationActivity.class) {
        view.findViewById(R.id.row_direccion_options).setVisibility(View.VISIBLE);
      } else {
        view.findViewById(R.id.row_direccion_options).setVisibility(View.GONE);
      }
    }
    // The pin gets a click handler for every host, not only NavigationActivity.
    holder.pinImage.setOnClickListener(clickListener);
    // For example, name "Main" and door "12" show as "Main -- 12".
    holder.address.setText(address.name + " -- " + address.door);
    if (address.locality != null) {
      holder.locality.setText(address.locality);
    } else {
      // A recycled row is cleared here so it does not keep the previous destination's locality.
      holder.locality.setText("");
    }

    holder.info.setText(address.contact);

    // Inactive rows are dimmed to 30% opacity, and active rows are reset to full opacity because
    // of recycling. The label colour set here replaces the state-based colour chosen above.
    if (!address.active) {
      holder.pinImage.setAlpha(0.3f);
      holder.address.setAlpha(0.3f);
      holder.locality.setAlpha(0.3f);
      holder.info.setAlpha(0.3f);
      holder.iconLabel.setTextColor(getContext().getResources().getColor(R.color.signed));
    } else {
      holder.pinImage.setAlpha(1f);
      holder.address.setAlpha(1f);
      holder.locality.setAlpha(1f);
      holder.info.setAlpha(1f);
      holder.iconLabel.setTextColor(getContext().getResources().getColor(R.color.pending));
    }

    return view;
  }

  /**
   * Caches the row's child views so findViewById runs only when a row is first inflated.
   */
  private static class ViewHolder {
    protected TextView address;
    protected TextView locality;
    protected TextView info;
    protected ImageView pinImage;
    protected LinearLayout nextButton;
    protected LinearLayout signButton;
    protected LinearLayout problemButton;
    protected TextView iconLabel;
    protected TextView distanceLabel;
    protected TextView timeLabel;
    protected LinearLayout textsLayout;
  }

  public interface AddressActionListener {
    void onSignClick(int position);

    void onNextClick(int position);

    void onProblemClick(int position);

    void onPinClick(int position);

    void onTextsClick(int position);
  }
}
