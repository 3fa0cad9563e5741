/*
 * Stores a help category as an ORMLite row in the "helpcategory" table, keyed by a string id, with
 * a lazily loaded collection of the HelpTopic rows that point at it. save binds the DAO to the
 * instance and upserts the row, and that binding is what later lets the instance deleteAll remove
 * the topics and then the category itself. The static deleteAll works differently: it clears both
 * the category and the topic tables at once through the application's database helper.
 */
package com.pelsalia.kaavefali.models;

import android.content.Context;

import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;

@DatabaseTable(tableName = "helpcategory")
public class HelpCategory extends BaseDaoEnabled<HelpCategory, String> {
	
	private static final String TAG = LogUtils.makeLogTag("HelpCategory");
	
	public static final String FIELD_ID = "_id";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_ORDER = "order";

	@DatabaseField(columnName=FIELD_ID, id = true)
	private String id;
	
	@DatabaseField(canBeNull = false)
	private String name;
	
	@DatabaseField(canBeNull = false)
	private Integer order;
	
	/**
	 * Not eager, so ORMLite fills this only for rows read through a DAO, and it runs the topic
	 * query when the collection is iterated.
	 */
	@ForeignCollectionField(eager = false)
	private ForeignCollection<HelpTopic> topics;

	HelpCategory() {
		//ormLite needed
	}
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public Integer getOrder() {
		return order;
	}
	
	public Collection<HelpTopic> getTopics() {
		return Collections.unmodifiableCollection(topics);
	}
	
	public HelpCategory(String id, String name, Integer order) {
		this.id = id;
		this.name = name;
		this.order = order;
	}
	
	/**
	 * The DAO is set before the upsert so that delete and refresh work on this instance later. A
	 * SQLException is logged and reported as false.
	 */
	public boolean save(Context context, Dao<HelpCategory, String> dao) {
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
	
	/**
	 * Topics are deleted one at a time before the category row. This needs a bound DAO, set by
	 * save or by loading the row through a DAO.
	 */
	public void deleteAll() throws Exception { 
		if (getTopics() != null) {
			for(HelpTopic topic : getTopics()) {
				topic.delete();
			}
		}
		this.delete();
	}
	
	public static void deleteAll(Context context) {
	  KaaveFaliApplication appContext = (KaaveFaliApplication) context.getApplicationContext();
	  appContext.getDatabaseHelper().resetTable(HelpCategory.class);
	  appContext.getDatabaseHelper().resetTable(HelpTopic.class);
	}

	public void updateDetails(String name, Integer order) {
		this.name = name;
		this.order = order;
	}

}
