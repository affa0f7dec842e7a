/*
 * Binds a list of news models to a RecyclerView with three row kinds: a single-image row, a
 * multi-image row for items with three or more images, and one trailing footer. getItemViewType
 * picks the kind for each position, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills it. A bind with payloads only refreshes the relative time on single-image
 * rows of inland items. Both item holders open a detail screen on click through openNewsDetail
 * and, for non-inland items, queue a click report on a background executor. The adapter keeps the
 * caller's list object itself, so the owner's edits to that list are what later binds read.
 */
package com.mx.garralia.homepage.news.view;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.ImageLoader;
import com.mx.garralia.R;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.core.ForegroundActivityTracker;
import com.mx.garralia.homepage.news.datamodel.NewsItemModel;
import com.mx.garralia.homepage.news.db.NewsCommonUtils;
import com.mx.garralia.homepage.news.statistics.NewsStatistics;
import com.mx.garralia.homepage.news.inlandnews.DetailNewsItem;
import com.mx.garralia.intent.DisplayUtils;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.utils.DateUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.worker.TaskExecutor;

import java.util.List;

public class NewsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "NewsRecyclerViewAdapter";
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_MULTI_PHOTO_ITEM = 2; // 多图样式

    public static final int PULL_UP_LOAD_MORE = 0;

    private final LayoutInflater inflater;
    private Context context;

    /**
     * When true, binding the footer sets its hint to the no-more-news string; when false the bind
     * leaves the hint as the layout or an earlier bind set it.
     */
    private boolean noMoreNews = false;

    private List<NewsItemModel> newsList;
    
    private int sourceType = 0;

    /**
     * The inflater is built from this context, and openNewsDetail later starts activities through
     * the same context.
     */
    public NewsRecyclerViewAdapter(Context context, List<NewsItemModel> news) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        newsList = news;
    }

    public void setNoMoreNews(boolean value) {
        noMoreNews = value;
    }
    
    public void setSourceType(int fromWhere) {
        sourceType = fromWhere;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType only yields the three handled values, so the null start value is not
        // returned for types produced by this adapter.
        RecyclerView.ViewHolder holder = null;
        if (viewType == TYPE_ITEM) {
            holder = new ItemViewHolder(inflater.inflate(R.layout.news_item_layout, parent, false));
        } else if (viewType == TYPE_FOOTER) {
            View footerView = inflater.inflate(R.layout.news_item_footer, parent, false);
            holder = new FooterViewHolder(footerView);
        } else if (viewType == TYPE_MULTI_PHOTO_ITEM) {
            holder = new MultiPhotoViewHolder(inflater.inflate(R.layout.news_multi_photo_item_layout, parent, false));
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ItemViewHolder) {
            // Guards against an empty or null list and against the footer slot, whose position
            // equals the list size; such a bind leaves the holder untouched.
            if (newsList == null || newsList.size() <= 0 || position >= newsList.size()) {
                return;
            }

            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            NewsItemModel newsItemModel = newsList.get(position);
            ((ItemViewHolder) holder).titleView.setText(newsItemModel.title);
            ((ItemViewHolder) holder).sourceView.setText(newsItemModel.source);
            ((ItemViewHolder) holder).timeView.setText(formatNewsTime(newsItemModel));
            ((ItemViewHolder) holder).imageView.setImageDrawable(SkinLoader.getInstance().getDrawable(R.drawable.news_default_img_icon));
            // With hasImage set, the image shows only if imageList is non-null; without it, the
            // image shows only if imageKey is non-empty. Both paths load from imageUrl with
            // imageKey.
            if (newsItemModel.hasImage) {
                if (newsItemModel.imageList != null) {
                    itemViewHolder.showImage();
                    Logger.info(TAG, "imageUrl - newsFragment : " + newsItemModel.imageUrl);
                    ImageLoader.getInstance().loadImage(newsItemModel.imageUrl, newsItemModel.imageKey, ((ItemViewHolder) holder).imageView);
                } else {
                    itemViewHolder.hideImage();
                }
            } else {
                if (!TextUtils.isEmpty(newsItemModel.imageKey)) {
                    itemViewHolder.showImage();
                    ImageLoader.getInstance().loadImage(newsItemModel.imageUrl, newsItemModel.imageKey, ((ItemViewHolder) holder).imageView);
                } else {
                    itemViewHolder.hideImage();
                }
            }
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            if (noMoreNews) {
                footerViewHolder.hintText.setText(AppContext.getString(R.string.news_fresh_no_other_news));
            }
        } else if (holder instanceof MultiPhotoViewHolder) {
            MultiPhotoViewHolder multiPhotoViewHolder = (MultiPhotoViewHolder) holder;
            // getNewsItem bounds-checks the position and returns null rather than throwing, so a
            // stale position just skips filling.
            NewsItemModel newsItemModel = getNewsItem(position);
            if (newsItemModel != null) {
                multiPhotoViewHolder.titleView.setText(newsItemModel.title);
                multiPhotoViewHolder.sourceView.setText(newsItemModel.source);
                multiPhotoViewHolder.imagesView.setImageList(newsItemModel.getImages(), newsItemModel.isInland);
                multiPhotoViewHolder.timeView.setText(formatNewsTime(newsItemModel));
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full rebind, so it defers to the two-argument bind.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // Only inland items on single-image rows react to a NewsTimeInfo payload; any other
            // payload or holder type is ignored.
            NewsItemModel newsItemModel = newsList.get(position);
            if(newsItemModel.isInland) {
                for(Object payload : payloads) {
                    if(payload instanceof NewsFragment.NewsTimeInfo && holder instanceof ItemViewHolder) {
                        long createTime = newsItemModel.publishTime;
                        // Age in whole minutes with truncation: an item published 150000 ms ago
                        // gives 150000 / 60000 = 2.
                        long interval = (System.currentTimeMillis() - createTime) / (60 * 1000);
                        NewsFragment.NewsTimeInfo timeInfo = (NewsFragment.NewsTimeInfo) payload;
                        // The text is written into the payload object first, and the holder then
                        // reads it from there.
                        timeInfo.timeText = NewsCommonUtils.getTimeAgo(interval);
                        ((ItemViewHolder) holder).updateTime(timeInfo);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        if (newsList != null) {
            // One extra slot for the footer, so even a null or empty list yields a count of 1 and
            // the footer is always shown.
            return newsList.size() + 1;
        }
        return 1;
    }

    /**
     * Returns null for a negative position, the footer position, or a null or empty list.
     */
    public NewsItemModel getNewsItem(int pos) {
        if (newsList != null && newsList.size() > 0 && pos >= 0 && pos < newsList.size()) {
            return newsList.get(pos);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is the footer: with 5 news items the count is 6, positions 0 to 4 are
        // items and 5 is the footer.
        if (position < getItemCount() - 1) {
            NewsItemModel newsItemModel = getNewsItem(position);
            // Three or more images select the multi-photo layout; a null model, a null imageList
            // or fewer images fall back to the single-image layout.
            if(newsItemModel != null && newsItemModel.imageList != null && newsItemModel.imageList.size() >= 3) {
                return TYPE_MULTI_PHOTO_ITEM;
            } else {
                return TYPE_ITEM;
            }
        } else {
            return TYPE_FOOTER;
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        View titleContainer;
        TextView titleView;
        TextView sourceView;
        TextView timeView;
        FixedSizeRadioImageView imageView;

        /**
         * Stays 0 when the screen size could not be read; showImage then leaves the layout's own
         * sizes in place.
         */
        int imageWidth = 0;

        ItemViewHolder(View rootView) {
            super(rootView);

            titleContainer = rootView.findViewById(R.id.news_title_container);
            titleView = (TextView) titleContainer.findViewById(R.id.news_title);
            sourceView = (TextView) titleContainer.findViewById(R.id.news_src);
            timeView = (TextView) titleContainer.findViewById(R.id.news_update_time);
            imageView = (FixedSizeRadioImageView) rootView.findViewById(R.id.news_image);

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StatsReporter.onEvent("news_click_item");

                    // The position is read at click time, so a holder whose item is gone or out of
                    // range gets null and the click does nothing further.
                    NewsItemModel item = getNewsItem(getPosition());
                    if (item == null) {
                        return;
                    }
                    openNewsDetail(item);

                    // Only non-inland items are sent to the click statistics.
                    if (!item.isInland) {
                        // 统计
                        reportNewsClick(item.newsId, item.newsType);
                    }
                }
            });

            // Computed once per holder at creation; later binds reuse the value through showImage.
            computeImageWidth();
            if (imageWidth > 0) {
                // Initial sizing follows the visibility in the freshly inflated layout; each bind
                // then calls showImage or hideImage, which redo this sizing.
                if(imageView.getVisibility() != View.VISIBLE) {
                    titleContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    imageView.getLayoutParams().width = imageWidth;
                    // The title column is given the image's height so text and picture line up: a
                    // width of 300 with a ratio of 0.75 gives a height of 225.
                    titleContainer.getLayoutParams().height = (int) (imageWidth * imageView
                            .getSizeRadio());
                }
            }
        }

        public void updateTime(NewsFragment.NewsTimeInfo info) {
            if (timeView != null) {
                timeView.setText(info.timeText);
            }
        }

        public void hideImage() {
            imageView.setVisibility(View.GONE);
            // Restores natural height so the title block shrinks to its text when no picture is
            // shown.
            titleContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        public void showImage() {
            imageView.setVisibility(View.VISIBLE);
            if (imageWidth > 0) {
                imageView.getLayoutParams().width = imageWidth;
                titleContainer.getLayoutParams().height = (int) (imageWidth * imageView
                        .getSizeRadio());
            }
        }

        private void computeImageWidth() {
            if (imageWidth == 0) {
                // The short side is read through the current foreground activity.
                int screenWidth = DisplayUtils
                        .getScreenShortSide(ForegroundActivityTracker.getInstance().getActivity());
                if (screenWidth > 0) { // 0表示获取不到界面尺寸
                    // Three images fit across the short side after two margins are taken off: a
                    // 1080 short side with dimensions summing to 30 gives (1080 - 60) / 3 = 340.
                    // The cast applies to the summed dimensions before doubling.
                    imageWidth = (screenWidth - (int) (
                            AppContext.getAppContext().getResources().getDimension(R.dimen.common_s2)
                                    + AppContext.getAppContext().getResources().getDimension(R.dimen.common_one_space)) * 2) / 3;
                }
            }
        }
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView hintText;

        public FooterViewHolder(View itemView) {
            super(itemView);
            hintText = (TextView) itemView.findViewById(R.id.news_footer_hint);
        }
    }

    public class MultiPhotoViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        MultiImageView imagesView;
        TextView sourceView;
        TextView timeView;

        public MultiPhotoViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView)itemView.findViewById(R.id.news_title_tv);
            imagesView = (MultiImageView)itemView.findViewById(R.id.news_multi_image_miv);
            sourceView = (TextView)itemView.findViewById(R.id.news_src_tv);
            timeView = (TextView)itemView.findViewById(R.id.news_update_time_tv);

            // Same click handling as the single-image row: count the click, open the detail, and
            // report non-inland items.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatsReporter.onEvent("news_click_item");

                    NewsItemModel item = getNewsItem(getPosition());
                    if (item != null) {
                        openNewsDetail(item);

                        if (!item.isInland) {
                            // 统计
                            reportNewsClick(item.newsId, item.newsType);
                        }
                    }
                }
            });
        }
    }

    /**
     * Copies a subset of the model's fields into a DetailNewsItem, attaches it under the
     * "news_detail_data" extra, and starts the detail activity through the adapter's context.
     */
    public void openNewsDetail(NewsItemModel item) {
        Intent intent = new Intent(AppContext.getAppContext(), NewsDetailActivity.class);
        DetailNewsItem detailItem = new DetailNewsItem();
        detailItem.title = item.title;
        detailItem.url = item.url;
        detailItem.shareUrl = item.shareUrl;
        detailItem.summary = item.summary;
        detailItem.contentUrl = item.contentUrl;
        detailItem.source = item.source;
        detailItem.newsId = item.newsId;
        detailItem.author = item.author;
        detailItem.category = item.category;
        detailItem.isInland = item.isInland;
        intent.putExtra("news_detail_data", detailItem);
        context.startActivity(intent);
    }

    /**
     * Skips the report when either id is empty; otherwise the report runs on the shared task
     * executor instead of the click thread.
     */
    private void reportNewsClick(final String a, final String b) {
        if (TextUtils.isEmpty(a) || TextUtils.isEmpty(b)) {
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                NewsStatistics.reportClick(a, b);
            }
        });

    }

    /**
     * Inland items get a relative "time ago" text from the age in minutes, other items an absolute
     * formatted date; a null item gives an empty string.
     */
    private String formatNewsTime(NewsItemModel newsItem) {
        String timeText = "";

        if (newsItem != null) {
            long createTime = newsItem.publishTime;
            if(newsItem.isInland) {
                long interval = (System.currentTimeMillis() - createTime) / (60 * 1000);
                timeText = NewsCommonUtils.getTimeAgo(interval);
            } else {
                timeText = DateUtils.formatDate(createTime);
            }
        }
        return timeText;
    }
}
