/*
 * Builds editable profile rows from a list of ProfileItem, choosing per item a title, a subtitle,
 * a labelled text field or a checkbox based on its type. Edits are written straight back into the
 * same items list: text when the field loses focus or on the keyboard's Done action, and the
 * checked state on each toggle. The editable flag decides whether fields and checkboxes take
 * input. Each row reports the enabled state of the ListView as it was at the last getView call.
 */
package ar.com.solbedor.partner.controllers.profile;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ar.com.solbedor.partner.R;
import ar.com.solbedor.partner.model.ProfileItem;

import java.util.ArrayList;

public class ProfileListAdapter extends ArrayAdapter {
  Context context;
  ArrayList<ProfileItem> items;
  boolean editable;
  boolean listEnabled;

  public ProfileListAdapter(Context context, ArrayList<ProfileItem> items) {
    super(context, R.layout.row_profile_check, items);
    this.context = context;
    this.items = items;
  }

  /**
   * Only affects rows built after the call, so the list has to be redrawn for it to show.
   */
  public void setEditable(boolean state) {
    this.editable = state;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A new row is inflated on every call and convertView is ignored, so no state from another
    // item needs resetting.
    View rowView = inflater.inflate(R.layout.row_profile_check, parent, false);
    // The parent must be a ListView. Its enabled state is captured here and returned by isEnabled
    // for all positions.
    listEnabled = ((ListView) parent).isEnabled();
    rowView.setEnabled(this.editable);

    View leftSpace = rowView.findViewById(R.id.row_profile_left_space);

    if (items.get(position).leftSpace) leftSpace.setVisibility(View.VISIBLE);
    // Check title item
    if (items.get(position).type.equalsIgnoreCase("title")) {
      TextView profileTitle = (TextView) rowView.findViewById(R.id.row_profile_title);
      profileTitle.setVisibility(View.VISIBLE);
      profileTitle.setText(items.get(position).name);
      // Check item with editable field
    } else if (items.get(position).type.equalsIgnoreCase("edit")) {
      LinearLayout editTxtLayout = ((LinearLayout) rowView.findViewById(R.id.row_profile_editTxt_layout));
      editTxtLayout.setVisibility(View.VISIBLE);
      TextView fieldTitle = (TextView) rowView.findViewById(R.id.row_profile_edit_title);
      fieldTitle.setText(items.get(position).name);
      final EditText editText = (EditText) rowView.findViewById(R.id.row_profile_edit_field);
      editText.setEnabled(this.editable);
      editText.setText(items.get(position).sValue);

      editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          // Committing on focus loss saves edits even when the user leaves the field without
          // pressing Done.
          if (!hasFocus) items.get(position).sValue = editText.getText().toString();
        }
      });

      editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
          boolean handled = false;
          if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Clearing focus also fires the focus listener above, so the text is stored by both
            // paths. Returning true consumes the Done action.
            editText.clearFocus();
            InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            items.get(position).sValue = editText.getText().toString();
            handled = true;
          }
          return handled;
        }
      });

      // Check item with subtitle
    } else if (items.get(position).type.equalsIgnoreCase("subtitle")) {
      TextView profileSubtitle = (TextView) rowView.findViewById(R.id.row_profile_subtitle);
      profileSubtitle.setVisibility(View.VISIBLE);
      profileSubtitle.setText(items.get(position).name);
    } else {
      // Checkbox
      CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.profile_check);
      // When the adapter is not editable, the checkbox still shows its value but ignores taps.
      checkBox.setClickable(this.editable);
      checkBox.setVisibility(View.VISIBLE);
      checkBox.setText(items.get(position).name);
      checkBox.setChecked(items.get(position).value);
      // The listener is attached after setChecked, so setting the initial value does not write
      // back into the item.
      checkBox.setOnCheckedChangeListener(
          new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              items.get(position).value = isChecked;
            }
          });
    }

    return rowView;
  }

  @Override
  public boolean isEnabled(int position) {
    return this.listEnabled;
  }
}
