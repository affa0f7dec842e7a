/*
 * Base fragment for the browser's web pages: it wires the overflow menu, special URL schemes,
 * address normalization, the tab limit and thumbnail scaling onto the client view manager from
 * MxFragment. It registers on the event bus in onCreate and unregisters in onDestroy, so bus
 * callbacks such as onWebSelectEvent arrive only between those two calls. Menu picks arrive as ids
 * in onMenuItemSelected. Most of them flip shared singleton state (skin, no-picture mode, ghost
 * state, wakelock), persist it, and mirror it back onto the menu. Subclasses supply the tab limit
 * and receive scaled thumbnails. Typed text passes through normalizeUrl, and handleSpecialUrl
 * reports which URLs it has consumed.
 */
package com.mx.garralia.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.mx.garralia.DownloadActivity;
import com.mx.garralia.R;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.usercenter.UserInfoActivity;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.analytics.GeoPermissionDialogs;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.core.MxFragment;
import com.mx.garralia.event.SkinEvent;
import com.mx.garralia.event.TracelessEvent;
import com.mx.garralia.event.WebSelectEvent;
import com.mx.garralia.fakemail.FakeMailActivity;
import com.mx.garralia.history.HistoryManager;
import com.mx.garralia.homepage.hometop.MxQRCodeScanActivity;
import com.mx.garralia.intent.IntentUtils;
import com.mx.garralia.menu.core.MenuBuilder;
import com.mx.garralia.note.NoteManager;
import com.mx.garralia.note.collect.CollectManager;
import com.mx.garralia.note.note.NoteActivity;
import com.mx.garralia.pwdmaster.PwdMasterUtils;
import com.mx.garralia.settings.BrowserSettings;
import com.mx.garralia.settings.NoPicManager;
import com.mx.garralia.settings.SettingPage;
import com.mx.garralia.settings.search.SearchEngineManager;
import com.mx.garralia.skinlib.listener.ILoaderListener;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.skinlib.utils.SkinUtils;
import com.mx.garralia.web.state.GhostModeState;
import com.mx.garralia.web.core.MxBrowserClientView;
import com.mx.garralia.web.core.ClientViewCache;
import com.mx.garralia.web.core.ClientViewManager;
import com.mx.garralia.website.WebsiteRecorder;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.DebugTool;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.BitmapUtils;
import com.mx.brisarex.utils.ImageUtils;
import com.mx.brisarex.utils.CryptoUtils;
import com.mx.brisarex.utils.FileUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;
import com.mx.brisarex.utils.StringUtils;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.EmptyStackException;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public abstract class AbstractWebViewManagerFragment extends MxFragment<MxBrowserClientView> {
    private final String LOG_TAG = "WebViewFragment";

    /**
     * Bounded URL stack holding at most 20 entries, where push evicts from the bottom and pop
     * returns null instead of throwing. For example, with 20 entries, pushing a 21st removes index
     * 0 first, so the size stays at 20 and the oldest URL is gone.
     */
    protected Stack<String> urlHistory = new Stack<String>() {
        static final int MAX_SIZE = 20;

        @Override
        public String pop() {
            return popSafe();
        }

        @Override
        public String push(String object) {
            return pushLimited(object);
        }

        // A while loop is used rather than a single remove so that a stack grown past the limit
        // through inherited Vector methods such as add is trimmed back too. It locks the stack
        // itself, the same monitor that Vector's own synchronized methods use.
        public synchronized String pushLimited(String url) {
            while (size() >= MAX_SIZE) {
                remove(0);
            }
            // This calls super.push because push is overridden to call this method, and calling it
            // here would recurse without end.
            return super.push(url);
        }

        // super.pop throws EmptyStackException on an empty stack, and that is mapped to null here.
        // Callers of pop must therefore check for null rather than catch.
        public synchronized String popSafe() {
            String topUrl = null;
            try {
                topUrl = super.pop();
            } catch (EmptyStackException e) {
                topUrl = null;
            }
            return topUrl;
        }
    };

    /**
     * True only when the fragment was created without saved state. It is cleared on the first
     * resume, so the last session's pages reopen once per fresh creation and never after a
     * state-restoring recreation.
     */
    private boolean restorePending;

    public enum Position {
        FIRST, LEFT, CURRENT, RIGHT, LAST
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.logInfo(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        MxBusProvider.getInstance().register(this);
        restorePending = savedInstanceState == null;
    }

    /**
     * Last session's pages are reopened once, on the first resume, when the views exist and the
     * activity is the foreground one.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (restorePending) {
            restorePending = false;
            WebsiteRecorder.getInstance().restoreWebsites();
        }
    }

    @Override
    public void onDestroy() {
        // Teardown order: the title panel state goes first, then the views are destroyed, then the
        // bus registration is dropped so that no event reaches a destroyed fragment. The shared
        // view cache is cleared before the superclass finishes.
        if (titlePanel instanceof WebTitlePanel) {
            ((WebTitlePanel) titlePanel).clearState();
        }
        getClientViewManager().destroy();
        MxBusProvider.getInstance().unregister(this);
        ClientViewCache.getInstance().clear();
        super.onDestroy();
    }

    @Override
    protected ClientViewManager<MxBrowserClientView> createClientViewManager() {
        // The manager receives the host activity, the fragment's view config and this fragment.
        // getActivity() must be non-null, so this is only valid while the fragment is attached.
        return new ClientViewManager<>(getActivity(), clientViewConfig, this);
    }

    /**
     * The ids mix string, drawable and view resource ids with small literal numbers (0, 1, 2, 9,
     * 107, 200). Any id not listed falls to the current view's handleCommand. menuBuilder may be
     * null, and every branch checks it before mirroring new state onto the menu.
     */
    protected void onMenuItemSelected(int menuItemId, MenuBuilder menuBuilder) {
        switch (menuItemId) {
            // Two ids map to sharing: the string resource id and the literal 200.
            case R.string.menu_share:
            case 200:
                //分享
                shareCurrentPage();
                StatsReporter.report("web_menu_share");
                break;
            case R.drawable.notify_icon:    //站点信息
                // The info dialog receives url and title arguments only when the current URL is
                // non-empty. Otherwise it is shown with no arguments at all.
                final WebViewInfoFragment infoFragment = new WebViewInfoFragment();
                infoFragment.setStyle(2, R.style.MxFullScreenStyle);
                String url = getClientViewManager().getCurrentView().getUrl();
                String title = getClientViewManager().getCurrentView().getTitle();
                if (!TextUtils.isEmpty(url)) {
                    Bundle b = new Bundle();
                    b.putString("url", url);
                    b.putString("title", title);
                    infoFragment.setArguments(b);
                }
                infoFragment.show(getActivity().getSupportFragmentManager(), "info");
                break;
            case R.string.menu_moon:                                //夜间模式
                String skinId;
                // Night toggle. Leaving night mode goes back to the skin saved as previous, and a
                // saved "nightskin.skin" is mapped to "skin_default". For example, if the current
                // skin is "blue.skin" when night is turned on, it is saved as previous. Turning
                // night off later finds "blue.skin", which is not the default, so it is reloaded
                // through the loader below.
                if (BrowserSettings.getInstance().isNightSkin()) {
                    GeoPermissionDialogs.getInstance().showSkinTransition(getActivity(), contentContainer, false);
                    skinId = SkinUtils.getPreviousSkinName(getContext());
                    if ("nightskin.skin".equals(skinId)) {
                        skinId = "skin_default";
                    }
                    if (skinId.equals("skin_default")) {
                        final String s1 = skinId;
                        // The default skin needs no file load. It is restored, and its SkinEvent
                        // is posted, 600 ms after the transition overlay above is shown.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                SkinLoader.getInstance().restoreDefaultSkin();
                                MxBusProvider.getInstance().post(new SkinEvent(s1));
                            }
                        }, 600);
                    }
                } else {
                    // Entering night mode records the current skin first, so the next toggle can
                    // return to it.
                    skinId = SkinUtils.getCurrentSkinName(getContext());
                    SkinUtils.setPreviousSkinName(getContext(), skinId);
                    skinId = "nightskin.skin";
                }
                // Any non-default skin goes through the asynchronous loader. onStart shows the
                // transition. onSuccess posts the SkinEvent and notifies skin views 600 ms later.
                // onFailed does nothing, so the previous skin stays applied.
                if (!skinId.equals("skin_default")) {
                    final String s = skinId;
                    SkinLoader.getInstance().loadSkin(skinId, new ILoaderListener() {
                        @Override
                        public void onStart() {
                            GeoPermissionDialogs.getInstance().showSkinTransition(getActivity(), contentContainer, true);
                        }

                        @Override
                        public void onSuccess() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MxBusProvider.getInstance().post(new SkinEvent(s));
                                    SkinLoader.getInstance().notifySkinUpdate();
                                }
                            }, 600);
                        }

                        @Override
                        public void onFailed() {

                        }
                    });
                }

                if (menuBuilder != null) {
                    menuBuilder.setSelectState(BrowserSettings.getInstance().isNightSkin());
                }
                break;
            case R.string.menu_more:                                //设置
            case R.string.account_setting:
                getActivity().startActivity(new Intent(getActivity(), SettingPage.class));
                StatsReporter.report("user_center_settings");
                break;
            // Id 107 is routed to onExtraMenuAction, which is empty here, so the item does nothing
            // unless a subclass overrides it.
            case 107:
                onExtraMenuAction();
                break;
            case 0:                                                  //收藏
                NoteManager.openNotes(getActivity(), true);
                StatsReporter.report("user_center_molebox");
                break;
            case 1:
                Intent noteIntent = new Intent(getActivity(), NoteActivity.class);
                noteIntent.putExtra(NoteActivity.EXTRA_PAGE, NoteActivity.PAGE_HOME);
                getActivity().startActivity(noteIntent);
                StatsReporter.report("home_molebox_button");
                break;
            // Id 2 collects the current page, passing its URL and title under "web_url" and
            // "web_title".
            case 2:
                Bundle webParams = new Bundle();
                MxBrowserClientView currentView = getClientViewManager().getCurrentView();
                webParams.putString("web_url", currentView.getUrl());
                webParams.putString("web_title", currentView.getTitle());
                CollectManager.startCollect(getActivity(), webParams);
                StatsReporter.report("web_add_molebox");
                break;
            case R.string.menu_np:                                //无图
                // Enabling no-picture mode goes through a dialog, and the toast, settings refresh
                // and menu state happen only in onSelected, after the user chooses. Disabling
                // takes effect immediately.
                if (!NoPicManager.getInstance().isEnabled()) {
                    NoPicManager.getInstance().showModeDialog(getActivity(), new NoPicManager.NoPicCallback() {
                        @Override
                        public void onSelected(int select) {
                            String log = getString(R.string.common_changed, getString(R.string.menu_np));
                            Toast.makeText(getContext(), log, Toast.LENGTH_SHORT).show();
                            GhostModeState.getInstance().refreshSettings();
                            if (menuBuilder != null) {
                                menuBuilder.setSelectState(NoPicManager.getInstance().isEnabled());
                            }
                        }
                    });
                } else {
                    String log = getString(R.string.common_canceled, getString(R.string.menu_np));
                    NoPicManager.getInstance().disable();
                    Toast.makeText(getContext(), log, Toast.LENGTH_SHORT).show();
                    GhostModeState.getInstance().refreshSettings();

                    // Before KitKat the current page is reloaded after disabling, so that images
                    // are fetched.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        getClientViewManager().getCurrentView().reload();
                    }
                    if (menuBuilder != null) {
                        menuBuilder.setSelectState(NoPicManager.getInstance().isEnabled());
                    }
                }
                StatsReporter.report("web_menu_no_image");
                break;
            case R.string.menu_ghost:           //幽灵模式
                // Ghost mode is flipped in memory and then saved under "traceless" with apply(),
                // which writes asynchronously. The title panel edit mode and a TracelessEvent
                // follow the new value, and titlePanel must be non-null by then.
                GhostModeState.getInstance().traceless = !GhostModeState.getInstance().traceless;
                PreferenceUtils.getPreferences(getContext()).edit().putBoolean("traceless", GhostModeState.getInstance().traceless).apply();
                String log = getString(R.string.common_changed, getString(R.string.menu_ghost));
                if (!GhostModeState.getInstance().traceless)
                    log = getString(R.string.common_canceled, getString(R.string.menu_ghost));
                ToastManager.getInstance().show(log);
                if (menuBuilder != null) {
                    menuBuilder.setSelectState(GhostModeState.getInstance().traceless);
                }
                titlePanel.setEditMode(GhostModeState.getInstance().traceless);
                MxBusProvider.getInstance().post(new TracelessEvent());
                StatsReporter.report("web_menu_ghost");
                break;
            case R.string.menu_pc_mode:         // pc模式
                // Ghost state is flipped first. "ua_type" is then set to the PC user-agent string,
                // or to null for phone mode. loadUserAgent re-reads preferences, so it must run
                // after the put. The reload makes the current page fetch again with the new agent.
                GhostModeState.getInstance().pcMode = !GhostModeState.getInstance().pcMode;
                if (GhostModeState.getInstance().pcMode) {
                    PreferenceUtils.putString(getContext(), "ua_type", getString(R.string.menu_pc_ua));
                    // `log` is the variable declared in the ghost-mode case. A switch body is one
                    // scope, so it stays visible here, and wrapping that case in braces would
                    // break this line.
                    log = getString(R.string.common_changed, getString(R.string.menu_pc_mode));
                    ToastManager.getInstance().show(log);
                } else {
                    PreferenceUtils.putString(getContext(), "ua_type", null);
                    log = getString(R.string.common_changed, getString(R.string.menu_phone_mode));
                    ToastManager.getInstance().show(log);
                }
                GhostModeState.getInstance().loadUserAgent(PreferenceUtils.getPreferences(getContext()));

                if (menuBuilder != null) {
                    menuBuilder.setSelectState(GhostModeState.getInstance().pcMode);
                }
                getClientViewManager().getCurrentView().reload();
                StatsReporter.report("web_menu_mode");
                break;
            case R.string.menu_launcher:
                final QuickAddFragment quickAddFragment = new QuickAddFragment();
                Bundle bundle = new Bundle();
                bundle.putString("url", getClientViewManager().getCurrentView().getUrl());
                bundle.putString("title", getClientViewManager().getCurrentView().getTitle());
                quickAddFragment.setArguments(bundle);
                quickAddFragment.show(getFragmentManager(), "quick");
                StatsReporter.report("web_menu_launcher");
                break;
            case R.string.menu_bulb:
                // The wakelock flag is flipped and persisted under "browser_default_wakelock".
                // FLAG_KEEP_SCREEN_ON is then added or cleared on the activity window to match.
                BrowserSettings.getInstance().defaultWakelock = !BrowserSettings.getInstance().defaultWakelock;
                PreferenceUtils.getPreferences(getContext()).edit().putBoolean("browser_default_wakelock", BrowserSettings.getInstance().defaultWakelock).apply();
                log = getString(R.string.common_changed, getString(R.string.menu_bulb));
                if (!BrowserSettings.getInstance().defaultWakelock)
                    log = getString(R.string.common_canceled, getString(R.string.menu_bulb));
                ToastManager.getInstance().show(log);
                if (menuBuilder != null) {
                    menuBuilder.setSelectState(BrowserSettings.getInstance().defaultWakelock);
                }
                if (BrowserSettings.getInstance().defaultWakelock) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                StatsReporter.report("web_menu_blub");
                break;
            case R.drawable.tb_btn_forward:     //前进
                this.clientViewManager.getCurrentView().goForward();
                break;
            case R.string.account_download:     // 下载管理
                getActivity().startActivity(new Intent(getActivity(), DownloadActivity.class));
                StatsReporter.report("user_center_download");
                break;
            case R.string.account_history:      //历史记录
                HistoryManager.getInstance().openHistoryPage(getActivity());
                StatsReporter.report("user_center_history");
                break;
            case R.string.account_close:        //关闭
                StatsReporter.report("user_center_close");
                // When confirmExit returns false the process is killed at once. When it returns
                // true, nothing more happens in this method.
                if (!GeoPermissionDialogs.getInstance().confirmExit(getActivity()))
                    android.os.Process.killProcess(android.os.Process.myPid());
                break;
            case R.string.account_fakemail:
                // Anonymous online accounts get a limited-feature message instead of the screen.
                // The password case below applies the same check.
                if (AccountManager.getInstance().isOnlineAnonymous()) {
                    GeoPermissionDialogs.getInstance().showMessage(getActivity(), R.string.guest_feature_limited_desc);
                } else {
                    getActivity().startActivity(new Intent(getActivity(), FakeMailActivity.class));
                    StatsReporter.report("user_center_mail");
                }
                break;
            case R.string.account_passwordmgr:
                if (AccountManager.getInstance().isOnlineAnonymous()) {
                    GeoPermissionDialogs.getInstance().showMessage(getActivity(), R.string.guest_feature_limited_desc);
                } else {
                    PwdMasterUtils.openPasswordMaster((Activity) getActivity());
                }
                break;
            case R.id.user_info_id:
                // The profile screen opens only when an online user exists. Otherwise the item
                // does nothing.
                if (AccountManager.getInstance().getOnlineUser() != null) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity().getApplicationContext(), UserInfoActivity.class);
                    startActivity(intent);
                    StatsReporter.report("user_center_modify_info");
                }
                break;
            case 9:
                Intent intent = new Intent();
                intent.setClass(getContext(), MxQRCodeScanActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, if the scanner is already in the task, the
                // activities above it are finished rather than a second copy being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getContext().startActivity(intent);
                break;
            default:
                // Unlisted ids are offered to the current view, and the boolean it returns is not
                // used.
                if (!getClientViewManager().getCurrentView().handleCommand(menuItemId, null)) {
                }
                break;
        }
    }

    private void shareCurrentPage() {
        String url = getClientViewManager().getCurrentView().getUrl();
        if (url == null || !url.startsWith("mx://")) {
            BitmapUtils.shareUrl(getContext(), getClientViewManager().getCurrentView().getTitle(), url, getString(R.string.app_name));
        }
    }

    protected void onExtraMenuAction() {

    }

    protected boolean handleSpecialUrl(String url) {
        boolean isSpecialUrl = false;
        Logger.logInfo(LOG_TAG, "checkUrlForOtherActivity url = " + url);
        // The game center is opened through a custom intent action. A missing handler is only
        // logged, and the URL still counts as consumed.
        if (url.equals("mx://game_center")) {
            try {
                Intent intent = new Intent();
                intent.setAction("com.calsano.mge.action.open_gamecenter");
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.logInfo(LOG_TAG, e.getMessage(), e.fillInStackTrace());
            }
            isSpecialUrl = true;
        } else if (url.equals("mx://didi_taxi")) {
            isSpecialUrl = true;
        } else if (url.equals("mx://anr")) {
            // The system ANR trace file is read and its text saved under "MxBrowserAnr.txt".
            BitmapUtils.saveTextFile(FileUtils.readFile("/data/anr/traces.txt"), "MxBrowserAnr.txt");
            isSpecialUrl = true;
        } else if (url.startsWith("mge://")) {
            // The intent is started only if some activity resolves it, and the URL is consumed
            // either way.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.logInfo(LOG_TAG, e.getMessage(), e.fillInStackTrace());
                }
            }
            isSpecialUrl = true;
        } else if (url.equals("mx://info")) {
            // Debug info is shown as a long toast and is also written to the error log.
            String s = AppConfig.getInstance().getDebugInfo();
            Toast.makeText(getContext(), s, Toast.LENGTH_LONG).show();
            Log.e("info", s);
            isSpecialUrl = true;
        } else if (url.equals("mx://error")) {
            if (DebugTool.isDebugEnabled()) {
                // With debugging on, this line divides by zero, and the ArithmeticException
                // propagates out of this method.
                int i = 1 / 0;
            }
            isSpecialUrl = true;
        } else if (url.equals("mx://log")) {
            try {
                // readLogcat blocks until logcat exits, and it runs on the calling thread. Its
                // lines, at most 5000, are written by separate saveTextFile calls to the same
                // file, between a begin marker and an end marker. Failures are only printed, and
                // the URL is still consumed.
                List<String> l = readLogcat();
                Logger.logDebug(LOG_TAG, l.size() + "+" + l.toString());
                BitmapUtils.saveTextFile("------------------------------------------------------------------------ logcat begin ------------------------------------------------------------------------", "MxBrowserLogCat.txt");
                for (String line : l) {
                    BitmapUtils.saveTextFile(line, "MxBrowserLogCat.txt");
                }
                BitmapUtils.saveTextFile("------------------------------------------------------------------------ logcat end ------------------------------------------------------------------------\n", "MxBrowserLogCat.txt");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isSpecialUrl = true;
        } else if (url.startsWith("mx://qrlogin")) {
            handleQrLogin(url);
            isSpecialUrl = true;
        } else if (url.equals("mx://gift_box")) {
            isSpecialUrl = true;
        } else if (url.startsWith("intent:") || url.startsWith("#Intent;")) {
            // The parsed intent gets CATEGORY_BROWSABLE, and its explicit component and selector
            // are cleared. It can therefore only reach activities that match its action and data
            // and declare themselves browsable. If parsing returns null, the method returns false.
            Intent intent = IntentUtils.parseIntentUri(url);
            if (intent != null) {
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    intent.setSelector(null);
                }
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                isSpecialUrl = true;
            }
        } else if (url.startsWith("rtsp://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            List<ResolveInfo> appList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (appList.size() != 0) {
                startActivity(intent);
            }
            isSpecialUrl = true;
        } else if (url.equalsIgnoreCase("mx://login")) {
            isSpecialUrl = true;
        } else if (url.equalsIgnoreCase("mx://fav") || url.equalsIgnoreCase("about:favorites")) {
            isSpecialUrl = true;
        } else if (url.equalsIgnoreCase("mx://help")) {
            isSpecialUrl = true;
        } else if (url.equalsIgnoreCase("mx://feedback")) {
            isSpecialUrl = true;
        } else if (url.equalsIgnoreCase("mx://info")) {
            isSpecialUrl = true;
        } else if (url.startsWith("wtai://wp/")) {
            try {
                if (url.startsWith("wtai://wp/mc;")) {
                    // wtai://wp/mc;number   电话呼叫
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + url.substring("wtai://wp/mc;".length())));
                    startActivity(intent);
                    isSpecialUrl = true;
                }
            } catch (ActivityNotFoundException e) {
                Logger.logInfo(LOG_TAG, e.getMessage(), e.fillInStackTrace());
            }
        } else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.logInfo(LOG_TAG, e.getMessage(), e.fillInStackTrace());
            }
            isSpecialUrl = true;
        } else if (url.startsWith("mailto:")) {
            try {
                Uri uri = Uri.parse(url);
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(it);
                isSpecialUrl = true;
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        } else if (url.endsWith(".mp3") || url.endsWith(".wav") || url.endsWith(".mid") || url.endsWith(".amr")
                || url.startsWith("rtsp:") || url.endsWith(".sdp")
                || url.endsWith(".m3u8") || url.endsWith(".3gp")
                || url.endsWith(".mp4") || url.matches("^(https?|mx|file|content)://.*")
                || url.startsWith("javascript:")) {
            // not a special url
        } else if (url.startsWith("about:")) {
            // Only about:last, about:history, about:plugins and about:config are consumed. Any
            // other about: URL returns false.
            if (url.equalsIgnoreCase("about:last") || url.equalsIgnoreCase("about:history")) {
                isSpecialUrl = true;
            } else if (url.equalsIgnoreCase("about:plugins")) {
                isSpecialUrl = true;
            } else if (url.equalsIgnoreCase("about:config")) {
                isSpecialUrl = true;
            }
        } else if (url.indexOf("://") > 0 || url.startsWith("magnet:") || url.startsWith("thunder:") ||
                url.startsWith("flashget:") || url.startsWith("ed2k:")) {
            // Catch-all for any other URL with "://" after its first character, and for the listed
            // download schemes. It is handed to ACTION_VIEW, every Throwable is swallowed, and the
            // URL is consumed even when nothing can open it.
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Throwable e) {
            }
            isSpecialUrl = true;
        }

        return isSpecialUrl;
    }

    protected void handleQrLogin(String url) {
        String query = url;
        if (query.startsWith("mx://qrlogin")) {
            query = query.substring(Math.min(query.length(), "mx://qrlogin".length() + 1));
        }
        Logger.logInfo(LOG_TAG, "query=" + query + "");
        // The decrypted text goes to loginWithQrInfo. Decryption or login failures are only
        // printed, and the caller is not told.
        try {
            String value = CryptoUtils.decrypt(query, "QR_LOGIN_KEY_PLACEHOLDER");
            AccountManager.getInstance().loginWithQrInfo(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String normalizeUrl(String url) {
        if (url.startsWith("file:") || url.startsWith("mx:")) {
            if (url.startsWith("mx://search?word=")) {
                // The search word is passed on exactly as it appears after "word=", and nothing is
                // decoded here.
                String word = url.substring("mx://search?word=".length(), url.length());
                return SearchEngineManager.getInstance().getSearchUrl(word);
            }
        } else if (StringUtils.isLikelyUrl(url)) {
            Uri urlObj = Uri.parse(url);

            // a bare host without a scheme of its own still gets the http prefix
            boolean addScheme = !StringUtils.hasExplicitScheme(url) && StringUtils.isHostAddress(url);

            // The prefix is added when the parsed scheme is empty or flagged invalid, or when the
            // text is a host address with no explicit scheme.
            if (TextUtils.isEmpty(urlObj.getScheme()) || StringUtils.isInvalidScheme(urlObj.getScheme()) || addScheme) {
                url = "http://" + url;
            }
        } else {
            return SearchEngineManager.getInstance().getSearchUrl(url);
        }
        return url;
    }

    protected abstract int getMaxTabCount();

    /**
     * Showing the limit dialog is a side effect of asking. For example, with a limit of 10 and 10
     * open tabs, the dialog appears and the method returns true. At 9 tabs it returns false
     * silently.
     */
    protected boolean isTabLimitReached() {
        boolean flag;
        if (getClientViewManager().getCount() >= getMaxTabCount()) {
            GeoPermissionDialogs.getInstance().createTabLimitDialog(getActivity()).show();
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }

    protected abstract void onThumbnailReady(Bitmap bitmap, int id);

    /**
     * The target is a square whose side is the common_s2 dimension in pixels, truncated to int. A
     * null bitmap is reported at once, on the calling thread.
     */
    protected void applyThumbnail(final Bitmap bitmap, final int id) {
        if (bitmap == null) {
            onThumbnailReady(null, id);
        } else {
            final int width = (int) getContext().getResources().getDimension(R.dimen.common_s2);
            loadScaledThumbnail(bitmap, id, width, width);
        }
    }

    /**
     * Scaling runs on the background executor, and the result is posted back to the UI thread. If
     * the fragment has lost its activity by then, the result is dropped, and onThumbnailReady is
     * never called for that id.
     */
    protected void loadScaledThumbnail(final Bitmap bitmap, final int id, final int width, final int height) {
        if (bitmap == null) {
            onThumbnailReady(null, id);
        } else {
            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap b = ImageUtils.scaleToFit(bitmap, width, height);
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onThumbnailReady(b, id);
                        }
                    });
                }
            });
        }
    }


    /**
     * The view is laid out at the requested size, then measured with EXACTLY specs for that size,
     * then laid out again at its measured size. Afterwards its bounds start at (0,0) with the
     * given width and height.
     */
    protected void measureView(View v, int width, int height) {
        v.layout(0, 0, width, height);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        v.measure(widthSpec, heightSpec);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    }


    /**
     * Read by onDestroy and by the ghost-mode toggle. The toggle calls it without a null check, so
     * it must be assigned before that menu item can fire.
     */
    protected TitlePanel titlePanel;

    /**
     * Selections from the bus are filed only by a visible fragment. The collect entry has type 3,
     * the selected text, and the current page's URL and title.
     */
    @Subscribe
    public void onWebSelectEvent(WebSelectEvent e) {
        if (!isVisible())
            return;
        Bundle param = new Bundle();
        // 收藏类型
        param.putInt("key_collect_type", 3);
        // 收藏内容
        param.putString("key_collect_content", e.getContent());
        // 当前url
        param.putString("web_url", getClientViewManager().getCurrentView().getUrl());
        // 当前标题
        param.putString("web_title", getClientViewManager().getCurrentView().getTitle());
        CollectManager.addSelection(getActivity(), param);
    }

    protected List<String> readLogcat() throws IOException, InterruptedException {
        Process process = Runtime.getRuntime().exec("logcat -d");
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));

        LinkedList<String> log = new LinkedList<String>();
        String line;
        Integer exit = null;
        while (exit == null) {
            try {
                while ((line = reader.readLine()) != null) {
                    log.add(line);
                    if (log.size() > 5000) {
                        log.removeFirst();
                    }
                }
                // 缓冲区耗尽
                try {
                    exit = process.exitValue();
                } catch (IllegalThreadStateException e) {
                    Thread.sleep(500);
                }
            } catch (Throwable e) {
                reader.close();
                throw e;
            }
        }
        reader.close();
        // exit is non-null here because the loop only ends once exitValue returns. A nonzero code
        // is logged and turned into an IOException, and the lines already read are discarded.
        if (exit != 0) {
            String msg = "Logcat failed: " + exit;
            Logger.logWarn(LOG_TAG, msg);
            throw new IOException(msg);
        }
        return log;
    }
}
