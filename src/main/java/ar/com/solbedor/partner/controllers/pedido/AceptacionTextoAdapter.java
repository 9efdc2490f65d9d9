/*
 * Shows a list of strings in a list view with one row per string, each row inflated from
 * row_aceptacion_texto and its row_lbl_text label set to that string.
 */
package ar.com.solbedor.partner.controllers.pedido;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ar.com.solbedor.partner.R;

import java.util.ArrayList;

public class AceptacionTextoAdapter extends ArrayAdapter {

    ArrayList<String> textos;

    public AceptacionTextoAdapter(Context context, ArrayList<String> textos) {
        super(context, R.layout.row_aceptacion_texto, textos);
        this.textos = textos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and the passed convertView is never reused; the cast
        // means the adapter only works with an Activity context.
        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
        convertView = inflater.inflate(R.layout.row_aceptacion_texto, null);
        TextView texto = (TextView) convertView.findViewById(R.id.row_lbl_text);

        texto.setText(textos.get(position));

        return convertView;
    }
}
