/*
 * Shows one news article at a time in a WebView that loads a local HTML template and gets the
 * article through a JavaScript object registered as "rssRead". An article from the launch intent,
 * or a related article clicked in the page, is fetched on a background executor. The result is
 * posted to mHandler, which on success records the article on the back stack in
 * DetailsDataWrapper, hands it to the JS object and reloads the template. Back navigation pops
 * that stack before it leaves the activity. Toolbar buttons, an image context menu and a bus
 * subscription for text selection pass the current article's url and title to the share, collect
 * and download helpers.
 */
package com.mx.garralia.homepage.newsinfo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.core.MxActivity;
import com.mx.garralia.downloads.DownloadConfirmFragment;
import com.mx.garralia.downloads.DownloadHelper;
import com.mx.garralia.downloads.DownloadInfo;
import com.mx.garralia.event.WebSelectEvent;
import com.mx.garralia.homepage.newsinfo.bean.DetailNewsItem;
import com.mx.garralia.homepage.newsinfo.bean.NewsDataHelper;
import com.mx.garralia.menu.MxMenuInflater;
import com.mx.garralia.widget.MxPopupMenu;
import com.mx.garralia.menu.core.MenuBuilder;
import com.mx.garralia.note.collect.CollectManager;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.web.js.JsFactory;
import com.mx.garralia.web.js.JsFileCode;
import com.mx.garralia.web.js.impl.JsSelectText;
import com.mx.garralia.widget.MxToolBar;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also receives related-news clicks from the JS object and item clicks from the image context
 * menu.
 */
public class NewsDetailActivity extends MxActivity implements JsObjRssReader.RelativeNewsClickListener, MenuBuilder.OnItemClickListener {

    private final String LOG_TAG = "NewsDetailActivity";

    private final static String NEWS_DETAIL_HTML_TEMPLATE_FILE =
            "file:///android_asset/rss_read.html";

    /**
     * Values for msg.what, telling mHandler whether a background fetch produced content.
     */
    private static final int FETCH_DETAILS_SUCCESS = 0;
    private static final int FETCH_DETAILS_FAIL = 1;

    private final static int FETCH_RELATIVE_COUNT = 5;

    /**
     * Values for msg.arg1 on a successful fetch. A retry of an article already on screen uses
     * NO_NEED_PUSH_TO_STACK so the stack does not get a second entry for it.
     */
    private static final int NEED_PUSH_TO_STACK = 2;
    private static final int NO_NEED_PUSH_TO_STACK = 3;
    private NewsWebView mWebView;
    private DetailNewsItem mCurrentNewsInfo;
    private JsObjRssReader mJsObjRssReader;
    private TextView mLoadingView;
    private Button mReloadButton;
    private String mCategoryType;
    /**
     * Holds the articles opened in this activity, with the launch article at the bottom;
     * mCurrentNewsInfo normally matches its top.
     */
    private DetailsDataWrapper mDetailsDataWrapper;
    private MxToolBar mToolBar;
    private ViewGroup mRootView = null;
    private MxPopupMenu mContextMenu = null;
    /**
     * True only between onResume and onPause. The bus registration lasts until onDestroy, so this
     * flag is what stops selection events from being collected while the screen is paused.
     */
    private boolean mResume = false;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so the
     * view changes below run on the UI thread even though the fetch posts from a worker.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case FETCH_DETAILS_SUCCESS:
                    DetailNewsItem item = (DetailNewsItem) msg.obj;
                    // Only fresh fetches push onto the stack; the reload button passes false.
                    boolean need = msg.arg1 == NEED_PUSH_TO_STACK;
                    if (need)
                        mDetailsDataWrapper.addDetailNewsItem(item);
                    // The current article changes only on success, so after a failure
                    // mCurrentNewsInfo still names the last article shown.
                    mCurrentNewsInfo = item;

                    mReloadButton.setVisibility(View.GONE);
                    mLoadingView.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                    mJsObjRssReader.setNews(item);
                    // Reloading the template fires onPageFinished, which runs javascript:addData()
                    // so the page can render the article just set on mJsObjRssReader.
                    mWebView.loadUrl(NEWS_DETAIL_HTML_TEMPLATE_FILE);
                    break;
                case FETCH_DETAILS_FAIL:
                    // Failure state: the web view is hidden and the hint and reload button are
                    // shown.
                    mWebView.setVisibility(View.GONE);
                    mLoadingView.setVisibility(View.VISIBLE);
                    mReloadButton.setVisibility(View.VISIBLE);
                    mLoadingView.setText(getResources().getString(R.string.news_fresh_fail));
                    break;
                default:

                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_details_layout);
        // initView runs first, so initWebView builds mJsObjRssReader while mCurrentNewsInfo is
        // still null; the article reaches it only when the fetch succeeds.
        initView();

        // Created after initView; the reload click handler checks it for null.
        mDetailsDataWrapper = new DetailsDataWrapper();
        Intent intent = getIntent();
        if (intent != null) {
            // The incoming time is a string of epoch milliseconds and is replaced in place with a
            // formatted string. A non-numeric value is kept as sent; "hh" gives a 12-hour
            // hour with no AM/PM marker.
            DetailNewsItem item = intent.getParcelableExtra("news_detail_data");
            mCurrentNewsInfo = item;
            if (item != null) {
                // 时间转换
                try {
                    long time = Long.parseLong(item.time);
                    Date dateTemp = new Date(time);
                    item.time = DateFormat.format("yyyy-MM-dd hh:mm:ss", dateTemp).toString();
                } catch (NumberFormatException e) {
                    // kept as sent
                }
                // The launch article's category is reused for every related-news request in this
                // activity, including requests for related articles.
                mCategoryType = mCurrentNewsInfo.category_type;
                // Passing true makes the launch article the bottom stack entry once its content
                // arrives.
                startFetchDetails(item, true);
            }
        }
        // Registration is what delivers onWebSelectEvent; it is undone in onDestroy.
        MxBusProvider.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MxBusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResume = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResume = false;
    }

    private void initView() {
        mRootView = (ViewGroup) findViewById(R.id.root_id);
        mToolBar = (MxToolBar) findViewById(R.id.toolbar);
        mToolBar.init();
        mToolBar.setBackgroundColor(getResources().getColor(R.color.white));
        mToolBar.getRightMenu().setVisibility(View.VISIBLE);
        mToolBar.getRightMenu().setImageResource(R.drawable.max_icon_next_share);
        mToolBar.getRightMenu().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                StatsReporter.report("news_details_share");
                // Shares the title and url of whichever article is current, so after back
                // navigation this is the popped-to article.
                BitmapUtils.shareUrl(getApplicationContext(), mCurrentNewsInfo.title, mCurrentNewsInfo.url, getResources().getString(R.string.app_name));
            }
        });

        mToolBar.getNavigationView().setImageResource(R.drawable.max_icon_back);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow acts like the back key: it steps back through the article
                // stack and finishes only when there is nothing left to pop.
                if (!handlerBackPressed()) {
                    finish();
                }
            }
        });

        mLoadingView = (TextView) findViewById(R.id.loading_hint);
        mReloadButton = (Button) findViewById(R.id.reload);
        // Retries the fetch for mCurrentNewsInfo without pushing it. After a failed related-news
        // fetch, that is the article last shown, not the one that failed.
        mReloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mDetailsDataWrapper != null) {
                    mWebView.loadUrl(NEWS_DETAIL_HTML_TEMPLATE_FILE);

                    mLoadingView.setVisibility(View.GONE);
                    mReloadButton.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                    mWebView.loadUrl(NEWS_DETAIL_HTML_TEMPLATE_FILE);
                    startFetchDetails(mCurrentNewsInfo, false);
                }
            }
        });

        initWebView();

        initMoleBox();
    }

    /**
     * Needs at least two entries. The pop drops the shown article and peek returns the previous
     * one, whose content was stored on the item by its earlier fetch, so the template reloads
     * without a network call. With zero or one entry it returns false and the caller closes the
     * screen.
     */
    private boolean handlerBackPressed() {
        if (mDetailsDataWrapper.canGoBack()) {
            mDetailsDataWrapper.popItem();
            mCurrentNewsInfo = mDetailsDataWrapper.getCurrentItem();
            mJsObjRssReader.setNews(mCurrentNewsInfo);

            mReloadButton.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
            mWebView.loadUrl(NEWS_DETAIL_HTML_TEMPLATE_FILE);
            return true;
        }
        return false;
    }

    /**
     * 分子盒
     */
    private void initMoleBox() {
        // The middle toolbar button starts a collect of type 2 carrying the current article's full
        // content, url and title.
        mToolBar.getMiddleMenu().setVisibility(View.VISIBLE);
        mToolBar.getMiddleMenu().setImageResource(R.drawable.web_title_moleku);
        mToolBar.getMiddleMenu().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putInt("key_collect_type", 2);
                data.putString("key_collect_content", mCurrentNewsInfo.content);
                data.putString("web_url", mCurrentNewsInfo.url);
                data.putString("web_title", mCurrentNewsInfo.title);
                CollectManager.startCollect(NewsDetailActivity.this, data);
            }
        });
    }

    /**
     * Returns at once; the network calls run on BackgroundExecutor and the outcome reaches
     * mHandler as a Message. On success the worker writes the content, image list and related news
     * onto the passed item itself, which is what lets back navigation redisplay it later. Any
     * exception is reported as FETCH_DETAILS_FAIL.
     */
    private void startFetchDetails(final DetailNewsItem item, final boolean needPushToStack) {
        if (item == null) {
            return;
        }
        final Message msg = Message.obtain();
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Related news is requested with the cloud device id when the account is
                    // online-anonymous, and with the user id otherwise.
                    String guestId = AccountManager.getInstance().isOnlineAnonymous() ? AppConfig
                            .getCloudDeviceId() : AccountManager.getInstance().getUserId();
                    NewsDataHelper.DetailWithImgInfo detailsInfo = NewsDataHelper.getInstance()
                            .postGetDetailContent(item);
                    String relativeNews = NewsDataHelper.getInstance().postFetchRelativeNews(
                            FETCH_RELATIVE_COUNT, guestId, item.itemId,
                            mCategoryType);

                    // Success depends only on the detail content. An empty result counts as
                    // failure even when the related-news call returned data.
                    if (!TextUtils.isEmpty(detailsInfo.content)) {

                        item.content = detailsInfo.content;
                        item.mImgUrlList = detailsInfo.mImgList;
                        item.relativeContent = relativeNews;
                        msg.obj = item;
                        msg.arg1 = needPushToStack ? NEED_PUSH_TO_STACK : NO_NEED_PUSH_TO_STACK;
                        msg.what = FETCH_DETAILS_SUCCESS;
                    } else {
                        msg.what = FETCH_DETAILS_FAIL;
                    }
                    mHandler.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = FETCH_DETAILS_FAIL;
                    mHandler.sendMessage(msg);
                }
            }

        });
    }

    @SuppressWarnings({"deprecation", "SetJavaScriptEnabled"})
    private void initWebView() {
        if (mWebView == null)
            mWebView = (NewsWebView) findViewById(R.id.news_web_view);
        // JavaScript lets the template call into rssRead, and file access lets it load from
        // android_asset.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.addJavascriptInterface(getNewsJsObj(), "rssRead");

        // Adds the select_text raw script to the page through JsFactory.
        JsSelectText selectText = new JsSelectText(getApplicationContext(), new JsFileCode(
                getApplicationContext(), R.raw.select_text));
        JsFactory.getInstance().injectJsObject(mWebView, selectText);

        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // false lets the local template load inside this WebView. Other pages open in the
                // browser, so that they do not reach the rssRead object.
                if (url.startsWith("file")) {
                    return false;
                }
                Intent intent = new Intent(NewsDetailActivity.this, MxBrowserActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // addData() is run only for file URLs, the same test that keeps the template
                // inside this WebView.
                if (url.startsWith("file")) {
                    view.loadUrl("javascript:addData()");
                }
            }
        });

        mWebView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // A long press opens the popup only when it hits an image; other hits show
                // nothing.
                if (mWebView.getHitTestResult().getType() == WebView.HitTestResult.IMAGE_TYPE) {
                    showContextMenu(menuInfo);
                }
            }
        });

        // The first load happens before any article is known. A successful fetch loads the
        // template again.
        mWebView.loadUrl(NEWS_DETAIL_HTML_TEMPLATE_FILE);
    }

    private JsObjRssReader getNewsJsObj() {
        // Kept in a field so that mHandler and back navigation can swap the article on the one
        // registered object.
        mJsObjRssReader = new JsObjRssReader();
        mJsObjRssReader.setNews(mCurrentNewsInfo);
        mJsObjRssReader.setRelativeNewsClickListener(this);
        return mJsObjRssReader;
    }

    @Subscribe
    public void onWebSelectEvent(WebSelectEvent event) {
        // Selected text is collected as type 3 with the current article's url and title.
        if (mResume) {
            Bundle data = new Bundle();
            data.putInt("key_collect_type", 3);
            data.putString("key_collect_content", event.getContent());
            data.putString("web_url", mCurrentNewsInfo.url);
            data.putString("web_title", mCurrentNewsInfo.title);
            CollectManager.addSelection(this, data);
        }
    }

    public void showContextMenu(final ContextMenu.ContextMenuInfo menuInfo) {
        // The popup is built once, anchored to the web view, and reused after clear().
        // onMxMenuItemClick reads the image URL from the WebView's current hit test result rather
        // than from menuInfo.
        if (mContextMenu == null) {
            mContextMenu = new MxPopupMenu(
                    mWebView, null,
                    (int) getResources().getDimension(R.dimen.context_menu_width),
                    ViewGroup.LayoutParams.WRAP_CONTENT) {
                @Override
                protected void onContextMenuItemClick(MenuBuilder item) {
                    mItemClickListener.onMxMenuItemClick(item, menuInfo);
                }
            };
        } else {
            mContextMenu.clear();
        }
        MxMenuInflater inflater = new MxMenuInflater(this);
        if (mWebView.getHitTestResult().getType() == WebView.HitTestResult.IMAGE_TYPE) {
            mContextMenu.setItemClickListener(this);
            inflater.inflate(R.xml.news_contextmenu_image, mContextMenu);
        }

        // Opens at the last touch position the web view recorded.
        mContextMenu.showMenu(Gravity.TOP | Gravity.LEFT, mWebView.getLastMotionX(), mWebView.getLastMotionY());
    }

    @Override
    public void onBackPressed() {
        if (!handlerBackPressed())
            super.onBackPressed();
    }

    @Override
    public void onMxMenuItemClick(MenuBuilder item, ContextMenu.ContextMenuInfo menuInfo) {
        // For an image hit, getExtra gives the image URL. A null or empty value makes both actions
        // do nothing.
        String extra = mWebView.getHitTestResult().getExtra();
        switch (item.getCommandId()) {
            case R.id.download_image_context_menu_id:
                if (!TextUtils.isEmpty(extra))
                    downloadImage(extra);
                break;
            case R.id.collect_image_context_menu_id:
                if (!TextUtils.isEmpty(extra))
                    collectImage(extra);
                break;
            default:
                break;
        }
    }

    private boolean collectImage(String imgUrl) {
        Logger.logDebug(LOG_TAG, "collectImage:" + imgUrl);
        Bundle data = new Bundle();
        // An image is collected as type 6, keyed by its URL, alongside the article's url and
        // title.
        data.putInt("key_collect_type", 6);
        data.putString("key_image_url", imgUrl);
        data.putString("web_url", mCurrentNewsInfo.url);
        data.putString("web_title", mCurrentNewsInfo.title);
        CollectManager.startCollect(this, data);
        return true;
    }

    private void downloadImage(String extra) {
        Logger.logInfo(LOG_TAG, "downloadWebImage extra=" + extra);
        getResId(extra);
        // The saved file name is the article title plus ".jpeg", whatever the image's real format.
        String fileName = mCurrentNewsInfo.title + ".jpeg";
        String fullPath = DownloadHelper.getInstance().buildFilePath(extra, null, null, fileName);
        DownloadInfo task = new DownloadInfo.DownloadInfoBuilder().setUrl(extra).setFilePath(fullPath)
                .build();
        // The download starts only after the user confirms in this fragment.
        DownloadConfirmFragment downloadConfirmFragment = new DownloadConfirmFragment();
        downloadConfirmFragment.setDownloadInfo(task);
        downloadConfirmFragment.show(getSupportFragmentManager(), "downlaod_confirm");
    }

    /**
     * Returns the word characters after the last "id=" in the URL, or "" when none appear. For
     * example, "img?id=ab_1&w=2&id=x9" gives "x9", and "img?id=ab_1&w=2" gives "ab_1", because \w
     * takes the underscore and stops at "&".
     */
    public String getResId(String url) {
        String regStr = "id=(\\w+)";
        Pattern pattern = Pattern.compile(regStr);
        Matcher matcher = pattern.matcher(url);
        String img = "";
        while (matcher.find()) {
            img = matcher.group(1);
        }
        return img;
    }

    @Override
    public void onNewsClick(DetailNewsItem selectedItem) {
        if (selectedItem != null) {
            // A related article is pushed onto the stack once fetched, so back returns to the
            // article it was opened from.
            startFetchDetails(selectedItem, true);
            StatsReporter.report("news_fetch_relative_news");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys page the article only when the setting is on. Returning true consumes the
        // key, so the volume does not change. pageUp and pageDown with false scroll by half the
        // view.
        boolean volumeKeyPage = BrowserSettings.getInstance().quickScrollByVolume;
        if (volumeKeyPage) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                NewsDetailActivity.this.mWebView.pageUp(false);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                NewsDetailActivity.this.mWebView.pageDown(false);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back stack of fetched articles. Its top is the article on screen, and the launch article
     * sits at the bottom once its fetch succeeds.
     */
    private class DetailsDataWrapper {

        private Stack<DetailNewsItem> mDetailNewsItemStack = new Stack<DetailNewsItem>();

        public boolean canGoBack() {
            // One entry means the launch article is showing, so back leaves the activity.
            if (mDetailNewsItemStack.size() > 1) {
                return true;
            } else {
                return false;
            }
        }

        public DetailNewsItem getCurrentItem() {
            // Stack.peek throws on an empty stack. It is only called after a pop from a stack of
            // two or more, so at least one entry remains.
            return mDetailNewsItemStack.peek();
        }

        public DetailNewsItem popItem() {
            return mDetailNewsItemStack.pop();
        }

        public void addDetailNewsItem(DetailNewsItem item) {
            mDetailNewsItemStack.add(item);
        }

    }
}
