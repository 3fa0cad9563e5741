/*
 * Shows the user's submissions from a cursor as cards. A notification header appears when rows
 * exist and a message is set, a footer is always present, and rows whose _id is -9 become ad
 * cards. Deletion takes two steps: pendingRemoval marks a row, rebinds it as an undo card and
 * posts a delayed runnable that calls remove. remove sends the delete request for deletable rows
 * and moves them to the removed list so they bind as empty. The pending list, removed list and
 * runnable map hold SubmissionRowData, whose equality uses only the submission id, so rows rebuilt
 * from later cursor reads still match.
 */
package com.pelsalia.kaavefali.ui.layout;

import android.database.Cursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.jaltanex.mediation.AdMediatorView;
import com.pelsalia.kaavefali.KaaveAnalytics;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.ads.AdMediator;
import com.pelsalia.kaavefali.models.Notification;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.tapjoy.Tapjoy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubmissionCursorRecyclerAdapter extends RecyclerCursorAdapter<KaaveRowData, KaaveRowViewHolder> {
    private static final String TAG = LogUtils.makeLogTag("SubmissionCursor");


    /**
     * Each column is resolved once from the constructor's cursor; a missing one makes the
     * constructor throw, and swapped-in cursors are read with these same indices.
     */
    private String[] fieldsOfInterest = {"_id", "name", "submissionDate", "status", "requestedTeller", "tellerPersona", "childSummary", "entertainmentType"};
    private final Map<String, Integer> fields = new HashMap<>();
    private boolean armsEnabled;

    public interface HeaderListener {
        void onNotificationTouch();
    }
    public interface SubmissionListener {
        void onTouch(Long submissionId);
    }

    public interface FooterListener {
        void onLoginTouch();
    }

    private AdMediator.AdDetails adDetails;

    private HeaderListener headerListener;
    private FooterListener footerListener;
    private SubmissionListener submissionListener;

    private List<SubmissionRowData> submissionsPendingRemoval = new ArrayList<>();
    private List<SubmissionRowData> submissionsRemoved = new ArrayList<>();
    /**
     * Created without a Looper argument, so it posts to the thread that constructed the adapter,
     * which must have a Looper.
     */
    private Handler handler = new Handler();
    private HashMap<SubmissionRowData, Runnable> pendingRunnables = new HashMap<>();

    /**
     * Columns are collected before setDataSource because extracting rows reads the fields map.
     */
    public SubmissionCursorRecyclerAdapter(Cursor cursor, HeaderListener headerListener, FooterListener footerListener, SubmissionListener submissionListener) {
        super();
        this.headerListener = headerListener;
        this.footerListener = footerListener;
        this.submissionListener = submissionListener;
        collectFields(cursor);
        setDataSource(cursor);
    }

    private void collectFields(Cursor cursor) {
        for (String field : fieldsOfInterest) {
            fields.put(field, cursor.getColumnIndexOrThrow(field));
        }
    }

    public void setAdDetails(AdMediator.AdDetails adDetails) {
        this.adDetails = adDetails;
    }

    public void setArmsEnabled(boolean armsEnabled) {
        this.armsEnabled = armsEnabled;
    }



    /**
     * Because it requires rows, the header disappears with the last submission, and the base
     * class's position mapping changes with it.
     */
    @Override
    public boolean hasHeader() {
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        Notification notification = application.getNotification(false);
        return getCount() > 0 && notification != null && notification.getMessage() != null && !notification.getMessage().isEmpty();
    }

    @Override
    public boolean hasFooter() {
            // The footer is always shown, so even an empty list has one position.
            return true;
    }

    @Override
    public KaaveRowData extractFromCursor(Cursor cursor) {
        long id = cursor.getLong(fields.get("_id"));
        // -9 is the same sentinel id that the base class maps to the AD view type.
        return id != -9 ? new SubmissionRowData(cursor, fields) : new AdRowData(adDetails);
    }

    @Override
    public KaaveRowViewHolder onCreate(ViewGroup parent, int viewType) {
        KaaveRowViewHolder result = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == Type.ITEM.ordinal()) {
            Type.ITEM.name();
            result = new SubmissionRowViewHolder(inflater.inflate(R.layout.item_submission_card, parent, false));
        } else if (viewType == Type.AD.ordinal()) {
            Type.AD.name();
            // Only the AM, DL and MO networks get an inflated ad card; any other network, or
            // missing details, yields a holder built with a null view.
            if (adDetails != null) {
                switch (adDetails.getAdNetwork()) {
                    case AM:
                    case DL:
                    case MO:
                        result = new NativeAdRowViewHolder(inflater.inflate(R.layout.item_native_ad_card, parent, false));
                        break;
                    default:
                        result = new NativeAdRowViewHolder(null);
                        break;
                }
            } else {
                result = new NativeAdRowViewHolder(null);
            }
        } else if (viewType == Type.HEADER.ordinal()) {
            Type.HEADER.name();
            // Header and footer holders are filled at creation and filled again in onBind.
            result = new NotificationRowViewHolder(inflater.inflate(R.layout.item_notification_header_card, parent, false));
            ((NotificationRowViewHolder) result).displayNotification(headerListener);
        } else if (viewType == Type.FOOTER.ordinal()) {
            Type.FOOTER.name();
            View footerView = inflater.inflate(R.layout.item_submission_footer, parent, false);
            boolean hasItems = getCount() > 0;
            result = new FooterRowViewHolder(footerView);
            ((FooterRowViewHolder) result).displayFooter(footerListener, hasItems);
        }
        return result;
    }

    @Override
    public void onBind(KaaveRowViewHolder holder, KaaveRowData rowData, int position) {

        if (position == Type.ITEM.ordinal()) {
            // Null when the cursor row could not be read.
            if (rowData == null) return;
            if (submissionsPendingRemoval.contains(rowData)) {
                ((SubmissionRowViewHolder) holder).displayRemoval((SubmissionRowData) rowData, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Undo cancels the delayed removal, takes the row out of the pending list
                        // and rebinds it at the holder's current position, so it shows as a normal
                        // card again.
                        Runnable pendingRemovalRunnable = pendingRunnables.get(rowData);
                        if (pendingRemovalRunnable != null) {
                            handler.removeCallbacks(pendingRemovalRunnable);
                        }
                        pendingRunnables.remove(rowData);
                        submissionsPendingRemoval.remove(rowData);
                        notifyItemChanged(holder.getAdapterPosition());
                    }
                });
            } else {
                // Rows whose delete request was sent stay in the cursor but render as nothing.
                if (submissionsRemoved.contains(rowData)) {
                    ((SubmissionRowViewHolder) holder).displayNothing();
                } else {
                    ((SubmissionRowViewHolder) holder).displaySubmission((SubmissionRowData) rowData, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (submissionListener != null) {
                                submissionListener.onTouch(((SubmissionRowData) rowData).getSubmissionId());
                            }
                        }
                    });
                }
            }
        } else if (position == Type.AD.ordinal()) {
            if (armsEnabled) {
                AdMediatorView am = null;
                am = (AdMediatorView) adDetails.getAd();
                RelativeLayout adLayout = ((NativeAdRowViewHolder) holder).nativeRowContainer;

                // An ad view already attached as the first child is left in place.
                if (am != null && adLayout.getChildAt(0) == am.getView())
                    return;
                if (am != null && am.getView() != null && am.isAdLoaded()) {
                    adLayout.removeAllViews();
                    // A View can have only one parent, so the ad is detached from its old
                    // container before being added here.
                    if (am.getView().getParent() != null) {
                        ((ViewGroup) am.getView().getParent()).removeView(am.getView());
                    }
                    RecyclerView.LayoutParams nativeAdParam = (RecyclerView.LayoutParams) adLayout.getLayoutParams();
                    if (nativeAdParam != null) {
                        // The AdRowData margin is used as both the outer margin and the inner
                        // padding of the container.
                        int margin = ((AdRowData) rowData).getLayoutMargin();
                        nativeAdParam.setMargins(margin, margin, margin, margin);
                        adLayout.setPadding(margin, margin, margin, margin);
                        adLayout.setLayoutParams(nativeAdParam);
                    }
                    adLayout.setVisibility(View.VISIBLE);
                    adLayout.addView(am.getView());
                    ((RelativeLayout.LayoutParams) am.getView().getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
                } else {
                    // With no loaded ad the row is hidden.
                    adLayout.setVisibility(View.GONE);
                }
            } else {
                ((NativeAdRowViewHolder) holder).hideAll();
            }
        } else if (position == Type.HEADER.ordinal()) {
            if (holder instanceof NotificationRowViewHolder) {
                ((NotificationRowViewHolder) holder).displayNotification(headerListener);
            }
        } else if (position == Type.FOOTER.ordinal()) {
            if (holder instanceof FooterRowViewHolder) {
                boolean hasItems = getCount() > 0;
                ((FooterRowViewHolder) holder).displayFooter(footerListener, hasItems);
            }
        }
    }

    /**
     * Refreshes the application's notification and rebinds everything, since the header appearing
     * or vanishing shifts every position.
     */
    public void invalidateNotification() {
        ((KaaveFaliApplication) KaaveFaliApplication.getAppContext()).getNotification(true);
        this.notifyDataSetChanged();
    }


    /**
     * The runnable captures the row, not the adapter position. After 3000 ms, remove() acts on
     * the position where that row is found then.
     */
    public void pendingRemoval(final int position) {
        // Header, footer and ad positions give no SubmissionRowData and are ignored.
        final KaaveRowData rowItem = getObjectAt(position);
        if (rowItem instanceof SubmissionRowData) {
            // A row already pending is ignored, so it never gets a second runnable.
            if (!submissionsPendingRemoval.contains(rowItem)) {
                submissionsPendingRemoval.add((SubmissionRowData) rowItem);
                notifyItemChanged(position);
                Runnable pendingRemovalRunnable = new Runnable() {
                    @Override
                    public void run() {
                        int current = positionOf(rowItem);
                        // If the row is no longer in the list, nothing is removed.
                        if (current >= 0) {
                            remove(current);
                        }
                    }
                };
                handler.postDelayed(pendingRemovalRunnable, 3000);
                pendingRunnables.put((SubmissionRowData) rowItem, pendingRemovalRunnable);
            }
        }
    }

    /**
     * Only INVALID or READ submissions are deleted; any other row is taken out of the pending list
     * and rebound as a normal card.
     */
    public void remove(int position) {
        KaaveRowData rowItem = getObjectAt(position);
        if (rowItem instanceof SubmissionRowData) {
            if (((SubmissionRowData) rowItem).isDeletable()) {
                if (submissionsPendingRemoval.contains(rowItem)) {
                    submissionsPendingRemoval.remove(rowItem);
                }
                try {
                    KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                    // The delete request is sent only if the submission is still in the local
                    // database; otherwise the row is just rebound.
                    Submission submission = application.getDatabaseHelper().getSubmissionDao().queryForId(((SubmissionRowData) rowItem).getSubmissionId());
                    if (submission != null) {
                        Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Delete", 1L);
                        KaaveAnalytics.getInstance(application).logEvent("submission_delete", null);
                        application.getAPIClientServiceHelper().deleteSubmission(submission, application);
                        // The rebind requested here happens on a later layout pass, after the row
                        // has been added to submissionsRemoved, so it shows as empty.
                        notifyItemChanged(position);
                        submissionsRemoved.add((SubmissionRowData) rowItem);
                    } else {
                        notifyItemChanged(position);
                    }
                } catch (Exception e) {
                    // On any failure the error is logged, and the row, already out of the pending
                    // list, is rebound as a normal card.
                    KaaveCrash.getInstance().log(e);
                    notifyItemChanged(position);
                }
            } else {
                submissionsPendingRemoval.remove(rowItem);
                notifyItemChanged(position);
            }
        }
    }

    private int positionOf(KaaveRowData row) {
        // Linear scan over every adapter position; header and footer yield null and ad rows are
        // not SubmissionRowData, so only submission rows can match.
        for (int i = 0; i < getItemCount(); i++) {
            KaaveRowData item = getObjectAt(i);
            if (item instanceof SubmissionRowData && item.equals(row)) {
                return i;
            }
        }
        return -1;
    }

    public boolean canBeRemoved(int position) {
        KaaveRowData item = getObjectAt(position);
        // True only for submission rows, never for header, footer or ad rows.
        return item instanceof SubmissionRowData;
    }

    public boolean isPendingRemoval(int position) {
        KaaveRowData item = getObjectAt(position);
        if (item instanceof SubmissionRowData) {
            return submissionsPendingRemoval.contains(item);
        }
        return false;
    }
}
