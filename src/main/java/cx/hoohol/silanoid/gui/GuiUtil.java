/*
 * Shows cancelable list dialogs and, on a choice, calls a method named by a string on a target
 * object through Apply, passing the chosen index and the chosen value. The string-array variant
 * passes the label and uses Apply.background; the adapter variant passes adapter.getItem and uses
 * Apply.apply. StringSelectorAdapter supplies selector_text rows for string arrays.
 */
package cx.hoohol.silanoid.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import cx.hoohol.silanoid.R;
import cx.hoohol.util.Apply;

public class GuiUtil {
	public static void select(Context ctxt, String title, final String[] items, final Object obj, final String method) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(ctxt);
    	// A null title leaves the dialog without a title bar text.
    	if (title != null)
    		builder.setTitle(title);
    	builder.setCancelable(true);
    	builder.setItems(items, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item) {
    	    	Apply.background(obj, method, item, items[item]);
    	    }
    	});
    	builder.show();
	}

	public static void select(Context ctxt, String title, final ListAdapter adapter, final Object obj, final String method) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(ctxt);
    	if (title != null)
    		builder.setTitle(title);
    	builder.setCancelable(true);
    	builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item) {
    	    	// The value passed is whatever the adapter returns at the tapped index, not a
    	    	// label string.
    	    	Apply.apply(obj, method, item, adapter.getItem(item));
    	    }
    	});
    	builder.show();
	}

	public static class StringSelectorAdapter extends ArrayAdapter<String> {
		public StringSelectorAdapter(Context context, String[] objects) {
			super(context, R.layout.selector_text, objects);
		}
	}
}
