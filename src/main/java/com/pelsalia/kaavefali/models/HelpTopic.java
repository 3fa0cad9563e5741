/*
 * Stores one help topic as an ORMLite row in "helptopic", keyed by a string id and tied to its
 * HelpCategory through a required foreign column. save binds the DAO and upserts the row.
 * updateDetails changes only the name, content and order in memory, so a later save is needed to
 * write them.
 */
package com.pelsalia.kaavefali.models;

import android.content.Context;

import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = "helptopic")
public class HelpTopic extends BaseDaoEnabled<HelpTopic, String> {

	private static final String TAG = LogUtils.makeLogTag("HelpTopic");
	
	public static final String FIELD_ID = "_id";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_CONTENT = "content";
	public static final String FIELD_ORDER = "order";
	/**
	 * Matches the column name ORMLite gives the helpCategory foreign field by default, which is
	 * the field name plus "_id".
	 */
	public static final String FIELD_CATEGORY_ID = "helpCategory_id";
	
	/**
	 * Only the category id is stored in this row. Unless it is refreshed, the HelpCategory read
	 * back here carries just that id.
	 */
	@DatabaseField(canBeNull = false, foreign = true)
	private HelpCategory helpCategory;

	@DatabaseField(columnName=FIELD_ID, id = true)
	private String id;
	
	@DatabaseField(canBeNull = false)
	private String name;
	
	@DatabaseField(canBeNull = false)
	private String content;
	
	@DatabaseField(canBeNull = false)
	private Integer order;
	
	HelpTopic() {
		//ormLite needed	
	}
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getContent() {
		return content;
	}
	
	public Integer getOrder() {
		return order;
	}
	
	public HelpCategory getCategory() {
		return helpCategory;
	}
	
	public HelpTopic(HelpCategory helpCategory, String id, String name, String content, Integer order) {
		this.helpCategory = helpCategory;
		this.id = id;
		this.name = name;
		this.content = content;
		this.order = order;
	}
	
	/**
	 * Setting the DAO first lets delete and refresh work on this instance afterwards. A
	 * SQLException is logged and returned as false.
	 */
	public boolean save(Context context, Dao<HelpTopic, String> dao) {
		this.setDao(dao);
		try {
			dao.createOrUpdate(this);
			return true;
		}
		catch (SQLException e) {
			KaaveCrash.getInstance().log(e);
			return false;
		}
	}
	
	public void updateDetails(String name, String content, Integer order) {
		this.name = name;
		this.content = content;
		this.order = order;		
	}
	
}
