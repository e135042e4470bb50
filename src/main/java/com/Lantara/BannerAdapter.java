/*
 * Feeds the lock screen's ViewPager from a list of item maps. Callers add items with addItem and
 * then call reload. The pager builds each page in instantiateItem, and the page's banner image is
 * fetched through the shared image loader from RequestQueues.
 */
package com.Lantara;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The lock screen's pages: each shows its "banner" image and, when set, its "content" title.
 */
public class BannerAdapter extends PagerAdapter {
    private final Context context;
    private final ArrayList<HashMap<String, String>> items = new ArrayList<>();

    public BannerAdapter(Context context) {
        this.context = context;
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

    // Redraws every page.
    public void reload() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE for every page makes notifyDataSetChanged in reload drop and rebuild every
        // page instead of keeping the old views.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        HashMap<String, String> item = items.get(position);
        View page = LayoutInflater.from(context).inflate(R.layout.lock_page, container, false);

        NetworkImageView image = page.findViewById(R.id.lock_image);
        image.setImageUrl(item.get("banner"), RequestQueues.getInstance(context).getImageLoader());

        TextView title = page.findViewById(R.id.lock_title);
        String content = item.get("content");
        title.setText(content);
        // A missing or empty "content" hides the title, so the image stands alone.
        title.setVisibility(content == null || content.equals("") ? View.GONE : View.VISIBLE);

        container.addView(page);
        // The page view itself is the key object, which is why isViewFromObject compares by
        // identity and destroyItem casts it back to a View.
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
