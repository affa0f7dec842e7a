/*
 * Shows the introduction as a full-screen dialog holding a ViewPager, whose adapter builds one
 * page per entry of TITLES and TEXTS. The start button of the last page dismisses the dialog.
 * onDismiss then writes the shown flag, which callers read through isGuideShown. The flag is kept
 * in its own preferences file, apart from the default preferences that GuideManager uses.
 */
package com.mx.garralia.guide;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.R;

/**
 * The introduction shown over the start screen on the first launch (and from the settings): a
 * few pages to swipe through, closed with the button of the last page or back. Once closed it is
 * marked as shown.
 */
public class GuidePageFragment extends DialogFragment {

    /**
     * isGuideShown and onDismiss must use this same file and key, or the flag written on dismiss
     * is never read.
     */
    private static final String PREFS_NAME = "guide";
    private static final String KEY_GUIDE_SHOWN = "guide_page_shown";

    /**
     * TITLES and TEXTS are read at the same position, and getCount uses TITLES.length, so both
     * arrays must keep the same length.
     */
    private static final int[] TITLES = {
            R.string.guide_page_title_1, R.string.guide_page_title_2, R.string.guide_page_title_3};
    private static final int[] TEXTS = {
            R.string.guide_page_text_1, R.string.guide_page_text_2, R.string.guide_page_text_3};

    public boolean isGuideShown(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_GUIDE_SHOWN, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before the dialog is built, so the dialog is full screen with no title.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.guide_page_layout, container, false);
        ViewPager pager = (ViewPager) root.findViewById(R.id.guide_pager);
        pager.setAdapter(new GuideAdapter());
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // getContext is null once the fragment is detached; in that case the flag is not written
        // and the guide counts as not shown.
        Context context = getContext();
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putBoolean(KEY_GUIDE_SHOWN, true).apply();
        }
    }

    private class GuideAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as its key, so key and view match by
            // identity.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View page = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.guide_page_item, container, false);
            ((TextView) page.findViewById(R.id.guide_title)).setText(TITLES[position]);
            ((TextView) page.findViewById(R.id.guide_text)).setText(TEXTS[position]);
            View start = page.findViewById(R.id.guide_start);
            // Only the last page shows the start button; with three titles that is position 2.
            start.setVisibility(position == TITLES.length - 1 ? View.VISIBLE : View.GONE);
            start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Allowing state loss keeps a tap that comes after the state was saved from
                    // throwing.
                    dismissAllowingStateLoss();
                }
            });
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
