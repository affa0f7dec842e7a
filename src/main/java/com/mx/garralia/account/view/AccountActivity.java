/*
 * Hosts the account flow: a welcome layout is shown first, then an idle-time startup step either
 * forwards to the browser when auto login is stored or builds the account layout and its first
 * page. Pages are AbstractAccountBaseFragment instances kept in one container and switched by show
 * and hide; fragmentStack holds the tags of pages to return to, and currentFragment is the visible
 * one. After each switch or back step, syncViewState copies the page's ViewState onto the toolbar,
 * Next button and bottom links shared by all pages. The stack, the current fragment and
 * accountInfo are written to the saved state and restored by the same startup step.
 */
package com.mx.garralia.account.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.garralia.MxBrowserActivity;
import com.mx.garralia.R;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.analytics.AppConfig;
import com.mx.garralia.account.AccountInfo;
import com.mx.garralia.account.AccountManager;
import com.mx.garralia.account.AccountHost;
import com.mx.garralia.core.MxActivity;
import com.mx.garralia.guide.GuidePageFragment;
import com.mx.garralia.stat.OpenOnlineStatTask;
import com.mx.garralia.widget.MxToolBar;
import com.mx.garralia.widget.ProgressWheel;
import com.mx.brisarex.dataurl.NetworkUtils;
import com.mx.brisarex.utils.InputMethodUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.utils.AppContext;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.mx.melvirex.PushManager;
import com.mx.garralia.quickdial.applications.data.store.AppRepoDelegate;
import com.mx.garralia.update.UpdateManager;

import java.util.Stack;

import org.galvovo.android.BrowserAdBlocker;

public class AccountActivity extends MxActivity implements
		View.OnClickListener, AccountHost,
		AccountWebViewDialog.SnsLoginListener {
    private static final String TAG = "AccountActivity";

    private static final String DATA_FRAGMENT_STACK = "fragment_stack";
    private static final String DATA_ACCOUNT_INFO = "account_info";
    private static final String DATA_CURRENT_FRAGMENT = "current_fragment";

    private ViewGroup rootLayout;
	private MxToolBar toolbar;
	private ViewGroup bottomLayout;
	private Button nextButton;
	private TextView signInText;
	private TextView qrLoginText;
	private View guestLoginView;
	private View guestHintView;
	private ProgressWheel progressWheel;

	/**
	 * Tags are pushed on each forward switch, bottom first. The starting page is pushed when added
	 * and again when the first switch leaves it, so with [login, login] and the register page
	 * visible, one Back returns to login and leaves [login]; a size of 1 means there is no page to
	 * go back to.
	 */
	private Stack<String> fragmentStack = new Stack<String>();
	private AbstractAccountBaseFragment currentFragment;
	/**
	 * True on a fresh start or when the saved state has no stack. It picks the welcome layout and
	 * deferred startup in onCreate, enables first-run setup and the initial page in
	 * StartupIdleHandler, and is read by the pages to decide whether their entering animation
	 * calls onEnter.
	 */
	private boolean firstLaunch = true;
	/**
	 * Shared by all pages through getAccountInfo; null until the startup step creates it or
	 * restores it from the saved state.
	 */
	private AccountInfo accountInfo;

	private ImageView qqOrTwitterIcon;
	private ImageView sinaOrFacebookIcon;

    /**
     * Kept in a field so onDestroy can remove it if it has not yet run.
     */
    private MessageQueue.IdleHandler idleHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		setTabletMode(false);
        super.onCreate(savedInstanceState);
        
		GuidePageFragment fragment = new GuidePageFragment();
		// The guide dialog is shown over this activity only while GuidePageFragment does not
		// report it as already shown.
		if (!fragment.isGuideShown(getApplicationContext())) 
			fragment.show(getSupportFragmentManager(), "guide");
		
		// 默认首次启动
        // A state saved before the idle setup ran has no fragment stack: start afresh.
        firstLaunch = savedInstanceState == null
                || savedInstanceState.getStringArray(DATA_FRAGMENT_STACK) == null;

        idleHandler = new StartupIdleHandler(savedInstanceState);
        if(firstLaunch) {
            int orien = getResources().getConfiguration().orientation;
            if(orien == Configuration.ORIENTATION_LANDSCAPE &&
               AppConfig.getInstance().isTablet()) {
                setContentView(R.layout.welcome_tablet);
            } else {
                setContentView(R.layout.welcome);
            }
            // On a fresh start the welcome layout is drawn first and the real setup waits until
            // the main thread's queue goes idle.
            Looper.myQueue().addIdleHandler(idleHandler);
        } else {
            StartupIdleHandler idleHandler = (StartupIdleHandler)this.idleHandler;
            // When restoring, the same startup step runs at once, so the restored page and stack
            // are in place before the first onResume.
            idleHandler.queueIdle();
        }

		PushManager.getInstance().onAppOpened(this);
	}

    private void returnToBrowser() {
        Intent intent = new Intent(AccountActivity.this, MxBrowserActivity.class);
        startActivity(intent);
        finish();
    }

	/**
	 * Must run after the account root layout has been set, since every view here is looked up by
	 * id; StartupIdleHandler is its only caller.
	 */
	private void initViews() {
		bindRootLayout();

		/** 初始化ToolBar **/
		toolbar = (MxToolBar)findViewById(R.id.toolbar);
		toolbar.init();
		toolbar.getNavigationView().setImageResource(R.drawable.account_toolbar_back_icon);

        int top = getResources().getDimensionPixelSize(R.dimen.top_margin_left_or_right);
        toolbar.setPadding(0, top, 0, 0);

		/** 初始化底部显示内容 **/
		nextButton = (Button)findViewById(R.id.next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // onBeforeNext runs before onLeave and onClickNext, and before the null check,
                // which notifyFragmentNext repeats on its own.
                notifyFragmentNext();
				if (currentFragment == null)
				    return;

				currentFragment.onLeave();

				// A restored activity starts with firstLaunch false; the first Next press sets it
				// to true so later entering animations call onEnter again.
				if(!firstLaunch)
				    firstLaunch=true;
				currentFragment.onClickNext();
			}
		});

		signInText = (TextView)findViewById(R.id.sign_in_text);
        signInText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRegister();
            }
        });

		qrLoginText = (TextView)findViewById(R.id.qr_login_text);
		qrLoginText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startQrScan();
			}
		});

		guestLoginView = findViewById(R.id.account_guest_login);
        guestLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Auto login is saved even when the switch below does nothing because the login
                // page is not the current one.
                AccountManager.getInstance().saveAutoLogin();
				switchToGuest();
                StatsReporter.report("login_use_guest_login");
            }
        });
		guestHintView = findViewById(R.id.guest_hint);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The toolbar's back arrow steps back through applyWindowSettings directly,
                // without the Back key's check for a one-entry stack.
                applyWindowSettings();
			}
		});

		bottomLayout = (ViewGroup)findViewById(R.id.account_bottom);

		progressWheel = (ProgressWheel)findViewById(R.id.account_progressbar);
		qqOrTwitterIcon = (ImageView)findViewById(R.id.sns_qq_or_twitter);
		qqOrTwitterIcon.setOnClickListener(this);

		sinaOrFacebookIcon = (ImageView)findViewById(R.id.sns_sina_or_facebook);
		sinaOrFacebookIcon.setOnClickListener(this);
	}

	private void switchToGuest() {
		if(currentFragment != null
                && AbstractAccountBaseFragment.TAG_ACCOUNT_LOGIN.equals(currentFragment.getFragmentName())) {
			switchFragment(currentFragment.getFragmentName(),
                           AbstractAccountBaseFragment.TAG_ACCOUNT_GUSET);
		}
	}

	private void startQrScan() {
		StatsReporter.report("login_scan_qr_code");
		Intent intent = new Intent(AccountActivity.this, MxQRcodeCaptureActivity.class);
		startActivityForResult(intent, 100);
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved while there is no current page.
        if (currentFragment != null) {
            getSupportFragmentManager().putFragment(outState,
                    DATA_CURRENT_FRAGMENT, currentFragment);
            // Stack.toArray lists entries bottom first, so pushing them back in array order on
            // restore rebuilds the same stack.
            outState.putStringArray(DATA_FRAGMENT_STACK,
                                    fragmentStack.toArray(new String[0]));
            outState.putParcelable(DATA_ACCOUNT_INFO, accountInfo);
        }
    }

	private void addInitialFragment() {
		if(firstLaunch) {
            String defaultFragment;
            // When AccountManager has visible users the flow starts on the multi-account page;
            // otherwise the login page opens with no source tag.
            if (hasAccounts()) {
                defaultFragment = AbstractAccountBaseFragment.TAG_MULTI_ACCOUNT_LOGIN;
                currentFragment = new MultiAccountFragment();
            } else {
                defaultFragment = AbstractAccountBaseFragment.TAG_ACCOUNT_LOGIN;
                currentFragment = AccountLoginFragment.newInstance(null);
            }
            getSupportFragmentManager().
                beginTransaction().
                add(R.id.main_container, currentFragment, defaultFragment).
                show(currentFragment).
                commitAllowingStateLoss();
            // This puts the starting page's tag at the bottom of the stack, which later gives the
            // duplicate bottom entry once the first switch pushes it again.
            fragmentStack.push(currentFragment.getFragmentName());
		}
	}

	public AccountInfo getAccountInfo() {
		return accountInfo;
	}

	private void syncViewState() {
		if (currentFragment != null) {
			// getViewState runs the page's refreshViewState first, so the values copied here are
			// current.
			AbstractAccountBaseFragment.ViewState viewState = currentFragment.getViewState();

			if (viewState != null) {
				setToolbarVisibility(viewState.toolbarVisibility);
				// Unlike the guarded setters, nextButton is used directly, so this must only run
				// after initViews.
				nextButton.setText(viewState.nextButtonText);
				setToolbarTitle(viewState.title);
				setBottomVisibility(viewState.bottomVisibility);
				setQrLoginVisibility(viewState.qrLoginVisibility);
				setQrLoginGravity(viewState.qrLoginGravity);
				setGuestLoginVisibility(viewState.guestLoginVisibility);
				setGuestHintVisibility(viewState.guestHintVisibility);
				setSignInVisibility(viewState.signInVisibility);
			}
		}
	}

	/**
	 * Steps back one page: the page named at the top of the stack is shown with a slide-right
	 * animation, the current one is hidden, its tag becomes the shown page's source tag, the stack
	 * is popped and the shared views are refreshed. When no previous page is found only the
	 * progress wheel is hidden.
	 */
	public void applyWindowSettings() {
    	setProgressVisibility(View.INVISIBLE);
		AbstractAccountBaseFragment previousFragment = getPreviousFragment();

		if(previousFragment != null && currentFragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction=fragmentManager.beginTransaction();
			transaction.setCustomAnimations(android.R.anim.slide_in_left,android.R.anim.slide_out_right);

			transaction.show(previousFragment).hide(currentFragment).commitAllowingStateLoss();
			String tag = currentFragment.getFragmentName();
			currentFragment = previousFragment;
			currentFragment.setFromFragmentTag(tag);
			// This pop follows getPreviousFragment, which may already have popped a loading entry.
			fragmentStack.pop(); // Remove last element.
			syncViewState();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onLeave is called only once AccountInfo exists, i.e. after the startup step has built
		// the account layout; during the welcome screen nothing is called.
		if (currentFragment != null && currentFragment.getAccountInfo() != null) {
			currentFragment.onLeave();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

        // Phones are locked to portrait; on tablets the orientation stays free, and onCreate uses
        // it to pick the welcome layout.
        if (!AppConfig.getInstance().isTablet()) {
            setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		if (currentFragment != null) {
			// onEnter runs on every resume, in addition to the entering-animation path inside the
			// page.
			currentFragment.onEnter();
			syncViewState();
		}

		if (OpenOnlineStatTask.shouldReport(this)) {
			// The open-online report is posted to run 5000 ms later on the handler, and the task
			// itself then runs on the background executor.
			getHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Logger.logInfo(TAG, "STAT_OPEN_ONLINE delayed ThreadInfo=" + Thread.currentThread()
							+ ";after channelId=" + AppConfig.channelId);
					BackgroundExecutor.getInstance().execute(new OpenOnlineStatTask(AppContext.getAppContext(), getHandler(),
							Gravity.LEFT | Gravity.START));
				}
			}, 5000);
		}
	}

	private void bindRootLayout() {
		rootLayout = (ViewGroup) findViewById(R.id.root_layout);

		// Hide the input method when the root layout is clicked.
		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View view = getWindow().getDecorView();
				InputMethodUtils.hideSoftInput(view);
			}
		});
	}

	private boolean hasAccounts() {
		return AccountManager.getInstance().getVisibleUsers().size() > 0;
	}

	/**
	 * AccountHost entry point through which pages move forward to another page.
	 */
	@Override
	public void requestFragmentSwitch(String curFragmentTag, String newFragmentTag) {
		switchFragment(curFragmentTag, newFragmentTag);
	}

    /**
     * Moves forward between pages: the target is looked up by tag or created and added in the same
     * transaction, shown with a slide-left animation while the source is hidden, and the previous
     * current page's tag is pushed before currentFragment changes.
     */
    private void switchFragment(String fromFragmentTag, String targetFragmentTag) {
		// Ignored while the current page is not resumed, for example after onPause.
		if (currentFragment != null && !currentFragment.isResumed())
			return;

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		transaction.setCustomAnimations(R.anim.account_slide_in_right, R.anim.account_slide_out_left);

		Fragment fromFragment = fragmentManager.findFragmentByTag(fromFragmentTag);
    	Fragment targetFragment = fragmentManager.findFragmentByTag(targetFragmentTag);

		if (targetFragment == null)
			targetFragment = createFragment(transaction, fromFragmentTag, targetFragmentTag);
		else {
			// An existing verify-code page is reused but its action follows the page that opened
			// it: the register page gives "register", the input-password page gives "recovery",
			// and any other source keeps the previous action.
			if (targetFragment instanceof VerifyCodeFragment) {
				VerifyCodeFragment vcFragment = (VerifyCodeFragment)targetFragment;
				if (fromFragmentTag.equalsIgnoreCase(
                        AbstractAccountBaseFragment.TAG_ACCOUNT_REGISTER)) {
					vcFragment.setAction("register");
				} else if (fromFragmentTag.equalsIgnoreCase(
                        AbstractAccountBaseFragment.TAG_ACCOUNT_INPUT_PWD)) {
					vcFragment.setAction("recovery");
				}
			}
		}

		// If either page is missing the transaction is never committed, so a fragment created
		// above is not added either.
		if(fromFragment == null || targetFragment == null)
			return;

		transaction.show(targetFragment).hide(fromFragment).commitAllowingStateLoss();

		// Set current fragment
		if(targetFragment instanceof AbstractAccountBaseFragment) {
			// The tag pushed is that of the page that was current, not fromFragmentTag.
			fragmentStack.push(currentFragment.getFragmentName());
			currentFragment = (AbstractAccountBaseFragment)
				targetFragment;
			currentFragment.setFromFragmentTag(fromFragmentTag);
			syncViewState();
		} else {
			// Thrown after the transaction has already been committed.
			throw new IllegalStateException(targetFragmentTag
					+ " fragment is not a base fragment");
		}
	}

	private void setToolbarTitle(String title) {
		if(toolbar != null) {
			toolbar.setTitle(title);
		}
	}

	private AbstractAccountBaseFragment getPreviousFragment() {
		AbstractAccountBaseFragment fragment = null;

		if(fragmentStack != null && fragmentStack.size() > 0) {
			// The top of the stack names the page to return to.
			String fragmentTag = fragmentStack.peek();

			// Skip the loading page when going back from the password page.
            if (fragmentTag.equals(AbstractAccountBaseFragment.TAG_ACCOUNT_LOADING)
                && currentFragment.getFragmentName().equals(AbstractAccountBaseFragment.TAG_ACCOUNT_INPUT_PWD)) {
                // Example: stack [login, login, loading] with the input-password page current:
                // loading is popped here, login is returned, and applyWindowSettings pops again,
                // leaving [login].
                fragmentStack.pop();
                fragmentTag = fragmentStack.peek();
			}
			// Null when no fragment with that tag is in the manager.
			fragment =(AbstractAccountBaseFragment)getSupportFragmentManager().findFragmentByTag(fragmentTag);
		}
		return fragment;
	}

	private Fragment createFragment(FragmentTransaction transaction,
                                    String fromFragmentTag,
                                    String fragmentTag) {
		/* NOTE: find fragment by 'tag' first, and return it if exists. */
		if(TextUtils.isEmpty(fragmentTag)) {
			throw new IllegalArgumentException("createAndAddToParentFragmentByTag, fragment tag can not be null");
		}

		Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
		// Tags match ignoring case. The login, input-password and register pages receive the
		// source tag; a verify-code page is made only when coming from register or input-password,
		// and any other source or an unknown tag yields null, which makes switchFragment drop the
		// switch.
		if (fragment == null) {
			// Create fragment and attach it to parent
			if(fragmentTag.equalsIgnoreCase(AbstractAccountBaseFragment.TAG_ACCOUNT_LOGIN)) {
				fragment = AccountLoginFragment.newInstance(fromFragmentTag);
			} else if(fragmentTag.equalsIgnoreCase(AbstractAccountBaseFragment.TAG_ACCOUNT_INPUT_PWD)) {
				fragment = AccountInputPwdFragment.newInstance(fromFragmentTag);
			} else if (fragmentTag.equalsIgnoreCase(AbstractAccountBaseFragment.TAG_VERIFY_CODE)) {
                if (fromFragmentTag.equalsIgnoreCase(
                        AbstractAccountBaseFragment.TAG_ACCOUNT_REGISTER)) {
                    fragment = VerifyCodeFragment.newInstance("register");
                } else if (fromFragmentTag.equalsIgnoreCase(
                        AbstractAccountBaseFragment.TAG_ACCOUNT_INPUT_PWD)) {
                    fragment = VerifyCodeFragment.newInstance("recovery");
                }
            }else if (fragmentTag.equalsIgnoreCase(AbstractAccountBaseFragment.TAG_REG_INPUT_PWD)) {
                fragment = new RegInputPwdFragment();
            } else if(fragmentTag.equalsIgnoreCase(AbstractAccountBaseFragment.TAG_RESET_PASSWORD)) {
                fragment = new ResetPasswordFragment();
			} else if(fragmentTag.equalsIgnoreCase(AbstractAccountBaseFragment.TAG_ACCOUNT_LOADING)) {
				fragment = new AccountLoadingFragment();
			} else if(fragmentTag.equalsIgnoreCase(AbstractAccountBaseFragment.TAG_ACCOUNT_GUSET)) {
				fragment = new GuestFragment();
			} else if(fragmentTag.equalsIgnoreCase(AbstractAccountBaseFragment.TAG_ACCOUNT_REGISTER)) {
				fragment = AccountRegisterFragment.newInstance(fromFragmentTag);
			}

			if(fragment != null) {
				// Added to the caller's transaction, so it appears only if that transaction is
				// committed.
				transaction.add(R.id.main_container, fragment, fragmentTag);
				Logger.logDebug(TAG, "createAndAddToParentFragmentByTag, tag=" + fragmentTag);
			}
		}
		return fragment;
	}
    
    public void notifyFragmentNext() {
        if (currentFragment != null) {
            currentFragment.onBeforeNext();
        }
    }

	/**
	 * These view setters do nothing before initViews has looked the views up.
	 */
	public void setToolbarVisibility(int visibility) {
		if(toolbar != null) {
			toolbar.setVisibility(visibility);
		}
	}

	public void setBottomVisibility(int visibility) {
		if(bottomLayout != null) {
			bottomLayout.setVisibility(visibility);
		}
	}

	public void setGuestLoginVisibility(int visibility) {
		if (guestLoginView != null) {
			guestLoginView.setVisibility(visibility);
		}
	}

	public void setGuestHintVisibility(int visibility) {
		if (guestHintView != null) {
			guestHintView.setVisibility(visibility);
		}
	}

	private void setQrLoginVisibility(int visibility) {
		if (qrLoginText != null) {
			qrLoginText.setVisibility(visibility);
		}
	}

	public void setQrLoginGravity(int gravity) {
		if (qrLoginText != null) {
			qrLoginText.setGravity(gravity);
		}
	}

	/**
	 * Empty hook; pages reach it through dispatchActivityEvent, and the restore path calls it
	 * after reloading state.
	 */
	public void onFragmentEvent() { }

	public void setProgressVisibility(int visibility) {
		if(progressWheel != null) {
			progressWheel.setVisibility(visibility);
		}
	}

	public void setSignInVisibility(int visibility) {
        if (signInText != null) {
            signInText.setVisibility(visibility);
        }
    }

    public void setNextVisibility(int visibility) {
        if (nextButton != null) {
            nextButton.setVisibility(visibility);
        }
    }

    public int getNextVisibility() {
        // Unlike the setters this has no null guard, so it requires initViews to have run.
        return nextButton.getVisibility();
    }

    public void setNextEnabled(boolean enabled) {
		if (nextButton != null) {
			nextButton.setEnabled(enabled);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the result code is checked: a result code of 100 from any started activity sends
		// the user to the browser and closes this activity.
		if (resultCode == 100) {
			startActivity(new Intent(AccountActivity.this, MxBrowserActivity.class));
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		// Both SNS icons open the same web view dialog, which receives the clicked view's id; the
		// soft keyboard is hidden first.
		switch (view.getId()) {
			case R.id.sns_qq_or_twitter:
			case R.id.sns_sina_or_facebook: {
				InputMethodUtils.hideSoftInput(view);
				AccountWebViewDialog dialog = new AccountWebViewDialog(this,
						view.getId(), true);
				dialog.setSnsLoginListener(this);
				dialog.show();
				break;
			}
		}
	}

	@Override
	public void onSnsLoginSuccess() {
		// A successful login reported by the SNS dialog leaves for the browser and closes this
		// activity.
		startActivity(new Intent(this, MxBrowserActivity.class));
		finish();
	}

	@Override
    public void onBackPressed() {
        // A page that consumes Back stops here. Otherwise more than one stack entry means there is
        // a page to return to; with one or none, the default Back runs and then the whole process
        // is ended.
        if (currentFragment == null || !currentFragment.consumeBackPress()) {
            if (fragmentStack != null && fragmentStack.size() > 1) {
                applyWindowSettings();
            } else {
                super.onBackPressed();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
	}

    public void openRegister() {
        // Requires a current page; its tag becomes the register page's source tag.
        switchFragment(currentFragment.getFragmentName(),
                       AbstractAccountBaseFragment.TAG_ACCOUNT_REGISTER);
	}

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing has no effect when the handler has already run and been dropped from the queue.
        Looper.myQueue().removeIdleHandler(idleHandler);
    }

    /**
     * Runs the deferred startup once: returning false from queueIdle removes it from the queue
     * after its first call, and onCreate calls it directly when restoring. savedState is read only
     * when firstLaunch is false, where onCreate has already checked that it holds a stack.
     */
    class StartupIdleHandler implements MessageQueue.IdleHandler {
        private Bundle savedState;
        public StartupIdleHandler(Bundle savedState) {
            super();
            this.savedState = savedState;
        }
        @Override
        public boolean queueIdle() {
            Logger.logInfo(TAG, "AccountIdleHandler excute.");

            // Config initialisation, the server config check and the ad blocker engine start only
            // on a fresh start.
            if(firstLaunch) {
                AppConfig.getInstance().init(getApplicationContext());
                // start check config update
                UpdateManager.getInstance().checkServerConfig(AppConfig.configUrl, true,
                        AppConfig.getSystemLanguage(), false);
                BrowserAdBlocker.getInstance().startEngine(getBaseContext());
            }

            // With auto login saved, the account layout is never built and the user goes straight
            // to the browser.
            if(AccountManager.getInstance().hasAutoLogin()) {
                /** 自动登陆 **/
                returnToBrowser();
            } else {
                // Replaces the welcome layout; initViews below depends on this layout's ids.
                if(AppConfig.getInstance().isTablet()) {
                    setContentView(R.layout.account_root_tablet_layout);
                } else {
                    setContentView(R.layout.account_root_layout);
                }

                if (firstLaunch) {
                    try {
                        // Blocks the main thread for one second before the app update check.
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    if(NetworkUtils.isNetworkAvailable()){
                        AppRepoDelegate.getInstance().checkAppsUpdate();
                    }
                }

                if(!firstLaunch) {
                    /** 恢复现场 **/
                    currentFragment = (AbstractAccountBaseFragment)
						getSupportFragmentManager().getFragment(
								savedState, DATA_CURRENT_FRAGMENT);
                    String[] fragments = savedState
						.getStringArray(DATA_FRAGMENT_STACK);
                    if (fragments != null) {
                        for (String fragment : fragments) {
                            fragmentStack.push(fragment);
                        }
                    }
                    accountInfo = savedState.getParcelable(DATA_ACCOUNT_INFO);
                    onFragmentEvent();
                } else {
                    // A fresh start begins with a mobile-type account.
                    accountInfo = new AccountInfo(AccountInfo.TYPE_MOBILE);
                }

                initViews();
                // addInitialFragment acts only when firstLaunch is true, so a restored activity
                // keeps its restored page.
                addInitialFragment();
                syncViewState();
            }
            return false;
        }
    }
}
