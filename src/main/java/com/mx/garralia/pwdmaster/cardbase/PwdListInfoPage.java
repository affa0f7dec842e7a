/*
 * Fragment that lists one kind of card, account passwords or private info, chosen by the "type"
 * argument, with search, pull-to-refresh sync and swipe-to-delete. Storage calls go to
 * AccountInfoManager or PrivateInfoManager. Search and delete run on BackgroundExecutor and report
 * back through the handler, which chooses between the list, the empty view and the
 * no-search-result view. allCards holds the full list; searchResult holds the current keyword and
 * its matches, and a non-empty keyword turns every refresh into a search. Keyboard events from the
 * bus and item open/close callbacks from the adapter share openState, so each side can close the
 * other without the reaction closing things again.
 */
package com.mx.garralia.pwdmaster.cardbase;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.garralia.analytics.StatsReporter;
import com.mx.garralia.event.SoftInputModeEvent;
import com.mx.garralia.event.SyncEvent;
import com.mx.garralia.pwdmaster.PasswordMasterActivity;
import com.mx.garralia.pwdmaster.PwdFragment;
import com.mx.garralia.pwdmaster.PwdMasterUtils;
import com.mx.garralia.pwdmaster.accountinfo.AccountInfoManager;
import com.mx.garralia.pwdmaster.cardbase.view.PwdMxToolBar;
import com.mx.garralia.pwdmaster.privateinfo.PrivateInfoManager;
import com.mx.garralia.skinlib.loader.SkinLoader;
import com.mx.garralia.syncutils.SyncManager;
import com.mx.garralia.widget.SearchEditText;
import com.mx.garralia.widget.ToastManager;
import com.mx.brisarex.bus.MxBusProvider;
import com.mx.brisarex.dataurl.NetworkUtils;
import com.mx.brisarex.reflect.ReflectUtils;
import com.mx.brisarex.utils.InputMethodUtils;
import com.mx.brisarex.utils.Logger;
import com.mx.brisarex.worker.BackgroundExecutor;
import com.squareup.otto.Subscribe;

public class PwdListInfoPage extends PwdFragment implements View.OnClickListener {
	private static final String LOGTAG = "PwdListInfoPage";
	private int listType; // 1: 帐号密码, 2: 隐私信息
	private View rootView;
	private PwdMxToolBar toolbar;
	private SearchEditText searchEdit;
	private RecyclerView recyclerView;
	private ScrollView emptyScrollView;
	private FrameLayout emptyLayout;
	private TextView emptyTextView; // 搜索时无内容的view
	
	private SwipeRefreshLayout swipeRefreshLayout;
	private CardInfoRecyclerAdapter adapter;
	
	/**
	 * Full card list, reloaded synchronously by refreshList.
	 */
	private CardList allCards = new CardList();
	/**
	 * searchResult.keyword is the live search text; an empty keyword means no search is active,
	 * and the handler uses it to drop stale search results.
	 */
	private CardList searchResult = new CardList();
	/**
	 * Set only by onSoftInputChanged, and only while the fragment is visible.
	 */
	private boolean inputShowing = false;
	
	private static final int MSG_REFRESH_LIST = 0;
	private static final int MSG_REFRESH_SEARCH_LIST = 1;
	private static final int MSG_DELETE = 2;
	
	private static final int SHOW_NO_CONTENTS_EMPTY = 1;
	private static final int SHOW_NO_SEARCH_CONTETS_EMPTY = 2;
	private static final int SHOW_LIST_VIEW = 3;
	
	/**
	 * Milliseconds (30 s) to wait after a successful delete before the scheduled sync.
	 */
	private static final int DELETE_DELAY_TIME = 30000;
	
	/**
	 * Records which side started the current close: TRIGGER_BY_INPUT when a keyboard change closed
	 * an open item, TRIGGER_BY_MASKLAYOUT when an item opening or closing hid the keyboard. This
	 * lets the event that follows reset the state instead of closing again.
	 */
	enum OpenTrigger {NORMAL, TRIGGER_BY_INPUT, TRIGGER_BY_MASKLAYOUT}
	private OpenTrigger openState;
	
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that
	 * constructed the fragment; all view and adapter updates go through it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_REFRESH_LIST:
				// With an empty list the adapter is not updated; the old cards stay in it but the
				// list view is hidden.
				if (!allCards.isEmpty()) {
					adapter.setCards(allCards);
					showViewState(SHOW_LIST_VIEW);
				} else {
					showViewState(SHOW_NO_CONTENTS_EMPTY);
				}
				break;
				
			case MSG_REFRESH_SEARCH_LIST:
				// msg.obj carries the keyword the search ran for.
				if (msg.obj != null && msg.obj instanceof String) {
					String keyword = (String) msg.obj;
					// Stale results are dropped. If a search for "ab" finishes after the user has
					// typed "abc", its keyword no longer matches searchResult.keyword and nothing
					// changes.
					if (!TextUtils.isEmpty(keyword) && keyword.equals(searchResult.keyword)) {
						
						if (searchResult.isEmpty()) {
							showViewState(SHOW_NO_SEARCH_CONTETS_EMPTY);
						} else {
							showViewState(SHOW_LIST_VIEW);
							adapter.setCards(searchResult);
						}
					}
				}
				break;
				
			case MSG_DELETE:
				// msg.obj is the Boolean returned by the manager's deleteCard on the background
				// thread.
				boolean result = (Boolean) msg.obj;
				if (result) {
				    StatsReporter.report("pwd_delete_click");
					// Only the visibility changes here, not the adapter's contents; which empty
					// view applies depends on whether a search is active.
					if (TextUtils.isEmpty(searchResult.keyword)) {
						if (!allCards.isEmpty()) {
							showViewState(SHOW_LIST_VIEW);
						} else {
							showViewState(SHOW_NO_CONTENTS_EMPTY);
						}
					} else {
						if (searchResult.isEmpty()) {
							showViewState(SHOW_NO_SEARCH_CONTETS_EMPTY);
						} else {
							showViewState(SHOW_LIST_VIEW);
						}
					}
					
				    // Enables sync for the matching syncer and schedules it DELETE_DELAY_TIME
				    // later rather than syncing at once.
				    if (listType == PasswordMasterActivity.TYPE_ACCOUNT) {
	                    SyncManager.getInstance().setSyncEnabled(true, "account_info_syncer");
	                    SyncManager.getInstance().scheduleSync("account_info_syncer", DELETE_DELAY_TIME);
				    } else if (listType == PasswordMasterActivity.TYPE_PRIVATE) {
	                    SyncManager.getInstance().setSyncEnabled(true, "private_info_syncer");
	                    SyncManager.getInstance().scheduleSync("private_info_syncer", DELETE_DELAY_TIME);
	                }
				} else {
					ToastManager.getInstance().show(R.string.card_add_delete_faild);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Switches between the three states SHOW_NO_CONTENTS_EMPTY, SHOW_NO_SEARCH_CONTETS_EMPTY and
	 * SHOW_LIST_VIEW. emptyScrollView wraps both empty views: the no-contents state shows
	 * emptyLayout, the no-search-result state shows emptyTextView. A view is touched only when its
	 * visibility differs, and showing the list also closes any open item.
	 */
	private void showViewState(int state) {
		switch (state) {
        case SHOW_NO_CONTENTS_EMPTY:
            if (emptyScrollView.getVisibility() != View.VISIBLE) {
                emptyScrollView.setVisibility(View.VISIBLE);
            }
            
            if (recyclerView.getVisibility() != View.GONE)
                recyclerView.setVisibility(View.GONE);
            
            if (emptyTextView.getVisibility() != View.GONE) {
                emptyTextView.setVisibility(View.GONE);
            }
            
            if (emptyLayout.getVisibility() != View.VISIBLE) {
                emptyLayout.setVisibility(View.VISIBLE);
            }
            break;

        case SHOW_NO_SEARCH_CONTETS_EMPTY:
            if (emptyScrollView.getVisibility() != View.VISIBLE) {
                emptyScrollView.setVisibility(View.VISIBLE);
            }
            
            if (recyclerView.getVisibility() != View.GONE)
                recyclerView.setVisibility(View.GONE);
            
            if (emptyTextView.getVisibility() != View.VISIBLE) {
                emptyTextView.setVisibility(View.VISIBLE);
            }
            
            if (emptyLayout.getVisibility() != View.GONE) {
                emptyLayout.setVisibility(View.GONE);
            }
            break;
            
        case SHOW_LIST_VIEW:
            if (emptyScrollView.getVisibility() != View.GONE)
                emptyScrollView.setVisibility(View.GONE);
            
            if (recyclerView.getVisibility() != View.VISIBLE)
                recyclerView.setVisibility(View.VISIBLE);
            
            if (emptyTextView.getVisibility() != View.GONE) {
                emptyTextView.setVisibility(View.GONE);
            }
            
            if (emptyLayout.getVisibility() != View.GONE) {
                emptyLayout.setVisibility(View.GONE);
            }
            
            if (adapter != null) {
                adapter.clearOpenItem();
            }
            
            break;
        }
	}

	/**
	 * Adapter callbacks; maskOpen remembers whether an item mask is attached, so attach and detach
	 * only react on a real change.
	 */
	private CardInfoRecyclerAdapter.OnCardActionListener<CardItem> itemListener = new CardInfoRecyclerAdapter.OnCardActionListener<CardItem>(){
		boolean maskOpen = false;
		@Override
		public void onCardSelected(CardItem item) {
			if (inputShowing) {
				hideSoftInput();
			}
			
			// While an item is open, a tap on any card only closes it instead of opening the
			// detail page; the 2 passed to showDetailPage is for an existing card, while the add
			// button passes 0.
			if (adapter.hasOpenItem()) {
				adapter.close();
				
			} else {
				activity.showDetailPage(listType, item, 2);
			}
		}

		@Override
		public void onCardDeleted(CardItem item) {
			deleteCard(item.id);
		}

		@Override
		public void onItemAttached(View view) {
			if (maskOpen == false) {
				Logger.logInfo(LOGTAG,"onMaskOpen");
				// If the keyboard is up and this change was not caused by the keyboard, the state
				// is marked MASKLAYOUT before hiding it. The keyboard-hide event that follows then
				// sees MASKLAYOUT and resets instead of closing the item again.
				if (inputShowing && openState != OpenTrigger.TRIGGER_BY_INPUT) {
					openState = OpenTrigger.TRIGGER_BY_MASKLAYOUT;
					hideSoftInput();
					Logger.logInfo(LOGTAG,"onMaskOpen - hideSoftInput");
				} else {
					resetOpenState();
					Logger.logInfo(LOGTAG,"onMaskOpen - reset");
				}
			}
			
			maskOpen = true;
		}

		@Override
		public void onItemDetached(View view) {
			Logger.logInfo(LOGTAG,"onMaskClose");
			// Reacts only if a mask was open, mirroring onItemAttached.
			if (maskOpen) {
				if (inputShowing && openState != OpenTrigger.TRIGGER_BY_INPUT) {
					openState = OpenTrigger.TRIGGER_BY_MASKLAYOUT;
					hideSoftInput();
					Logger.logInfo(LOGTAG,"onMaskClose - hideSoftInput");
				} else {
					resetOpenState();
					Logger.logInfo(LOGTAG,"onMaskClose - reset");
				}
			}
			
			maskOpen = false;
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A configuration change closes any open item.
		if (adapter != null) {
			adapter.clearOpenItem();
		}
	}
	
	/**
	 * The list type is stored under "type" and read back in onCreate.
	 */
	public static PwdListInfoPage newInstance(int listType) {
		PwdListInfoPage fragment = new PwdListInfoPage();	
		Bundle bundle = new Bundle(2);
        bundle.putInt("type", listType);
        fragment.setArguments(bundle);
		return fragment;
	}
	
	private void hideSoftInput() {
		InputMethodUtils.hideSoftInput(searchEdit.getEditText());
	}
	
	/**
	 * The delete runs off the main thread; the result comes back as MSG_DELETE for the UI update
	 * and the sync schedule.
	 */
	private void deleteCard(final String id) {
		BackgroundExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				boolean result;
				if (listType == PasswordMasterActivity.TYPE_ACCOUNT) {
					result = AccountInfoManager.getInstance().deleteCard(id);
				} else {
					result = PrivateInfoManager.getInstance().deleteCard(id);
				}
				Message msg = handler.obtainMessage();
				msg.what = MSG_DELETE;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openState = OpenTrigger.NORMAL;
		// Registers with the bus so the @Subscribe methods get events; onDestroy must unregister.
		MxBusProvider.getInstance().register(this);
		Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments listType keeps its default of 0.
            listType = bundle.getInt("type");
        }  
	}
	
	@Override
	public void onDestroy() {
		MxBusProvider.getInstance().unregister(this);
		// Leaving the page forces an immediate sync. A list type matching neither constant throws
		// here, after unregistering and before super.onDestroy.
		if (listType == PasswordMasterActivity.TYPE_ACCOUNT) {
            SyncManager.getInstance().syncNow("account_info_syncer");
		} else if (listType == PasswordMasterActivity.TYPE_PRIVATE) {
            SyncManager.getInstance().syncNow("private_info_syncer");
        } else {
        	throw new IllegalArgumentException("illegal card list type");
        }
		
		super.onDestroy();
	}
    
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent.
		rootView = inflater.inflate(R.layout.pwd_cardinfolist_layout, null);
		
		toolbar = (PwdMxToolBar) rootView.findViewById(R.id.toolbar);
		searchEdit = (SearchEditText) rootView.findViewById(R.id.search_hset);
		emptyTextView = (TextView) rootView.findViewById(R.id.pwd_search_empty_tv);
		emptyLayout = (FrameLayout) rootView.findViewById(R.id.history_empty_tv);
		emptyScrollView = (ScrollView) rootView.findViewById(R.id.scroll_container);
		
		recyclerView = (RecyclerView) rootView.findViewById(R.id.pwd_account_info_listview);
		// Shortens the remove animation to 90 ms.
		recyclerView.getItemAnimator().setRemoveDuration(90);
		
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        
		adapter = new CardInfoRecyclerAdapter(getContext());
		adapter.setListener(itemListener);
		
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setAdapter(adapter);
		
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // When offline the spinner stops at once with an error toast; otherwise it keeps
                // running until handleSyncResult receives a matching SyncEvent.
                if (NetworkUtils.isNetworkAvailable() == false) {
                    swipeRefreshLayout.setRefreshing(false);
                    ToastManager.getInstance().show(getString(R.string.pwd_sync_error));
                    return;
                }
                syncCards();
            }
		});
		
		setupListeners();
		// Runs after the views and the adapter are assigned, because the refresh message it queues
		// uses them.
		refreshList();
		
		return rootView;
	}
	
	/**
	 * Any type other than the account type is synced as private info.
	 */
	private void syncCards() {
		if (listType == PasswordMasterActivity.TYPE_ACCOUNT) {
            SyncManager.getInstance().syncNow("account_info_syncer");
        } else {
            SyncManager.getInstance().syncNow("private_info_syncer");
        }
	}


	/**
	 * Used here for the toolbar's right-hand "add" label: it makes the view visible and sets the
	 * text, the pixel text size and the colour state list.
	 */
	private void setEmptyText(TextView textView, int resourceId) {
		textView.setVisibility(View.VISIBLE);
		textView.setText(getContext().getText(resourceId));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
				.getDimensionPixelSize(R.dimen.common_text_size_normal));
		textView.setTextColor(getContext().getResources().getColorStateList(R.color.password_toolbar_smalltext));

	}
	
	private void setupListeners() {
		
		// 根据卡片类型设置无内容时的图标、文字和标题
		if (listType == PasswordMasterActivity.TYPE_ACCOUNT) { // 帐号密码
			emptyLayout.findViewById(R.id.history_empty_tv_iv).
					setBackgroundDrawable(SkinLoader.getInstance().getDrawable(R.drawable.pwd_account_empty));
			TextView.class.cast(emptyLayout.findViewById(R.id.history_empty_tv_tv)).setText(getString(R.string.pwd_account_empty_tv));
			toolbar.setTitle(getResources().getString(R.string.password_acount_info));
		} else {
			emptyLayout.findViewById(R.id.history_empty_tv_iv).
					setBackgroundDrawable(SkinLoader.getInstance().getDrawable(R.drawable.pwd_private_empty));
			TextView.class.cast(emptyLayout.findViewById(R.id.history_empty_tv_tv)).setText(getString(R.string.pwd_private_empty_tv));
			toolbar.setTitle(getResources().getString(R.string.password_private_info));
		}
		
		toolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				hideSoftInput();
				activity.popFragment();
			}
		});
		
		// Sets the private mCursorDrawableRes field of the search EditText by reflection to give
		// its cursor a custom drawable.
		ReflectUtils.forObject(searchEdit.getEditText()).setField("mCursorDrawableRes", R.drawable.pwd_user_password_cursor_color);
		
		searchEdit.getEditText().setHint(getResources().getString(R.string.common_search));
		searchEdit.getEditText().setHintTextColor(getResources().getColor(R.color.pasword_search_hint_text_color));



		TextView textView = toolbar.getRightTextView();

		setEmptyText(toolbar.getRightTextView(), R.string.common_add);
		textView.setClickable(true);
		textView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity == null) {
					return;
				}
				
				StatsReporter.report("pwd_add_click");
				hideSoftInput();
				// Adding is blocked once the count reaches the limit: with a limit of 100 and 100
				// stored cards, a toast is shown instead.
				if (isCardLimitReached(listType)) {
				    PwdMasterUtils.showExceedToast();
				} else {
					activity.showDetailPage(listType, null, 0);
				}
			}
		});
		
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable query) {
				Logger.logInfo(LOGTAG,"onTextChanged: 1");
				// A non-empty query stores the keyword before searching, so the result's keyword
				// check can match. An empty query clears the search and reloads the full list,
				// which then takes the MSG_REFRESH_LIST path.
				if (TextUtils.isEmpty(query) == false) {
					searchResult.keyword = query.toString();
					searchCards(query.toString());
				} else {
					Logger.logInfo(LOGTAG,"onTextChanged: 8");
					searchResult.clear();
					refreshList();
					Logger.logInfo(LOGTAG,"onTextChanged: 13");
				}
			}
		});
		
		// When scrolling stops while the keyboard is showing, the keyboard is hidden.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			int lastDx = 0;
			int lastDy = 0;
			boolean scrolled = false;
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				Logger.logInfo(LOGTAG,"newState:" + newState);
				if (newState == RecyclerView.SCROLL_STATE_IDLE && inputShowing) {
					hideSoftInput();
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		});
		
		// Taps on the list itself go to onClick.
		recyclerView.setOnClickListener(this);
	}
	
	private boolean isCardLimitReached(int listType) {
	    int count = 0;
	    if (listType == PasswordMasterActivity.TYPE_ACCOUNT) {
	        count = AccountInfoManager.getInstance().getCount(null);

        } else {
            count = PrivateInfoManager.getInstance().getCount(null);

        }
	    // getCount(null) is the figure compared with the limit.
	    return (count >= PwdMasterUtils.getExceedLimit());
	}
	
	/**
	 * Cards load synchronously on the calling thread. Without a search keyword, removing a pending
	 * message first means repeated calls produce only one refresh; with one, the search runs again.
	 */
	private void refreshList() {
		allCards.clear();
		if (listType == PasswordMasterActivity.TYPE_ACCOUNT) {
			allCards.items = AccountInfoManager.getInstance().getCards(true);
		} else if (listType == PasswordMasterActivity.TYPE_PRIVATE){
			allCards.items = PrivateInfoManager.getInstance().getCards(true);
		}
		
		if (TextUtils.isEmpty(searchResult.keyword)) {
			handler.removeMessages(MSG_REFRESH_LIST);
			handler.sendEmptyMessage(MSG_REFRESH_LIST);
		} else {
			handler.removeMessages(MSG_REFRESH_SEARCH_LIST);
			searchCards(searchResult.keyword);
		}
	}
	
	/**
	 * The query runs on a background thread, then hops to the handler's thread. Items are stored
	 * only if the keyword is still current; the message is always sent, and handleMessage checks
	 * the keyword again before showing anything.
	 */
	private void searchCards(final String keyword) {
		BackgroundExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				final CardList result = new CardList();
				if (listType == PasswordMasterActivity.TYPE_ACCOUNT) {
					result.items = AccountInfoManager.getInstance().searchCards(keyword);
				} else if (listType == PasswordMasterActivity.TYPE_PRIVATE) {
					result.items = PrivateInfoManager.getInstance().searchCards(keyword);
				}
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (keyword.equals(searchResult.keyword)) {
							searchResult.items = result.items;
						}
						Message msg = Message.obtain();
						msg.what = MSG_REFRESH_SEARCH_LIST;
						msg.obj = keyword;
						handler.sendMessage(msg);
					}
				});
			}
		});
	}
	
	private void resetOpenState() {
		openState = OpenTrigger.NORMAL;
	}
	
	/**
	 * Events are ignored while the fragment is not visible.
	 */
	@Subscribe
	public void onSoftInputChanged(final SoftInputModeEvent event) {
		if(isVisible()) {
			Logger.logInfo(LOGTAG,"isForeground");
			if (event.getAction() == SoftInputModeEvent.ACTION_SHOW) {
				inputShowing = true;
			} else if (event.getAction() == SoftInputModeEvent.ACTION_HIDE){
				inputShowing = false;
				// Clears focus from the search box when the keyboard goes away.
				searchEdit.getEditText().clearFocus();
			}
			
			Logger.logInfo(LOGTAG,"onSoftInputChanged");
			// A keyboard change closes an open item and marks INPUT, so the detach callback that
			// follows resets instead of hiding the keyboard. If openState is MASKLAYOUT, this
			// keyboard change came from an item opening or closing, so it only resets.
			if (openState != OpenTrigger.TRIGGER_BY_MASKLAYOUT && adapter.hasOpenItem()) {
				openState = OpenTrigger.TRIGGER_BY_INPUT;
				adapter.close();
				Logger.logInfo(LOGTAG,"onSoftInputChanged - closeOpenItem");
			} else {
				resetOpenState();
				Logger.logInfo(LOGTAG,"onSoftInputChanged - reset");
			}
		}
	}
	
	@Subscribe
	public void onSyncEvent(SyncEvent event) {
		// Only sync events whose id matches this list's type are handled; the ids are fixed
		// constants compared directly.
		if (listType == PasswordMasterActivity.TYPE_ACCOUNT) {
			if (event.getSyncId() == 8388629) {
				handleSyncResult(event);
			}
		} else if (listType == PasswordMasterActivity.TYPE_PRIVATE) {
			if (event.getSyncId() == 8388630) {
				handleSyncResult(event);
			}
		}
	}
	
	private void handleSyncResult(SyncEvent event) {
		// The spinner stops whatever the outcome; the list reloads only when the event asks for a
		// UI update.
		if (swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(false);
		}
		if(event.getStatus() == SyncEvent.SYNC_SUCCESS){
            if (event.getIsNeedUpdateUI() == true)
                refreshList();
            Logger.logInfo(LOGTAG,"R.string.note_sync_finish");
            ToastManager.getInstance().show(R.string.pwd_sync_finish);
        } else {
        	Logger.logInfo(LOGTAG,"R.string.pwd_sync_error");
            ToastManager.getInstance().show(R.string.pwd_sync_error);
        }
	}

	@Override
	public void onClick(View v) {
		// A toolbar tap hides the keyboard if it is showing, otherwise closes the adapter. A tap
		// on the list hides the keyboard first, and closes only when an item is open.
		switch (v.getId()) {
		case R.id.toolbar:
			if (inputShowing) {
				hideSoftInput();
			} else{
				adapter.close();
			}
			break;
			
		case R.id.pwd_account_info_listview:
			if (inputShowing) {
				hideSoftInput();
			} else if (adapter.hasOpenItem()) {
				adapter.close();
			}
			break;
		}
	}

}
