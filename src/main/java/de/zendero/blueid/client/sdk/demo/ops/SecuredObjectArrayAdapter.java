/*
 * Renders the list entries as views. Header entries use the header layout and show the secured
 * object's id; command entries use the row layout and show the command id. The same array goes to
 * the superclass and is kept here, and getView reads it by position.
 */
package de.zendero.blueid.client.sdk.demo.ops;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.zendero.blueid.client.sdk.demo.R;

public class SecuredObjectArrayAdapter extends ArrayAdapter<ListItem> {

  private ListItem[] listItems;
  private Context context;

  public SecuredObjectArrayAdapter(Context context, ListItem[] listItems) {
    super(context, 0, listItems);
    this.context = context;
    this.listItems = listItems;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater layoutInflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    ListItem listItem = listItems[position];
    if (listItem instanceof HeaderItem) {
      HeaderItem headerItem = (HeaderItem)listItem;
      View view = layoutInflater.inflate(R.layout.header, parent, false);
      TextView textView = (TextView) view.findViewById(R.id.sotitle);
      textView.setText(context.getString(R.string.labelSecuredObject, headerItem.getSecuredObject().getId().replace('0', '\u00d8')));
      // Clearing the listeners and long-click flag keeps header rows from reacting to presses.
      view.setOnClickListener(null);
      view.setOnLongClickListener(null);
      view.setLongClickable(false);
      return view;
    } else if (listItem instanceof CommandItem) {
      CommandItem commandItem = (CommandItem)listItem;
      View rowView = layoutInflater.inflate(R.layout.row, parent, false);
      TextView textView = (TextView) rowView.findViewById(R.id.text);
      textView.setText(context.getString(R.string.labelCommand, commandItem.getCommand().getId()));
      return rowView;
    }
    // Entries that are neither headers nor commands produce null.
    return null;
  }
}
