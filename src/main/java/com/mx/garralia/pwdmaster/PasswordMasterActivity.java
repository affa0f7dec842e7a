/*
 * Hosts the password manager pages, which it swaps in and out of one container with back stack
 * entries. On create it shows the main page only when the stored active time has not expired;
 * otherwise it shows a lock dialog that reveals the main page on success and finishes the activity
 * on cancel. The unlocked flag, set on either path, decides whether onPause stores a new active
 * time. The three syncers run on every pause and resume. A bus subscription, held from create to
 * destroy, starts a security info sync when the network comes back.
 */
package com.mx.garralia.pwdmaster;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;

import com.mx.garralia.R;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.core.MxActivity;
import com.mx.garralia.event.NetworkEvent;
import com.mx.garralia.pwdmaster.accountinfo.PwdAccountInfoDetailPage;
import com.mx.garralia.pwdmaster.autofill.AutoFillEntry;
import com.mx.garralia.pwdmaster.autofill.view.AutoFillFragment;
import com.mx.garralia.pwdmaster.autofill.view.PwdMasterWebsitesDetailsFragment;
import com.mx.garralia.pwdmaster.cardbase.CardItem;
import com.mx.garralia.pwdmaster.cardbase.IconSelectorDialog;
import com.mx.garralia.pwdmaster.cardbase.PwdListInfoPage;
import com.mx.garralia.pwdmaster.privateinfo.PwdPrivateInfoDetailPage;
import com.mx.garralia.pwdmaster.pwdgenerator.PwdGeneratorFragment;
import com.mx.garralia.pwdmaster.securityinfo.PwdDeviceRecordsFragment;
import com.mx.garralia.pwdmaster.securityinfo.PwdIsSafeFragment;
import com.mx.garralia.pwdmaster.securityinfo.PwdSecurityInfoFragment;
import com.mx.garralia.pwdmaster.securityinfo.SecurityInfoManager;
import com.mx.garralia.syncutils.SyncManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.PreferenceUtils;
import com.squareup.otto.Subscribe;

public class PasswordMasterActivity extends MxActivity implements PwdPageNavigator {
	public static final int TYPE_ADD = 0;
	public static final int TYPE_EDIT = 1;
	public static final int TYPE_PRIVATE = 2;
	/**
	 * TYPE_ACCOUNT shares the value 1 with TYPE_EDIT, and TYPE_DETAIL shares 2 with TYPE_PRIVATE;
	 * comparisons cannot tell these pairs apart.
	 */
	public static final int TYPE_ACCOUNT = 1;
	public static final int TYPE_DETAIL = 2;
	private static final String LOGTAG = "PasswordMasterActivity";
	/**
	 * The page that gets the first chance to handle back, set by the pages through
	 * setCurrentFragment.
	 */
	private PwdFragment fragment;
	private TouchListener touchListener;
	/**
	 * Becomes true only after the main page is shown, directly in onCreate or after a successful
	 * unlock.
	 */
	private boolean unlocked = false;

	public interface TouchListener {
		boolean onTouchEvent(MotionEvent event);
	}

	public void setTouchListener(TouchListener touchListener) {
		this.touchListener = touchListener;
	}

	@Subscribe
	public void onNetworkEvent(NetworkEvent event) {
		// Only the network-enabled action acts here; security info syncs only when it reports
		// pending changes.
		if ("com.mx.action.network.enabled".equals(event.getAction())) {
			Logger.logDebug(LOGTAG, "network recover, begin to sync all modules");
			if (SecurityInfoManager.needsSync()) {
				SecurityInfoManager.sync();
			}
		}
		
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The listener sees every touch before normal dispatch. Its return value is ignored, so it
		// cannot stop the event.
		if (touchListener != null) {
			touchListener.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * show website detail
	 * 
	 */
	public void showWebsiteDetail(AutoFillEntry entry) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment fragmentWebsitesDetail = PwdMasterWebsitesDetailsFragment.newInstance(entry);
		transaction.replace(R.id.pwdmaster_activity_container, fragmentWebsitesDetail).addToBackStack(null);
		transaction.commit();
	}

	public void setCurrentFragment(PwdFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onBackPressed() {
		// The current page handles back first. If it does not, an empty back stack falls through
		// to the default behaviour; otherwise one page is popped.
		if (fragment == null || !fragment.handleBackPressed()) {
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				super.onBackPressed();
			} else {
				getSupportFragmentManager().popBackStack();
			}
		}
	}

	public void showAccountInfoDetail(CharSequence id) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment fragmentAccountInfoDetail = PwdAccountInfoDetailPage
				.newInstanceWithId(null, 0, id.toString());
		transaction.replace(R.id.pwdmaster_activity_container, fragmentAccountInfoDetail,
				"PwdAccountInfoDetailPage").addToBackStack(null);
		transaction.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Tablet mode is set before super.onCreate runs; keep that order.
		setTabletMode(true);
		super.onCreate(savedInstanceState);
		// Paired with the unregister in onDestroy, so onNetworkEvent gets events for the
		// activity's whole life.
		MxBusProvider.getInstance().register(this);
		setContentView(R.layout.pwdmaster_activity_layout);
		if (PwdMasterUtils.isActiveTimeExpired(this)) {
			showLockDialog(this);
		} else {
			PwdMasterUtils.showMainFragment(PasswordMasterActivity.this);
			unlocked = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (unlocked) {
			// Skipped while still locked, so an expired session is not refreshed just by leaving
			// the lock screen.
			PreferenceUtils.putLong(getApplicationContext(), PwdMasterUtils.getActiveTimeKey(), System.currentTimeMillis());
		}
		SyncManager.getInstance().syncNow("auto_fill_syncer");
		SyncManager.getInstance().syncNow("account_info_syncer");
		SyncManager.getInstance().syncNow("private_info_syncer");
	}

	@Override
	protected void onResume() {
		super.onResume();
		SyncManager.getInstance().syncNow("auto_fill_syncer");
		SyncManager.getInstance().syncNow("account_info_syncer");
		SyncManager.getInstance().syncNow("private_info_syncer");
	}

	@Override
	public void showPage(int type) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment fragment;
		switch (type) {
		case 1:
			fragment = PwdListInfoPage.newInstance(TYPE_ACCOUNT);
			transaction.replace(R.id.pwdmaster_activity_container, fragment, "PwdAccountListInfoPage").addToBackStack(null);
			transaction.commit();
			break;
		case 2:
			fragment = PwdListInfoPage.newInstance(TYPE_PRIVATE);
			transaction.replace(R.id.pwdmaster_activity_container, fragment, "PwdPrivateListInfoPage").addToBackStack(null);
			transaction.commit();
			break;
		case 3:
			fragment = new AutoFillFragment();
			transaction.replace(R.id.pwdmaster_activity_container, fragment, "AutoFillFragment").addToBackStack(null);
			transaction.commit();
			break;
		case 4:
			fragment = new PwdSecurityInfoFragment();
			transaction.replace(R.id.pwdmaster_activity_container, fragment, "PwdSecurityInfoFragment").addToBackStack(null);
			transaction.commit();
			break;
		case 5:
			fragment = new PwdGeneratorFragment();
			transaction.replace(R.id.pwdmaster_activity_container, fragment, "PwdGeneratorFragment").addToBackStack(null);
			transaction.commit();
			break;
		default:
			break;
		}
	}

	@Override
	public void showSecurityPage(int type) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Animations must be set before replace so they apply to it. Slide in from the right on
		// entry, with the platform slide-left and slide-right animations on pop.
		transaction.setCustomAnimations(R.anim.account_slide_in_right,
				R.anim.account_slide_out_left, android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		Fragment fragment = null;
		switch (type) {
		// Only 20 (device records) and 52 (safety check) open a page; other values do nothing.
		case 20:
			fragment = new PwdDeviceRecordsFragment();
			transaction.replace(R.id.pwdmaster_activity_container, fragment, "PwdDeviceRecordsFragment").addToBackStack(null);
			transaction.commit();
			break;
		case 52:
			fragment = new PwdIsSafeFragment();
			transaction.replace(R.id.pwdmaster_activity_container, fragment, "PwdIsSafeFragment").addToBackStack(null);
			transaction.commit();
			break;
		default:
			break;
		}
	}

	public void popFragment() {
		// Removes only the top entry; popBackStack runs asynchronously.
		getSupportFragmentManager().popBackStack();
	}

	@Override
	protected void onDestroy() {
		MxBusProvider.getInstance().unregister(this);
		super.onDestroy();
	}

	/**
	 * show Account Detail Page
	 * 
	 */
	public void showDetailPage(int type, CardItem item, int position) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// A type other than account or private still commits, but the transaction is empty and the
		// page does not change.
		if (type == TYPE_ACCOUNT) {
			Fragment fragmentAccountInfoDetail = PwdAccountInfoDetailPage.newInstance(item, position);
			transaction.replace(R.id.pwdmaster_activity_container, fragmentAccountInfoDetail,
					"PwdAccountInfoDetailPage").addToBackStack(null);
		} else if (type == TYPE_PRIVATE) {
			Fragment fragmentPrivateInfoDetail = PwdPrivateInfoDetailPage
					.newInstance(item, position);
			transaction.replace(R.id.pwdmaster_activity_container, fragmentPrivateInfoDetail,
					"PwdPrivateInfoDetailPage").addToBackStack(null);
		}
		transaction.commit();
	}

	public void applyWindowSettings() {
		IconSelectorDialog dialog = new IconSelectorDialog(this);
		dialog.show();
	}

	/**
	 * 重新登录验证
	 * 
	 * @param activity
	 */
	public void showLockDialog(final FragmentActivity activity) {
		// Tablets use the dialog's default style; other devices use the full app theme.
		PwdLockDialog dialog = AppConfig.getInstance().isTablet() ?
				new PwdLockDialog(activity) :
				new PwdLockDialog(activity, R.style.MxAppTheme);
		final PwdLockDialog lockDialog = dialog;
		dialog.setDialogListener(new PwdLockDialog.OnDialogListener() {
			@Override
			public void onLoginSuccess() {
				lockDialog.dismiss();
				PwdMasterUtils.showMainFragment(activity);
				unlocked = true;
			}

			@Override
			public void onCancel() {
				// Cancelling closes the whole activity, so no page is shown without unlocking.
				lockDialog.dismiss();
				activity.finish();
			}
		});

		lockDialog.show();
	}
}
