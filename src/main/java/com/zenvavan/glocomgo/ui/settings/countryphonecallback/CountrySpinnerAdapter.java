/*
 * Backs a spinner of countries, one row per country with a flag and a name, and filters it by
 * name. The adapter keeps two lists: a private copy of every country, used as the filter's source,
 * and the displayed list, which starts as the caller's own list and is replaced by each filter
 * result. Row views are reused through a holder stored in the view tag.
 */
package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.telcoswitch.callswitchcommunicator6.R;

import java.util.ArrayList;
import java.util.List;

public class CountrySpinnerAdapter extends BaseAdapter implements Filterable {
    private List<Country> allItems;
    private List<Country> displayedItems;
    private LayoutInflater inflater;
    private Filter filter = new CountryFilter();

    /**
     * The copy keeps the full set available for filtering after displayedItems is swapped. Later
     * changes to the caller's list show in the display until the first filter runs, but never
     * reach the copy.
     */
    public CountrySpinnerAdapter(Context context, List<Country> countries) {
        this.displayedItems = countries;

        this.allItems = new ArrayList<>();
        this.allItems.addAll(countries);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {

        return this.displayedItems.size();
    }

    /**
     * Drop-down rows use the same layout and binding as the closed spinner.
     */
    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        return this.getView(position, view, parent);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public Object getItem(int position) {

        return this.displayedItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Inflates a view and tags it with a new holder only when no view is passed in. A recycled
     * view gets its holder back from the tag, and either way the holder is rebound to the
     * displayed item at this position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryViewHolder viewHolder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.countries_spinner_item, parent, false);

            viewHolder = new CountryViewHolder();
            viewHolder.flagView = convertView.findViewById(R.id.countries_spinner_item_country);
            viewHolder.nameView = convertView.findViewById(R.id.countries_spinner_item_name);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CountryViewHolder) convertView.getTag();
        }

        viewHolder.flagView.setImageResource(this.displayedItems.get(position).getFlagResId());
        viewHolder.nameView.setText(this.displayedItems.get(position).getName());

        return convertView;
    }

    private class CountryFilter extends Filter {
        /**
         * Keeps each country from the full copy whose lowercased name contains the lowercased
         * constraint, in original order. For example, "AN" becomes "an", which keeps "Canada" and
         * "France" but drops "Peru"; an empty constraint keeps all.
         */
        protected FilterResults performFiltering(CharSequence constraint) {
            String filterText = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();

            List<Country> allCountries = CountrySpinnerAdapter.this.allItems;
            List<Country> values = new ArrayList(allCountries.size());
            for (int i = 0; i < allCountries.size(); i++) {
                if (allCountries.get(i).getName().toLowerCase().contains(filterText))
                    values.add(allCountries.get(i));
            }
            result.values = values;
            result.count = values.size();

            return result;
        }

        /**
         * Filter delivers results on the UI thread; the filtered list replaces the displayed one
         * and the spinner redraws.
         */
        protected void publishResults(CharSequence constraint, FilterResults results) {
            displayedItems = (List<Country>) results.values;
            notifyDataSetChanged();
        }
    }

    static class CountryViewHolder {
        ImageView flagView;
        TextView nameView;
    }
}
