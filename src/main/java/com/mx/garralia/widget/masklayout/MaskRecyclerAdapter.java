/*
 * A RecyclerView adapter base that hands the tracking and closing of open items to a WorkHelper
 * built with this adapter as its MaskController. close checks hasOpenItem first and only then
 * closes all items through the helper. refreshAll rebinds everything via notifyDataSetChanged.
 */
package com.mx.garralia.widget.masklayout;

import android.support.v7.widget.RecyclerView;

import com.mx.brisarex.utils.Logger;

import java.util.List;

public abstract class MaskRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements MaskController {
    private static final String LOGTAG = "MaskRecyclerAdapter";
    public WorkHelper workHelper = new WorkHelper(this);

    public void refreshAll() {
        super.notifyDataSetChanged();
    }

    /**
     * Unlike close, this closes all items without first checking for an open one.
     */
    public void clearOpenItem() {
        workHelper.closeAllItems();
    }

    public List<Integer> getOpenItems() {
        return workHelper.getOpenItems();
    }

    public void close() {
        Logger.logInfo("FolderFragment", "close - 1");
        if (hasOpenItem()) {
            Logger.logInfo("FolderFragment", " close - 2");
            workHelper.closeAllItems();
        }
    }

    public boolean hasOpenItem() {
        Logger.logInfo("FolderFragment", " close - 3");
        List<Integer> openItem = getOpenItems();
        Logger.logInfo("FolderFragment", "openItem is null : " + (openItem == null));

        if (openItem != null && openItem.size() > 0) {
            Logger.logInfo("FolderFragment", "openItem size : " + openItem.size());
            Logger.logInfo("FolderFragment", ""+openItem.get(0));
        }

        // Only the first open position is checked. A list whose first entry is negative, such as
        // [-1], counts as no open item, and a null or empty list also gives false.
        if (openItem != null && openItem.size() > 0 && openItem.get(0).intValue() >= 0) {
            Logger.logInfo("FolderFragment", " close - 4");
            return true;
        }
        return false;
    }
}
