/*
 * Adapts a list of JSONObjects to a spinner. getView and getDropDownView both go through label,
 * which inflates a new TextView from the platform's spinner layout of that kind and shows the
 * item's "libelle". getItem returns the whole object, so the caller can read its other fields.
 */
package app.documents;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Spinner over theme JSONObjects: "libelle" is shown, "code" stays in the item for the caller.
 */
public class ThemeAdapter extends BaseAdapter {
    /**
     * Every element must be a JSONObject, or label throws ClassCastException. The caller's own
     * list is kept, so rows it adds later count in getCount.
     */
    public ArrayList items;
    LayoutInflater inflater;

    public ThemeAdapter(Context context, ArrayList items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused: each call inflates a fresh view.
        return label(android.R.layout.simple_spinner_item, position, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return label(android.R.layout.simple_spinner_dropdown_item, position, parent);
    }

    private View label(int layout, int position, ViewGroup parent) {
        TextView label = (TextView) inflater.inflate(layout, parent, false);
        // optString gives an empty string when "libelle" is missing, so such an item shows a blank
        // row instead of failing.
        label.setText(((JSONObject) items.get(position)).optString("libelle"));
        return label;
    }
}
