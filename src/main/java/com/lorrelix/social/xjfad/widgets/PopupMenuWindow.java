/*
 * Builds a focusable popup with a transparent background that holds a vertical RecyclerView list
 * of menu rows. A MenuBuilder collects MenuItems, a size and a colour Model, then build passes
 * itself to the window. The window inflates its content, hands the builder's item list and Model
 * to a MenuAdapter, and picks the list background from the Model. MenuViewHolder binds each row,
 * and a tap reports the item and its position to the OnItemClickListener before the click is
 * recorded with the analytics helper.
 */
package com.lorrelix.social.xjfad.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.lorrelix.social.xjfad.R;

import app.ui.lifecycle.LifecyclePopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * 带有Menu功能的PopWindow
 */
public class PopupMenuWindow extends LifecyclePopupWindow {

    public PopupMenuWindow(Activity activity, MenuBuilder menuBuilder, final OnItemClickListener listener) {
        super(activity);
        setFocusable(true);
        setDimBackground(false);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A minWidth or minHeight of 0, the field default, means wrap content; any other value is
        // used as the size.
        setWidth(MenuBuilder.getMinWidth(menuBuilder) == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : MenuBuilder.getMinWidth(menuBuilder));
        setHeight(MenuBuilder.getMinHeight(menuBuilder) == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : MenuBuilder.getMinHeight(menuBuilder));
        LayoutInflater inflater = LayoutInflater.from(activity);
        // popup menu layout
        View contentView = inflater.inflate(2131558647, null);
        setContentView(contentView);
        // list of menu items
        RecyclerView rvMenus = contentView.findViewById(2131362446);
        rvMenus.setLayoutManager(new LinearLayoutManager(activity));
        MenuAdapter menuAdapter = new MenuAdapter(inflater, menuBuilder, listener);
        rvMenus.setAdapter(menuAdapter);
        // A missing Model counts as NIGHT, the same rule bindItem uses for text colour.
        if (MenuBuilder.getModel(menuBuilder) == null
                || MenuBuilder.getModel(menuBuilder) == Model.NIGHT) {
            // dark menu background
            rvMenus.setBackgroundResource(2131231032);
        } else if (MenuBuilder.getModel(menuBuilder) == Model.LIGHT) {
            // light menu background
            rvMenus.setBackgroundResource(2131231031);
        }
    }

    public enum Model {
        LIGHT, NIGHT;

        public static Model[] all() {
            return new Model[]{LIGHT, NIGHT};
        }
    }

    /**
     * Collects the menu settings; minWidth and minHeight are set through their public fields
     * before build.
     */
    public static class MenuBuilder {
        public List<MenuItem> items;
        public Activity activity;
        public int minWidth;
        public int minHeight;
        public Model model;

        public MenuBuilder(Activity activity) {
            this.activity = activity;
            this.items = new ArrayList<>();
        }

        public MenuBuilder addItem(MenuItem item) {
            items.add(item);
            return this;
        }

        /**
         * Each call makes a new window that reads this builder at construction; its adapter keeps
         * a reference to the builder's item list, not a copy.
         */
        public PopupMenuWindow build(OnItemClickListener listener) {
            if (items == null) throw new IllegalArgumentException("menu items can't be empty");
            return new PopupMenuWindow(activity, this, listener);
        }

        public static int getMinWidth(MenuBuilder builder) {
            return builder.minWidth;
        }

        public static int getMinHeight(MenuBuilder builder) {
            return builder.minHeight;
        }

        public static Model getModel(MenuBuilder builder) {
            return builder.model;
        }

        public static List getItems(MenuBuilder builder) {
            return builder.items;
        }

        public MenuBuilder setModel(Model model) {
            this.model = model;
            return this;
        }
    }

    /**
     * Shows the builder's items in list order; getItemCount is the list size, so an empty list
     * gives an empty popup.
     */
    public static class MenuAdapter extends RecyclerView.Adapter<MenuViewHolder> {
        public List<MenuItem> items;
        public LayoutInflater inflater;
        public OnItemClickListener listener;
        public Model model;

        public MenuAdapter(LayoutInflater inflater, MenuBuilder builder, OnItemClickListener listener) {
            this.inflater = inflater;
            this.items = MenuBuilder.getItems(builder);
            this.model = MenuBuilder.getModel(builder);
            this.listener = listener;
        }

        @NonNull
        @Override
        public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // popup menu item layout
            View itemView = inflater.inflate(2131558553, parent, false);
            return new MenuViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MenuViewHolder holder, final int position) {
            final MenuItem item = items.get(position);
            // The lambda captures the item and position of this bind; a later rebind replaces the
            // listener.
            holder.itemView.setOnClickListener(v -> onItemClicked(item, position, v));
            MenuViewHolder.bind(holder, item, model);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * The listener is called directly, so build must be given a non-null listener or a tap
         * throws NullPointerException.
         */
        @SensorsDataInstrumented
        private void onItemClicked(MenuItem item, int position, View view) {
            listener.onItemClick(item, position);
            SensorsDataAutoTrackHelper.trackViewOnClick(view);
        }
    }

    /**
     * One menu row: iconRes 0 means no icon, the shorter constructors default textColor to opaque
     * white, and every constructor sets gravity to Gravity.RIGHT.
     */
    public static class MenuItem {
        public String title;
        public int iconRes;
        public int itemId;
        public int textColor;
        public int gravity;

        public MenuItem(int itemId, String title) {
            this(itemId, title, 0);
        }

        public MenuItem(int itemId, String title, int iconRes) {
            this(itemId, title, iconRes, 0xFFFFFFFF);
        }

        @SuppressLint("RtlHardcoded")
        public MenuItem(int itemId, String title, int iconRes, int textColor) {
            this.itemId = itemId;
            this.title = title;
            this.iconRes = iconRes;
            this.textColor = textColor;
            this.gravity = Gravity.RIGHT;
        }

        public static MenuItemBuilder builder(int itemId) {
            return new MenuItemBuilder(itemId);
        }

        /**
         * Fluent alternative to the constructors; only title and textColor have setters, so
         * iconRes stays 0 and the row has no icon.
         */
        public static class MenuItemBuilder {
            public int itemId;
            public String title;
            public int iconRes;
            public int  textColor;
            public int gravity;

            public MenuItemBuilder(int itemId) {
                this.itemId = itemId;
                textColor = 0xFFFFFFFF;
            }

            public MenuItem build() {
                MenuItem menuItem = new MenuItem(itemId, title, iconRes, textColor);
                // Overwrites the constructor's Gravity.RIGHT with this builder's gravity field,
                // which starts at 0, Gravity.NO_GRAVITY.
                menuItem.gravity = this.gravity;
                return menuItem;
            }

            public MenuItemBuilder setTextColor(int textColor) {
                this.textColor = textColor;
                return this;
            }

            public MenuItemBuilder setTitle(String title) {
                this.title = title;
                return this;
            }
        }
    }

    public static class MenuViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView title;

        public static void bind(MenuViewHolder viewHolder, MenuItem item, Model model) {
            viewHolder.bindItem(item, model);
        }

        public MenuViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
        }

        /**
         * Sets text, alignment, colour and icon visibility on every bind, so a recycled holder
         * keeps none of these from its previous item.
         */
        public final void bindItem(MenuItem item, Model model) {
            title.setText(item.title);
            title.setGravity(item.gravity);
            // Opaque white acts as no colour chosen: such rows get white under NIGHT or no Model
            // and black under LIGHT, so a white row on a LIGHT menu shows black, while any other
            // colour is used as given.
            if (item.textColor != 0xffffffff) {
                title.setTextColor(item.textColor);
            } else {
                if (model == null || model == Model.NIGHT) {
                    title.setTextColor(0xffffffff);
                } else {
                    title.setTextColor(0xff000000);
                }
            }
            if (item.iconRes != 0) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(item.iconRes);
            } else {
                icon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives the tapped item and the adapter position captured when its row was bound.
     */
    public interface OnItemClickListener {
        void onItemClick(MenuItem item, int position);
    }
}
