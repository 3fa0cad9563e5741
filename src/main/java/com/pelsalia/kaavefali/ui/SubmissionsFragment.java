/*
 * Shows the user's submissions list from the local ORMLite database, with credit and freebie
 * counters and shortcut buttons whose navigation goes through the host activity's
 * SubmissionsFragmentDelegate. Each onResume registers a local broadcast receiver and calls
 * updateViews, which refreshes the counters and buttons, may show the extra-freebies overlay or
 * auto-launch the raffle, and starts a LoadCursorTask on the thread pool. The task queries
 * submissions off the main thread, then on the main thread may copy the rows into a MatrixCursor
 * with an ad row, installs the cursor in the static adapter and broadcasts CURSOR_READY_TO_LIST.
 * The receiver attaches that adapter to the RecyclerView. The adapter, ad details, delegate, build
 * flag and offer timestamps are static, so they are shared by every instance of this fragment.
 */
package com.pelsalia.kaavefali.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.legacy.widget.Space;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsalia.kaavefali.KaaveAnalytics;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.ads.AdMediator;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.ui.layout.SubmissionCursorRecyclerAdapter;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.squareup.phrase.Phrase;
import com.tapjoy.Tapjoy;

/**
 * The host activity must implement SubmissionsFragmentDelegate, or onAttach throws.
 */
public class SubmissionsFragment extends Fragment {

    private static final String TAG = LogUtils.makeLogTag("SubscriptionFragment");
    private RecyclerView rvSubmissions;
    /**
     * Static, so it outlives a single view. onDestroyView clears it, and the next LoadCursorTask
     * creates a new one.
     */
    private static SubmissionCursorRecyclerAdapter submissionsAdapter;
    private FloatingActionButton addSubmissionButton;
    private ImageButton btnAddFreebies;
    private ImageButton btnAddCredits;
    private ImageButton btnSubscribe;
    private ImageButton raffleButton;
    private Space space;
    private ImageButton watchVideoButton;
    private TextView txtFreebies;
    private TextView txtCredits;

    /**
     * Written only by updateViews, from the application's ads setting.
     */
    private boolean displayAd;

    /**
     * Refreshed only while ads are enabled, so it keeps its last value when ads are off.
     * LoadCursorTask reads it to decide whether to splice in an ad row.
     */
    private static AdMediator.AdDetails adDetails;

    private RelativeLayout dialogContainer;
    private Button dialogOkayButton;
    private Button dialogCancelButton;
    private LinearLayout dialogButtonsContainer;
    private ProgressBar dialogProgress;
    private TextView dialogDescription;

    /**
     * The ORMLite iterator whose raw cursor backs the adapter. LoadCursorTask replaces it, and
     * both destroy callbacks close it.
     */
    private CloseableIterator<Submission> itSubmissions = null;

    /**
     * Set in onAttach. It is static, so every listener here reaches whichever host attached most
     * recently.
     */
    private static SubmissionsFragmentDelegate delegate;
    /**
     * Timestamps in milliseconds. updateViews waits more than 60000 ms after either before it
     * offers freebies or auto-launches the raffle again. Because both start at 0, the first check
     * passes.
     */
    private static long raffleLaunchTime = 0;
    private static long extraFreebiesTime = 0;

    public SubmissionsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_list_submission, container, false);
        final KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        //find views
        rvSubmissions = (RecyclerView) rootView.findViewById(R.id.rvSubmissions);
        // Must run after rvSubmissions is found, because it configures that view.
        setUpRecyclerView(getActivity());
        addSubmissionButton = (FloatingActionButton) rootView.findViewById(R.id.fabAddSubmission);
        if (addSubmissionButton != null) {
            addSubmissionButton.setOnClickListener(v -> delegate.switchToAddSubmission(true));
        }

        txtCredits = (TextView) rootView.findViewById(R.id.txtCredits);
        txtFreebies = (TextView) rootView.findViewById(R.id.txtFreebies);
        raffleButton = (ImageButton) rootView.findViewById(R.id.btnRaffle);
        if (raffleButton != null) {
            raffleButton.setOnClickListener(v -> {
                Bundle analyticsParams = new Bundle();
                analyticsParams.putBoolean("auto", false);
                // The auto flag separates this manual tap from the automatic launch in
                // updateViews, which logs the same event with auto set to true.
                KaaveAnalytics.getInstance(application).logEvent("wheel_init", analyticsParams);

                delegate.switchToRaffle();
            });
        }
        space = (Space) rootView.findViewById(R.id.space);
        watchVideoButton = (ImageButton) rootView.findViewById(R.id.imgbWatchVideo);
        if (watchVideoButton != null) {
            watchVideoButton.setOnClickListener(v -> {
                AdMediator.getInstance().showAd(getActivity(), AdMediator.AdPlacement.NOTIFICATION);
            });
        }
        btnAddCredits = (ImageButton) rootView.findViewById(R.id.btnAddCredits);
        btnAddCredits.setOnClickListener(v -> {
            Tapjoy.trackEvent("Submissions", "Submissions_Credits_Tap", 1);
            delegate.switchToCreditsStore();
        });
        btnAddFreebies = (ImageButton) rootView.findViewById(R.id.btnAddFreebies);
        btnAddFreebies.setOnClickListener(v -> {
            Tapjoy.trackEvent("Submissions", "Submissions_Freebies_Tap", 1);
            delegate.switchToFreebiesStore();
        });
        btnSubscribe = (ImageButton) rootView.findViewById(R.id.btnSubscribe);
        btnSubscribe.setOnClickListener(v -> {
            Tapjoy.trackEvent("Submissions", "Submissions_Subscription_Tap", 1);
            delegate.switchToSubscriptions("falcibaci", false);
        });

        dialogContainer = (RelativeLayout) rootView.findViewById(R.id.dialogContainer);
        dialogOkayButton = (Button) rootView.findViewById(R.id.dialogButtonOkay);
        dialogCancelButton = (Button) rootView.findViewById(R.id.dialogButtonCancel);
        dialogDescription = (TextView) rootView.findViewById(R.id.dialogDescription);
        dialogButtonsContainer = (LinearLayout) rootView.findViewById(R.id.dialogButtonsContainer);
        dialogProgress = (ProgressBar) rootView.findViewById(R.id.dialogProgress);
        // Cancel hides the overlay and records a rejection with the application. The okay listener
        // is attached later, in updateViews, when the offer is shown.
        if (dialogCancelButton != null) {
            dialogCancelButton.setOnClickListener(v -> {
                dialogContainer.setVisibility(View.GONE);
                application.addExtraFreebiesOfferRejection();
            });
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both onDestroy and onDestroyView close the iterator. Nulling it makes the second close a
        // no-op.
        if (null != this.itSubmissions) {
            this.itSubmissions.closeQuietly();
            this.itSubmissions = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (null != this.itSubmissions) {
            this.itSubmissions.closeQuietly();
            this.itSubmissions = null;
        }

        // The adapter is detached from the RecyclerView before the static reference is dropped.
        // The receiver reattaches a new adapter only when the view has none.
        if (null != submissionsAdapter) {
            rvSubmissions.setAdapter(null);
            submissionsAdapter = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Broadcasts sent while paused are lost, but
        // onResume calls updateViews, which builds the list again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onCursorReady);
    }

    @Override
    public void onResume() {
        super.onResume();

        // This action string must match the one sent in LoadCursorTask.onPostExecute.
        IntentFilter iFilter = new IntentFilter("CURSOR_READY_TO_LIST");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onCursorReady, iFilter);

        if (null != AdMediator.getInstance().getTargetedAdsHelper()) {
            AdMediator.getInstance().getTargetedAdsHelper().syncAds();
        }

        // Runs after the receiver is registered, so the broadcast from the task it starts can be
        // received.
        this.updateViews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SubmissionsFragmentDelegate) {
            delegate = (SubmissionsFragmentDelegate) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement SubmissionsFragmentDelegate");
        }
    }

    @Override
    public void onDetach() {
        // Cleared only while it still points at this fragment's host; a newer host keeps its own.
        if (delegate == getActivity()) {
            delegate = null;
        }
        super.onDetach();
    }

    /**
     * Sets the adapter only when the RecyclerView has none. Later builds swap the cursor inside
     * the existing adapter instead. Failures are logged and reported, not rethrown.
     */
    private BroadcastReceiver onCursorReady = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                LogUtils.LOGD(TAG, "Received submissions cursor");
                if (null == rvSubmissions.getAdapter()) {
                    rvSubmissions.setAdapter(submissionsAdapter);
                }
            } catch (Exception ex) {
                LogUtils.LOGD(TAG, "Updating view failed " + ex.toString());
                KaaveCrash.getInstance().log(ex);
            }
        }
    };

    /**
     * Guarded by the class lock. While one task is querying, any other task started from any
     * instance returns early without querying.
     */
    private static boolean listingSubmissions = false;
    private class LoadCursorTask extends AsyncTask<Void, Void, Void> {

        /**
         * True only for the task that claimed listingSubmissions, so only that task clears the
         * flag in onPostExecute.
         */
        private boolean building = false;
        /**
         * The iterator this task replaces. It stays open until the new cursor has been installed
         * in the adapter.
         */
        private CloseableIterator<Submission> previousIterator = null;

        private SubmissionCursorRecyclerAdapter.HeaderListener headerListener = new SubmissionCursorRecyclerAdapter.HeaderListener() {
            @Override
            public void onNotificationTouch() {
                delegate.actNotification();
                if (null != submissionsAdapter) {
                    submissionsAdapter.invalidateNotification();
                }
            }
        };

        private SubmissionCursorRecyclerAdapter.FooterListener footerListener = new SubmissionCursorRecyclerAdapter.FooterListener() {
            @Override
            public void onLoginTouch() {
                delegate.loginWithAccount();
            }
        };

        private SubmissionCursorRecyclerAdapter.SubmissionListener submissionListener = new SubmissionCursorRecyclerAdapter.SubmissionListener() {
            @Override
            public void onTouch(Long id) {
                // Ids of zero or below open nothing.
                if (id > 0) {
                    delegate.switchToSubmissionDetails(id, false, null);
                }
            }
        };


        /**
         * Claims the shared build flag, then builds a query: no deletionDate, no parent_id, and a
         * language that is null or equals the active language in lower case. It orders the results
         * by submissionDate, newest first, and opens an iterator over them.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            try {

                synchronized (SubmissionsFragment.class) {
                    if (listingSubmissions) {
                        LogUtils.LOGD(TAG, "Cursor is already building, skipping");
                        return null;
                    }
                    listingSubmissions = true;
                }
                building = true;
                LogUtils.LOGD(TAG, "Building cursor in background");
                KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                QueryBuilder<Submission, Long> builder = application.getDatabaseHelper().getSubmissionDataDao().queryBuilder();
                // The three conditions passed to where.and are combined with AND. The language
                // condition is itself an OR, so untagged submissions show in every language.
                Where<Submission, Long> where = builder.where();
                where.and(
                        where.isNull("deletionDate"),
                        where.isNull("parent_id"),
                        where.or(
                                where.isNull("language"),
                                where.eq("language", application.getActiveLanguageTranslated().toLowerCase())
                        )
                );
                builder.orderBy("submissionDate", false);

                // The old iterator is saved before it is overwritten, because the adapter still
                // reads its cursor until onPostExecute swaps in the new one.
                previousIterator = itSubmissions;
                itSubmissions = application.getDatabaseHelper().getSubmissionDataDao().iterator(builder.prepare());
                LogUtils.LOGD(TAG, "Cursor is created");
            } catch (Exception ex) {
                LogUtils.LOGD(TAG, ex.getMessage());
                KaaveCrash.getInstance().log(ex);
            }

            return null;
        }

        /**
         * Runs on the main thread. A task that skipped the query still reaches this with the
         * current itSubmissions and reinstalls that iterator's cursor, with previousIterator left
         * null.
         */
        @Override
        public void onPostExecute(Void aVoid) {
            LogUtils.LOGD(TAG, "On post execute, Cursor iterator null " + String.valueOf(itSubmissions == null));
            if (null != itSubmissions) {
                KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                // only broadcast once the adapter holds an open cursor
                boolean cursorReady = false;
                // The cast exposes the Android Cursor behind ORMLite's results, which the adapter
                // consumes.
                AndroidDatabaseResults dbResults = (AndroidDatabaseResults) itSubmissions.getRawResults();// Android specific implementation
                Cursor cursor = dbResults.getRawCursor();// Android DB cursor

                LogUtils.LOGD(TAG, "Cursor size " + String.valueOf(cursor.getCount()));
                if (null != cursor) {
                    try {
                        if (!cursor.isClosed()) {
                            boolean useCursor = true;
                            // Takes the ad path only when an ad is held and the cursor has at
                            // least one row. An empty result goes to the plain path with no ad
                            // row.
                            if (null != adDetails && cursor.moveToFirst()) {

                                // The database cursor cannot take extra rows, so its rows are
                                // copied into an in-memory cursor with the same columns.
                                MatrixCursor newCursor = new MatrixCursor(cursor.getColumnNames());
                                int index = 0;
                                do {
                                    insertRow(cursor, newCursor);
                                    index++;
                                    // Only the first pass has index 1, so the ad row goes directly
                                    // after the newest submission. For rows A, B and C, the new
                                    // cursor holds A, ad, B and C, which is 4 rows.
                                    if ((index - 1) == 0) {
                                        insertAdRow(cursor, newCursor);
                                    }
                                } while (cursor.moveToNext());
                                LogUtils.LOGD(TAG, "New Cursor size " + String.valueOf(newCursor.getCount()));
                                if (null == submissionsAdapter) {
                                    submissionsAdapter = new SubmissionCursorRecyclerAdapter(newCursor, headerListener, footerListener, submissionListener);
                                } else {
                                    submissionsAdapter.swapCursor(newCursor);
                                }

                                // The arms and ad settings are pushed to the adapter only on this
                                // ad path.
                                submissionsAdapter.setArmsEnabled(application.getArmsEnabled());
                                submissionsAdapter.setAdDetails(adDetails);
                                useCursor = false;
                            }

                            if (useCursor) {
                                if (null == submissionsAdapter) {
                                    submissionsAdapter = new SubmissionCursorRecyclerAdapter(cursor, headerListener, footerListener, submissionListener);
                                } else {
                                    submissionsAdapter.swapCursor(cursor);
                                }
                            }
                            // Set only when the cursor was open and no exception escaped while
                            // installing it. Otherwise no broadcast is sent.
                            cursorReady = true;
                        }
                    } catch (Exception ex) {
                        LogUtils.LOGD(TAG, ex.getMessage());
                        KaaveCrash.getInstance().log(ex);
                    }
                }

                if (cursorReady) {
                    Intent intent = new Intent("CURSOR_READY_TO_LIST");
                    LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
                }

                // The old iterator is closed only after a new cursor is installed and differs from
                // it. If installation failed, the old cursor keeps backing the adapter.
                if (cursorReady && null != previousIterator && previousIterator != itSubmissions) {
                    previousIterator.closeQuietly();
                }
            }
            // Cleared when the building task completes, including when no iterator was built, so
            // the next updateViews can query again.
            if (building) {
                synchronized (SubmissionsFragment.class) {
                    listingSubmissions = false;
                }
            }
        }

        /**
         * Copies the current row column by column with getString, so every value in the
         * MatrixCursor becomes a String or null.
         */
        public void insertRow(Cursor cursor, MatrixCursor newCursor) {
            String[] columnNames = cursor.getColumnNames();
            Object[] newRows = new String[columnNames.length];

            int count = 0;
            for (String columnName : columnNames) {
                newRows[count] = cursor.getString(cursor.getColumnIndexOrThrow(columnName));
                count++;
            }
            newCursor.addRow(newRows);
        }

        /**
         * Builds a filler row whose _id is the string -9 and whose other columns are empty
         * strings. It has the same column count as the source cursor.
         */
        public void insertAdRow(Cursor cursor, MatrixCursor newCursor) {
            String[] columnNames = cursor.getColumnNames();
            Object[] newRows = new String[columnNames.length];
            int count = 0;
            for (String columnName : columnNames) {
                if ("_id".equals(columnName)) {
                    newRows[count] = "-9";
                } else {
                    newRows[count] = "";
                }
                count++;
            }
            newCursor.addRow(newRows);
        }
    }

    /**
     * Hides the overlay without recording a rejection, unlike the Cancel button.
     */
    public void dismissDialog() {

        dialogContainer.setVisibility(View.GONE);
    }

    /**
     * With no adapter yet, this falls back to a full updateViews, which also rebuilds the list.
     */
    public void invalidateNotification() {
        if (null != submissionsAdapter) {
            submissionsAdapter.invalidateNotification();
        } else {
            updateViews();
        }
    }

    public void refreshAdapter() {
        if (null != submissionsAdapter) {
            submissionsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The layout manager is set before the swipe helper and the gap decoration are attached.
     */
    private void setUpRecyclerView(Activity context) {
        rvSubmissions.setLayoutManager(new LinearLayoutManager(context));
        rvSubmissions.setHasFixedSize(true);
        setUpItemTouchHelper();
        setUpAnimationDecoratorHelper();
    }

    private void setUpItemTouchHelper() {
        // Dragging is disabled (0) and only left swipes are allowed.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            // we want to cache these and not allocate anything repeatedly in the onChildDraw method
            Drawable background;
            Drawable xMark;
            int xMarkMargin;
            boolean initiated;

            // Runs once, on the first draw, and caches the drawables and margin so onChildDraw
            // allocates nothing per frame.
            private void init() {
                Context context = KaaveFaliApplication.getAppContextWrapper();
                background = new ColorDrawable(Color.RED);
                xMark = ContextCompat.getDrawable(context, R.drawable.ic_clear_white_24dp);
                xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                xMarkMargin = (int) context.getResources().getDimension(R.dimen.ic_clear_margin);
                initiated = true;
            }

            // not used
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Returns 0, which blocks the swipe, for rows the adapter says cannot be removed
                // or that are already pending removal. Without an adapter it falls back to the
                // default left swipe.
                int position = viewHolder.getAdapterPosition();
                if (null != submissionsAdapter) {
                    if (!submissionsAdapter.canBeRemoved(position)) {
                        return 0;
                    } else if (submissionsAdapter.isPendingRemoval(position)) {
                        return 0;
                    }
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // The swipe does not delete anything here. It asks the adapter to mark the row as
                // pending removal.
                int swipedPosition = viewHolder.getAdapterPosition();
                if (null != submissionsAdapter) {
                    submissionsAdapter.pendingRemoval(swipedPosition);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;
                // A holder with NO_POSITION is no longer bound to an adapter row, so nothing is
                // drawn for it.
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }

                if (!initiated) {
                    init();
                }

                // draw red background
                background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background.draw(c);

                // draw x mark
                int itemHeight = itemView.getBottom() - itemView.getTop();
                int intrinsicWidth = xMark.getIntrinsicWidth();
                int intrinsicHeight = xMark.getIntrinsicWidth();

                int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                int xMarkRight = itemView.getRight() - xMarkMargin;
                int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                int xMarkBottom = xMarkTop + intrinsicHeight;
                xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

                xMark.draw(c);

                // The superclass call draws the translated item view on top of the red background.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

        };
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        mItemTouchHelper.attachToRecyclerView(rvSubmissions);
    }

    /**
     * While the item animator runs, this decoration paints red into the gap that items leave as
     * they slide to close the space of a removed row.
     */
    private void setUpAnimationDecoratorHelper() {
        rvSubmissions.addItemDecoration(new RecyclerView.ItemDecoration() {

            // we want to cache this and not allocate anything repeatedly in the onDraw method
            Drawable background;
            boolean initiated;

            private void init() {
                background = new ColorDrawable(Color.RED);
                initiated = true;
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

                if (!initiated) {
                    init();
                }

                // only if animation is in progress
                if (parent.getItemAnimator() != null && parent.getItemAnimator().isRunning()) {

                    // some items might be animating down and some items might be animating up to close the gap left by the removed item
                    // this is not exclusive, both movement can be happening at the same time

                    // find first child with translationY > 0
                    // and last one with translationY < 0
                    // we're after a rect that is not covered in recycler-view views at this point in time
                    View lastViewComingDown = null;
                    View firstViewComingUp = null;

                    // this is fixed
                    int left = 0;
                    int right = parent.getWidth();

                    // this we need to find out
                    int top = 0;
                    int bottom = 0;

                    // find relevant translating views
                    int childCount = parent.getLayoutManager() != null ? parent.getLayoutManager().getChildCount() : 0;
                    for (int i = 0; i < childCount; i++) {
                        View child = parent.getLayoutManager().getChildAt(i);
                        if (child != null) {
                            if (child.getTranslationY() < 0) {
                                // view is coming down
                                lastViewComingDown = child;
                            } else if (child.getTranslationY() > 0) {
                                // view is coming up
                                if (firstViewComingUp == null) {
                                    firstViewComingUp = child;
                                }
                            }
                        }
                    }

                    // For example, if the last view coming down has bottom 400 and translationY
                    // -100, and the first view coming up has top 600 and translationY 150, the red
                    // rectangle spans y from 300 to 750.
                    if (lastViewComingDown != null && firstViewComingUp != null) {
                        // views are coming down AND going up to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    } else if (lastViewComingDown != null) {
                        // views are going down to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = lastViewComingDown.getBottom();
                    } else if (firstViewComingUp != null) {
                        // views are coming up to fill the void
                        top = firstViewComingUp.getTop();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    }

                    // If no child is translating, top and bottom stay 0, so the bounds are empty
                    // and nothing visible is drawn.
                    background.setBounds(left, top, right, bottom);
                    background.draw(c);

                }
                super.onDraw(c, parent, state);
            }

        });
    }

    @SuppressLint("NewApi")
    public void updateViews() {
        // Touches views, so it must run on the main thread. The final step starts a background
        // task.
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        Context context = KaaveFaliApplication.getAppContextWrapper();

        // Views are null until onCreateView has run. Each block checks for this, so updateViews
        // can be called before then through invalidateNotification or updateFooter.
        if (null != txtCredits) {
            try {
                txtCredits.setText(application.getUserProfile().getCredits().toString());
            } catch (Exception ex) {
                KaaveCrash.getInstance().log(ex);
            }
        }
        if (null != txtFreebies) {
            try {
                txtFreebies.setText(application.getUserProfile().getFreebies().toString());
            } catch (Exception ex) {
                KaaveCrash.getInstance().log(ex);
            }
        }

        // When ads are disabled, adDetails is not cleared, so LoadCursorTask may still use an ad
        // fetched earlier.
        displayAd = application.getAdsEnabled();

        if (displayAd) {
            adDetails = AdMediator.getInstance().getAvailableAd(AdMediator.AdPlacement.SUBMISSIONS);
            if (null != adDetails && null != adDetails.getAdNetwork()) {
                LogUtils.LOGD(TAG, "AD on Submissions displayed " + adDetails.getAdNetwork().name());
            }
        }

        if (null != btnSubscribe) {
            try {
                // Only the three paid tiers change the icon. Any other type leaves the current
                // drawable in place.
                switch (application.getUserProfile().getSubscriptionType()) {
                    case SILVER:
                        btnSubscribe.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_silver_subscription));
                        break;
                    case GOLD:
                        btnSubscribe.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_gold_subscription));
                        break;
                    case PLATINUM:
                        btnSubscribe.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_platinum_subscription));
                        break;
                }
            } catch (Exception ex) {
                KaaveCrash.getInstance().log(ex);
            }
        }

        // The Space view is re-anchored to whichever of the FAB or the raffle button is visible,
        // so the layout keeps its spacing when the raffle button is gone.
        if (null != raffleButton) {
            if (!application.isRaffleEnabled()) {
                raffleButton.setVisibility(View.GONE);
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) space.getLayoutParams();
                params.setAnchorId(R.id.fabAddSubmission);
                space.setLayoutParams(params);
            } else {
                raffleButton.setVisibility(View.VISIBLE);
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) space.getLayoutParams();
                params.setAnchorId(R.id.btnRaffle);
                space.setLayoutParams(params);
                raffleButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_raffle));
            }
        }

        if (null != watchVideoButton) {
            // The button is shown only while an ad is available for the notification placement.
            if (null != AdMediator.getInstance().getAvailableAd(AdMediator.AdPlacement.NOTIFICATION)) {
                watchVideoButton.setVisibility(View.VISIBLE);
            } else {
                watchVideoButton.setVisibility(View.GONE);
            }
        }

        // Both timestamps must be more than a minute old, and the overlay must be hidden. The
        // freebies offer is checked first, so the raffle auto-launches only when no offer is due.
        if (System.currentTimeMillis() - extraFreebiesTime > 60000L &&
            System.currentTimeMillis() - raffleLaunchTime > 60000L &&
            null != dialogContainer &&
            dialogContainer.getVisibility() == View.GONE) {
            if (application.shouldOfferExtraFreebies()) {
                extraFreebiesTime = System.currentTimeMillis();
                application.setExtraFreebiesOffered();
                dialogContainer.setVisibility(View.VISIBLE);
                dialogButtonsContainer.setVisibility(View.VISIBLE);
                dialogProgress.setVisibility(View.GONE);
                // Phrase fills the count placeholder in the string resource with the offer amount.
                dialogDescription.setText(Phrase.from(context, R.string.dialog_reklam_freebie_teklif_aciklama)
                        .put("count", application.getExtraFreebiesOfferAmount())
                        .format());
                // Reassigned on each offer. It swaps the buttons for a spinner and shows a
                // freebies ad, but it does not hide the overlay; dismissDialog or Cancel does
                // that.
                dialogOkayButton.setOnClickListener(v -> {
                    dialogButtonsContainer.setVisibility(View.GONE);
                    dialogProgress.setVisibility(View.VISIBLE);
                    AdMediator.getInstance().showAd(getActivity(), AdMediator.AdPlacement.FREEBIES);
                });
            } else if (application.shouldAutoLaunchRaffle()) {
                raffleLaunchTime = System.currentTimeMillis();
                Bundle analyticsParams = new Bundle();
                analyticsParams.putBoolean("auto", true);
                KaaveAnalytics.getInstance(application).logEvent("wheel_init", analyticsParams);

                delegate.switchToRaffle();
            }
        }

        //build and send cursor to adapter
        new LoadCursorTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same behaviour as invalidateNotification: it refreshes through the adapter, or falls back to
     * a full updateViews when there is none.
     */
    public void updateFooter() {
        if (null != submissionsAdapter) {
            submissionsAdapter.invalidateNotification();
        } else {
            updateViews();
        }
    }

    //interfaces
    public interface SubmissionsFragmentDelegate {
        /**
         * Contract that onAttach checks for in the host. All navigation out of this fragment,
         * including taps from the adapter's listeners, goes through these calls.
         */
        void switchToCreditsStore();

        void switchToFreebiesStore();

        void switchToSubscriptions(String source, boolean directCall);

        void switchToAddSubmission(boolean clean);

        void switchToRaffle();

        void switchToSubmissionDetails(Long submissionId, boolean onlyChats, String screen);

        void loginWithAccount();

        void actNotification();
    }

}
