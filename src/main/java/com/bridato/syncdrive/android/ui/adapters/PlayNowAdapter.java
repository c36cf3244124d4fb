/*
 * Feeds a list view with the play-now queue. A paging mechanism built in the constructor loads
 * PLAY_NOW_ITEM pages and reports back through onPageLoaded and onLoadError, which post
 * notifyDataSetChanged to the UI thread, while getCount, getItem and getView read rows from it. A
 * content observer on the play-now URI turns database changes into debounced reloadPages calls on
 * a main-looper handler. getView fills each recycled row through the visitor, then adds the
 * playing item's progress text, the selected row's menu, a restriction footer and a favourite
 * icon. playItem runs one play task at a time and shows progress until it ends; release stops the
 * change notifications.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTaskFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PermissionController;
import com.bridato.syncdrive.android.model.gui.description.dto.PermissionController.PermissionType;
import com.bridato.syncdrive.android.model.gui.description.dto.PlayNowDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.RepositoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.DescriptionItemHelper;
import com.bridato.syncdrive.android.model.util.Log;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.PermissionHelper;
import com.bridato.syncdrive.android.ui.gui.activities.ProgressNotification;
import com.bridato.syncdrive.android.ui.R;

public class PlayNowAdapter extends AbstractBaseAdapter implements
		Constants, PagingAdapter {
	
	private final PagingActivity activity;
	private final Converter converter;
	private final PlayNowTaskFactory taskFactory;
	private final DescriptionItemHelper itemHelper;
	/**
	 * Owns paging state: it supplies the count and items, and it calls this adapter back as pages
	 * arrive.
	 */
	private final DynamicListsPagingMechanism pagingMechanism;
	
	/**
     * Context of the paging activity
     */
    protected Context activityContext;
    
    /**
     * Inflater used to build views
     */
	protected LayoutInflater inflater;

	/**
	 * Used to post Runnables.
	 */
	Handler handler;

	
    /**
     * Visitor for {@link DescriptionItem}
     */
    protected DescriptionVisitor visitor;
    
    /**
     * Data of the list to fetch.
     */
    protected ListQueryDto listQuery;
    
	/**
	 * Used to get database changes.
	 */
	protected ContentObserver contentObserver;
	
	/**
	 * Runnable Used to perform reload when database changes.
	 */
	Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			reloadPages();
		}
	};

	/**
	 * Empty item when no data is found.
	 */
	protected static PlayNowDescriptionItem emptyItem;

	protected PlayNowAdapter$PlayNowApdaterListener listener;

	protected boolean pending = false;

	protected boolean ready = false;

	/**
	 * When true, getView switches the visitor into selection mode before each row is drawn.
	 */
	protected boolean highlightCurrent = false;

	protected ProgressNotification progressNotification;

	/**
	 * Holds the "total / position" text shown in the row of selectedItem; it is rebuilt by both
	 * updatePositionText methods.
	 */
	protected String positionText = "";

	/**
	 * The item currently playing; getView matches it with equals() to pick the row that gets
	 * positionText and the active badge.
	 */
	protected PlayNowDescriptionItem selectedItem = null;
	
	/**
	 * Row whose overflow menu is visible; -1 matches no row because list positions start at 0.
	 */
	protected int selectedPosition = -1;

	/**
	 * At most one play task is kept; playItem cancels the previous one before it starts another.
	 */
	protected PlayNowTask playTask = null;

	private boolean permissionsEnabled = false;

	/**
	 * Created only when the permissions_enabled resource is true; getView checks the flag before
	 * using it.
	 */
	private PermissionController permissionController = null;

	public PlayNowAdapter(final PagingActivity activity, 
			Log log, ApiConfigManager apiConfigManager, final Converter converter, 
			DynamicListsPagingMechanismFactory pagingMechanismFactory,
			PlayNowTaskFactory taskFactory, final DescriptionItemHelper itemHelper,
			final DescriptionVisitor visitor, final ProgressNotification progressNotification) {
		// The super constructor, activityContext and the inflater all take their context from
		// activity.getActivity2().
		super(activity.getActivity2(), log, apiConfigManager);
		this.activity = activity;
        this.activityContext = this.activity.getActivity2();
        this.converter = converter;
        this.taskFactory = taskFactory;
        this.itemHelper = itemHelper;
        this.progressNotification = progressNotification;
		inflater = LayoutInflater.from(activityContext);
		// The handler is bound to the main looper, so observer callbacks and the delayed refresh
		// run on the UI thread.
		handler = new Handler(Looper.getMainLooper());
		// emptyItem is static, so all instances share it and each construction replaces it;
		// getView draws it for any position whose page is not loaded yet.
		SongDescriptionItem sit = new SongDescriptionItem();
		sit.setTitle(new DescriptionItem().getDisplayedTitle());
		emptyItem = new PlayNowDescriptionItem(sit, 0);
		this.visitor = visitor;
		// The query must be complete before it is passed to the paging mechanism below, which
		// receives this adapter as its callback.
		listQuery = new ListQueryDto();
		listQuery.setTypeOfItem("PLAY_NOW_ITEM");
		listQuery.setMode(2);
		pagingMechanism = pagingMechanismFactory.createDynamicListsPagingMechanism(activity, this, listQuery, false, true, false);

		contentObserver = new ContentObserver(handler) {
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				// Debounce: a burst of change notifications within 100 ms collapses into a single
				// reloadPages() call.
				handler.removeCallbacks(refreshRunnable);
		        handler.postDelayed(refreshRunnable, 100L);
			}

			@Override
			public boolean deliverSelfNotifications() {
				return true;
			}
		};
		// With notifyForDescendants set to true, changes to URIs under playNowUri also trigger a
		// refresh.
		activityContext.getContentResolver().registerContentObserver(PlayNowHandler.playNowUri, true,
        		contentObserver );
		
		permissionsEnabled = activityContext.getResources().getBoolean(R.bool.permissions_enabled);
		if (permissionsEnabled) {
			permissionController = new PermissionController(null, this.log);
	    }
	}
	
	/**
	 * Undoes the constructor's registration and drops any pending debounced refresh; without this
	 * call the observer keeps reloading the adapter.
	 */
	public final void release() {
		handler.removeCallbacks(refreshRunnable);
		activityContext.getContentResolver().unregisterContentObserver(contentObserver );
		pagingMechanism.onStartLoading();
	}

	@Override
	public final int indexOf(final AbstractDescriptionItem item) {
		// Always -1: the play-now rows are not looked up by item.
		return -1;
	}
	
	/**
	 * Redraws only when the position really changes, so repeated calls for the same row cost
	 * nothing.
	 */
	public final void setSelectedPosition(int position) {
		if (selectedPosition != position) {
			selectedPosition = position;
			notifyDataSetChanged();
		}
	}
	
	public final void setListener(PlayNowAdapter$PlayNowApdaterListener listener) {
		this.listener = listener;
	}
	
    public final void reloadPages() {
   		pagingMechanism.reload();
    }
	
	@Override
	public int getCount() {
		// The count is the paging mechanism's total size, so it can include rows whose pages are
		// not loaded yet.
		return pagingMechanism.getTotalSize();
	}

	@Override
	public Object getItem(int index) {
		return pagingMechanism.getItem(index);
    }
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder = null;
        // A recycled view is reused only if it carries a ViewHolder; otherwise the row is inflated
        // and its holder is built once.
        if ((convertView != null) && (convertView.getTag() != null)) {
        	holder = (ViewHolder)convertView.getTag();
        } else {
        	holder = new ViewHolder();
        	convertView = inflater.inflate(R.layout.playnow_item, null);
        	holder.setOverflow(convertView.findViewById(R.id.fileOverflow));
        	holder.setDuration((TextView)convertView.findViewById(R.id.text));
        	holder.setSubtitle((TextView)convertView.findViewById(R.id.subtitle));
        	holder.setBadge((ImageView)convertView.findViewById(R.id.badge));
        	holder.setAuthor((TextView)convertView.findViewById(R.id.author));
        	holder.setDescription((TextView)convertView.findViewById(R.id.desc));
        	holder.setIcon((ImageView)convertView.findViewById(R.id.icon));
        	holder.setMenu(convertView.findViewById(R.id.imageOverflow));
        	holder.setFooter(convertView.findViewById(R.id.overflowLayout));
        	holder.setHeader((ImageView)convertView.findViewById(R.id.favoriteIcon));
        	convertView.setTag(holder);
        }
        // A null result means the page is not loaded; the shared empty item keeps the row drawable
        // until a later reload.
        PlayNowDescriptionItem item = (PlayNowDescriptionItem)getItem(position);
        if (item == null) {
        	item = emptyItem;
        }
        // Stores the item under a separate tag key so that callers can read a row's item without
        // touching the ViewHolder tag.
        convertView.setTag(R.id.author, item);
        visitor.setSelectionMode(false);
        if (highlightCurrent) {
        	visitor.setSelectionMode(true);
        }			        
        item.getSongDescriptionItem().acceptVisitor(visitor, holder);
        if (holder.getSubtitle() != null) {
        	// Shows a 1-based queue number: position 0 is shown as "1".
        	holder.getSubtitle().setText(String.format("%s", (position+1)));
        	holder.getSubtitle().setVisibility(View.VISIBLE);
        }
        // With no playing item, only the overflow is hidden; the subtitle and badge keep whatever
        // state the visitor gave them.
        if (selectedItem != null) {
	        if (selectedItem.equals(item)) {
	        	holder.getDescription().setText(positionText);
	        	if (holder.getSubtitle() != null) {
	        		holder.getSubtitle().setVisibility(View.INVISIBLE);
	        	}
	        	if (holder.getBadge() != null) {
	        		holder.getBadge().setBackgroundResource(R.drawable.icon_membership_playnow_active);
			        holder.getBadge().setVisibility(View.VISIBLE);
	        	}
	        } else {
	        	if (holder.getSubtitle() != null) {
	        		holder.getSubtitle().setVisibility(View.VISIBLE);
	        	}
	        	if (holder.getBadge() != null) {
			        holder.getBadge().setVisibility(View.GONE);
	        	}
	        }
        } else {
	        View overflow =  holder.getOverflow();
	        if (overflow != null) {
	        	overflow.setVisibility(View.GONE);
	        }
        }
        // Only the row at selectedPosition shows its menu; all other rows hide it, which also
        // resets recycled views.
        if (holder.getMenu() != null) {
			if (position ==  selectedPosition) {
				holder.getMenu().setVisibility(View.VISIBLE);
			} else {
				holder.getMenu().setVisibility(View.GONE);
			}
		}
        
		// The footer is shown only for items whose permission check reports NOT_PERMITTED
		boolean isRestricted = false;
		if (permissionsEnabled) {
			SongDescriptionItem dataItem = item.getSongDescriptionItem();
			// Repository items are skipped, so their footer stays hidden even when permissions are
			// on.
			if (dataItem != null && ((Object) dataItem instanceof RepositoryDescriptionItem) == false) {
				if (permissionController != null) {
					PermissionType permission = permissionController.getItemPermission(
							PermissionHelper.getPermissionAction(R.id.itemshare), dataItem, 1);
					if (permission == PermissionController.PermissionType.NOT_PERMITTED) {
						isRestricted = true;
					}
				}
			}
		}
		if (holder.getFooter() != null) {
			holder.getFooter().setVisibility(isRestricted ? View.VISIBLE : View.GONE);
		}
		boolean isFavorite = item.getSongDescriptionItem().isFavorite();
		if (holder.getHeader() != null) {
			holder.getHeader().setVisibility(isFavorite ? View.VISIBLE : View.GONE);
		}
        // Runs last, after all the visibility changes above.
        itemHelper.updateViewHolder(holder);

		return convertView;
	}
	
	/**
	 * Each call replaces any running play task, so only the latest request can finish and hide the
	 * progress indicator.
	 */
	public final void playItem(int position) {
		if (playTask != null) {
			playTask.cancel(true);
			playTask = null;
		}
		if (progressNotification != null) {
			progressNotification.showProgress();
		}
		playTask = taskFactory.create(new AbstractGuiCallback<Object>() {			

			@Override
			public final void onSuccess(Object result) {
				onPlayTaskEnded();
			}
			
			@Override
			public final boolean onError(Exception e) {
				onPlayTaskEnded();
				// Both success and error end in the same cleanup, so the progress indicator is
				// hidden on either outcome.
				return true;
			}
		}, 5);
		// The task gets the raw item from the paging mechanism, which may be null if that page is
		// not loaded.
		playTask.execute(getItem(position));
	}
	
	public final void updatePositionText(View view, PlayNowDescriptionItem item, final int position, final int total) {
		selectedItem = item;
		// The total comes first: a total of 180 s and a position of 30 s give "formatDuration(180)
		// / formatDuration(30)".
		positionText =  String.format("%s / %s", converter.formatDuration(total), converter.formatDuration(position));
		if (view != null) {
			// A view passed in must come from getView, so that its tag is a ViewHolder; only that
			// row is updated, with no full redraw.
			ViewHolder holder = (ViewHolder)view.getTag();
			holder.getDescription().setText(positionText);
		} else {
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Stores the state without redrawing; it appears when getView next draws the matching row.
	 */
	public final void updatePositionTextOnly(PlayNowDescriptionItem item, final int position, final int total) {
		selectedItem = item;
		positionText =  String.format("%s / %s", converter.formatDuration(total), converter.formatDuration(position));
	}
	
	protected final void onPlayTaskEnded() {
		if (progressNotification != null) {
			progressNotification.hideProgress();
		}
	}

	@Override
	public final void removeItem(int index) {
	}

	@Override
	public final void reload() {
		this.log.debug("PlayNowAdapter", "dataSetChanged().called");
		// Does nothing while no activity is attached; otherwise notifyDataSetChanged runs on the
		// UI thread, whatever thread called reload.
		if ((activity != null)
				&& (activity.getActivity2() ) != null) {
			activity.getActivity2()
					.runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									notifyDataSetChanged();
								}
							});

		}
	}

	@Override
	public final void onPageLoaded(boolean isFirstPage,
			int positionOfLastAddedPage, DescriptionContainer container,
			boolean isLastPage) {
		// The flag is addContainer's result: true only when the page replaced a loaded one with
		// the same items, so every changed page, the last one included, triggers a refresh.
		if (!isLastPage) {
			reload();
		}
	}
	
	@Override
	public final void onLoadError(Exception ex, boolean isFatal) {
		// Redraws on every load error, fatal or not.
		reload();
	}
	
	/**
	 * Scans the loaded rows for the first one whose hashCode equals the item's; it returns -1 for
	 * a null item or when no row matches.
	 */
	public final int indexOf(PlayNowDescriptionItem item) {
		int index = -1;
		if (item != null) {
			for (int i = 0; i < getCount(); i++) {
				DescriptionItem d = pagingMechanism.peekItem(i);
				if (d != null) {
					if (d.hashCode() == item.hashCode()) {
						index = i;
						break;
					}
				}
			}
		}
		return index;
	}

	@Override
	public final String[] getPageNames(int pageIndex) {
		return null;
	}
}
