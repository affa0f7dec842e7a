/*
 * Feeds a RecyclerView with a two-section plugin list: a header, the uninstalled plugins, a second
 * header, then the installed plugins. A one-row empty placeholder stands in for any section that
 * has no plugins. getItemCount, getItemViewType and getPlugin all work out row positions from the
 * two list sizes, so a change to either list needs a data-set notification before rows are bound
 * again. createPluginViewHolder builds rows by view type and bindItemView fills them. A row's
 * install/uninstall button reports its plugin to the listener set with setOnItemClickListener.
 */
package com.mx.garralia.plugin.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.plugin.PluginInfo;
import com.mx.garralia.plugin.PluginConstants;
import com.mx.garralia.plugin.helper.PluginUiHelper;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.brisarex.utils.Logger;

import java.util.List;

public class PluginManagerAdapter extends RecyclerView.Adapter {

  public static final String LOG_TAG = "PluginManagerAdapter";
  private Context context;
  /**
   * Both lists are static, so every adapter instance reads and replaces the same two lists; a null
   * list counts as empty.
   */
  private static List<PluginInfo> installedPlugins;
  private static List<PluginInfo> uninstalledPlugins;

  /**
   * View-type codes returned by getItemViewType and matched in createPluginViewHolder and in the
   * holder constructor.
   */
  public static int TYPE_HEADER = 0;
  public static int TYPE_PLUGIN = 1;
  public static int TYPE_EMPTY = 2;
  private OnPluginClickListener itemClickListener;

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // The cast holds because every holder comes from createPluginViewHolder.
    bindItemView((PluginViewHolder) holder, position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createPluginViewHolder(parent, viewType);
  }

  public PluginManagerAdapter(Context context) {
    this.context = context;
  }

  public PluginViewHolder createPluginViewHolder(ViewGroup parent, final int viewType) {
    if (viewType == TYPE_HEADER) {
      return new PluginViewHolder(createHeaderView(), viewType);
    } else if (viewType == TYPE_EMPTY) {
      return new PluginViewHolder(createEmptyView(), viewType);
    } else {
      // Only plugin rows inflate a layout; headers and the empty row are plain TextViews built in
      // code.
      return new PluginViewHolder(View.inflate(context, R.layout.plugin_item, null), viewType);
    }
  }

  public void bindItemView(PluginViewHolder holder, int position) {
    int itemType = getItemViewType(position);
    Logger.logDebug(LOG_TAG, position + " " + itemType);
    if (itemType == TYPE_EMPTY) {
      return;
    } else if (itemType == TYPE_HEADER) {
      // Row 0 is always the uninstalled-section header and any other header row is the
      // installed-section header, so this replaces the text set when the header view was created.
      if (position == 0) {
        TextView.class.cast(holder.itemView).setText(R.string.plugin_uninstalled);
      } else {
        TextView.class.cast(holder.itemView).setText(R.string.plugin_installed);
      }
    } else if (itemType == TYPE_PLUGIN) {
      // getPlugin maps the adapter position to a list index; e.g. with 2 uninstalled plugins, row
      // 4 is installedPlugins index 0.
      final PluginInfo plugin = getPlugin(position);
      holder.titleView.setText(PluginUiHelper.getTitle(plugin, context));
      holder.iconView.setImageDrawable(PluginUiHelper.getIcon(plugin));

      // Any other status leaves the button text, background and colour as the recycled holder had
      // them.
      if (plugin.status == PluginConstants.STATUS_INSTALLED) {
        holder.enableButton.setText(R.string.plugin_uninstall);
        holder.enableButton.setBackgroundDrawable(
            SkinLoader.getInstance().getDrawable(R.drawable.plugin_uninstall_btn_bg));
        holder.enableButton.setTextColor(context.getResources().getColor(R.color
            .common_text_red));
      } else if (plugin.status == PluginConstants.STATUS_UNINSTALLED) {
        holder.enableButton.setText(R.string.plugin_install);
        holder.enableButton.setBackgroundResource(R.drawable.plugin_install_btn_bg);
        holder.enableButton.setTextColor(context.getResources().getColor(R.color
            .common_text_white));
      }

      if (plugin.isNew()) {
        holder.newIconView.setVisibility(View.VISIBLE);
      } else {
        holder.newIconView.setVisibility(View.GONE);
      }

      // The divider is hidden on the first plugin under each header; position - 1 is at least 0
      // here because row 0 is always a header.
      if (getItemViewType(position - 1) == TYPE_HEADER) {
        holder.dividerView.setVisibility(View.GONE);
      } else {
        holder.dividerView.setVisibility(View.VISIBLE);
      }

      // A new listener on each bind captures this row's plugin, so a recycled holder reports the
      // plugin it currently shows.
      holder.enableButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (itemClickListener != null) {
            itemClickListener.onPluginClick(plugin);
          }
        }
      });
    }
  }

  /**
   * Full-width header row of fixed height, padded only on the left and vertically centred;
   * bindItemView sets its text again.
   */
  public View createHeaderView() {
    TextView headerView = new TextView(context);
    String headerText = context.getString(R.string.plugin_install);
    int leftPadding = (int) context.getResources().getDimension(R.dimen
        .common_horizontal_margin);
    headerView.setPadding(leftPadding, headerView.getPaddingTop(), 0, headerView.getPaddingBottom
        ());
    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams
        .MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.common_s_plus));
    headerView.setLayoutParams(params);
    headerView.setGravity(Gravity.CENTER_VERTICAL);
    headerView.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_caption));
    headerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R
        .dimen.common_title_normal));
    headerView.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_space));
    headerView.setText(headerText);
    return headerView;
  }

  /**
   * Placeholder row shown in place of an empty section, with centred text on the app background
   * colour.
   */
  public View createEmptyView() {
    TextView emptyView = new TextView(context);
    int leftPadding = (int) context.getResources().getDimension(R.dimen
        .common_horizontal_margin);
    int topPadding = (int) context.getResources().getDimension(R.dimen.common_vertical_margin);
    int textPadding = (int) context.getResources().getDimension(R.dimen.common_internal_margin);
    emptyView.setPadding(leftPadding, emptyView.getPaddingTop(), 0, emptyView
        .getPaddingBottom());
    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams
        .MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen
        .common_s_plus_plus));

    emptyView.setLayoutParams(params);
    emptyView.setGravity(Gravity.CENTER);
    emptyView.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_caption));
    emptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R
        .dimen.common_title_normal));
    emptyView.setBackgroundColor(SkinLoader.getInstance().getColor(R.color.common_app_bg));
    emptyView.setText(context.getString(R.string.plugin_empty));
    return emptyView;
  }

  @Override
  public int getItemCount() {
    int count = 0;
    if (getUninstalledCount() > 0) {
      count = uninstalledPlugins.size() + 2; // 1 for each of the two headers
    } else {
      count = 3; // no uninstalled plugin, 1 headerView, 1 emptyView, 1 header of installed
    }

    if (getInstalledCount() > 0) {
      count += installedPlugins.size();
    } else {
      count += 1;
    }
    return count;
  }

  /**
   * Positions must be plugin rows. With U uninstalled plugins, rows 1..U are
   * uninstalledPlugins[position - 1]. Installed rows start after the second header, at position 3
   * when U is 0 and U + 2 otherwise. Returns null only when the position is past the uninstalled
   * rows and no plugin is installed.
   */
  public PluginInfo getPlugin(int position) {
    if (getUninstalledCount() > 0 && position <= getUninstalledCount()) {
      return uninstalledPlugins.get(position - 1);
    } else if (getInstalledCount() > 0) {
      if (getUninstalledCount() == 0) {
        return installedPlugins.get(position - 3);
      } else {
        return installedPlugins.get(position - 2 - getUninstalledCount());
      }
    }
    return null;
  }

  /**
   * Checks run in order: row 0, then the empty row and the header of an empty uninstalled section,
   * then the second header at U + 1, then the trailing empty row when nothing is installed; any
   * other row is a plugin. E.g. U = 2, I = 0 gives 0 header, 1-2 plugins, 3 header, 4 empty.
   */
  @Override
  public int getItemViewType(int position) {
    if (position == 0) {
      return TYPE_HEADER;
    } else if (getUninstalledCount() == 0 && position == 1) {
      //uninstalled plugin is empty
      return TYPE_EMPTY;
    } else if (getUninstalledCount() == 0 && position == 2) {
      // uninstalledPlugins is empty, but there is a header
      return TYPE_HEADER;
    } else if (getUninstalledCount() > 0 && position == getUninstalledCount() + 1) {
      // uninstalledPlugins is not empty, the header's position is preceded by uninstallPlugin
      // count
      return TYPE_HEADER;
    } else if (getInstalledCount() == 0 && position == getItemCount() - 1) {
      return TYPE_EMPTY;
    } else {
      return TYPE_PLUGIN;
    }
  }

  public void setInstalledPlugins(List<PluginInfo> plugins) {
    installedPlugins = plugins;
  }

  public void setUninstalledPlugins(List<PluginInfo> plugins) {
    uninstalledPlugins = plugins;
  }

  /**
   * Null lists count as zero, so the layout methods work before the first load.
   */
  private int getInstalledCount() {
    return installedPlugins == null ? 0 : installedPlugins.size();
  }

  public int getUninstalledCount() {
    return uninstalledPlugins == null ? 0 : uninstalledPlugins.size();
  }

  public void setOnItemClickListener(OnPluginClickListener listener) {
    this.itemClickListener = listener;
  }

  /**
   * Holds the child views of a plugin row; for header and empty rows the fields stay null and
   * bindItemView never reads them.
   */
  class PluginViewHolder extends RecyclerView.ViewHolder {

    Button enableButton;
    ImageView iconView;
    ImageView newIconView;
    TextView titleView;
    View dividerView;

    public PluginViewHolder(View itemView, int viewType) {
      super(itemView);
      if (viewType == TYPE_PLUGIN) {
        enableButton = (Button) itemView.findViewById(R.id.plugin_enable_btn);
        iconView = (ImageView) itemView.findViewById(R.id.plugin_icon);
        newIconView = (ImageView) itemView.findViewById(R.id.plugin_icon_new);
        titleView = (TextView) itemView.findViewById(R.id.plugin_title);
        dividerView = itemView.findViewById(R.id.space_view);
      } else if (viewType == TYPE_HEADER) {
      }
    }
  }

  /**
   * Receives the plugin whose install/uninstall button was tapped.
   */
  public interface OnPluginClickListener {

    public void onPluginClick(PluginInfo plugin);
  }
}
