/*
 * Shows a confirmation dialog for one download, described by a DownloadInfo that setDownloadInfo
 * must supply before the dialog is created. The title first shows only the file name. For a remote
 * URL, a background task fetches the content length and posts a title with the size back to the UI
 * thread. For any other URL, the URL's own length is shown as the size. OK starts the download
 * only when the network policy allows it, and both buttons dismiss the dialog.
 */
package com.mx.garralia.downloads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.core.BaseDialogFragment;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.widget.MxAlertDialog;
import com.mx.brisarex.dataurl.HttpClient;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.StringUtils;
import com.mx.brisarex.worker.BackgroundExecutor;

public class DownloadConfirmFragment extends BaseDialogFragment implements View.OnClickListener {
    final private String tag = "DownloadConfirmFragment";
    private ViewGroup dialogView;
    private TextView fileNameView;
    /**
     * These skin colors and pixel text sizes are read once, when the fragment is constructed. The
     * normal color and size style the file name, and the light color with the small size style the
     * size suffix.
     */
    private ColorStateList normalColor = SkinLoader.getInstance().getColorStateList(R.color.common_text_black_caption);
    private ColorStateList lightColor = SkinLoader.getInstance().getColorStateList(R.color.common_text_black_light);
    private int normalTextSize = AppContext.getDimensionPixelSize(R.dimen.common_text_size_normal);
    private int smallTextSize = AppContext.getDimensionPixelSize(R.dimen.common_text_size_small);

    /**
     * This stays null until setDownloadInfo is called, and onCreateDialog reads its fields without
     * a null check.
     */
    private DownloadInfo downloadInfo = null;

    public DownloadConfirmFragment() {
        dialogView = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated with no parent, because the MxAlertDialog builder attaches the
        // view itself.
        dialogView = (ViewGroup) View.inflate(getActivity(), R.layout.download_confirm_dialog, null);
        fileNameView = (TextView) dialogView.findViewById(R.id.downloadConfirmFileName);

        dialogView.findViewById(R.id.downloadConfirmCancel).setOnClickListener(this);
        dialogView.findViewById(R.id.downloadConfirmOK).setOnClickListener(this);

        // This sets a provisional title without a size. updateFileSize replaces it, either at once
        // or when the remote length arrives.
        fileNameView.setText(styleTitle(downloadInfo.fileName));
        fileNameView.setTextColor(SkinLoader.getInstance().getColor(R.color.common_text_black_caption));
        updateFileSize(downloadInfo.url, downloadInfo.fileName);

        // All four edge flags are combined into a single gravity mask for the dialog.
        int gravity = MxAlertDialog.GRAVITY_LEFT | MxAlertDialog.GRAVITY_TOP | MxAlertDialog.GRAVITY_RIGHT
                | MxAlertDialog.GRAVITY_BOTTOM;
        MxAlertDialog dialog = new MxAlertDialog.Builder(getActivity()).setView(dialogView)
                .setGravity(gravity)
                .setCancelable(true).setOwnerActivity(getActivity()).create();
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * For remote URLs the title is updated asynchronously, and a failed or invalid length leaves
     * the name-only title in place. For any other URL the title is updated synchronously, using
     * the URL's character count as the size.
     */
    private void updateFileSize(final String url, final String fileName) {
        if (DownloadManager.getInstance().isRemoteUrl(url)) { //http 或 ftp显示服务器文件大小
            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // An empty URL skips the request entirely.
                    if (StringUtils.isNotEmpty(url)) {
                        // This is a network call, which is why it runs on the background executor
                        // rather than the UI thread.
                        final long contentLength = HttpClient.getContentLength(url);
                        // The activity is captured here because the fragment may already be
                        // detached by the time the request finishes. In that case the activity is
                        // null and the update is dropped.
                        final Activity activity = getActivity();
                        if (HttpClient.isValidLength(contentLength) && activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // This rechecks detachment on the UI thread, since the
                                    // fragment can be detached between the post and this run.
                                    if (!isDetached()) {
                                        Logger.logInfo(tag, "updateFileSizeInConfirmDialog contentLength=" + contentLength);
                                        fileNameView.setText(buildTitleWithSize(fileName, contentLength));
                                    }
                                }
                            });
                        }
                    }
                }
            });
        } else { //其他包括data类型显示data长度
            // A data URL of 2048 characters, for example, is shown as a size of 2048 bytes.
            final long contentLength = url.length();
            fileNameView.setText(buildTitleWithSize(fileName, contentLength));
        }
    }

    /**
     * The formatted size is wrapped in parentheses and appended directly after the name, with no
     * space between them.
     */
    private final String formatFileSize(long length) {
        return "(" + Formatter.formatFileSize(getContext(), length) + ")";
    }

    /**
     * The normal size and color are applied across the whole name. If a NullPointerException
     * occurs while setting the span, it is printed and the text is returned unstyled.
     */
    private final CharSequence styleTitle(final String fileName) {
        SpannableString ssb = new SpannableString(fileName);
        try {
            ssb.setSpan(new TextAppearanceSpan(null, 0, normalTextSize,
                    normalColor, normalColor), 0, fileName.length(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return ssb;
    }

    /**
     * For example, with the name "a.zip", the range 0 to 5 gets the normal size and color. The
     * parenthesised size, from index 5 to the end, gets the small size and light color.
     */
    private final CharSequence buildTitleWithSize(final String fileName, final long fileSize) {
        String sizeString = formatFileSize(fileSize);
        String realString = fileName + sizeString;
        int boldLength = fileName.length();
        SpannableString ssb = new SpannableString(realString);
        ssb.setSpan(new TextAppearanceSpan(null, 0, normalTextSize, normalColor, normalColor), 0, boldLength, 0);
        ssb.setSpan(new TextAppearanceSpan(null, 0, smallTextSize, lightColor, lightColor), boldLength, ssb.length(), 0);
        return ssb;

    }

    /**
     * Committing with state loss allowed lets the dialog be added even after the host's state is
     * saved. A null manager or an empty tag does nothing.
     */
    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        if (manager != null && !TextUtils.isEmpty(tag)) {
            manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (R.id.downloadConfirmOK == viewId) {
            // When the network is not allowed, the download is not started, but the dialog is
            // still dismissed.
            if (DownloadNetworkPolicy.isNetworkAllowed(getContext())) {
                DownloadManager.getInstance().startDownload(downloadInfo);
            }
            dismiss();
        } else if (R.id.downloadConfirmCancel == viewId) {
            dismiss();
        }
    }

    public void setDownloadInfo(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
    }
}
