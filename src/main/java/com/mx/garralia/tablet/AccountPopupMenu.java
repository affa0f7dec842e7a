/*
 * Builds the account popup for the tablet layout: a user header with avatar, nickname, VIP badge
 * and storage usage, followed by menu rows of a fixed height. inflateUserInfo fills the header
 * from AccountManager, then loadSpaceInfo either uses the cached SpaceInfo or registers on the
 * event bus and asks CacheManager for a fresh one. onSpaceFetchDoneEvent later writes the fetched
 * result on the UI thread. spaceFetchPending records that registration so dismiss can undo it
 * once. All space text goes through formatSpaceInfo, which shows used space rounded down and total
 * space rounded normally.
 */
package com.mx.garralia.tablet;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.account.AccountErrorMessages;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.intent.BrowserNavigator;
import com.mx.garralia.widget.MxPopupMenu;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.space.CacheManager;
import com.mx.garralia.space.SpaceFetchDoneEvent;
import com.mx.garralia.space.SpaceInfo;
import com.mx.garralia.space.SpaceInfoStore;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.AppContext;
import com.squareup.otto.Subscribe;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Formatter;

public class AccountPopupMenu extends MxPopupMenu {

    /**
     * True only between the bus registration in loadSpaceInfo and the unregister in dismiss, so
     * unregister is never called without a matching register.
     */
    private boolean spaceFetchPending = false;
    /**
     * Assigned in inflateUserInfo; updateSpaceInfo writes into it, so inflateUserInfo must run
     * before any space update can arrive.
     */
    private TextView spaceInfoView;

    /**
     * Routes the base class's item-adding API to addMenuItem so those rows also get this menu's
     * fixed item height.
     */
    @Override
    public MxPopupMenu addItem(int id, int textId, String title) {
        return addMenuItem(id, textId, title);
    }

    @Override
    public MxPopupMenu addItem(int id, int textId, String title, boolean arrow) {
        return addMenuItem(id, textId, title, arrow);
    }

    public AccountPopupMenu(Context context, @DrawableRes int bgres, @LayoutRes int layoutres) {
        super(context, bgres, layoutres);
    }

    /**
     * Adds the header, with a divider below it, ahead of any menu rows added afterwards, and
     * returns this for chaining.
     */
    public AccountPopupMenu inflateUserInfo() {
        ViewGroup userInfo = (ViewGroup) View.inflate(context, R.layout.account_userinfo_layout_tablet,
                null);
        addCustomView(R.id.user_info_id, userInfo, true).addDivider();
        ImageView avatar = (ImageView) userInfo
                .findViewById(R.id.account_userinfo_avatar_iv);
        TextView nicknameTxt = (TextView) userInfo.findViewById(R.id.account_userinfo_nickname_tv);
        spaceInfoView = (TextView) userInfo.findViewById(R.id.account_space_info);
        ImageView vipView = (ImageView) userInfo.findViewById(R.id.account_userinfo_vip);

        AccountErrorMessages
                .loadAvatar(avatar);
        // Anonymous sessions show the guest string instead of a nickname.
        nicknameTxt.setText(AccountManager.getInstance().isOnlineAnonymous() ? context.getString(R.string.guest_nickname)
                : AccountManager.getInstance().getOnlineUser().nickname + "");

        // With a token present, the space line first shows the in-computing placeholder
        // (updateSpaceInfo with null) until real data is available.
        if(!TextUtils.isEmpty(AccountManager.getInstance().getOnlineUser().token)) {
            updateSpaceInfo(null);
        }

        // Anonymous hides both the space line and the badge; vipLevel 0 shows only the space line;
        // any other level shows both, and only levels 1 to 3 swap the badge image, so other values
        // keep the layout's default image.
        if (AccountManager.getInstance().isOnlineAnonymous()) {
            spaceInfoView.setVisibility(View.GONE);
            vipView.setVisibility(View.GONE);
        } else if(AccountManager.getInstance().getOnlineUser().vipLevel == 0) {
            spaceInfoView.setVisibility(View.VISIBLE);
            vipView.setVisibility(View.GONE);
        }else {
            vipView.setVisibility(View.VISIBLE);
            spaceInfoView.setVisibility(View.VISIBLE);
            if (AccountManager.getInstance().getOnlineUser().vipLevel == 1) {
                vipView.setImageResource(R.drawable.max_home_account_vip1);
            } else if (AccountManager.getInstance().getOnlineUser().vipLevel == 2) {
                vipView.setImageResource(R.drawable.max_home_account_vip2);
            } else if (AccountManager.getInstance().getOnlineUser().vipLevel == 3) {
                vipView.setImageResource(R.drawable.max_home_account_vip3);
            }
        }

        // Runs after the placeholder is set, so cached data, when present, replaces it at once.
        loadSpaceInfo();

        return this;
    }

    @SuppressWarnings("deprecation")
    private void loadSpaceInfo() {
        // Anonymous accounts never query space, so nothing is registered and dismiss has nothing
        // to undo.
        if(!AccountManager.getInstance().isOnlineAnonymous()) {
            SpaceInfo info = SpaceInfoStore.getSpaceInfo();
            // A state of -1 is handled like a missing entry and triggers a refetch.
            if (info == null || info.state == -1) {
                //如果缓存里面没有数据或者缓存里面的SpaceInfo不正确则重新从服务器下载一个
                //记下状态，后续需要注册消息
                spaceFetchPending = true;
                //注册消息为了接收空间数据刷新的消息
                MxBusProvider.getInstance().register(this);
                //重新向服务请求
                CacheManager.getInstance().fetchSpaceInfo();
            } else {
                updateSpaceInfo(info);
            }
        }
    }

    public AccountPopupMenu addMenuItem(int id, int textId, String title) {
        // Defaults arrow to true.
        return addMenuItem(id, textId, title, true);
    }

    public AccountPopupMenu addMenuItem(int id, int textId, String title, boolean arrow) {
        // Creates and binds a row, forces its height to common_list_item_height_60 with
        // wrap-content width, and appends it to menuLayout, so rows appear in call order.
        View item = createItemView();
        bindItem(item, id, textId, title, arrow);
        item.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                AppContext.getDimensionPixelSize(R.dimen.common_list_item_height_60)));
        menuLayout.addView(item);
        return this;
    }

    /**
     * Add menu item with icon view.
     *
     * @param id         the id of item.
     * @param textId     the text id of item.
     * @param iconId     the icon id of item.
     * @param title      the title of item.
     * @param needUpdate flag passed on to the item binding.
     * @return the PopupMenu.
     */
    public AccountPopupMenu addMenuItemWithIcon(int id, int textId, int iconId, String title, boolean needUpdate) {
        View item = createItemView();
        // needUpdate is handed to bindItem in the same position that addMenuItem uses for arrow.
        bindItem(item, id, textId, title, needUpdate);
        final ImageView stateView = (ImageView) item.findViewById(R.id.state_icon_iv);
        // The state icon is shown only when textId is non-zero; iconId is resolved through
        // SkinLoader.
        if (textId != 0) {
            stateView.setImageDrawable(SkinLoader.getInstance().getDrawable(iconId));
            stateView.setVisibility(View.VISIBLE);
        } else {
            stateView.setVisibility(View.GONE);
        }
        item.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                AppContext.getDimensionPixelSize(R.dimen.common_list_item_height_60)));
        menuLayout.addView(item);
        return this;
    }

    /**
     * Add the item by flag
     *
     * @param id        the item id
     * @param textId1   the text res id for flag false
     * @param textId2   the text res id for flag true
     * @param iconId1   the icon res id for flag false
     * @param iconId2   the icon res id for flag true
     * @param text      the item text of button
     * @param flag      the flag
     * @param needUpdate flag passed on to the item binding.
     * @return the PopupMenu
     */
    public AccountPopupMenu addMenuItemByFlag(int id, int textId1, int textId2, int iconId1, int iconId2, String text, boolean flag, boolean needUpdate) {
        // Chooses the pair by flag: true picks textId2 and iconId2, false picks textId1 and
        // iconId1; a zero textId in the chosen pair hides the icon.
        if (flag) {
            addMenuItemWithIcon(id, textId2, iconId2, text, needUpdate);
        } else {
            addMenuItemWithIcon(id, textId1, iconId1, text, needUpdate);
        }
        return this;
    }

    /**
     * The view update is moved onto the UI thread with BrowserNavigator.runOnUiThread; a null
     * spaceInfo inside the event brings back the in-computing text.
     */
    @Subscribe
    public void onSpaceFetchDoneEvent(SpaceFetchDoneEvent event) {
        //刷新空间数据
        BrowserNavigator.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(event != null) {
                    final SpaceInfo info = event.spaceInfo;
                    updateSpaceInfo(info);
                }
            }
        });
    }

    @Override
    public void setupItem(View item, int id, int textId) {
        super.setupItem(item, id, textId);
    }

    private void updateSpaceInfo(SpaceInfo info) {
        spaceInfoView.setText(formatSpaceInfo(info));
    }

    /**
     * Null info yields the in-computing text; otherwise used space is formatted with precise set
     * to true and total space with precise set to false, then both fill space_info_msg.
     */
    private String formatSpaceInfo(SpaceInfo info) {
        String showInfo;
        if(info != null) {
            showInfo = AppContext.getAppContext().getString(R.string.space_info_msg, formatByteSize(info.usedSpace, true), formatByteSize(info.totalSpace, false));
        } else {
            showInfo = AppContext.getString(R.string.space_in_computing);
        }

        return showInfo;
    }

    /**
     * Thresholds are strict, so exactly 1048576 bytes stays in KB as 1024.00KB and exactly
     * 1073741824 bytes shows as 1024.00MB. Example: 1610612736 bytes is above the GB threshold,
     * giving 1.5 and "1.50GB". Values at or below the MB threshold, including 0, use KB.
     */
    private String formatByteSize(long value, boolean precise) {
        double size;
        String unit;
        String result;

        // 1024 * 1024 * 1024 is 1073741824, which still fits in an int, so the comparison with the
        // long value is exact.
        if(value > 1024 * 1024 * 1024) {
            size = value / (1024d * 1024d * 1024d);
            unit = "GB";
        } else if(value > 1024 * 1024) {
            size = value / (1024d * 1024d);
            unit = "MB";
        } else {
            size = value / 1024d;
            unit = "KB";
        }

        result = formatNumber(size, precise) + unit;

        return result;
    }

    /**
     * With precise set, DecimalFormat keeps exactly two decimals and rounds with FLOOR, so 1.999
     * becomes "1.99"; otherwise %.2f rounds half up, so 1.999 becomes "2.00". Used space is
     * therefore never shown larger than it is.
     */
    private String formatNumber(double number, boolean precise) {
        String result;
        if(precise) {
            DecimalFormat format = new DecimalFormat();
            format.setMaximumFractionDigits(2);
            format.setMinimumFractionDigits(2);
            format.setGroupingSize(0);
            format.setRoundingMode(RoundingMode.FLOOR);
            result = format.format(number);
        } else {
            result = new Formatter().format("%.2f", number).toString();
        }

        return result;
    }

    @Override
    protected int getMenuHeight() {
        // Adds common_s2 pixels to the base menu height.
        int h = super.getMenuHeight();
        h += AppContext.getDimensionPixelSize(R.dimen.common_s2);
        return h;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void dismiss() {
        // Unregisters only if loadSpaceInfo registered, then clears the flag so a second dismiss
        // does nothing more.
        super.dismiss();
        if(spaceFetchPending) {
            spaceFetchPending = false;
            MxBusProvider.getInstance().unregister(this);
        }
    }
}
