/*
 * Adapts a Cursor to a RecyclerView list with an optional header at position 0 and an optional
 * footer after the last cursor row. Adapter positions map to cursor rows by subtracting the header
 * offset. Subclasses supply the header and footer decisions, row extraction, holder creation and
 * binding. setDataSource installs the first cursor or swaps in later ones, closing the replaced
 * cursor, and rows whose _id is -9 get the AD view type.
 */
package com.pelsalia.kaavefali.ui.layout;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerCursorAdapter<U, V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private boolean isValid;
    private int indexColumnId;
    private Cursor mCursor;
    private View mEmptyView;


    public enum Type {
        HEADER,
        ITEM,
        FOOTER,
        AD
    }

    public void setDataSource(Cursor cursor) {
        if (mCursor == null) {
            createCursor(cursor);
        } else {
            swapCursor(cursor);
        }

        toggleEmptyView();
    }

    private void createCursor(Cursor cursor) {
        mCursor = cursor;
        isValid = (mCursor != null);
        // A cursor without an _id column leaves -1 here, whereas swapCursor throws for it.
        indexColumnId = isValid ? mCursor.getColumnIndex("_id") : -1;
        notifyItemRangeInserted(getFirstItemPosition(), getCount());
    }

    /**
     * Passing the cursor already held does nothing and does not close it; otherwise the old cursor
     * is closed once the new one is installed.
     */
    public void swapCursor(Cursor cursor) {
        if (cursor == mCursor) {
            return;
        }
        Cursor old = mCursor;
        // Read before mCursor changes, since getCount counts the current cursor; the removal range
        // below needs the old size.
        int oldCount = getCount();
        mCursor = cursor;
        if (mCursor != null) {
            indexColumnId = mCursor.getColumnIndexOrThrow("_id");
            isValid = true;
            notifyDataSetChanged();
        } else {
            indexColumnId = -1;
            isValid = false;
            notifyItemRangeRemoved(getFirstItemPosition(), oldCount);
        }
        if (old != null) {
            old.close();
        }
    }

    public int getFirstItemPosition() {
        return (hasHeader() ? 1 : 0);
    }

    public void toggleEmptyView() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility((getCount() == 0 ? View.VISIBLE : View.GONE));
        }
    }

    public final int getCount() {
        return isValid ? mCursor.getCount() : 0;
    }

    /**
     * Only item positions map to a cursor row, e.g. with a header, position 3 reads row 2; header,
     * footer and unreadable positions yield -1.
     */
    @Override
    public long getItemId(int position) {
        if (isItem(position)) {
            if (isValid) {
                position -= (hasHeader() ? 1 : 0);
                if (mCursor != null && !mCursor.isClosed() && position >= 0) {
                    mCursor.moveToPosition(position);
                    return mCursor.getLong(indexColumnId);
                }
            }
        }
        return -1;
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // The argument is ignored: stable ids are always enabled, backed by the _id values from
        // getItemId.
        super.setHasStableIds(true);
    }

    @Override
    public final int getItemCount() {
        return (hasHeader() ? 1 : 0) + (hasFooter() ? 1 : 0) + getCount();
    }

    @Override
    public final int getItemViewType(int position) {
        // Header and footer are checked first; among the rest, an _id of -9 marks an ad row.
        return isHeader(position) ? Type.HEADER.ordinal() : isFooter(position) ? Type.FOOTER.ordinal() : getItemId(position) == -9 ? Type.AD.ordinal() : Type.ITEM.ordinal();
    }

    public boolean isHeader(int position) {
        return hasHeader() && position < 1;
    }

    public boolean isFooter(int position) {
        // With a header and 5 rows, positions 6 and above are the footer.
        return hasFooter() && position >= (getCount() + (hasHeader() ? 1 : 0));
    }

    public boolean isItem(int position) {
        return !isHeader(position) && !isFooter(position);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == Type.HEADER.ordinal() ? onCreate(parent, Type.HEADER.ordinal()) : viewType == Type.FOOTER.ordinal() ? onCreate(parent, Type.FOOTER.ordinal()) : viewType == Type.AD.ordinal() ? onCreate(parent, Type.AD.ordinal()) : onCreate(parent, Type.ITEM.ordinal());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Ad rows count as items here and receive their extracted object; header and footer
        // receive null. The third argument passed to onBind is the view type, not the position.
        if (isItem(position)) {
            onBind((V) holder, getObjectAt(position), getItemViewType(position));
        } else if (isHeader(position)) {
            onBind((V) holder, null, getItemViewType(position));
        } else if (isFooter(position)) {
            onBind((V) holder, null, getItemViewType(position));
        }
    }

    public U getObjectAt(int position) {
        U object = null;
        // A header position becomes -1 and returns null; a footer position lies past the last row,
        // so moveToPosition fails and null is returned too.
        position -= (hasHeader() ? 1 : 0);
        if (mCursor != null && !mCursor.isClosed() && position >= 0) {
            if (isValid && mCursor.moveToPosition(position)) {
                object = extractFromCursor(mCursor);
            }
        }
        return object;
    }

    public abstract U extractFromCursor(Cursor cursor);

    public abstract V onCreate(ViewGroup parent, int viewType);

    public abstract void onBind(V holder, U data, int viewType);


    /**
     * Consulted on every position calculation, so a change in its answer shifts which cursor row
     * each position maps to.
     */
    public abstract boolean hasHeader();

    public abstract boolean hasFooter();
}
