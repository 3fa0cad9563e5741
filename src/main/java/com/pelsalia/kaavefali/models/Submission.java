/*
 * Persists one submission as an ORMLite row and manages the JPEG files that belong to it on
 * internal storage. Submissions form a tree through the parent column. Saving a child rewrites its
 * parent's childSummary string, image lookups on a child are answered by the root ancestor, and
 * deleteAll removes requests, questions, readings and children before the row itself. Image file
 * names are built from the submission date and id. A name built with the default-locale formatter
 * is read as a fallback and renamed to the English-locale name when found. defineStatus derives
 * the Status from the chat state of requests and of the submission tree, plus counts passed in by
 * the caller.
 */
package com.pelsalia.kaavefali.models;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.utils.ImageUtils;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A submission. It maps to the {@code submission} table.
 */
@DatabaseTable(tableName = "submission")
public class Submission extends BaseDaoEnabled<Submission, Long> {

	/**
	 * Both formatters share one pattern, but this one pins the English locale while the other uses
	 * the device default, so their output can differ. Every use is wrapped in synchronized on the
	 * formatter because SimpleDateFormat keeps mutable state and is not thread-safe.
	 */
	private static final SimpleDateFormat dateFormatterNew = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
	/**
	 * Used only as the fallback when parsing birth dates and to build the fallback file names; new
	 * values are always written with dateFormatterNew.
	 */
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Column names for query builders. Each one matches the annotated field's name, which ORMLite
	 * uses as the column name unless columnName overrides it, as it does for id and parent.
	 */
	public static final String FIELD_ID = "_id";
	public static final String FIELD_SUBMISSION_DATE = "submissionDate";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_TELLER_PERSONA = "tellerPersona";
	public static final String FIELD_REQUESTED_TELLER = "requestedTeller";
	public static final String FIELD_PARENT = "parent_id";
	private static final String TAG = LogUtils.makeLogTag("Submission");
	public static final String FIELD_STATUS = "status";
	public static final String FIELD_CHILD_SUMMARY = "childSummary";
	public static final String FIELD_EXPEDITED = "expedited";
	public static final String FIELD_LANGUAGE = "language";
	public static final String FIELD_DELETION_DATE = "deletionDate";
	public static final String FIELD_ENTERTAINMENT_TYPE = "entertainmentType";


	/**
	 * Constant names go verbatim into image file names through toString, so the cup image name
	 * ends in -CUP.jpg. Renaming a constant orphans existing files.
	 */
	public enum ImageType {
		TMB, CUP, CUPB, PLT, CRD
	}
	
	/**
	 * Names are written by updateChildSummary and read back with valueOf in parseChildSummary, so
	 * renaming a constant makes stored summary entries with the old name fail to parse.
	 */
	public enum Status {
	    UNDEFINED, INPROGRESS, INVALID, READY, READ
	}
	
	/**
	 * The primary key comes from the caller through the constructor rather than being generated by
	 * the database. It also appears in every image file name.
	 */
	@DatabaseField(columnName = FIELD_ID, id = true)
	long id;

	@DatabaseField(canBeNull = true)
	Long adExpiresAt;

	@DatabaseField(canBeNull = true)
	String adId;

	@DatabaseField(canBeNull = true)
	String adImageUrl;

	@DatabaseField(canBeNull = true)
	String adImpressionUrl;

	@DatabaseField(canBeNull = true)
	String adClickUrl;

	@DatabaseField(canBeNull = false)
	String name;
	
	@DatabaseField(canBeNull = false)
	String birthDate;
	
	@DatabaseField(canBeNull = false)
	User.Gender gender;

	@DatabaseField(canBeNull = false)
	User.Relationship relationship;
	
	@DatabaseField(canBeNull = true)
	User.Job job;

    @DatabaseField(canBeNull = false)
    String url;

	@DatabaseField(canBeNull = false)
	boolean hasDelay;

	@DatabaseField(canBeNull = false)
	boolean expedited;

	/**
	 * Epoch milliseconds. Together with id it fixes the image file names, so changing it after
	 * images are stored points lookups at different files.
	 */
	@DatabaseField(canBeNull = false)
	Long submissionDate;

	@DatabaseField(canBeNull = false)
	boolean isValid;
	
	@DatabaseField(canBeNull = false)
	Status status;
	
	/**
	 * The constructor stores an empty string instead of null for the three image URLs, and
	 * getImageURL(ImageType) turns an empty value back into null.
	 */
	@DatabaseField(canBeNull = false)
	String imageURL;

	@DatabaseField(canBeNull = false)
	String imageURLBack;

	@DatabaseField(canBeNull = false)
	String imageURLPlate;

	@DatabaseField(canBeNull = true)
	Long autoRequestId;

	@DatabaseField(canBeNull = false)
	String requestedTeller;

	@DatabaseField(canBeNull = true)
	String tellerPersona;

	@DatabaseField(canBeNull = false)
	boolean refund;

	@DatabaseField(canBeNull = false)
	boolean imagesReady;

	@DatabaseField(canBeNull = true)
	String emailAddress;

	@DatabaseField
	Long deletionDate;

	@DatabaseField(canBeNull = true)
	String reply;

	/**
	 * Stored as parent_id. A loaded child's parent may hold only the id, which is why the image
	 * lookups refresh the parent before using it.
	 */
	@DatabaseField(canBeNull = true, foreign = true, columnName = FIELD_PARENT)
	Submission parent;

	@DatabaseField(canBeNull = true)
	String language;
	
	@DatabaseField(canBeNull = true)
	KaaveFaliApplication.ReadingMode readingMode;

	@DatabaseField(canBeNull = true)
	EntertainmentType entertainmentType;
	
	/**
	 * Semicolon-separated teller:STATUS pairs, written by updateChildSummary and decoded by
	 * parseChildSummary.
	 */
	@DatabaseField(canBeNull = true)
	String childSummary;
	
	/**
	 * Populated by ORMLite only on objects it loads; the getters below substitute an empty list
	 * while it is null.
	 */
	@ForeignCollectionField
    ForeignCollection<Reading> readings;
	
	@ForeignCollectionField
    ForeignCollection<ReadingRequest> requests;

	@ForeignCollectionField
	ForeignCollection<Question> questions;

	@ForeignCollectionField
	ForeignCollection<Submission> children;

	/**
	 * Not persisted. It holds the incoming files only while setImages runs and is cleared after
	 * the save there.
	 */
	private Map<ImageType, File> imageMap = new HashMap<ImageType, File>();

	/**
	 * ORMLite builds loaded rows through this no-argument constructor.
	 */
	Submission() {}

	/**
	 * Defaults are: status UNDEFINED, valid, not refunded, images not ready, reading mode TEXT
	 * when null, and a fixed teller code when requestedTeller is null. hasDelay and expedited are
	 * unboxed, so passing null throws NullPointerException, as does a null submissionDate.
	 */
	public Submission(Long id, String name, Date birthDate,
					  User.Gender gender, User.Relationship relationship, User.Job job, String url,
					  Boolean hasDelay, Boolean expedited,
					  String imageURL, String imageURLBack, String imageURLPlate,
					  String requestedTeller, String tellerPersona, String reply, Submission parent,
					  String language, EntertainmentType entertainmentType, KaaveFaliApplication.ReadingMode readingMode, Long autoRequestId, Date submissionDate) {
		
		this.id = id;
		this.name = name;
		// The birth date is always written in the English-locale form, and getBirthdate parses
		// with this same formatter first.
		synchronized (dateFormatterNew) {
			this.birthDate = dateFormatterNew.format(birthDate);
		}
		this.gender = gender;
		this.relationship = relationship;
		this.job = job;
		this.url = url;
		this.hasDelay = hasDelay;
		this.expedited = expedited;
		this.imageURL = imageURL != null ? imageURL : "";
		this.imageURLBack = imageURLBack != null ? imageURLBack : "";
		this.imageURLPlate = imageURLPlate != null ? imageURLPlate : "";
		this.submissionDate = submissionDate.getTime();
		this.isValid = true;
		this.status = Status.UNDEFINED;
		this.autoRequestId = autoRequestId;
		this.requestedTeller = requestedTeller != null ? requestedTeller : "falcibaci";
		this.tellerPersona = tellerPersona;
		this.refund = false;
		this.imagesReady = false;
		this.reply = reply;
		this.parent = parent;
		this.language = language;
		this.readingMode = readingMode != null ? readingMode : KaaveFaliApplication.ReadingMode.TEXT;
		this.entertainmentType = entertainmentType;
		this.childSummary = null;
	}

	/**
	 * Attaches the dao first so that later refresh and delete calls on this object go through it.
	 * Returns true only when createOrUpdate returned a status; an SQLException is logged and
	 * yields false. After a child saves successfully, its parent's summary is rebuilt and the
	 * parent is saved, which in turn updates the grandparent if there is one.
	 */
	public boolean save(Context applicationContext, Dao<Submission, Long> submissionDataDao) throws Exception {

		boolean result = false;

		this.setDao(submissionDataDao);

		Dao.CreateOrUpdateStatus createOrUpdate = null;

		try {

			createOrUpdate = submissionDataDao.createOrUpdate(this);

		} catch (SQLException e) {

			KaaveCrash.getInstance().log(e);

		}

		if (createOrUpdate != null) {

			result = true;

			// instanceof is false for null, so root submissions skip the summary update.
			if (this.getParent() instanceof Submission) {

				this.getParent().updateChildSummary(applicationContext, submissionDataDao);

			}

		}

		return result;
	}

	/**
	 * Returns the first submission whose autoRequestId matches, or null when none matches or the
	 * query fails; a failure is logged. The SelectArg is bound after where.eq but before prepare,
	 * and ORMLite reads its value when the statement runs.
	 */
	public static Submission queryByAutoRequestId(Long autoRequestId) {

		Submission submission = null;

		KaaveFaliApplication appContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

		try {

			QueryBuilder<Submission, Long> queryBuilder = appContext.getDatabaseHelper().getSubmissionDataDao().queryBuilder();

			Where<Submission, Long> where = queryBuilder.where();

			SelectArg autoRequestIdArg = new SelectArg();

			where.eq("autoRequestId", autoRequestIdArg);

			autoRequestIdArg.setValue(autoRequestId);

			PreparedQuery<Submission> preparedQuery = queryBuilder.prepare();

			submission = appContext.getDatabaseHelper().getSubmissionDataDao().queryForFirst(preparedQuery);

		} catch (Exception e) {

			e.getMessage();

			KaaveCrash.getInstance().log(e);

		}

		return submission;

	}

	/**
	 * Sets the fields in memory only; call save to persist them.
	 */
	public void setSponsorshipDetails(String adId,
									  String adImageUrl,
									  String adImpressionUrl,
									  String adClickUrl,
									  Long adExpiresAt) {

		this.adId = adId;
		this.adImageUrl = adImageUrl;
		this.adImpressionUrl = adImpressionUrl;
		this.adClickUrl = adClickUrl;
		this.adExpiresAt = adExpiresAt;

	}

	/**
	 * Clearing adId and adImageUrl makes doesAdExist false, and clearing adExpiresAt makes
	 * isAdExpired false.
	 */
	public void removeSponsorshipDetails() {

		this.adId = null;
		this.adImageUrl = null;
		this.adImpressionUrl = null;
		this.adClickUrl = null;
		this.adExpiresAt = null;

	}

	/**
	 * Scales the bitmap with the 300 limit, writes it as a JPEG at quality 90 under the TMB name,
	 * marks imagesReady and saves. An existing thumb file is left untouched, yet imagesReady is
	 * still set. Any exception, including one from the save, is logged and swallowed.
	 */
	public void setThumbImage(Bitmap sourceBitmap, Context applicationContext, Dao<Submission, Long> submissionDataDao) throws Exception {

		try {

			Bitmap bitmap = ImageUtils.prepareThumbImage(sourceBitmap, 300);

			String fileName = getBaseFileName(this.id, new Date(this.submissionDate)).replace("[TYPE]", ImageType.TMB.toString());

			File cacheFile = new File(applicationContext.getFilesDir().getPath(), fileName);

			if (!cacheFile.exists()) { // If the thumb file does not exist yet, write the given bitmap as thumb

				// openFileOutput writes into getFilesDir, the same directory the existence check
				// above looked in.
				FileOutputStream outputStream = applicationContext.openFileOutput(fileName, Context.MODE_PRIVATE);

				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);

				outputStream.close();

			}

			this.imagesReady = true;

			this.save(applicationContext,submissionDataDao);

		} catch (Exception e) {

			KaaveCrash.getInstance().log(e);
		}
	}	
	
	/**
	 * Follows the bitmap overload but decodes the thumb from a file. When decoding or scaling
	 * yields null, no thumb is written, yet imagesReady is still set and the row saved.
	 */
	public void setThumbImage(File imageFile, Context applicationContext, Dao<Submission, Long> submissionDataDao) throws Exception {

		try {
			
			String fileName = getBaseFileName(this.id, new Date(this.submissionDate)).replace("[TYPE]", ImageType.TMB.toString());

			File cacheFile = new File(applicationContext.getFilesDir().getPath(), fileName);

			if (!cacheFile.exists()) { // If the thumb file does not exist yet, create it from the given image
			
				File originalFile = new File(imageFile.getName());
				
				Bitmap sourceBitmap = ImageUtils.readBitmap(originalFile, applicationContext, 300);
	
				if (sourceBitmap != null) {
					
					Bitmap bitmap = ImageUtils.prepareThumbImage(sourceBitmap, 300);
				
					if (bitmap != null) {
					    FileOutputStream outputStream = applicationContext.openFileOutput(fileName, Context.MODE_PRIVATE);
					    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
					    outputStream.close();
					}
					
				}
				
			}

			this.imagesReady = true;

			this.save(applicationContext, submissionDataDao);

		} catch (Exception e) {

			KaaveCrash.getInstance().log(e);
			
		}

	}

	/**
	 * Registers the three incoming files, builds the thumb from the cup image, then moves each
	 * non-null file into the files directory under its typed name and saves. When a target already
	 * exists, the source file stays where it is. Exceptions are logged, not rethrown.
	 */
	public void setImages(File imageFileCup, File imageFileCupB, File imageFilePlt, Context applicationContext, Dao<Submission, Long> submissionDataDao) throws Exception {

		try {

			Iterator<ImageType> imageKeys = null;

			imageMap.put(ImageType.CUP, imageFileCup);
			imageMap.put(ImageType.CUPB, imageFileCupB);
			imageMap.put(ImageType.PLT, imageFilePlt);

			// Runs before the move loop, while the cup file is still at its incoming location.
			// setThumbImage also saves the row once.
			setThumbImage(imageFileCup, applicationContext, submissionDataDao);

			imageKeys = imageMap.keySet().iterator();

			while (imageKeys.hasNext()) {

				ImageType imageType = imageKeys.next();

				if (imageMap.get(imageType) != null) {
					
					String fileName = getBaseFileName(this.id, new Date(this.submissionDate)).replace("[TYPE]", imageType.toString());
		
					File cacheFile = new File(applicationContext.getFilesDir().getPath(), fileName);
		
					if (!cacheFile.exists()) { // If the target file does not exist yet, move the given image there
		
						imageMap.get(imageType).renameTo(cacheFile);
						
					}
						
				}
				
			}
			
			this.save(applicationContext, submissionDataDao);
			
			// The map is cleared only on success; after an exception its entries remain until the
			// next setImages overwrites them.
			this.imageMap.clear();

		} catch (Exception e) {

			KaaveCrash.getInstance().log(e);

		}

	}

	/**
	 * Sets the status without saving. An invalid submission becomes INVALID. Otherwise, a valid
	 * CHAT request or CHAT submission in the tree whose chat is missing or not ended returns
	 * INPROGRESS at once, and each ended chat adds one to requestedReadings. Then readings > 0
	 * gives READY, else requestedReadings > 0 gives READ, else INPROGRESS. Example: readings 0,
	 * requestedReadings 0 and one valid CHAT request with an ended chat raise the count to 1, so
	 * the result is READ.
	 */
	public void defineStatus(int requestedReadings, int readings) {
		
		if (!this.isValid()) {
	        
	        this.setStatus(Status.INVALID);
	        
	    } else {
	        
	        try {

	            if (this.getRequests() != null) {

	                for (ReadingRequest readingRequest : this.getRequests()) {
	                    if (readingRequest.getReadingMode() == KaaveFaliApplication.ReadingMode.CHAT && readingRequest.isValid()) {
	                        ReadingChat chat = readingRequest.getReadingChat();
	                        if (chat != null && chat.isEnded()) {
	                            requestedReadings++;
	                        } else {
	                            this.setStatus(Status.INPROGRESS);
	                            return;
	                        }

	                    }
	                }
	            }

	        } catch (Exception e) {
	            
	            // A failure while walking the requests is logged, and the method goes on with the
	            // count reached so far.
	            KaaveCrash.getInstance().log(e);
	            
	        }

			// COUNSEL submissions skip the chat check on themselves and their children.
			if (this.getEntertainmentType() != EntertainmentType.COUNSEL) {

				try {

					// The linked set keeps this submission first and drops a child equal to it, so
					// no chat is counted twice.
					Set<Submission> submissions = new LinkedHashSet<Submission>();

					submissions.add(this);

					submissions.addAll(this.getChildren());

					for (Submission submission : submissions) {

						if (submission.getReadingMode() == KaaveFaliApplication.ReadingMode.CHAT && submission.isValid()) {

							ReadingChat chat = submission.getReadingChat();

							if (chat != null && chat.isEnded()) {

								requestedReadings++;

							} else {

								this.setStatus(Status.INPROGRESS);

								return;

							}

						}

					}

				} catch (Exception e) {

					KaaveCrash.getInstance().log(e);

				}

			}

	        // Readings passed by the caller take precedence over the chat counts.
	        if (readings > 0) {
				
				this.setStatus(Status.READY);
	            
	        } else if (requestedReadings > 0) {
				
				this.setStatus(Status.READ);
				
			} else {
				
				this.setStatus(Status.INPROGRESS);
				
			}
	        
	    }
        
	}

	/**
	 * Reloads this row so the children collection reflects the database, joins each child as
	 * teller:STATUS, then saves. Example: children with tellers a (READY) and b (invalid) produce
	 * "a:READY;b:INVALID", because getStatus reports INVALID for invalid children. Any failure is
	 * logged and swallowed.
	 */
	public void updateChildSummary(Context applicationContext, Dao<Submission, Long> submissionDataDao) {

		try {

			StringBuilder summary = new StringBuilder();

			this.refresh();

			for (Submission child : this.getChildren()) {

				if (summary.length() > 0) {

					summary.append(";");

				}

				summary.append(child.getRequestedTeller() + ":" + child.getStatus().toString());

			}

			this.childSummary = summary.toString();

			this.save(applicationContext, submissionDataDao);

		} catch (Exception e) {

			String.valueOf(this.id);

			KaaveCrash.getInstance().log(e);

		}
		
	}

	public Map<String,Status> getChildSummary() {

		return parseChildSummary(childSummary);
	}

	/**
	 * Returns an empty map for null. The text is split on semicolons, then each entry on colons.
	 * An entry without exactly one colon is skipped, and one with an unknown status name throws in
	 * valueOf, which is logged and the entry skipped. Map order follows the string; a repeated
	 * teller keeps its first position but takes the later status. Example: "a:READY;;b:X;c" yields
	 * {a=READY}.
	 */
	public static Map<String, Status> parseChildSummary(String rawData) {

		Map<String,Status> result = new LinkedHashMap<String, Status>();

		if (rawData != null) {

			for(String parts : rawData.split(";")) {

				try {

					if (parts.length() > 0) {

						String[] detailParts = parts.split(":");

						if (detailParts.length == 2) {

							result.put(detailParts[0], Status.valueOf(detailParts[1]));

						}

					}

				} catch (Exception e) {

					KaaveCrash.getInstance().log(e);

				}

			}

		}

		return result;

	}

	/**
	 * Removes the image files, then requests, questions, readings and children (children
	 * recursively), then this row, so no dependent is left pointing at a deleted row. The final
	 * delete goes through the dao attached to this object, for example by save.
	 */
	public void deleteAll(Context applicationContext) throws Exception {

		// COUNSEL submissions skip the file step; a null entertainment type reads as COFFEE and
		// does delete files.
		if (this.getEntertainmentType() != EntertainmentType.COUNSEL) {

			for (ImageType imageType : ImageType.values()) {

				try {

					String fileName = getBaseFileName(this.id, new Date(this.submissionDate)).replace("[TYPE]", imageType.toString());

					applicationContext.deleteFile(fileName);

				} catch (Exception e) {

					// Failures are logged only for root submissions, since children resolve their
					// images through their root.
					if (this.getParent() == null) {

						KaaveCrash.getInstance().log(e);

					}

				}

			}

		}

		for (ReadingRequest request : this.getRequests()) {

			request.deleteAll();

		}

		for (Question question : this.getQuestions()) {

			question.deleteAll();

		}

		for (Reading reading : this.getReadings()) {

			reading.delete();

		}

		for (Submission child : this.getChildren()) {

			child.deleteAll(applicationContext);

		}

		this.delete();
	}

	/**
	 * Children resolve to the root ancestor's file by refreshing and recursing through parents,
	 * and a refresh failure yields null. The result is a bare file name, not a path inside the
	 * files directory.
	 */
	public File getImagePath(Submission.ImageType imageType) {

		if (this.getParent() instanceof Submission) {

			try {

				this.getParent().refresh();

				return this.getParent().getImagePath(imageType);

			} catch (SQLException e) {

				return null;

			}

		} else {

			return new File(getBaseFileName(this.id, new Date(this.submissionDate)).replace("[TYPE]", imageType.toString()));

		}

	}

	/**
	 * Works like getImagePath but returns a path inside getFilesDir. When that file is missing, a
	 * file under the default-locale name is renamed to it if present, so the returned File may
	 * still not exist.
	 */
	public File getFullImagePath(Context applicationContext, Submission.ImageType imageType) {

		if (this.getParent() instanceof Submission) {

			try {

				this.getParent().refresh();

				return this.getParent().getFullImagePath(applicationContext,imageType);

			} catch (SQLException e) {

				return null;

			}

		} else {

			File target = new File(applicationContext.getFilesDir().getPath(), getBaseFileName(this.id, new Date(submissionDate)).replace("[TYPE]", imageType.toString()));

			if (!target.exists()) {

				try {

					File previous = new File(applicationContext.getFilesDir().getPath(), getBaseFileNameOld(this.id, new Date(submissionDate)).replace("[TYPE]", imageType.toString()));

					previous.renameTo(target);

				} catch (Exception e) {

					String.valueOf(this.id);

					KaaveCrash.getInstance().log(e);

				}

			}

			return target;

		}
	}

	/**
	 * Tries the English-locale parse, then the default-locale one, and returns null when both
	 * fail.
	 */
	public Date getBirthdate() {

		try {

			synchronized (dateFormatterNew) {
				return dateFormatterNew.parse(this.birthDate);
			}

		} catch (Exception e) {

			try {

				synchronized (dateFormatter) {
					return dateFormatter.parse(this.birthDate);
				}

			} catch (Exception e2) {

				return null;

			}

		}

	}

	public long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public User.Gender getGender() {
		return gender;
	}
	
	public User.Relationship getRelationship() {
		return relationship;
	}

	public User.Job getJob() {
		return job;
	}
	
	public Long getSubmissionDate() {
		return submissionDate;
	}

	public Long getDeletionDate() {
		return deletionDate;
	}

	public String getUrl() {
		return url;
	}
	
	public String getReply() {
		return reply;
	}
	
	public Submission getParent() {
		return parent;
	}
	
	/**
	 * The invalid flag overrides the stored status, so after setValid(false) this reports INVALID
	 * even before defineStatus runs.
	 */
	public Status getStatus() {
		
		if (!this.isValid()) {
			return Status.INVALID;
		} else {
			return this.status;
		}
		
	}

	public String getAdId() {
		return adId;
	}

	public String getAdImageUrl() {
		return adImageUrl;
	}

	public String getAdImpressionUrl() {
		return adImpressionUrl;
	}

	public String getAdClickUrl() {
		return adClickUrl;
	}

	/**
	 * Requires an id and a non-empty image URL; the click and impression URLs are not checked.
	 */
	public Boolean doesAdExist() {
		return adId != null && adImageUrl != null && !adImageUrl.isEmpty();
	}

	/**
	 * A null expiry never expires, and an expiry equal to the current time is not yet expired.
	 */
	public Boolean isAdExpired() {

		Boolean result = false;

		if (adExpiresAt != null && System.currentTimeMillis() > adExpiresAt) {
			result = true;
		}

		return result;

	}

	public String getImageURL() {
		return imageURL;
	}

	/**
	 * CUP, CUPB and PLT map to the three stored URLs, with empty stored values reported as null.
	 * TMB and CRD always return null.
	 */
	public String getImageURL(ImageType imageType) {

		switch (imageType) {
			case CUP:
				return this.imageURL != null && !this.imageURL.isEmpty() ? this.imageURL : null;
			case CUPB:
				return this.imageURLBack != null && !this.imageURLBack.isEmpty() ? this.imageURLBack : null;
			case PLT:
				return this.imageURLPlate != null && !this.imageURLPlate.isEmpty() ? this.imageURLPlate : null;
			default:
				return null;
		}

	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getLanguage() {
		return language;
	}

	public String getRequestedTeller() {
		return requestedTeller;
	}


	public String getTellerPersona() {
		return tellerPersona;
	}

	public boolean isValid() {
		return isValid;
	}

	public boolean isHasDelay() {
		return hasDelay;
	}

	public boolean isRefund() {
		return refund;
	}

	public boolean isExpedited() {
		return expedited;
	}

	public Long getAutoRequestId() {
		return autoRequestId;
	}

	/**
	 * A null stored type reads as COFFEE, and deleteAll and defineStatus go through this accessor.
	 */
	public EntertainmentType getEntertainmentType() {
		return entertainmentType != null ? entertainmentType : EntertainmentType.COFFEE;
	}

	public KaaveFaliApplication.ReadingMode getReadingMode() {
		return readingMode != null ? readingMode : KaaveFaliApplication.ReadingMode.TEXT;
	}

	/**
	 * The wrapper blocks changes through the returned view. When ORMLite has not populated the
	 * collection, an empty list is returned instead.
	 */
	public Collection<Reading> getReadings() {
		return readings != null ? Collections.unmodifiableCollection(readings) : new LinkedList<Reading>();
	}

	public Collection<ReadingRequest> getRequests() {
		return requests != null ? Collections.unmodifiableCollection(requests) : new LinkedList<ReadingRequest>();
	}

	/**
	 * Returns the first request whose requestedTeller equals the teller's code, ignoring case, or
	 * null. A request with a null requestedTeller never matches.
	 */
	public ReadingRequest getCustomRequest(AppTeller teller) {

		ReadingRequest result = null;

		for (ReadingRequest request : this.getRequests()) {

			if (teller.getCode().equalsIgnoreCase(request.getRequestedTeller())) {
				
				result = request;
				
				break;
				
			}

		}

		return result;

	}
	
	public Collection<Question> getQuestions() {
		return questions != null ? Collections.unmodifiableCollection(questions) : new LinkedList<Question>();
	}
	
	public Collection<Submission> getChildren() {
		return children != null ? Collections.unmodifiableCollection(children) : new LinkedList<Submission>();
	}
	
	/**
	 * Runs a database query on every call and returns the first chat whose submission_id equals
	 * this id. It returns null when there is none or when a failure is logged. defineStatus calls
	 * it once per CHAT submission in the tree.
	 */
	public ReadingChat getReadingChat() {
		
        KaaveFaliApplication appContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        
        ReadingChat result = null;

        try {
            
            QueryBuilder<ReadingChat, String> queryBuilder = appContext.getDatabaseHelper().getReadingChatDataDao().queryBuilder();
            
            Where<ReadingChat, String> where = queryBuilder.where();
            
            SelectArg submissionIdArg = new SelectArg();
            
            where.eq("submission_id", submissionIdArg);
            
            submissionIdArg.setValue(this.getId());
            
            PreparedQuery<ReadingChat> preparedQuery = queryBuilder.prepare();
            
            result = appContext.getDatabaseHelper().getReadingChatDataDao().queryForFirst(preparedQuery);
            
        } catch (Exception e) {

            e.getMessage();
            
            KaaveCrash.getInstance().log(e);

        }
        
        return result;
        
	}
	
	/**
	 * Stores epoch milliseconds; a null date throws NullPointerException.
	 */
	public void setDeletionDate(Date deletionDate) {
		this.deletionDate = deletionDate.getTime();
	}
	
	/**
	 * Returns the first reading whose isAutoReading reports true for this submission's effective
	 * type and mode; a null answer counts as false.
	 */
	public Reading getAutoReading() {
		
		Reading result = null;
		
		for (Reading reading : this.getReadings()) {

			Boolean autoReading = reading.isAutoReading(this.getEntertainmentType(), this.getReadingMode());

			if (autoReading != null && autoReading) {
				
				result = reading;
				
				break;
				
			}

		}
		
		return result;
		
	}

	public void setReply(String reply) {
		this.reply = reply;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
	
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
	
	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}
	
	/**
	 * Changes memory only; persist with save.
	 */
	public void setStatus(Status status) {
		this.status = status;
	}

	public void setHasDelay(boolean hasDelay) {
		this.hasDelay = hasDelay;
	}

	public void setExpedited(boolean expedited) {
		this.expedited = expedited;
	}

	public void setRefund(boolean refund) {
		this.refund = refund;
	}

	/**
	 * Decodes the image under the current name, then under the default-locale name. A hit under
	 * the fallback name is renamed to the current name after decoding, so later calls find it
	 * directly. When neither decodes, a bundled drawable is decoded instead: the thumb fallback
	 * for TMB, the general one for every other type.
	 */
	public static Bitmap getImage(Long submissionId, Date submissionDate, Context applicationContext, ImageType type, int maxArea) {

		Bitmap bitmap = ImageUtils.readBitmap(getImagePath(submissionId, submissionDate, type), applicationContext, maxArea);

		if (bitmap == null) {

			bitmap = ImageUtils.readBitmap(getImagePathOld(submissionId, submissionDate, type), applicationContext, maxArea);

			if (bitmap != null) {

				try {

					File target = new File(applicationContext.getFilesDir().getPath(), getBaseFileName(submissionId, submissionDate).replace("[TYPE]", type.toString()));

					File previous = new File(applicationContext.getFilesDir().getPath(), getBaseFileNameOld(submissionId, submissionDate).replace("[TYPE]", type.toString()));

					previous.renameTo(target);

				} catch (Exception e) {

					String.valueOf(submissionId);

					KaaveCrash.getInstance().log(e);

				}

			} else if (type.equals(ImageType.TMB)) {

				bitmap = ImageUtils.readBitmap(applicationContext.getResources(), R.drawable.fallback_thumb, maxArea);

			} else {

				bitmap = ImageUtils.readBitmap(applicationContext.getResources(), R.drawable.fallback_image, maxArea);

			}

		}

		return bitmap;

	}

	public static File getImagePath(Long submissionId, Date submissionDate, ImageType type) {
		
		return new File(getBaseFileName(submissionId, submissionDate).replace("[TYPE]", type.toString()));
		
	}

	public static File getImagePathOld(Long submissionId, Date submissionDate, ImageType type) {
		
		return new File(getBaseFileNameOld(submissionId, submissionDate).replace("[TYPE]", type.toString()));
		
	}
	
	/**
	 * Produces <yyyyMMdd>-<id>-[TYPE].jpg, and callers replace the [TYPE] placeholder with the
	 * ImageType name. For id 42 the cup image name ends in -42-CUP.jpg.
	 */
	private static String getBaseFileName(Long submissionId, Date submissionDate) {
		
		synchronized (dateFormatterNew) {
			return dateFormatterNew.format(submissionDate) + "-" + submissionId + "-[TYPE].jpg";
		}

	}

	/**
	 * Same shape as getBaseFileName, but the date digits come from the default-locale formatter.
	 * It is used only to locate files that still need renaming.
	 */
	private static String getBaseFileNameOld(Long submissionId, Date submissionDate) {

		synchronized (dateFormatter) {
			return dateFormatter.format(submissionDate) + "-" + submissionId + "-[TYPE].jpg";
		}

	}
	
}
