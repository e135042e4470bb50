package com.Lantara;

import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

// SKELETON: to be completed (issue 7)
public class BannerAdapter extends PagerAdapter {
    private final ArrayList<HashMap<String, String>> items = new ArrayList<>();

    public BannerAdapter(Context context) {
    }

    public void addItem(HashMap<String, String> item) {
        items.add(item);
    }

    public HashMap<String, String> getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public void reload() {
        notifyDataSetChanged();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
