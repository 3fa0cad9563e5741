/*
 * Turns a cursor of user message threads into rows with swipe-to-delete and undo. A swipe calls
 * pendingRemoval, which marks the row, rebinds it in undo state and posts a runnable; after 3000
 * ms that runnable calls remove at the row's current position, unless a tap on the undo bar
 * cancels it. messagesPendingRemoval, messagesRemoved and pendingRunnables are shared by onBind,
 * pendingRemoval and remove, and together decide which of three states each row binds in. Column
 * indexes are collected once from the constructor's cursor and reused for every row.
 */
package com.pelsalia.kaavefali.ui.layout;

import android.database.Cursor;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.models.UserMessage;
import com.pelsalia.kaavefali.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserMessageCursorRecyclerAdapter extends RecyclerCursorAdapter<MessageRowData, KaaveRowViewHolder> {
    private static final String TAG = LogUtils.makeLogTag("UserMessageCursor");
    /**
     * getColumnIndexOrThrow makes the constructor fail if the cursor lacks any of these columns.
     */
    private String[] fieldsOfInterest = new String[] { "_id", "dateModified", "profile", "dateRead", "firstMessage", "lastMessage" };
    private List<MessageRowData> messagesPendingRemoval = new ArrayList<>();;
    private List<MessageRowData> messagesRemoved = new ArrayList<>();;
    /**
     * Created on the thread that builds the adapter, so the delayed removals run on that thread's
     * looper.
     */
    private Handler handler = new Handler(); // handler for running delayed runnables
    private HashMap<MessageRowData, Runnable> pendingRunnables = new HashMap<>(); // map of items to pending runnables, so we can cancel a removal if need be

    private UserMessageListener messageListener;

    /**
     * Filled once in collectFields and handed to every MessageRowData built from the cursor.
     */
    private final Map<String, Integer> fields = new HashMap<>();



    public UserMessageCursorRecyclerAdapter(Cursor c,UserMessageListener messageListener) {

        this.messageListener = messageListener;
        // The column map is filled before the cursor is passed to setDataSource.
        collectFields(c);
        setDataSource(c);
    }



    private void collectFields(Cursor cursor) {
        for(String field : fieldsOfInterest) {
            fields.put(field,cursor.getColumnIndexOrThrow(field));
        }
    }

    @Override
    public MessageRowData extractFromCursor(Cursor c) {
        return new MessageRowData(c, fields);
    }

    @Override
    public KaaveRowViewHolder onCreate(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        KaaveRowViewHolder viewHolder = null;

        // Only the ITEM view type gets a holder. Any other type returns null.
        if(viewType == Type.ITEM.ordinal()) {
            Type.ITEM.name();
            View view = inflater.inflate(R.layout.view_user_message_row_itemview, parent, false);
            viewHolder = new UserMessageRowViewHolder(view);
        }

        return viewHolder;//return the newly created ViewHolder
    }

    @Override
    public void onBind(final KaaveRowViewHolder rvHolder, final MessageRowData item , final int viewType) {

       if(viewType == Type.ITEM.ordinal()){
            UserMessageRowViewHolder messageRowHolder = (UserMessageRowViewHolder) rvHolder;
            // A pending removal is checked first, so an item that is both pending and removed
            // binds as the undo bar.
            if(messagesPendingRemoval.contains(item)) {
                messageRowHolder.displayRemoval(item, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Undo cancels the delayed removal, drops the item from both pending
                        // structures, and rebinds it in its normal state.
                        Runnable pendingRemovalRunnable = pendingRunnables.get(item);
                        if (pendingRemovalRunnable != null)     handler.removeCallbacks(pendingRemovalRunnable);
                        pendingRunnables.remove(item);
                        messagesPendingRemoval.remove(item);
                        // this will rebind the row in "normal" state
                        notifyItemChanged(rvHolder.getAdapterPosition());
                    }
                });

            } else if(messagesRemoved.contains(item)) {
                messageRowHolder.displayNothing();
            }else {
                messageRowHolder.displayMessage(item, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no listener, taps on a message row do nothing.
                        if(messageListener != null)
                            messageListener.onTouch(item.getMessageId());
                    }
                });
            }
        }

    }

    /**
     * Ignores non-message rows and rows already pending, so a second swipe on the same row never
     * posts a second runnable.
     */
    public void pendingRemoval(final int position){
        KaaveRowData objectAt = getObjectAt(position);
        if (objectAt instanceof MessageRowData && !messagesPendingRemoval.contains(objectAt)) {
            final MessageRowData data = (MessageRowData) objectAt;
            messagesPendingRemoval.add(data);
            // this will redraw row in "undo" state
            notifyItemChanged(position);
            // let's create, store and post a runnable to remove the item
            Runnable pendingRemovalRunnable = new Runnable() {
                @Override
                public void run() {
                    // The position is looked up again because rows can shift during the delay. If
                    // the item is gone, it is only taken off the pending list.
                    int current = positionOf(data);
                    if (current >= 0) remove(current);
                    else messagesPendingRemoval.remove(data);
                }
            };
            // After 3000 ms the swiped row, at its current position, is removed, unless undo has
            // cancelled this runnable.
            handler.postDelayed(pendingRemovalRunnable, 3000);
            // Kept so the undo click can find and cancel this runnable.
            pendingRunnables.put(data, pendingRemovalRunnable);
        }
    }

    /**
     * Linear scan using MessageRowData.equals; returns -1 when no row matches.
     */
    private int positionOf(MessageRowData data) {
        for (int i = 0; i < getItemCount(); i++) {
            if (data.equals(getObjectAt(i))) return i;
        }
        return -1;
    }

    /**
     * Deletes a deletable message row. It calls the remote delete, redraws the row, marks and
     * saves the local record as deleted, then records it in messagesRemoved so it binds empty.
     */
    public void remove(int position) {

        KaaveRowData objectAt = getObjectAt(position);
        if(objectAt instanceof MessageRowData) {
            MessageRowData data = (MessageRowData) objectAt;

            // A row that cannot be deleted is taken off the pending list and rebound, so it
            // returns to the normal display.
            if(data.isDeletable()) {

                if (messagesPendingRemoval.contains(data)) {
                    messagesPendingRemoval.remove(data);
                }

                try {

                    KaaveFaliApplication app = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();
                    String messageId = data.getMessageId();
                    // Looks up the local record by message id. If none exists, the row is only
                    // redrawn.
                    UserMessage userMessage = (UserMessage) app.getDatabaseHelper().getUserMessageDao().queryForId(messageId);
                    if(userMessage != null) {
                        // The remote delete is requested before the local record is marked and
                        // saved. The item joins messagesRemoved only if all three steps complete.
                        // Any exception is logged and the row is redrawn instead.
                        app.getAPIClientServiceHelperRemote().delUserMessage(messageId);
                        notifyItemChanged(position);
                        userMessage.markAsDeleted();
                        userMessage.save(app, app.getDatabaseHelper().getUserMessageDao());
                        messagesRemoved.add(data);
                    } else {
                        notifyItemChanged(position);
                    }

                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                    notifyItemChanged(position);
                }

            } else {

                messagesPendingRemoval.remove(data);
                notifyItemChanged(position);
            }

        }
    }

    /**
     * True for any message row, whether or not it is deletable. remove checks deletability later.
     */
    public boolean canBeRemoved(int position){
        KaaveRowData data = getObjectAt(position);
        return data instanceof MessageRowData;
    }

    /**
     * Lets swipe handling tell whether a row is already showing its undo bar.
     */
    public boolean isPendingRemoval(int position) {
        KaaveRowData data = getObjectAt(position);
        if(data instanceof MessageRowData)
            return messagesPendingRemoval.contains(data);
        return false;
    }

    @Override
    public boolean hasFooter() {
        return false;
    }

    @Override
    public boolean hasHeader() {
        return false;
    }

    public interface UserMessageListener {
        void onTouch(String messageId);
    }
}
