/*
 * Builds a topic row from the cursor's current row, keeping the "_id" and "name" columns. The
 * fields map must hold an index for each column name read here, because a missing key unboxes null
 * and throws.
 */
package com.pelsalia.kaavefali.ui.layout;

import android.database.Cursor;

import java.util.Map;

class TopicRowData extends KaaveRowData{

	private String topicId;
	public String getTopicId() { return topicId; }
	private String name;
	public String getName() { return name; }

	public TopicRowData(Cursor cursor, Map<String,Integer> fields)
	{
		//helpCategory_id
		cursor.getString(fields.get("helpCategory_id"));

		//_id
		String _id = cursor.getString(fields.get("_id"));
		this.topicId = _id;

		//name
		String name = cursor.getString(fields.get("name"));
		this.name = name;

		//content
		cursor.getString(fields.get("content"));
	}
}
