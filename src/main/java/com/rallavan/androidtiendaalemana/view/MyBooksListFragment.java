/*
 * Shows the user's library in a grid fed by a cursor loader on the library provider, and lets the
 * user open, download, delete and re-sync books. On each resume the fragment loads the cursor and
 * reconnects the download client through a stub. When the stub answers, the music service is
 * bound, and the sync menu item stays hidden until that chain ends, because enableSync drives its
 * visibility through the options menu. A click opens a book or starts its download depending on
 * its status, while a long click or the edit item starts a contextual action mode whose delete
 * actions stop playback, abort downloads and remove books on worker threads. The sync item
 * restores purchases through the Amazon purchasing observer or an in-app billing helper set up on
 * first use, and onPause and onDestroyView release the bindings, restore task and helper.
 */
package com.rallavan.androidtiendaalemana.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.rallavan.androidtiendaalemana.R;
import com.rallavan.androidtiendaalemana.amazon.AmazonPurchasingObserver;
import com.rallavan.androidtiendaalemana.provider.CloudLibraryManager;
import com.rallavan.androidtiendaalemana.provider.LibraryManager;
import com.rallavan.androidtiendaalemana.provider.LibraryProvider;
import com.rallavan.androidtiendaalemana.provider.xmladapter.Adapters;
import com.rallavan.androidtiendaalemana.provider.xmladapter.XmlCursorAdapter;
import com.rallavan.androidtiendaalemana.service.DownloadProgressInfo;
import com.rallavan.androidtiendaalemana.service.DownloaderClientMarshaller;
import com.rallavan.androidtiendaalemana.service.DownloaderServiceMarshaller;
import com.rallavan.androidtiendaalemana.service.IDownloaderClient;
import com.rallavan.androidtiendaalemana.service.IDownloaderService;
import com.rallavan.androidtiendaalemana.service.IStub;
import com.rallavan.androidtiendaalemana.service.MusicService;
import com.rallavan.androidtiendaalemana.utils.IABRestoreTask;
import com.rallavan.androidtiendaalemana.utils.IabHelper;
import com.rallavan.androidtiendaalemana.utils.IabResult;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;
import com.rallavan.util.download.service.impl.DownloadInfo;
import com.rallavan.util.view.GridViewCompat;

import java.util.LinkedList;
import java.util.List;

/**
 * My books fragment
 */
public class MyBooksListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, IDownloaderClient {

	/**
	 * Log tag; every log call below is also gated by Constants.DO_LOGGING.
	 */
	private static final String TAG = MyBooksListFragment.class.getCanonicalName();
	// UI
	/** Grid view */
	private GridViewCompat mGridView;
	/** Progress bar */
	protected ProgressBar mProgressBar;
	/** Adapter */
	protected XmlCursorAdapter mAdapter;
	/** Action mode */
	private ActionMode mActionMode;
	/** Message layout */
	protected LinearLayout mMessageLayout;
	/** Message text */
	protected AppCompatTextView mGridViewText;

	// Support in-app billing
	private IabHelper iabHelper;
	/**
	 * Sets the sync menu item's visibility; it is read only in onCreateOptionsMenu and written
	 * only in enableSync, which rebuilds the menu after each change.
	 */
	private boolean syncEnabled;
	/**
	 * The purchase-restore task started last, if any; startSync cancels it before starting another
	 * and onDestroyView cancels and clears it.
	 */
	private IABRestoreTask restoreTask;

	// Support music player
	private MusicService.AudioServiceBinder audioServiceBinder;
	/**
	 * Current binding to MusicService; non-null from connectAudioService until
	 * disconnectAudioService, even while the service itself is disconnected.
	 */
	private ServiceConnection serviceConnection;
	/**
	 * Guards audioServiceBinder and serviceConnection, which the binding callbacks set and clear
	 * while deleteBooks reads the binder to stop playback.
	 */
	private final Object serviceConnectionLock = new Object();

	/**
	 * Context menu callback
	 */
	private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflates the contextual delete menu; returning true lets the action mode start.
			mode.getMenuInflater().inflate(R.menu.context, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(final ActionMode mode, Menu menu) {
			// Recomputed on each invalidate, e.g. three checked books give the plural form of
			// selected_book formatted with 3.
			int n = mGridView.getCheckedItemCount( );
			mode.setTitle(getResources().getQuantityString(R.plurals.selected_book, n, n));
			return true;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.menu_delete_book:
					return true;
				// Deletes the selected books' content at once, without a confirmation dialog.
				case R.id.menu_delete_content: {
					deleteBooks(true);
					return true;
				}
				// Removes the books from the library only after the user confirms in a dialog.
				case R.id.menu_delete_library: {
					deleteBooks(false);
					return true;
				}
				default:
					return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs however the mode ends, by finish() or by the user dismissing it, so the grid's
			// choices are reset in one place.
			closeActionMode();
		}
	};

	/**
	 * Client stub linking this fragment to the download service; created by
	 * connectDownloadService, then disconnected and cleared by unregisterDownloadServices.
	 */
	private IStub mDownloaderClientStub;

	/**
	 * Proxy for requests to the download service; set in onServiceConnected only while a stub is
	 * held, and used by deleteBooks to abort downloads.
	 */
	private IDownloaderService mRemoteService;
	/**
	 * Enable / disable the sync button
	 * @param enable flag that indicates whether is enabled
     */
	private void enableSync(boolean enable) {
		syncEnabled = enable;
		// Invalidating the menu reruns onCreateOptionsMenu, where the new flag sets the sync
		// item's visibility; the fragment must be attached, since getActivity() is used directly.
		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Connect the download service
     */
	private void connectDownloadService() {
		// Tearing down first lets repeated calls, on each resume and each download start, replace
		// the old stub; it also drops the music binding, which the next client callback binds
		// again.
		unregisterDownloadServices();
		// Start the download service (if required) and bind to it
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, getActivity());
		// The stub answers through this class's IDownloaderClient callbacks, and both
		// onServiceConnected and onNoActiveService then bind the music service.
		mDownloaderClientStub.connect(getActivity());
	}

	public boolean connectAudioService() {
		// A binding still pending, or left after the service disconnected, is dropped before its
		// reference is replaced.
		disconnectAudioService();
		// On connect the binder is stored and sync is shown; on disconnect only the binder is
		// cleared and the connection is kept, so disconnectAudioService can still unbind it.
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
				if(Constants.DO_LOGGING) {
					Log.v(TAG, "Service connected");
				}
				synchronized(serviceConnectionLock) {
					audioServiceBinder = (MusicService.AudioServiceBinder) iBinder;
				}
				enableSync(true);
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				if(Constants.DO_LOGGING) {
					Log.v(TAG, "Service disconnected");
				}
				synchronized(serviceConnectionLock) {
					if (audioServiceBinder != null) {
						audioServiceBinder = null;
					}
				}
			}
		};
		// Returns whether binding was requested; on false no connect callback follows, so callers
		// show the sync item themselves.
		return getActivity().bindService(new Intent(getActivity(), MusicService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	public void disconnectAudioService() {
		// The unbind happens while a connection is held, also before the service connected or after
		// it disconnected; the connection is cleared, so calling this twice never unbinds twice.
		synchronized(serviceConnectionLock) {
			if (serviceConnection != null) {
				getActivity().unbindService(serviceConnection);
				serviceConnection = null;
				audioServiceBinder = null;
			}
		}
	}

	private void startDownload(StoreBook item) {
		// Sync stays hidden while the download client reconnects, until a client callback or the
		// audio binding shows it again.
		enableSync(false);
		// Called with null from onResume and with the clicked book from the grid.
		DownloaderClientMarshaller.startDownloadServiceIfRequired(getActivity(), item);
		connectDownloadService();
	}

	private void unregisterDownloadServices() {
		// Also unbinds the music service, so both connections are rebuilt together after the next
		// download-client callback.
		disconnectAudioService();
		if (mRemoteService != null) {
			mRemoteService = null;
		}
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.disconnect(getActivity());
			mDownloaderClientStub = null;
		}
	}

	@Override
	public void onServiceConnected(Messenger m) {
		// The callback can arrive after the fragment was removed, when the getActivity() calls
		// below would have no activity.
		if(!isAdded()) {
			return;
		}
		// A reply arriving after unregisterDownloadServices finds no stub and leaves
		// mRemoteService null.
		if(mDownloaderClientStub != null) {
			mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		}
		// Sync returns here when binding fails, otherwise in the audio connection callback.
		if(!connectAudioService()) {
			enableSync(true);
		}
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress, StoreBook book) {

	}

	@Override
	public void onDownloadStateChanged(final int newState, final StoreBook book, DownloadInfo info) {

	}

	@Override
	public void onNoActiveService() {
		// Without an active download service the music service is still bound, with the same sync
		// rule as onServiceConnected.
		if(!connectAudioService()) {
			enableSync(true);
		}
	}
	/**
	 * Grid view adapter listener
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
			// Outside action mode the click acts on the book; inside it the multiple-choice grid
			// has already toggled the item's check, so only the title is refreshed.
			if(mActionMode == null ) {
				// The adapter item is read as a Cursor and turned into a StoreBook.
				StoreBook item = StoreBook.fromCursor((Cursor)mAdapter.getItem(index));
				switch(item.getStatus()) {
					case NO_DOWNLOAD_REQUIRED:
						//Show details
						showDetails(item);
						break;
					case NOT_INSTALLED :
						// The status is marked first and the loader restarted after the download
						// starts, so the grid shows the book's new state.
						LibraryManager.updateBookStatus(getActivity().getContentResolver(), item, StoreBook.Status.METADATA_DOWNLOAD_REQUIRED);
						startDownload(item);
						reload();
						break;
					// Any other status ignores the click.
					default:
						break;
				}
			}
			else { //refresh the action mode title
				mActionMode.invalidate();
			}
		}
	};

	/**
	 * Grid item long click
	 */
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long id) {
			// A long click during action mode is not consumed.
			if(mActionMode != null) {
				return false;
			}
			else {
				// Multiple choice must be set before setItemChecked, which does nothing in
				// CHOICE_MODE_NONE.
				mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
				//Set checkbox
				mGridView.setItemChecked(index, true);
				//Vibrate to inform the user about selection
				mGridView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				// Start the CAB using the ActionMode.Callback defined above
				mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
				return true;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.mybooks_gridview_fragment, container, false);
		mMessageLayout = (LinearLayout)v.findViewById(R.id.gridViewMessage);
		// Set adapters for book list
		mGridView = (GridViewCompat) v.findViewById(R.id.gridView);
		mProgressBar = (ProgressBar) v.findViewById(R.id.gridViewProgressBar);
		// The progress bar is the grid's empty view, so it shows while the grid has no items;
		// onLoadFinished hides it when the library is empty.
		mGridView.setEmptyView(mProgressBar);
		mGridViewText = (AppCompatTextView) v.findViewById(R.id.gridViewMessageTxt);
		AppCompatButton retryBtn = (AppCompatButton) v.findViewById(R.id.gridViewMessageBtn);

		// This fragment never shows the retry button.
		retryBtn.setVisibility(View.GONE);

		// Set listener
		mGridView.setOnItemClickListener(itemClickListener);
		mGridView.setOnItemLongClickListener(itemLongClickListener);

		// The adapter is built from the lm_library XML definition; its cursor arrives later
		// through onLoadFinished.
		mAdapter = Adapters.loadCursorAdapter(getActivity(), R.xml.lm_library, false, null);

		mGridView.setAdapter(mAdapter);

		return v;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Constants.DO_LOGGING) {
			Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		}
		// The progress bar is hidden whichever component handles the result.
		mProgressBar.setVisibility(View.GONE);
		// Pass on the activity result to the helper for handling; without one it is ours
		if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			MenuHelper.onUserAccountActivityResult(getActivity(), requestCode, resultCode, data);
			// The default Fragment handling runs after MenuHelper has seen the result.
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			if (Constants.DO_LOGGING) {
				Log.d(TAG, "onActivityResult handled by IABUtil.");
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Both services are unbound on pause; onResume rebuilds them through startDownload(null).
		enableSync(false);
		unregisterDownloadServices();
	}

	private void startSync() {
		// Does nothing until the billing helper exists; the sync click creates it.
		if (iabHelper == null) return;

		if (Constants.DO_LOGGING) {
			Log.d(TAG, "Setup successful. Querying inventory.");
		}
		//Cancel previous restore task
		if(restoreTask != null) {
			// Cancelling first keeps an older restore from reporting to the same progress bar and
			// toasts.
			restoreTask.cancel(true);
		}
		restoreTask = (IABRestoreTask) new IABRestoreTask(new IABRestoreTask.IABRestoreListener() {
			@Override
			public void onRestoreComplete (IabResult result) {
				// The restore may finish after the fragment is removed, and then the UI is left
				// untouched.
				if (!isAdded()) {
					return;
				}
				// Success or failure, sync comes back and progress hides; only the toast text and
				// duration differ.
				enableSync(true);
				mProgressBar.setVisibility(View.GONE);
				if (result.isSuccess()) {
					Toast.makeText(getActivity(), R.string.alert_library_restore_msg_ok, Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(getActivity(), R.string.alert_library_restore_msg, Toast.LENGTH_LONG)
							.show();
				}
			}
		}).execute(iabHelper, null);
	}

    /**
     * Inflate menu
     * @param menu Menu
     * @param inflater Inflater
     *
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuHelper.inflateUserAccount(this, menu);
		//Synchronize
		MenuItem syncItem = menu.add(R.string.syncronize).setIcon(R.drawable.navigation_refresh);
		// The item is rebuilt on every menu creation, so its visibility follows the latest
		// enableSync.
		syncItem.setVisible(syncEnabled);
		MenuItemCompat.setShowAsAction(syncItem, MenuItem.SHOW_AS_ACTION_NEVER);
		syncItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				//Execute sync worker
				switch (Constants.PLATFORM) {
					case amazon : {
						// Amazon registers an observer and requests all purchase updates from the
						// beginning; progress and sync state stay unchanged on this path.
						PurchasingManager.registerObserver(new AmazonPurchasingObserver(getActivity()));
						PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
						break;
					}
					case blackberry:
					case android: {
						// Billing platforms show progress and hide sync while the restore runs;
						// setup failure and restore completion undo this.
						mMessageLayout.setVisibility(View.GONE);
						mProgressBar.setVisibility(View.VISIBLE);
						enableSync(false);
						//Hide sync button
						getActivity().supportInvalidateOptionsMenu();
						// The helper is created and set up on the first sync only; later clicks
						// reuse it until onDestroyView disposes it.
						if (iabHelper == null) {
							iabHelper = new IabHelper(getActivity());
							iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
								public void onIabSetupFinished(IabResult result) {
									if (Constants.DO_LOGGING) {
										Log.d(TAG, "Setup finished.");
									}

									if (!result.isSuccess()) {
										enableSync(true);
										// Oh no, there was a problem.
										if (Constants.DO_LOGGING) {
											Log.w(TAG, "Problem setting up in-app billing: " + result);
										}

										// Inform the user (3: billing unavailable)
										if (result.getResponse() != 3) {
											Toast.makeText(getActivity(), "Error al configurar compras, por favor, vuelva a intentarlo, saliendo al listado y volviendo a entrar al detalle del libro.", Toast.LENGTH_LONG)
													.show();
										}
										else {
											Toast.makeText(getActivity(), R.string.alert_inapp_purchases_disabled, Toast.LENGTH_LONG)
													.show();
										}
										mProgressBar.setVisibility(View.GONE);
										return;
									}
									// Setup succeeded, so the restore runs with this helper.
									startSync();
								}
							});
						} else {
							startSync();
						}
						return true;
					}
					default:
						// Other platforms leave the click unhandled.
						return false;
				}
				// Only the amazon case, which ends with break, reaches this line.
				return true;
			}
		});

		// The edit item starts or ends the action mode without a long click.
		MenuItem editItem = menu.add(getString(R.string.edit)).setIcon(R.drawable.edit);
		MenuItemCompat.setShowAsAction(editItem, MenuItem.SHOW_AS_ACTION_NEVER);
		editItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				startEditMode();
				return true;
			}
		});

		MenuHelper.inflatePreferences(getActivity(), menu);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);
    }

    /**
     * Save the state
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records whether the action mode was active.
        outState.putBoolean("editomode", (mActionMode != null));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public void onResume() {
        super.onResume();
        // initLoader reuses an existing loader with id 0, so a resume shows its cached cursor
        // instead of querying again.
        load();
		// Remove any recorded choices
		mGridView.clearChoices();
		//Refresh download status
		startDownload(null);
		// A server sync starts on every resume, apart from the sync menu item.
		CloudLibraryManager.getInstance().syncBooksWithServer(getActivity());
    }

	@Override
	public void onDestroyView() {
		// The restore task and billing helper belong to the view, so both are released when it
		// goes away.
		if (restoreTask != null) {
			restoreTask.cancel(true);
			restoreTask = null;
		}

		// Only billing platforms create a helper, so only they dispose one.
		switch(Constants.PLATFORM) {
			case android:
			case blackberry: {
				if (iabHelper != null) {
					iabHelper.dispose();
					iabHelper = null;
				}
				break;
			}
		}
		// Free the adapter
		if (mGridView != null) {
			// Detaching the adapter makes the grid drop its reference to it.
			mGridView.setAdapter(null);
		}
		super.onDestroyView();
	}

    /**
     * Load data
	 */
    private void load( ) {
		mMessageLayout.setVisibility(View.GONE);
		// Loader id 0 is the only loader; reload restarts it to discard the cached data.
		getLoaderManager( ).initLoader(0, null, this);
    }

    /**
     * Reload the cursor
	 */
    private void reload( ) {
		mMessageLayout.setVisibility(View.GONE);
		// Used after status changes and deletions, when the cached cursor would be stale.
		getLoaderManager( ).restartLoader(0, null, this);
    }

    /**
     * Create cursor
     * @param loaderId Loader id
     * @param bundle Bundle
     * @return Loader
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // Queries the book-progress URI with id 0, passing no projection, selection or sort order.
        return new CursorLoader(getActivity(), LibraryProvider.getUri(LibraryProvider.BOOKS_PROGRESS, 0L), null, null,
				null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// An empty result replaces the progress bar, the grid's empty view, with the empty-library
		// message.
		mAdapter.swapCursor(cursor);
		if(mAdapter.getItemCount() == 0) {
			mMessageLayout.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
			mGridViewText.setText(R.string.empty_library);
		}
		else {
			mMessageLayout.setVisibility(View.GONE);
		}
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (Constants.DO_LOGGING) {
			Log.d(TAG, "Loader reset");
        }
		// For whatever reason, the Loader's data is now unavailable.
        // Remove any references to the old data by replacing it with
        // a null Cursor.
		mAdapter.swapCursor(null);
    }

	/**
	 * Delete ebooks
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void deleteBooks(boolean deleteContent) {
		// Nothing happens when no item is checked.
		if(mGridView.getCheckedItemCount() > 0 ) {
			final LinkedList<StoreBook> selectedBooks = new LinkedList<>();

			// A clone is read, so later changes to the grid's choices, such as the clearing when
			// the mode closes, leave it unchanged.
			SparseBooleanArray checked = GridViewCompat.makeClone(mGridView.getCheckedItemPositions());
			for(int i=0; i < checked.size(); i++) {
				int pos = checked.keyAt(i);
				// The array can hold unchecked positions as false, so each value is tested; e.g.
				// {2: true, 5: false, 7: true} gives the books at 2 and 7.
				if(checked.get(pos)) {
					//Check position and fill list
					Cursor item = (Cursor) mAdapter.getItem(pos);
					// A position without a cursor row is skipped.
					if (item != null) {
						selectedBooks.add(StoreBook.fromCursor(item));
					}
				}
			}
			if (deleteContent) {
				deleteBooks(selectedBooks, true);
				// Finishing the mode resets the grid through onDestroyActionMode, and reload
				// queries the library again.
				mActionMode.finish();
				reload();
			}
			else {
				String confirmText;

				// With one book the confirmation names its title, otherwise it shows the count.
				// The size > 0 check below stops the dialog when no checked position gave a cursor.
				if(selectedBooks.size() == 1) {
					confirmText = getString(R.string.confirm_delete_book, selectedBooks.peek().getTitle());
				}
				else {
					confirmText = getString(R.string.confirm_delete_n_books, selectedBooks.size());
				}

				if(selectedBooks.size()>0) {
					StringBuilder message = new StringBuilder();
					//Put two line breaks
					String separator = System.getProperty("line.separator");
					if(separator == null) {
						separator = "\n";
					}

					message.append(getString(R.string.delete_library_desc)).append(separator).append(separator).append(confirmText);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					// The dialog closes only by yes or no; the final list lets the yes handler
					// delete exactly the books read here.
					builder.setMessage(message.toString())
							.setCancelable(false)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									deleteBooks(selectedBooks, false);
									mActionMode.finish();
									reload();
								}
							}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
	}

	private void deleteBooks(final List<StoreBook> books, final boolean deleteContent) {
		// Kept for the worker threads, which may end after the fragment is detached.
		final Activity activity = getActivity();
		// Collects titles of books whose stop, abort or thread start threw, for one toast after
		// the loop.
		StringBuilder errorMsg = new StringBuilder();
		for(final StoreBook book : books) {
			try {
				// Playback stops only when the bound service is playing this exact book, checked
				// under the lock so the binder can't be cleared mid-check.
				synchronized(serviceConnectionLock) {
					if (audioServiceBinder != null) {
						StoreBook currentItem = audioServiceBinder.getCurrentItem();
						if (currentItem != null && currentItem.equals(book)) {
							audioServiceBinder.stop();
						}
					}
				}
				// An active download of the book is aborted before its files are deleted.
				if(mRemoteService != null) {
					mRemoteService.requestAbortDownload(book);
				}

				// Each book is deleted on its own thread, and a failure there posts its own toast
				// to the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							LibraryManager.deleteBook(activity, book, deleteContent);
						}
						catch(Exception ex) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(activity, activity.getString(R.string.alert_delete_book_failed, book.getTitle()),
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}).start();
			}
			catch(Exception ex) {
				errorMsg.append(book.getTitle());
			}
		}

		if(errorMsg.length() > 0) {
			Toast.makeText(getActivity(), getString(R.string.alert_delete_book_failed, errorMsg.toString()),
					Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Close the action mode
     */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void closeActionMode( ) {
        // Clearing choices is posted to the grid and runs after the current callback, while
        // mActionMode is cleared at once so a new mode can start immediately.
        mGridView.post(new Runnable( ) {
            @Override
            public void run( ) {
				// Remove any recorded choices
				mGridView.clearChoices();
				mGridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
			}
        });
        mActionMode = null;
    }

	/**
	 * Start the action mode
	 */
	private void startEditMode( ) {
		// Starts multiple-choice action mode when none is active, otherwise finishes it; finish
		// also reaches closeActionMode through onDestroyActionMode.
		if(mActionMode == null) {
			mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
			mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
		}
		else {
			mActionMode.finish();
			mActionMode = null;
		}
	}

    /**
     * Show book details
     * @param book Item
     *
     */
	private void showDetails(final StoreBook book) {
		//mark as read
		setReadBook(book);
		//Show details
		Intent details = new Intent();
		// The read flag is written on a background thread while the chapter list opens, with no
		// order between the two.
		details.setClass(getActivity(), ChapterListFragment.ChapterListActivity.class);
		// The book is passed as a Parcelable extra under the key item.
		details.putExtra("item", (Parcelable) book);
		startActivity(details);
    }

	/**
	 * Mark book as read
	 */
	private void setReadBook(final StoreBook book) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread so the content resolver update does not block it.
				LibraryManager.updateBookIsRead(getActivity().getContentResolver(), book, true);
			}
		}).start();
	}

    /**
     * Activity class
     *
     */
    public static class MyBooksListActivity extends AppCompatActivity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Intent extras, if any, are copied into the fragment's arguments.
			Bundle b = getIntent().getExtras();
			ActionBar bar = getSupportActionBar();
			// Without an action bar, the title goes on the activity instead.
			if(bar == null) {
				setTitle(getString(R.string.my_books));
			}
			else {
				bar.setDisplayShowHomeEnabled(true);
				bar.setDisplayHomeAsUpEnabled(true);
				bar.setIcon(R.drawable.actionbar_space_between_icon_and_title);
				bar.setTitle(getString(R.string.my_books));
			}
			// After recreation the fragment manager restores the fragment itself, so one is added
			// only on first creation.
			if (savedInstanceState == null) {
				MyBooksListFragment booksFragment = new MyBooksListFragment( );
				if(b != null) {
					booksFragment.setArguments(new Bundle(b));
				}
				getSupportFragmentManager( ).beginTransaction( )
						.add(android.R.id.content, booksFragment)
						.commit( );
			}
		}

		/**
		 * Navigate to root fragment
		 *
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId( )) {
				case android.R.id.home: {
					Intent i = new Intent();
					// CLEAR_TOP with SINGLE_TOP returns to an existing main activity instead of
					// stacking a new one.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
					i.setClass(this, MainActionBarActivity.class);

					startActivity(i);
					return true;
				}
				default:
					// Other items fall through to the default handling.
					return super.onOptionsItemSelected(item);
			}
		}
	}

}
