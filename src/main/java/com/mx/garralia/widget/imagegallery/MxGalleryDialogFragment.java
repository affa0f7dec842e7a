/*
 * Shows a full-screen, swipeable image gallery in a dialog, with a page counter, a close button,
 * an optional download button and a one-time guide overlay. showGallery() packs the list and flags
 * into arguments. onCreate() reads them, picks the starting page and builds the page adapter, and
 * onCreateView() wires up the pager and controls. Each page posts EnableDownloadEvent on the bus
 * once its image is displayed. This fragment stays registered on the bus from onCreate() to
 * onDetach(), and shows the download button only for the current page, only when that page has
 * loaded and the guide cover is hidden. Downloads save the current image in the background, and
 * tearing down the view may trim the image cache.
 */
package com.mx.garralia.widget.imagegallery;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.core.BaseDialogFragment;
import com.mx.garralia.core.ForegroundActivityTracker;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.ClickUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MxGalleryDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    public static final String EXTRA_IMAGE_LIST = "extra_image_list";
    public static final String NEED_SHOW_DOWNLOAD = "need_show_download";
    public static final String GUIDE_SHOW_TAG = "guide_show_tag";

    /**
     * Suffix appended to the guide tag to form the preference key; for example, tag "news" reads
     * "news_gallery_guide_show", so each tag keeps its own shown flag.
     */
    public static final String PREF_GUIDE_SHOW = "_gallery_guide_show";

    private static final String LOG_TAG = "MxImageGalleryFragment";

    private ViewPagerFixed pager;
    private GalleryFragmentPageAdapter adapter;
    /**
     * Zero-based position of the page on screen. onPageSelected keeps it in sync, and the counter,
     * the download button and downloads all read it.
     */
    private int currentIndex  = 0;
    /**
     * Image count, fixed in onCreate; it stays 0 when the arguments hold no list.
     */
    private int totalCount = 0;
    private List<ImageGalleryInfo> imageList;

    private ImageView downloadButton;
    private TextView indexView;
    private View cover;
    private String guideShowTag = "";

    private boolean needShowDownload;

    /**
     * A null list throws. When no foreground FragmentActivity exists, the call shows nothing. The
     * guide tag is also used as the fragment manager tag.
     */
    public static void showGallery(ArrayList<ImageGalleryInfo> list, boolean needShowDownload, String guideShowTag) {
        if (list == null) {
            throw new IllegalStateException("MxImageGalleryFragment image url list is null");
        }
        Activity activity = ForegroundActivityTracker.getInstance().getActivity();
        if (activity != null && activity instanceof FragmentActivity) {
            MxGalleryDialogFragment dialogFragment = new MxGalleryDialogFragment();
            dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MxDialogFragmentTheme);
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList(EXTRA_IMAGE_LIST, list);
            bundle.putBoolean(NEED_SHOW_DOWNLOAD, needShowDownload);
            bundle.putString(GUIDE_SHOW_TAG, guideShowTag);
            dialogFragment.setArguments(bundle);
            dialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), guideShowTag);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            List<ImageGalleryInfo> imageInfos = args.getParcelableArrayList(EXTRA_IMAGE_LIST);
            if (imageInfos != null) {
                imageList = imageInfos;
                // The starting page comes from the first item flagged selected, or page 0 when
                // none is.
                currentIndex = findInitialPosition(imageInfos);
                totalCount = imageInfos.size();
            }

            if (adapter == null) {
                needShowDownload = args.getBoolean(NEED_SHOW_DOWNLOAD);
                adapter = new GalleryFragmentPageAdapter(getChildFragmentManager(), imageInfos);
            }

            guideShowTag = args.getString(GUIDE_SHOW_TAG);
        }
        // Registered here and unregistered in onDetach, so EnableDownloadEvent posts from pages
        // reach onEnableDownloadEvent while the fragment is attached.
        MxBusProvider.getInstance().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.image_gallery_layout, null);
        initViews(root);
        return root;
    }

    private void initViews(View root) {
        pager = (ViewPagerFixed) root.findViewById(R.id.view_pager);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Logger.logDebug(LOG_TAG, "onPageScrolled pos = " + position + " offset = " + positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // position is zero-based; the counter shows it plus one.
                currentIndex = position;
                if (indexView != null) {
                    indexView.setText(getIndexText());
                }

                // While the guide cover is visible the button is left alone; the guide button's
                // click applies the same rule once the cover goes. The button shows only if the
                // new page's image has already loaded. A page that finishes later turns the button
                // on through onEnableDownloadEvent.
                if (needShowDownload && imageList != null && downloadButton != null && cover.getVisibility() != View.VISIBLE) {
                    // The lookup uses the pager position, so the list order must match the page
                    // order.
                    ImageGalleryInfo info = imageList.get(position);
                    boolean visiable = info.loaded ? true : false;
                    downloadButton.setVisibility(visiable ? View.VISIBLE : View.GONE);
                }
                Logger.logDebug(LOG_TAG, "onPageSelected pos = " + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Logger.logDebug(LOG_TAG, "onPageScrollStateChanged " + state);
            }
        });
        // setCurrentItem follows setAdapter because the pager has no pages to move to before an
        // adapter is set.
        pager.setAdapter(adapter);
        // Keeps one page on each side alive, so neighbouring images load ahead of being swiped to.
        pager.setOffscreenPageLimit(1);
        pager.setCurrentItem(currentIndex);

        View tvComplete = root.findViewById(R.id.tv_completed);
        tvComplete.setOnClickListener(this);

        indexView = (TextView) root.findViewById(R.id.tv_index);
        indexView.setText(getIndexText());

        View downloadBar = root.findViewById(R.id.download_bar);

        if (needShowDownload) {
            downloadBar.setVisibility(View.VISIBLE);
        } else {
            downloadBar.setVisibility(View.GONE);
        }

        downloadButton = (ImageView) root.findViewById(R.id.img_download_btn);
        downloadButton.setOnClickListener(this);

        cover = root.findViewById(R.id.cover);
        View guideBtn = root.findViewById(R.id.guide_btn);

        // Until the guide is dismissed, the pager is locked so swipes cannot move behind the
        // overlay. The guide button listener is attached only in that case.
        if (isGuideShown(guideShowTag)) {
            cover.setVisibility(View.GONE);
            pager.setLockScroll(false);
        } else {
            cover.setVisibility(View.VISIBLE);
            pager.setLockScroll(true);
            guideBtn.setOnClickListener(this);
        }
    }


    /**
     * Returns the selected item's own index field, not its place in the list, so the two must
     * agree for the right page to open.
     */
    private int findInitialPosition(List<ImageGalleryInfo> infos) {
        if (infos != null) {
            for (ImageGalleryInfo info : infos) {
                if (info.selected) {
                    return info.index;
                }
            }
        }
        return 0;
    }

    /**
     * For example, currentIndex 2 with 5 images gives "3/5".
     */
    private String getIndexText() {
        return (currentIndex + 1) + "/" + totalCount;
    }

    private boolean isGuideShown(String tag) {
        return PreferenceUtils.getPreferences(getContext()).getBoolean(tag + PREF_GUIDE_SHOW, false);
    }

    private void setGuideShown(String tag) {
        PreferenceUtils.putBoolean(getContext(), tag + PREF_GUIDE_SHOW, true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each time the gallery's views are torn down the cache may be emptied; see
        // MAX_IMAGE_CACHE_COUNT for the threshold.
        ImageCache.clearCache();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MxBusProvider.getInstance().unregister(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.guide_btn:
                // The flag is persisted first, so later galleries with the same tag open unlocked
                // and without the cover.
                setGuideShown(guideShowTag);
                pager.setLockScroll(false);
                cover.setVisibility(View.GONE);
                // Applies the button visibility that onPageSelected and onEnableDownloadEvent
                // skipped while the cover was up.
                if (needShowDownload && imageList != null && downloadButton != null) {
                    ImageGalleryInfo info = imageList.get(currentIndex);
                    boolean visiable = info.loaded ? true : false;
                    downloadButton.setVisibility(visiable ? View.VISIBLE : View.GONE);
                }
                break;
            case R.id.tv_completed:
                dismiss();
                break;
            case R.id.img_download_btn:
                downloadCurrentImage();
                break;
            default:
                break;
        }
    }

    private void downloadCurrentImage() {
        // Taps that ClickUtils reports as too fast are ignored.
        if (!ClickUtils.isFastClick()) {
            if (imageList != null) {
                // The item is read on the UI thread; only the file copy and the media scan run on
                // the background executor.
                final ImageGalleryInfo info = imageList.get(currentIndex);
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        ImageCache.saveImage(info);
                    }
                });
            }
        }
    }

    @Subscribe
    public void onEnableDownloadEvent(EnableDownloadEvent event) {
        if (needShowDownload) {
            if (event != null && cover.getVisibility() != View.VISIBLE) {
                if (event.position == currentIndex && downloadButton != null) {
                    downloadButton.setVisibility(event.enabled ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

}
