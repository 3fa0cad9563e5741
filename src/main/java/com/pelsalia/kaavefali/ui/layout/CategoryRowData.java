/*
 * Row model for a help category that copies its id and name out of the cursor's current row, using
 * column indexes the adapter prepared.
 */
package com.pelsalia.kaavefali.ui.layout;

import android.database.Cursor;

import java.util.Map;

class CategoryRowData extends KaaveRowData {

    private String categoryId;
    private String name;

    public CategoryRowData(Cursor cursor, Map<String, Integer> fields) {

        categoryId = cursor.getString(fields.get("_id"));
        name = cursor.getString(fields.get("name"));
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

}
