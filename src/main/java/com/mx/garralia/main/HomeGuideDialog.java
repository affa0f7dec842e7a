/*
 * Shows a full-screen, non-cancelable guide overlay built from a GuideData record: an optional top
 * image, a description string, a bottom image and one button. showGuide finds the foreground
 * activity, puts the data into the fragment arguments through newInstance and adds the dialog with
 * a transaction. onCreateView then reads the data back from the arguments, wires the back key and
 * binds the views. When data is present, the button, the back key and a rotation to landscape each
 * dismiss the guide and report its type to the data's listener, with scale true only for the
 * button.
 */
package com.mx.garralia.main;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.core.BaseDialogFragment;
import com.mx.garralia.core.ForegroundActivityTracker;
import com.mx.garralia.intent.StatusBarHelper;
import com.mx.brisarex.utils.AppContext;

public class HomeGuideDialog extends BaseDialogFragment {

    /**
     * Receives the outcome of a guide: scale is true when the user pressed the guide button, and
     * false when the back key or a switch to landscape closed the guide.
     */
    interface GuideActionListener {
        void onGuideAction(int guideType, boolean scale);
    }

    /**
     * Describes one guide screen. Its four ints are parcelled so the dialog can rebuild its views
     * from the fragment arguments.
     */
    public static class GuideData implements Parcelable {
        int guideType;
        /**
         * NONE_IMAGE makes bindViews hide the top image view. Both constructors overwrite this
         * default.
         */
        int topImageRes = NONE_IMAGE;
        int descRes;
        int bottomImageRes;

        // Not parcelled; absent on instances restored from a Parcel.
        GuideActionListener actionListener;

        public GuideData(int type, int topImage, int desc, int bottom,  GuideActionListener l) {
            guideType = type;
            topImageRes = topImage;
            descRes = desc;
            bottomImageRes = bottom;

            actionListener = l;
        }

        /**
         * Reads the ints in the same order writeToParcel writes them. Changing one order without
         * the other shifts every field.
         */
        protected GuideData(Parcel in) {
            guideType = in.readInt();
            topImageRes = in.readInt();
            descRes = in.readInt();
            bottomImageRes = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(guideType);
            dest.writeInt(topImageRes);
            dest.writeInt(descRes);
            dest.writeInt(bottomImageRes);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<GuideData> CREATOR = new Creator<GuideData>() {
            @Override
            public GuideData createFromParcel(Parcel in) {
                return new GuideData(in);
            }

            @Override
            public GuideData[] newArray(int size) {
                return new GuideData[size];
            }
        };


    }
    /**
     * Sentinel for topImageRes that hides the top image instead of loading a resource.
     */
    public static final int NONE_IMAGE = -1;

    private static final String DATA_KEY = "data_key";

    /**
     * Set in onCreateView from the arguments. It stays null before then, and also when no
     * arguments were given; while null, every callback and view binding that checks it is skipped.
     */
    private GuideData guideData;


    /**
     * Guide body whose bottom margin adjustGuideMargin sets from the bottom image height.
     */
    private RelativeLayout upLayout;

    private ImageView bottomImage;

    /**
     * Keeps the data in the arguments bundle rather than a field, so a re-created fragment can
     * read it again. A re-created copy has no listener, so its callbacks are skipped.
     */
    public static HomeGuideDialog newInstance(GuideData data) {
        Bundle b = new Bundle();
        b.putParcelable(DATA_KEY, data);
        HomeGuideDialog f = new HomeGuideDialog();
        f.setArguments(b);

        return f;
    }

    /**
     * Does nothing when no activity is in the foreground. The foreground activity is cast to
     * FragmentActivity, so it must be one. The frameless full-screen style lets the guide cover
     * the whole window.
     */
    public static void showGuide(GuideData data) {
        FragmentActivity activity = (FragmentActivity) ForegroundActivityTracker.getInstance().getActivity();
        if (activity == null) {
            return;
        }

        HomeGuideDialog dialog = HomeGuideDialog.newInstance(data);
        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MxFullScreenStyle);
        addFragment(activity.getSupportFragmentManager(), dialog, "guide");

    }

    /**
     * commitAllowingStateLoss lets the add go through even after the activity has saved its state,
     * where commit would throw. Such an add can be lost if the activity is later restored.
     */
    public static void addFragment(FragmentManager fragmentManager, DialogFragment fragment, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(fragment, tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Rotating to landscape closes the guide and reports scale false. Before onCreateView has set
     * guideData, nothing happens.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (guideData != null) {
                dismiss();
                if (guideData.actionListener != null) {
                    guideData.actionListener.onGuideAction(guideData.guideType, false);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applied on each resume because the dialog has its own window, separate from the
        // activity's.
        StatusBarHelper.applyToWindow(getDialog().getWindow());
    }

    /**
     * Defers the margin until the decor view has laid out, since bottomImage.getHeight() is 0
     * before layout. Example: a 150 px bottom image gives a 150 px margin for type 2 and (int)(150
     * * 0.3f) = 45 px for other types. Returns early when the dialog has no window.
     */
    private void adjustGuideMargin(final int guideType) {
        if (getDialog().getWindow() == null) {
            return;
        }

        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) upLayout.getLayoutParams();

        ViewTreeObserver vto = getDialog().getWindow().getDecorView().getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Bottom margin is a fraction of the bottom image height, full height for guide type 2.
                int imageHeight = bottomImage.getHeight();
                int margin = (int)(imageHeight * (guideType == 2?1.0f:0.3f));

                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, margin);
                upLayout.setLayoutParams(params);

                // removeGlobalOnLayoutListener is the method name available before Jelly Bean; the
                // newer name is used from API 16 on.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    upLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    upLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

             }
        });

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not cancelable, so back presses and outside touches don't close the dialog on their own;
        // bindKeyListener handles back instead.
        setCancelable(false);
        View view = inflater.inflate(R.layout.home_menu_guide_layout, null);
        if (getArguments() != null) {
            guideData = getArguments().getParcelable(DATA_KEY);
        }

        // getDialog() must already exist here. DialogFragment creates the dialog before asking for
        // the content view.
        bindKeyListener();

        bindViews(view);
        return view;
    }

    private void bindKeyListener() {
        this.getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes back only when guide data exists: it reports scale false, then
                // dismisses. Without data it returns false, and because the dialog is not
                // cancelable, back leaves it open.
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (guideData != null) {
                        if (guideData.actionListener != null) {
                            guideData.actionListener.onGuideAction(guideData.guideType, false);
                        }
                        dismiss();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private void bindViews(View view) {
        ImageView topImageView = (ImageView) view.findViewById(R.id.menu_guide_img);
        if (guideData != null) {
            // With data, NONE_IMAGE removes the top image from the layout. Without data, the view
            // keeps whatever the layout defines.
            if (guideData.topImageRes != NONE_IMAGE) {
                topImageView.setImageResource(guideData.topImageRes);
            } else
                topImageView.setVisibility(View.GONE);
        }

        TextView description = (TextView) view.findViewById(R.id.menu_guide_desc);
        if (guideData != null) {
            // The description is resolved through AppContext rather than the fragment's own
            // resources.
            description.setText(AppContext.getString(guideData.descRes));
        }

        view.findViewById(R.id.menu_guide_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button dismisses even when there is no data or no listener; only the
                // callback is conditional.
                if (guideData != null && guideData.actionListener != null) {
                    guideData.actionListener.onGuideAction(guideData.guideType, true);
                }
                dismiss();
            }
        });

        upLayout = (RelativeLayout) view.findViewById(R.id.guide_up_layout);
        bottomImage = (ImageView) view.findViewById(R.id.guide_bottom_img);


        // The margin depends on the bottom image, so its resource is set before the layout
        // listener is registered.
        if (guideData != null) {
            bottomImage.setImageResource(guideData.bottomImageRes);
            adjustGuideMargin(guideData.guideType);
        }
    }
}
