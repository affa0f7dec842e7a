/*
 * Shows the plugin manager screen: a toolbar whose back button finishes the activity, and a
 * RecyclerView driven by PluginManagerAdapter. When the body view is built, loadPlugins reads both
 * plugin lists through AsyncTaskManager and hands them to the adapter. Tapping a row's button runs
 * togglePlugin. It writes the flipped status and re-reads the lists in the same task, then in
 * onNext refreshes the adapter. For particular plugins it also shows a location toast or switches
 * ad blocking, updating its preference, feature entry and stats.
 */
package com.mx.garralia.plugin.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mx.garralia.R;
import org.galvovo.android.BrowserAdBlocker;
import com.mx.garralia.core.ToolbarBaseFragment;
import com.mx.garralia.plugin.PluginConstants;
import com.mx.garralia.plugin.PluginInfo;
import com.mx.garralia.plugin.manager.PluginManager;
import com.mx.garralia.settings.FeatureManager;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.async.AsyncTaskManager;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;

import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;

public class PluginManagerFragment extends ToolbarBaseFragment {

  RecyclerView recyclerView = null;
  PluginManagerAdapter adapter = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.plugin_main, null, false);
    initViews(view);
    return view;
  }

  @Override
  public void onPause() {
    super.onPause();
    PluginManager.release(null);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    super.setTitleRes(R.string.plugin_manager);
    getMxToolbar().getNavigationView().setImageResource(R.drawable.max_icon_back);
    super.setNavigationClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        getActivity().finish();
      }
    });
  }

  private void initViews(View view) {
    recyclerView = (RecyclerView) view.findViewById(R.id.list_id);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    // The adapter starts with null lists and shows them as two empty sections until loadPlugins
    // delivers.
    adapter = new PluginManagerAdapter(getContext());
    recyclerView.setAdapter(adapter);
    adapter.setOnItemClickListener(new PluginManagerAdapter.OnPluginClickListener() {
      @Override
      public void onPluginClick(PluginInfo plugin) {
        togglePlugin(plugin);
      }
    });
    loadPlugins();
  }

  private void loadPlugins() {
    // Both lists are read in the background and handed to the adapter together in onNext, on the
    // UI thread, so the adapter refreshes only after the new counts and items agree.
    AsyncTaskManager.getInstance().execute(new Observable.OnSubscribe<Object>() {
      @Override
      public void call(Subscriber<? super Object> subscriber) {
        // The order, installed then uninstalled, is what setPlugins relies on when it reads
        // indices 0 and 1.
        subscriber.onNext(Arrays.asList(PluginManager.getInstalledPlugins(null), PluginManager.getUninstalledPlugins(null)));
      }
    }, new Observer() {
      @Override
      public void onCompleted() {

      }

      @Override
      public void onError(Throwable e) {

      }

      @Override
      public void onNext(Object o) {
        setPlugins(o);
        // Row counts and types change together, so the whole data set is redrawn rather than
        // single rows.
        adapter.notifyDataSetChanged();
      }
    });
  }

  /** Hands the installed and the uninstalled list, read in the background, to the adapter. */
  @SuppressWarnings("unchecked")
  private void setPlugins(Object lists) {
    adapter.setInstalledPlugins(((List<List<PluginInfo>>) lists).get(0));
    adapter.setUninstalledPlugins(((List<List<PluginInfo>>) lists).get(1));
  }

  private void togglePlugin(final PluginInfo plugin) {
    AsyncTaskManager.getInstance().execute(new Observable.OnSubscribe<Object>() {
      @Override
      public void call(Subscriber<? super Object> subscriber) {
        // Any status other than installed flips to installed.
        int newStatus = plugin.status == PluginConstants.STATUS_INSTALLED
            ? PluginConstants.STATUS_UNINSTALLED : PluginConstants.STATUS_INSTALLED;
        PluginManager.setPluginStatus(null, plugin, newStatus);
        // Both lists are re-read after the write so the plugin shows in its new section, and they
        // keep the order setPlugins expects.
        List<List<PluginInfo>> lists = Arrays.asList(PluginManager.getInstalledPlugins(null), PluginManager.getUninstalledPlugins(null));

        // The flag is written only once: after the first toggle of the mail plugin it stays true
        // and is not rewritten. It is read and written through PreferenceUtils under
        // the same key.
        if (PluginConstants.MAIL_PLUGIN_ID.equals(plugin.id) && !PreferenceUtils
            .getPreferences(AppContext.getAppContext()).getBoolean("plugin_key_fake_mail_changed_", false)) {
          PreferenceUtils.putBoolean(AppContext.getAppContext(), "plugin_key_fake_mail_changed_", true);
        }
        subscriber.onNext(lists);
      }
    }, new Observer() {
      @Override
      public void onCompleted() {

      }

      @Override
      public void onError(Throwable e) {

      }

      @Override
      public void onNext(Object o) {
        setPlugins(o);
        adapter.notifyDataSetChanged();
        // The toast depends on plugin.status as read here in onNext and on the plugin's location;
        // other locations get no toast.
        if (plugin.status == PluginConstants.STATUS_UNINSTALLED) {
          if (plugin.location == PluginConstants.LOCATION_ACCOUNT_CENTER) {
            ToastManager.getInstance().show(R.string.plugin_install_account_center);
          } else if (plugin.location == PluginConstants.LOCATION_SETTING) {
            ToastManager.getInstance().show(R.string.plugin_install_setting);
          }
        }

        if (PluginConstants.ADBLOCK_PLUGIN_ID.equals(plugin.id)) {

          boolean adBlockEnable;
          // adBlockEnable is true for any status other than installed, as read here in onNext.
          if (plugin.status != PluginConstants.STATUS_INSTALLED) {
            adBlockEnable = true;
          } else {
            adBlockEnable = false;
          }
          String key = PluginManagerFragment.this.getContext().getString(R.string
              .pref_key_ad_block_switch);
          // The preference, the blocker's filtering and the feature entry are all set from this
          // one value, so they agree.
          PreferenceUtils.putBoolean(PluginManagerFragment.this.getContext(), key, adBlockEnable);
          Logger.logInfo("BrowserAdBlocker", "setting page set adBlockEnable = " + adBlockEnable);
          BrowserAdBlocker.getInstance().setFilteringEnabled(adBlockEnable);

          if (adBlockEnable) {
            FeatureManager.getInstance(getContext()).addFeatureToNotify(null, PluginManagerFragment.this
                .getResources().getString(R.string.pref_key_header_adblock));
          } else {
            FeatureManager.getInstance(getContext()).removeFeature(PluginManagerFragment
                .this.getResources().getString(R.string.pref_key_header_adblock));
          }
          String key2;
          if (adBlockEnable) {
            // The engine is started only when enabling and only if not yet running; disabling
            // switches off filtering but leaves the engine as it is.
            if (!BrowserAdBlocker.getInstance().isEngineStarted()) {
              BrowserAdBlocker.getInstance().startEngine(
                  PluginManagerFragment.this.getContext());
            }
            key2 = "adblock_"
                + "enable";
          } else {
            key2 = "adblock_"
                + "disable";
          }
          // Reports adblock_enable or adblock_disable.
          StatsReporter.report(key2);
        }
      }
    });

  }
}
