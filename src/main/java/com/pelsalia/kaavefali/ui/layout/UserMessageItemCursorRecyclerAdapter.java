/*
 * Turns a cursor of message items into chat rows, one MessageItemRowData per cursor row, built
 * with column indexes collected once in the constructor. Binding is handed to
 * UserMessageItemRowViewHolder. A tap on a row passes the item's id, type and content to the
 * listener. There is no header or footer.
 */
package com.pelsalia.kaavefali.ui.layout;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class UserMessageItemCursorRecyclerAdapter extends RecyclerCursorAdapter<MessageItemRowData, KaaveRowViewHolder> {

    private static final String TAG = LogUtils.makeLogTag("UserMessageItem");
    /**
     * getColumnIndexOrThrow makes the constructor fail if the cursor lacks any of these columns.
     */
    private String[] fieldsOfInterest = new String[] { "_id", "byUser", "type", "time", "content" };


    private final Map<String, Integer> fields = new HashMap<>();
    private UserMessageItemListener messageItemListener;

    public UserMessageItemCursorRecyclerAdapter(Cursor c, UserMessageItemListener listener) {

        this.messageItemListener = listener;
        collectFields(c);
        setDataSource(c);
    }
    private void collectFields(Cursor cursor) {
        for(String field : fieldsOfInterest) {
            fields.put(field,cursor.getColumnIndexOrThrow(field));
        }
    }

    @Override
    public MessageItemRowData extractFromCursor(Cursor c) {
        return new MessageItemRowData(c, fields);
    }

    @Override
    public KaaveRowViewHolder onCreate(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        KaaveRowViewHolder viewHolder = null;

        // Only the ITEM view type gets a holder. Any other type returns null.
        if(viewType == Type.ITEM.ordinal()) {
            Type.ITEM.name();
            View view = inflater.inflate(R.layout.view_user_message_row_messageitem, parent, false);
            viewHolder = new UserMessageItemRowViewHolder(view);
        }

        return viewHolder;//return the newly created ViewHolder
    }

    @Override
    public void onBind(KaaveRowViewHolder rvHolder, final MessageItemRowData item, int viewType) {

        if(viewType == Type.ITEM.ordinal()){

            UserMessageItemRowViewHolder messageItemRowHolder = (UserMessageItemRowViewHolder) rvHolder;

            messageItemRowHolder.displayMessageItem(item,new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener, taps are ignored. The item captured here is the one bound
                    // to this row.
                    if(messageItemListener != null)
                        messageItemListener.onTouch(item.getItemId(),item.getType(),item.getContent());
                }
            });

        }

    }

    @Override
    public boolean hasFooter() {
        return false;
    }

    @Override
    public boolean hasHeader() {
        return false;
    }




    public interface UserMessageItemListener {
        void onTouch(String itemId,String type,String content);
    }
}
