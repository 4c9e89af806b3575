/*
 * Full-screen picker over a list of countries and index headers loaded from CountryCodeLoader,
 * with a letter index bar and a search box. The RecyclerView shows two row kinds, country rows and
 * header rows, chosen by City.isCountry(). The index bar labels come from the header entries in
 * indexedCities, and each bar position maps back to a row through cities.indexOf. Touching the bar
 * scrolls the list, while scrolling or binding a header row moves the bar's highlight. Tapping a
 * country row stores it in selectedItem and dismisses, and each show resets selectedItem to null.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrelix.social.xjfad.R;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.widgets.QuickIndexBar;

import app.account.CountryCodeLoader;
import app.net.model.City;
import app.ui.lifecycle.LifecyclePopupWindow;

import java.util.ArrayList;
import java.util.List;

public class CityPopup extends LifecyclePopupWindow implements QuickIndexBar.ItemStateChangeListener, View.OnClickListener, View.OnKeyListener {
    /**
     * Every row of the list, headers and countries alike, in display order; the adapter works on
     * this same list object.
     */
    public final List<City> cities;
    public final RecyclerView recyclerView;
    public final QuickIndexBar indexBar;
    /**
     * Header entries used as index-bar labels, in bar order; they must also appear in cities for
     * the indexOf lookups to find their rows.
     */
    public final List<City> indexedCities;
    public final EditText searchEdit;
    /**
     * Holds the sign of the most recent scroll delta, not a position: positive means the list last
     * moved toward later rows.
     */
    public int scrollPosition;
    /**
     * Country tapped during the current showing, or null if the popup closed without a choice.
     */
    public City selectedItem;

    public CityPopup(Context context) {
        super(context);

        setFocusable(true);
        setDimBackground(false);

        CountryCodeLoader loader = CountryCodeLoader.getInstance(context);
        indexedCities = loader.getIndexTitles();
        cities = loader.getCountries();

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setAnimationStyle(2131951859);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(2131558649, null, false);

        setContentView(contentView);

        contentView.findViewById(R.id.back).setOnClickListener(this);

        searchEdit = contentView.findViewById(2131362511);
        ImageView searchBtn = contentView.findViewById(R.id.btn_search);
        recyclerView = contentView.findViewById(R.id.recycler_view_city);
        indexBar = contentView.findViewById(R.id.quick_index_bar);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter receives the same list as cities, so indexes into cities and adapter
        // positions agree.
        recyclerView.setAdapter(new CityAdapter(inflater, cities));

        // Runs after the adapter is set because it attaches a scroll listener to the RecyclerView
        // and labels the bar from indexedCities.
        setupIndexBar();

        searchBtn.setOnClickListener(this);
        // The Enter key in the search box runs the same search as the search button.
        searchEdit.setOnKeyListener(this);
    }

    @Override
    public void onStateChanged(View clickedIndex, int index, int action) {
        // Only action 0 from the bar scrolls the list, and only for a bar index inside
        // indexedCities; e.g. index 3 with 26 headers scrolls to the row holding header 3.
        if (action == 0 && index >= 0 && index < indexedCities.size()) {
            City city = indexedCities.get(index);
            // Bar positions and list positions differ because country rows sit between headers, so
            // the header's own row is looked up.
            index = cities.indexOf(city);
            recyclerView.scrollToPosition(index);
        }
    }

    public City getSelectedItem() {
        return selectedItem;
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_search) {
            search();
        } else if (id == R.id.back) {
            dismiss();
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    public final void search() {
        String key = searchEdit.getText().toString();
        // An empty key does nothing; otherwise the lowercased key is matched as a substring
        // against each row's code, fullPy and name.
        if (!TextUtils.isEmpty(key)) {
            key = key.toLowerCase();
            int size = cities.size();
            for (int i = 0; i < size; i++) {
                City city = cities.get(i);
                // Rows whose code is -1 are skipped and can never match.
                if (city.code != -1) {
                    // Concatenating with "" yields a String even for a null field or a number, so
                    // the toLowerCase calls below cannot throw.
                    String code = "" + city.code;
                    String fullPy = "" + city.fullPy;
                    String name = "" + city.name;

                    code = code.toLowerCase();
                    fullPy = fullPy.toLowerCase();
                    name = name.toLowerCase();

                    if (fullPy.contains(key) || name.contains(key) || code.contains(key)) {
                        // Only the first matching row in list order is scrolled to; later matches
                        // are ignored.
                        recyclerView.smoothScrollToPosition(i);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only Enter is consumed; other keys return false so the EditText still handles typing.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            search();
            return true;
        }
        return false;
    }

    public final void setupIndexBar() {
        indexBar.setItemStateChangeListener(this);

        List<String> strings = new ArrayList<>();
        for (int i = 0; i < indexedCities.size(); i++) {
            // Label i on the bar is the name of indexedCities.get(i), which keeps bar indexes and
            // indexedCities indexes aligned.
            strings.add(indexedCities.get(i).name);
        }
        indexBar.setLabels(strings);
        indexBar.setCurrentSelectedIndex(0);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Remembers the scroll direction for picking the edge child once scrolling stops.
                scrollPosition = dx == 0 ? dy : dx;
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // The bar is updated only once scrolling settles, not on every scroll step.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    refreshCurrentLetter();
                }
            }
        });
    }

    public final void refreshCurrentLetter() {
        // After a scroll toward later rows (scrollPosition > 0) the last laid-out child is
        // checked, otherwise the first; e.g. a downward scroll ending with rows 40 to 52 on screen
        // inspects row 52.
        int innerIndex = scrollPosition > 0 ? recyclerView.getChildCount() - 1 : 0;
        View view = recyclerView.getChildAt(innerIndex);
        int position = recyclerView.getChildLayoutPosition(view);
        City city = cities.get(position);

        // Landing on a country row leaves the bar as it is; only a header row moves the highlight.
        if (city.isCountry()) {
            return;
        }

        int index = indexedCities.indexOf(city);
        if (index == -1) {
            return;
        }

        indexBar.setCurrentSelectedIndex(index, false);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        // Resetting on every show makes getSelectedItem report only this showing's choice.
        selectedItem = null;
        super.showAsDropDown(anchor, xoff, yoff, gravity);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        selectedItem = null;
        super.showAtLocation(parent, gravity, x, y);
    }

    /**
     * Holder for both row kinds; viewType, which is the layout resource the row was inflated from,
     * decides which views are looked up and how bind fills them.
     */
    public class CityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView headerView;
        public TextView letterView;
        public TextView codeView;

        public TextView nameView;
        public City city;
        public int viewType;

        public CityViewHolder(@NonNull View itemView, int type) {
            super(itemView);
            this.viewType = type;

            if (type == 2131558557) {
                nameView = itemView.findViewById(R.id.country);
                codeView = itemView.findViewById(R.id.code);
                letterView = itemView.findViewById(R.id.letter);
                // Only country rows are clickable, so header rows never set selectedItem.
                itemView.setOnClickListener(this);
            } else if (type == 2131558671) {
                // Header rows use the inflated root itself as the TextView.
                headerView = (TextView) itemView;
            }
        }

        /**
         * nextCity decides the letter view: it is visible only when the following row is also a
         * country.
         */
        public void bind(City city, City nextCity, int position) {
            this.city = city;

            if (viewType == 2131558557) {
                nameView.setText(city.name);
                // e.g. code 44 is shown as " +44".
                String code = " +" + city.code;
                codeView.setText(code);
                if (nextCity == null || !nextCity.isCountry()) {
                    letterView.setVisibility(View.GONE);
                } else {
                    letterView.setVisibility(View.VISIBLE);
                }
            } else if (viewType == 2131558671) {
                headerView.setText(city.name);
                // Binding a header row also moves the bar's highlight to that header, so the bar
                // follows rows as they are bound while scrolling.
                int index = indexedCities.indexOf(city);
                if (index >= 0 && index < indexedCities.size()) {
                    indexBar.setCurrentSelectedIndex(index, false);
                }
            }
        }


        @Override
        @SensorsDataInstrumented
        public void onClick(View v) {
            // Stores the city bound to this row before closing the popup.
            selectedItem = city;
            dismiss();
            SensorsDataAutoTrackHelper.trackViewOnClick(v);
        }
    }

    public class CityAdapter extends RecyclerView.Adapter<CityViewHolder> {
        public List<City> cities;
        public LayoutInflater inflater;

        public CityAdapter(LayoutInflater inflater, List<City> data) {
            this.cities = data;
            this.inflater = inflater;
        }

        @Override
        public int getItemViewType(int position) {
            // The layout resource id doubles as the view type, and onCreateViewHolder inflates it
            // directly.
            return cities.get(position).isCountry() ? 2131558557 : 2131558671;
        }

        @NonNull
        @Override
        public CityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(viewType, parent, false);
            return new CityViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull CityViewHolder holder, int position) {
            // nextCity is null for the last two rows: with 10 rows, positions 0 to 7 get their
            // successor while 8 and 9 get null, which hides their letter view.
            City nextCity = position < getItemCount() - 2 ? cities.get(position + 1) : null;
            holder.bind(cities.get(position), nextCity, position);
        }

        @Override
        public int getItemCount() {
            return cities.size();
        }
    }
}
