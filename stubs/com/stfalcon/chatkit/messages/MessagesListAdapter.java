/* Stand-in for ChatKit (com.stfalcon.chatkit, not served here): the adapter of a MessagesList. It keeps
   the messages newest first (the list is laid out reversed), with a date header after the oldest
   message of each day, and binds every row through the holders configured in MessageHolders. */
package com.stfalcon.chatkit.messages;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnMessageClickListener<MESSAGE extends IMessage> {
        void onMessageClick(MESSAGE message);
    }

    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    /* MESSAGE or Date (day header) items, index 0 is the newest message. */
    private final List<Object> items = new ArrayList<>();
    private OnMessageClickListener<MESSAGE> onMessageClickListener;
    private DateFormatter.Formatter dateHeadersFormatter;
    private RecyclerView recyclerView;

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return holders.getViewType(items.get(position), senderId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return holders.createViewHolder(parent, viewType, imageLoader);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Object item = items.get(position);
        if (item instanceof IMessage) {
            holder.itemView.setOnClickListener(v -> {
                if (onMessageClickListener != null) onMessageClickListener.onMessageClick((MESSAGE) item);
            });
        } else {
            holder.itemView.setOnClickListener(null);
        }
        holders.bind(holder, item, dateHeadersFormatter);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    /* Adds a newer message at the start; a header is added first when it starts a new day. */
    public void addToStart(MESSAGE message, boolean scroll) {
        boolean newDay = true;
        if (!items.isEmpty() && items.get(0) instanceof IMessage) {
            newDay = !DateFormatter.isSameDay(message.getCreatedAt(), ((IMessage) items.get(0)).getCreatedAt());
        }
        if (newDay) {
            items.add(0, message.getCreatedAt());
        }
        items.add(0, message);
        notifyItemRangeInserted(0, newDay ? 2 : 1);
        if (scroll && recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /* Adds older messages at the end; with reverse the given list is oldest first. */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        if (messages == null || messages.isEmpty()) return;
        List<MESSAGE> older = new ArrayList<>(messages);
        if (reverse) Collections.reverse(older);
        if (!items.isEmpty()) {
            int last = items.size() - 1;
            if (items.get(last) instanceof Date
                    && DateFormatter.isSameDay((Date) items.get(last), older.get(0).getCreatedAt())) {
                items.remove(last);
            }
        }
        for (int i = 0; i < older.size(); i++) {
            MESSAGE message = older.get(i);
            items.add(message);
            if (i == older.size() - 1
                    || !DateFormatter.isSameDay(message.getCreatedAt(), older.get(i + 1).getCreatedAt())) {
                items.add(message.getCreatedAt());
            }
        }
        notifyDataSetChanged();
    }

    public boolean update(MESSAGE message) {
        return update(message.getId(), message);
    }

    public boolean update(String oldId, MESSAGE newMessage) {
        int position = indexOf(oldId);
        if (position < 0) return false;
        items.set(position, newMessage);
        notifyItemChanged(position);
        return true;
    }

    public void deleteById(String id) {
        int position = indexOf(id);
        if (position < 0) return;
        items.remove(position);
        // A header left without a message of its day before it goes too.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i) instanceof Date && (i == 0 || items.get(i - 1) instanceof Date)) {
                items.remove(i);
            }
        }
        notifyDataSetChanged();
    }

    public void setOnMessageClickListener(OnMessageClickListener<MESSAGE> onMessageClickListener) {
        this.onMessageClickListener = onMessageClickListener;
    }

    public void setDateHeadersFormatter(DateFormatter.Formatter dateHeadersFormatter) {
        this.dateHeadersFormatter = dateHeadersFormatter;
    }

    private int indexOf(String id) {
        if (id == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof IMessage && id.equals(((IMessage) item).getId())) return i;
        }
        return -1;
    }
}
