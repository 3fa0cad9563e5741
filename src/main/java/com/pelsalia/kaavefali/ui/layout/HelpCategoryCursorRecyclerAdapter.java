/*
 * Feeds help categories from a database cursor into a RecyclerView. Column indexes for _id and
 * name are looked up once in the constructor and shared with every CategoryRowData built in
 * extractFromCursor. Each bound row reports its category id to the listener given at construction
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

public class HelpCategoryCursorRecyclerAdapter extends RecyclerCursorAdapter<CategoryRowData, KaaveRowViewHolder> {

    private static final String TAG = LogUtils.makeLogTag("HelpCategoryCursor");

    private String[] fieldsOfInterest = {"_id", "name"};
    private final Map<String, Integer> fields = new HashMap<>();
    private HelpCategoryListener categoryListener;

    /**
     * Initialize the base class with a supplied {@link Cursor}
     *
     * @param cursor The database cursor
     */
    public HelpCategoryCursorRecyclerAdapter(Cursor cursor,
                                             HelpCategoryListener listener) {

        categoryListener = listener;
        // Indexes are collected before setDataSource so they exist before any row is read; if the
        // cursor lacks either column, getColumnIndexOrThrow throws IllegalArgumentException and
        // construction fails.
        collectFields(cursor);
        setDataSource(cursor);
    }

    private void collectFields(Cursor cursor) {

        for (String alias : fieldsOfInterest) {
            fields.put(alias, cursor.getColumnIndexOrThrow(alias));
        }
    }

    @Override
    public CategoryRowData extractFromCursor(Cursor cursor) {
        return new CategoryRowData(cursor, fields);
    }

    @Override
    public KaaveRowViewHolder onCreate(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View v;

        // Only the item view type gets a holder; any other type returns null, and this adapter
        // declares no header or footer below.
        if (viewType == RecyclerCursorAdapter.Type.ITEM.ordinal()) {

            v = inflater.inflate(R.layout.list_row_help_item, parent, false);
            return new HelpCategoryRowViewHolder(v);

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
    public void onBind(KaaveRowViewHolder holder, CategoryRowData item, int position) {

        if (position == RecyclerCursorAdapter.Type.ITEM.ordinal()) {
            ((HelpCategoryRowViewHolder) holder).displayCategory(item, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (categoryListener != null) {
                        categoryListener.onTouch(item.getCategoryId());
                    }
                }
            });

        }
    }

    /**
     * Interface defining actions to perform when a help category is interacted with
     */
    public interface HelpCategoryListener {

        /**
         * To perform when a help category is touched
         *
         * @param categoryId the category id
         */
        void onTouch(String categoryId);

    }
}
