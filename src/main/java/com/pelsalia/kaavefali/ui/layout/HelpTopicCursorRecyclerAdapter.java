/*
 * Feeds help topics from a database cursor into a RecyclerView. Indexes for _id, helpCategory_id,
 * name and content are looked up once in the constructor and shared with every TopicRowData built
 * in extractFromCursor. Each bound row reports its topic id to the listener given at construction
 * when it is clicked.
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

public class HelpTopicCursorRecyclerAdapter extends RecyclerCursorAdapter<TopicRowData, KaaveRowViewHolder> {

    private static final String TAG = LogUtils.makeLogTag("HelpTopicCursor");

    private String[] fieldsOfInterest = {"_id", "helpCategory_id", "name", "content"};
    private final Map<String, Integer> fields = new HashMap<>();
    private HelpTopicListener topicListener;

    /**
     * Initialize the base class with a supplied {@link Cursor}
     *
     * @param cursor The database cursor
     */
    public HelpTopicCursorRecyclerAdapter(Cursor cursor,
                                          HelpTopicListener listener) {

        topicListener = listener;
        // Indexes are collected before setDataSource so they exist before any row is read; a
        // cursor missing any of the four columns makes getColumnIndexOrThrow throw
        // IllegalArgumentException.
        collectFields(cursor);
        setDataSource(cursor);
    }

    private void collectFields(Cursor cursor) {

        for (String alias : fieldsOfInterest) {
            fields.put(alias, cursor.getColumnIndexOrThrow(alias));
        }
    }

    @Override
    public TopicRowData extractFromCursor(Cursor cursor) {
        return new TopicRowData(cursor, fields);
    }

    @Override
    public KaaveRowViewHolder onCreate(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View v;

        // Only the item view type gets a holder; any other type returns null, and this adapter
        // declares no header or footer below.
        if (viewType == RecyclerCursorAdapter.Type.ITEM.ordinal()) {

            v = inflater.inflate(R.layout.list_row_help_topic, parent, false);
            return new HelpTopicRowViewHolder(v);

        }

        return null;
    }

    @Override
    public boolean hasHeader() {
        return false;
    }

    @Override
    public boolean hasFooter() {
        return false;
    }

    @Override
    public void onBind(KaaveRowViewHolder holder, TopicRowData item, int position) {

        if (position == RecyclerCursorAdapter.Type.ITEM.ordinal()) {
            ((HelpTopicRowViewHolder) holder).displayTopic(item, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (topicListener != null) {
                        topicListener.onTouch(item.getTopicId());
                    }
                }
            });

        }
    }

    /**
     * Interface defining actions to perform when a help topic is interacted with
     */
    public interface HelpTopicListener {

        /**
         * To perform when a help topic is touched
         *
         * @param topicId the topic id
         */
        void onTouch(String topicId);

    }
}
