/*
 * One pager page that displays a single gallery image and implements the PageView callbacks that
 * GalleryPresenter drives. The image info comes from fragment arguments, a presenter is created in
 * onCreate(), and views are looked up in onCreateView(). Each onResume() after the activity is
 * created asks the presenter to load again. A tap on the loading icon retries when it is not
 * spinning, and postEvent() sends the page's index on the bus so the hosting dialog can toggle its
 * download button.
 */
package com.mx.garralia.widget.imagegallery;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.homepage.news.view.RotateImageView;
import com.mx.brisarex.bus.MxBusProvider;

public class SingleGalleryPage extends Fragment implements PageView {
    private static final String IMAGE_INFO_KEY = "image_info_key";

    private ImageGalleryInfo info;

    private GalleryPresenter presenter;

    /**
     * Gate for loading. It is set in onActivityCreated, which follows onCreateView, so the
     * container exists before the presenter adds images to it.
     */
    private boolean activityCreated = false;
    /**
     * Records that a load has started; onResume passes force, so it does not block reloads there.
     */
    private boolean loaded = false;

    /**
     * The rotating icon serves both as the loading indicator and as the retry button.
     */
    private RotateImageView imageView;
    private TextView failureText;
    private ViewGroup container;

    public static SingleGalleryPage newInstance(ImageGalleryInfo info) {
        Bundle args = new Bundle();
        args.putParcelable(IMAGE_INFO_KEY, info);

        SingleGalleryPage fragment = new SingleGalleryPage();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activityCreated = true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        info = getArguments().getParcelable(IMAGE_INFO_KEY);
        presenter = new GalleryPresenter(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.image_detail_page_layout, null);
        initViews(root);
        return root;
    }

    private void initViews(View root) {
        container = (ViewGroup) root.findViewById(R.id.image_container);
        failureText = (TextView) root.findViewById(R.id.news_image_detail_loading_failure_tv);
        imageView = (RotateImageView) root.findViewById(R.id.news_image_detail_loading_iv);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignoring taps while it spins avoids starting a second load over one already in
                // progress.
                if (!imageView.isRotating()) {
                    loadImage();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // force is true, so every resume after onActivityCreated starts a new load through the
        // presenter.
        loadImageIfNeeded(true);
    }


    private boolean loadImageIfNeeded(boolean force) {
        if (activityCreated && (!loaded || force)) {
            loadImage();
            loaded = true;
        }
        return false;
    }

    private void loadImage() {
        if (presenter != null) {
            presenter.load(info);
        }
    }

    @Override
    public void showLoading() {
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setRotating(true);
        }
    }

    @Override
    public void showFailure() {
        if (failureText != null) {
            failureText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideFailure() {
        if (failureText != null) {
            // INVISIBLE keeps the text's layout space, so hiding it does not shift other views.
            failureText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void hideImage() {
        if (imageView != null) {
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void hideLoading() {
        if (imageView != null) {
            imageView.setRotating(false);
        }
    }

    @Override
    public void postEvent(boolean enabled) {
        if (info != null) {
            // Sends info.index rather than the pager position; the dialog compares it with its
            // current page.
            MxBusProvider.getInstance().post(new EnableDownloadEvent(enabled, info.index));
        }
    }

    @Override
    public ViewGroup getContainer() {
        return container;
    }
}
