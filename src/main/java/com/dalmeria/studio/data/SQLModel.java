/*
 * Provides an abstract base for models that each map one SQLite table, holding their own rows
 * because the model is itself a RecordSet. Subclasses supply the database name and version, the
 * table with its "name type" column strings, an upgrade hook and the list of models whose tables
 * make up the database. The constructor turns the columns into a name-to-type map and installs a
 * shared open helper, which may assemble the database file from numbered parts in assets/db. One
 * static connection is shared by every model and counted through openHandle and closeHandle, so
 * each query opens and closes it around its work while saveAll holds it open for a whole batch.
 * Reads are built by buildSelect, buildConditions, buildOrderBy and buildLimit, which swap in
 * locale-suffixed columns, and cursor rows come back as string values, or bytes when a column
 * can't be read as a string.
 */
package com.dalmeria.studio.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.dalmeria.studio.Global;
import com.dalmeria.studio.Polyglot;
import com.dalmeria.studio.RemoteContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

abstract public class SQLModel extends RecordSet {

	private static final long serialVersionUID = 1L;
	/**
	 * Static, so every model shares the context of the most recently constructed one, and the
	 * helper's superclass constructor reads it.
	 */
	private static Context mContext;
	private String name = null;
	/**
	 * Single connection for all models, opened lazily by openHandle and closed only when
	 * handleLevel drops back to zero.
	 */
	private static SQLiteDatabase handle;
	/**
	 * Replaced by every constructor, so openHandle always opens the database of whichever model
	 * was built last.
	 */
	private static LocalOpenHelper helper;
	private static Integer handleLevel = 0;  // Used to limit the times handlers are opened and closed
	
	private String dbBase = "";
	private String dbPath = null;
	protected Database mDatabase;
	protected Table mTable = null;
	/**
	 * Column name to SQL type, used to filter record keys on save, to write CREATE TABLE and to
	 * detect locale variants such as "title__fr".
	 */
	private final HashMap<String, String> mColumnsDefinition = new HashMap<String, String>();
	public Record data = new Record();
	/**
	 * Largest number of rows saveAll packs into a single INSERT ... SELECT ... UNION statement
	 * before running it.
	 */
	public static final int MAX_SELECTS = 500;

	/* =============================================================================
	 * ------- What needs to be implemented to create your custom model
	 * ============================================================================= */
	
	abstract protected Database setDatabase();
	/**
	 * May return null, in which case the constructor builds no column map.
	 */
	abstract protected Table setTable();
	/**
	 * Returning false makes the helper rerun onCreate, which drops and recreates every registered
	 * table when no asset database exists.
	 */
	abstract protected boolean onUpgrade(int oldVersion, int newVersion);
	/**
	 * Every model listed here contributes its createSyntax to onCreate, so the list should include
	 * each table of the database.
	 */
	abstract protected SQLModel[] registredModels();
	
	/**
	 * An empty model, with nothing set
	 * @param context
	 */
	public SQLModel(Context context) {
		this(context, new Record());
	}
	
	/**
	 * A model with a set of data
	 * 
	 * @param context
	 * @param dt
	 */
	public SQLModel(Context context, Record dt) {
		super();
		mContext = context;
		set(dt);
		// toString gives "class " plus the qualified name, so cutting after the last dot leaves
		// the simple class name, e.g. "class a.b.Note" becomes "Note".
		name = this.getClass().toString();
		name = name.substring(name.lastIndexOf('.') + 1);
    	
		// Parent of the app's files directory; dbPath then points to its "databases/" subfolder,
		// where the helper and the asset copy both look.
		dbBase = context.getFilesDir().getPath() + "/../";
		dbPath = dbBase + "databases/";
		// Called from the superclass constructor, so subclass instance fields aren't initialised
		// yet and these hooks can't rely on them.
		mDatabase = setDatabase();
		mTable = setTable();
		
		// Building column definition hash table
		if (mTable != null) {
			mColumnsDefinition.put("id", "INTEGER PRIMARY KEY");
			for (String row : mTable.getColumns()) {
				try {
					// Splits at the first space, e.g. "title TEXT NOT NULL" gives name "title" and
					// type "TEXT NOT NULL"; an entry with no space makes indexOf return -1,
					// substring throws, and that column is skipped.
					Integer position = row.indexOf(" ");
					String columnName = row.substring(0, position);  // gets the name of the column
					String columnType = row.substring(position + 1);  // gets the type of the column
					mColumnsDefinition.put(columnName, columnType);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Put last, so these two types replace any same-named entry from the table's columns.
			mColumnsDefinition.put("modified", "DATETIME");
			mColumnsDefinition.put("created", "DATETIME");	
		}
		
		// Recreated on each construction; any existing static handle stays open on whatever file
		// it was opened with.
		helper = new LocalOpenHelper(this, dbPath + mDatabase.getName(), mDatabase.getVersion());
    }
	
	public class Database {
		private final String mName;
		private final int mVersion;
		public Database(String name, int version) {
			mName = name;
			mVersion = version;
		}
		public String getName() {
			return mName;
		}
		public int getVersion() {
			return mVersion;
		}
	}
	
	/**
	 * Default order "`id` DESC" is what buildOrderBy and truncateCache use when no order is given.
	 */
	public class Table {
		private final String mName;
		private final String[] mColumns;
		private final String mOrder;
		public Table(String name, String[] columns) {
			this(name, columns, "`id` DESC");
		}
		public Table(String name, String[] columns, String order) {
			mName = name;
			mOrder = order;
			mColumns = columns;
		}
		public String getName() {
			return mName;
		}
		public String getOrder() {
			return mOrder;
		}
		public String[] getColumns() {
			return mColumns;
		}
	}
	
	public Table getTable() {
		return mTable;
	}
	
	/**
	 * Each column line ends in ", \n", so dropping the last three characters removes the final
	 * separator; column order follows HashMap iteration, not the declared order.
	 */
	protected String createSyntax() {
		String out = "";
		for (Map.Entry<String, String> entry : mColumnsDefinition.entrySet()) {
		    out += "\t`" + entry.getKey() + "` " + entry.getValue() + ", \n";
		}
		out = out.substring(0, out.length() - 3);
		
		String creator = "";
		// DROP and CREATE are separated by ';' because onCreate splits on it to run them as
		// separate statements.
		creator += "DROP TABLE IF EXISTS `" + mTable.getName() + "`;\n";
		creator += "CREATE TABLE `" + mTable.getName() + "` (\n";
		creator += out + "\n";
		creator += ")\n\n";
		return creator;
	}
	
	protected ArrayList<String> createDbSyntax() {
		SQLModel models[] = registredModels();
		ArrayList<String> syntax = new ArrayList<String>();
		for (SQLModel model: models) {
			syntax.add(model.createSyntax());
		}
		return syntax;
	}
	
	public class LocalOpenHelper extends SQLiteOpenHelper {
		 
		private final String db;
		private final String dbPath;
		protected SQLModel mMaster;
		
		/**
		 * When buildFromAssets is true, the file can't be opened and assets/db lists something,
		 * the database is copied there before SQLiteOpenHelper first opens it; failures are only
		 * logged.
		 */
		public LocalOpenHelper(SQLModel master, String database, Integer version) {
			super(mContext, database, null, version);
			mMaster = master;
			// Only the file name is kept; checkDataBase and copyDataBase rejoin it with the
			// master's dbPath.
			db = new File(database).getName();
			dbPath = master.dbPath;
			
			try {
				if (SQLModel.this.buildFromAssets()) {
					if (!checkDataBase() && inAssets()) {
						try {
							createDataBaseFromAssets(false);
						} catch (Exception e) {
							Global.debug("Could not copy database from assets", Global.ERROR);
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Any entry in assets/db counts, whatever its name; a listing error is treated as no
		 * assets.
		 */
		private boolean inAssets() {
			boolean isInAssets = false;
			try {
				if (mContext.getAssets().list("db").length > 0) isInAssets = true;
			} catch (Exception e) {}
			return isInAssets;
		}
		
		@Override
		public void onCreate(SQLiteDatabase handle) {
			if (!inAssets()) {
				ArrayList<String> syntax = mMaster.createDbSyntax();
				for (String query: syntax) {
					for (String q : query.split(";")) {
						handle.execSQL(q);
					}
				}
				Global.debug("Database created with the query:\n " + syntax, Global.INFO);
			}
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase handle, int oldVersion, int newVersion) {
			try {
				if (!mMaster.onUpgrade(oldVersion, newVersion)) {
					onCreate(handle); // Regenerate DB Anyway
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * With force true the existence check is skipped and the file is overwritten.
		 */
		public void createDataBaseFromAssets(boolean force) throws IOException {
	    	boolean dbExist	 = false;
	    	if (!force) {
		    	try {
		    		dbExist = checkDataBase();
		    	} catch(SQLiteException e) {}
	    	}
	    	if (force || !dbExist) {
				try {
					this.copyDataBase();
					Global.debug("Database created from assets", Global.INFO);
				} catch (IOException e) {
					Global.debug(e.toString() + ": " + e.getMessage(), Global.ERROR);
					throw new IOException("Error copying database", e);
				}
	    	}
	    }
	    
		 // Check if the database exist
	    private boolean checkDataBase() {
	    	SQLiteDatabase checkDB = null;
	    	try {
	    		String checkPath = dbPath + db;
	    		checkDB = SQLiteDatabase.openDatabase(checkPath, null, SQLiteDatabase.OPEN_READONLY);
	    	} catch (SQLiteException e) {}
	    	if(checkDB != null) checkDB.close();
	    	return checkDB != null ? true : false;
	    }
	 
	    // Copy the database from assets
	    private void copyDataBase() throws IOException {
	    	File existingDb = new File(dbPath, db);
	    	AssetManager mngr = mContext.getAssets();
	    	
	        OutputStream mOutput = null;
	        byte[] mBuffer = new byte[1024];
	        int mLength;
	 
	        // Create folders if they don't exist
	    	    
    		existingDb.getParentFile().mkdirs();
    		existingDb.createNewFile();

    		// FileOutputStream truncates any existing file, so a forced copy replaces old contents
    		// entirely.
    		mOutput = new FileOutputStream(existingDb);
	        
	    	int part = 1;
	    	
	    	String assets[] = mngr.list("db"); // Getting list of available databases in assets/db (full list for partial determination)
	    	// binarySearch needs a sorted array; a negative result means the part name is absent.
	    	Arrays.sort(assets); // Sorting to search through
	    	
	    	InputStream mInput;
	    	
	    	while (part < 50) {
	    		String name = db + "_part" + part;
	    		int posit = Arrays.binarySearch(assets, name);
	    		
	    		if (posit < 0) break;
	    		mInput = mngr.open("db/" + name);
	    		
	        	while ((mLength = mInput.read(mBuffer)) != -1) mOutput.write(mBuffer, 0, mLength);
	        	mInput.close();
	    		part++;
	    	}
	    	
	        mOutput.flush();
	        mOutput.close();
	    }
	 
	}
	
	/** 
	 * Removes the record with the given id
	 * @param id
	 */
    public void delete(int id) {
    	query("DELETE FROM `" + mTable.getName() + "` WHERE `id` = " + id);
    }
    
	/**
	 * Sets the data of model
	 *
	 * @param dt
	 * @return
	 */
	public Record set(Record dt) {
		set(new RecordSet(dt));
		return dt;
	}
	
    /**
     * Saves the Record into database
     * @param d
     * @return inserted / updated id
     * @throws IOException 
     * @throws InvalidKeyException 
     */
    public Integer save(Record d) throws InvalidKeyException, IOException {
   		// Converted before the handle opens; unknown keys are dropped and "modified" is stamped
   		// with the current time.
   		ContentValues cv = this.recordToContentValues(d, Global.getDateAndTime());
   		Integer id = null;
    	openHandle();
    	
		try {
			// A missing key, or getInt failing with a NullPointerException, both mean insert
			// without an id.
			id = d.containsKey("id") ? d.getInt("id") : null;
		} catch (NullPointerException e) {
			id = null; // ignore null pointer
		}
    	if (id != null && this.exists(id)) {
    		try {
    			handle.update(mTable.getName(), cv, "`id` = " + id, null);
    		} catch (Exception e) {
    			// Retried with CONFLICT_IGNORE, which skips the row instead of throwing on a
    			// constraint conflict.
    			handle.updateWithOnConflict(mTable.getName(), cv, "`id` = " + id, null, SQLiteDatabase.CONFLICT_IGNORE);
    			e.printStackTrace();
    		}
		} else {
			try {
				handle.insertOrThrow(mTable.getName(), null, cv);
			} catch (SQLException e) {
				handle.insertWithOnConflict(mTable.getName(), null, cv, SQLiteDatabase.CONFLICT_IGNORE);
				e.printStackTrace();
			}
			if (id == null) {
				// Read while this handle is still open, so last_insert_rowid comes from the same
				// connection that did the insert.
				d.put("id", getLastInsertId());
			}
		}

		set(d);
		closeHandle(); // Reduces handle level by 1 & close if required
		return d.getInt("id"); 
    }
    
    /**
     * Saves every row the model currently holds through the batched path.
     */
    public void save() throws Exception {
    	saveAll(this);
    }
    
    public Record record() throws NullPointerException {
    	if (this.size() > 0) {
    		return this.get(0);
    	} else {
    		throw new NullPointerException("Model data is empty");
    	}
    }
    
    /**
     * Keys are wrapped in backticks, e.g. "title" becomes "`title`"; Integer, Float, Byte and
     * Boolean keep their type, any other value is stored as its toString, e.g. a Long as text.
     */
    private ContentValues recordToContentValues(Record r, String modTime) throws InvalidKeyException, IOException {
    	ContentValues cv = new ContentValues();
    	for (Map.Entry<String, Object> f : r.entrySet()) {
    		String key = f.getKey();
    		String type = getColumnDefinition(key);
    		if (type != null && !cv.containsKey(f.getKey())) {
    			key = "`" + key + "`"; // To make sure that this is compliant with sqlite syntax
    			Object value = f.getValue();
    			if (value == null) {
    				cv.putNull(key);
    			} else {
    				if (value instanceof Integer)  cv.put(key, (Integer) value);
    				else if (value instanceof Float)   cv.put(key, (Float) value);
    				else if (value instanceof Byte)   cv.put(key, (Byte) value);
    				else if (value instanceof Boolean)   cv.put(key, (Boolean) value);
    				else cv.put(key, value.toString());
    			}
    			// Set only when at least one key is a known column, so a record with no known keys
    			// yields empty values.
    			cv.put("modified", modTime);
    			// For a BLOB column holding an ftp or http(s) URL, the downloaded bytes replace
    			// the URL; if the download fails the URL string stays.
    			if (type.equals("BLOB") && value != null && value.toString().matches("(ftp|https?)://.*")) {
    				try {
						cv.put(key, RemoteContent.readBinary(value.toString()));
					} catch (Exception e) {
						e.printStackTrace();
					}
    			}
    		} else if (r != null && type == null) {
    			Global.debug("Column not `" + key + "` not found in table " + this.getTable().getName(), Global.WARNING);
    		}
    	}
    	return cv;
    }
    
    /**
     * Retrieves the column definition
     * @param column
     * @return
     */
    public String getColumnDefinition(String column) {
    	// Null for a name not in the table, which callers use as "no such column".
    	return mColumnsDefinition.get(column);
    }
    
    /**
     * Hands out the map itself, so changes made by the caller affect this model.
     */
    public HashMap<String, String> getColumnDefinition() {
    	return mColumnsDefinition;
    }
    
    public boolean hasColumn(String column) {
    	return mColumnsDefinition.get(column) != null;
    }
    
    /**
     * Keys come out in ContentValues iteration order, and saveAll uses this same list both for the
     * column header and the value order, keeping them aligned.
     */
    private ArrayList<String> extractColumns(ContentValues cv) {
    	ArrayList<String> columns = new ArrayList<String>();
    	Iterator<Map.Entry<String, Object>> i = cv.valueSet().iterator();
    	while(i.hasNext()) {
    		Map.Entry<String, Object> e = i.next();
    		columns.add(e.getKey());
    	}
    	return columns;
    }
    
    /**
     * Rows with no id, id 0 or an id absent from the table are batched as INSERT ... SELECT ...
     * UNION SELECT; rows with an existing id are gathered and updated after all inserts. Each
     * batch takes its column list from one row, so rows in a batch must produce the same columns
     * in the same order, and identical value rows collapse because UNION drops duplicates.
     */
    public void saveAll(RecordSet rs) throws InvalidKeyException, IOException {
    	int i;
    	
    	StringBuilder out = new StringBuilder ();
    	HashMap<String, ContentValues> updates = new HashMap<String, ContentValues>();
    	
    	int len = rs.size();
    	int counter = 0;
    	String insertColumns = "";
    	String time = Global.getDateAndTime();
    	this.openHandle();
    	Record row;
    	rows: for (i = 0; i < len; i++) {
    		row = rs.get(i);
    		ContentValues value = this.recordToContentValues(row, time);
    		
    		ArrayList<String> columns = extractColumns(value);
    		
    		// The key carries backticks because recordToContentValues quoted it.
    		Integer id = value.getAsInteger("`id`");
    		
			// Duplicate ids among updates keep only the last row, as they share one key in the
			// map.
			if (id == null || id == 0 || !this.exists(id)) {
    			
    			counter++; // Counts items to be inserted
    			// rowStart marks where this row's SELECT begins, so a row with binary data can be
    			// cut back out.
    			int j = 0, rowStart = out.length();
    			if (!columns.contains("created")) {
    				value.put("created", time);
    				columns.add("created");
    			}
    			
    			out.append(" SELECT ");
    			
    			for (String key: columns) {
    				Object val = value.get(key);
    				if (val instanceof byte[]) {
    					// Rows holding binary data are inserted directly, without their SELECT
    					counter--;
    					out.setLength(rowStart);
    					try {
    						handle.insertOrThrow(mTable.getName(), null, value);
    					} catch (SQLException e) {
    						handle.insertWithOnConflict(mTable.getName(), null, value, SQLiteDatabase.CONFLICT_IGNORE);
    						e.printStackTrace();
    					}
    					continue rows;
    				}
    				if (val != null) {
	    					try {
	    						// Values that parse as int go in bare; anything else is quoted
	    						// with apostrophes doubled, e.g. O'Neil becomes 'O''Neil', and
	    						// null becomes SQL null.
	    						Integer.parseInt(val.toString());
	    						out.append(val);
	    					} catch (Exception e) {
	    						out.append("'" + sanitize(val.toString()) + "'"); 
	    					}
    				} else {
    					out.append("null");
    				}
    				if (columns.size() - 1 != j) {
    					out.append(", ");
    					j++;
    				}
    			}
    			if (counter > 0) {
    				// Adds UNION unless this is the last row or the batch just reached
    				// MAX_SELECTS; the remembered column list serves a flush after the loop.
    				if (i != len - 1 && counter != SQLModel.MAX_SELECTS) {
    					out.append(" UNION ");
    					insertColumns = columns.toString().substring(1, columns.toString().length() - 1);
    				} else {
    					String sql = out.toString();
    					String columnsStr = columns.toString().substring(1, columns.toString().length() - 1);
    					
    					if (!sql.equals("")) {
    						// " UNION " is seven characters, left behind when the previous row
    						// expected a follower.
    						if (sql.substring(sql.length() - 7).equals(" UNION ")) {
    							sql = sql.substring(0, sql.length() - 7);
    						}
    						// E.g. table notes with columns [`title`, created] gives "INSERT INTO
    						// 'notes' (`title`, created)  SELECT 'a', '...' UNION SELECT 'b',
    						// '...'".
    						sql = "INSERT INTO '" + mTable.getName() + "' (" + columnsStr + ")  " + sql;
    						this.queryRaw(sql);
    					}
    					counter = 0;
    					out = new StringBuilder("");
    				}
    			}
    		} else {
    			updates.put(id + "", value);
    		}
    	}
    	// Inserts still pending when the last row was an update or held binary data
    	if (counter > 0) {
    		// Here out always ends with " UNION ", e.g. rows insert, insert, update leave two
    		// SELECTs joined and a trailing UNION, which is trimmed.
    		this.queryRaw("INSERT INTO '" + mTable.getName() + "' (" + insertColumns + ")  " + out.substring(0, out.length() - 7));
    	}
    	if (updates.size() > 0) {
    		// Runs on the handle still held open from the start, after all inserts have been
    		// issued.
    		for (Map.Entry<String, ContentValues> entry : updates.entrySet()) {
				handle.update(mTable.getName(), entry.getValue(), "`id` = " + entry.getKey(), null);
			}
    	}
    	// Reduces handle level by 1, and closes the handle because handleLevel is 0
    	this.closeHandle();
    }
    
    /**
     * Doubling apostrophes keeps a value inside its SQL string literal.
     */
    private static String sanitize(String str) {
    	return str.replace("'", "''");
    }

    public boolean exists(Integer id) {
    	// Goes through query, so it nests one more handle level inside callers that already opened
    	// it.
    	return this.query("SELECT 1 FROM " + mTable.getName() + " WHERE id = " + id + " LIMIT 1").size() > 0;
    }

    /**
     * Retrieves the last inserted id
     * @return the id
     */
	public int getLastInsertId() {
		// last_insert_rowid belongs to the connection; selecting it FROM the table repeats it once
		// per table row, and only the first row is read.
		RecordSet idList = query("SELECT last_insert_rowid() AS `id` FROM `" + mTable.getName() + "`");
		if (idList != null) return idList.get(0).getInt("id");
		else return 0;
	}
	
	/**
	 * Queries the database without opening or clossing the handle
	 *
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	private RecordSet queryRaw(String sql) {
		// Global.debug shows the query to be executed.
		Global.debug(sql, Global.VERBOSE);
		// Here we run the actual query
		Cursor cr = handle.rawQuery(sql,  null);
		RecordSet out = extract(cr);
		cr.close();
		Global.debug("Affected: " + out.size(), Global.VERBOSE);
		return out;
	}

	/**
	 * Queries the database opening and closing the handle
	 * @param sql
	 * @return
	 */
	public RecordSet query(String sql) {
		this.openHandle();
		RecordSet out = queryRaw(sql);
		this.closeHandle();
		return out;
	}

	/**
	 * Prepares the query
	 * @param sql
	 * @param tokens
	 * @return
	 * @throws NullPointerException
	 */
	public RecordSet query(String sql, Object... tokens) throws NullPointerException {
		this.openHandle();
		RecordSet out = queryBound(sql, tokens);
		this.closeHandle();
		return out;
	}


	/**
	 * Queries the database to retrieve the first record
	 *
	 * @param query
	 * @return
	 * @throws NullPointerException
	 */
	public Record querySingle(String query) throws NullPointerException {
		openHandle();
		RecordSet out = queryRaw(query);
		closeHandle();
		return out.get(0);
	}

	/**
	 * Queries the database to retrieve the first record
	 *
	 * @param query
	 * @return
	 * @throws NullPointerException
	 */
	public Record querySingle(String query, Object... tokens) throws NullPointerException {
		openHandle();
		RecordSet out = queryBound(query, tokens);
		closeHandle();
		return out.get(0);
	}

	/**
	 * Deletes all data from the table
	 */
	public void truncate() {
		this.query("DELETE FROM `" + mTable.getName() + "`");
	}

	/**
	 * Null or empty conditions delete every row; otherwise the text is used as a raw WHERE clause.
	 */
	public void delete(String conditions) {
		if (conditions == null || conditions.equals("")) {
			conditions = "";
		} else {
			conditions = " WHERE " + conditions;
		}
		String query = "DELETE FROM `" + mTable.getName() + "`" + conditions;
		query(query);
		Global.debug(query, Global.VERBOSE);
	}

	/**
	 * Truncates data to a certain point
	 * @param limit
	 */
	public void truncateCache(Integer limit) {
		String condition = getTruncateConditions();
		Global.debug("Truncating table `" + mTable.getName() + "` to " + limit + " records; Trucate conditions: " + condition , Global.VERBOSE);
		String where;
		where = "";
		if (condition != "") {
			where = "WHERE " + condition + " ";
		}

		String query = "SELECT `id` FROM `" + mTable.getName() + "` " + where + " ORDER BY " + mTable.getOrder() + " LIMIT " + limit + ", 100000";
		RecordSet deleteList = this.query(query);

		if (deleteList.size() > 0) {
			String idsToDelete = "";
			for (Record id : deleteList) {
				idsToDelete += "," + id.get("id");
			}
			// The list was built with a leading comma, removed by substring(1), e.g. ",7,8"
			// becomes IN(7,8).
			String deleteQuery = "DELETE FROM `" + mTable.getName() + "` WHERE `id` IN(" + idsToDelete.substring(1) + ")";
			this.query(deleteQuery);
			Global.debug("Deleted " + deleteList.size() + " records from `" + mTable.getName() + "` with: " + deleteQuery, Global.VERBOSE);
		} else {
			Global.debug("Nothing to truncate for table `" + mTable.getName() + "`", Global.VERBOSE);
		}
		Global.debug("-------------------", Global.VERBOSE);
	}

	/**
	 * Override to narrow the rows truncateCache considers; rows outside the condition are neither
	 * counted nor deleted.
	 */
	protected String getTruncateConditions() {
		return "";
	};

	/**
	 * The cursor factory binds the tokens at the moment SQLite creates the query, since
	 * rawQueryWithFactory is given no string arguments.
	 */
	private RecordSet queryBound(String sql, final Object... tokens) {
		Global.debug(sql, Global.VERBOSE);
		Cursor cr = handle.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
			@Override
			public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
				bindTokens(query, tokens);
				return new SQLiteCursor(driver, editTable, query);
			}
		}, sql, null, null);
		RecordSet out = extract(cr);
		cr.close();
		Global.debug("Affected: " + out.size(), Global.VERBOSE);
		return out;
	}

	/**
	 * Positions start at 1; Integer binds as long, Float as double, null as NULL, and anything
	 * else, such as a Long or Double, as its text.
	 */
	private static void bindTokens(SQLiteProgram query, Object... tokens) {
		if (tokens == null) return;
		for (int i = 1; i <= tokens.length; i++) {
			Object token = tokens[i - 1];
			if (token == null) {
				query.bindNull(i);
			} else if (token instanceof Integer) {
				query.bindLong(i, (Integer) token);
			} else if (token instanceof Float) {
				query.bindDouble(i, (Float) token);
			} else {
				query.bindString(i, token.toString());
			}
		}
	}

	private String prepare(String sql, Object... tokens) {
		SQLiteStatement query = handle.compileStatement(sql);
		int i, len;
		for (i = 1, len = tokens.length; i <= len; i++) {
			Object token = tokens[i - 1];
			if (tokens.equals(null)) {
				query.bindNull(i);
			} else if (token instanceof Integer) {
				query.bindLong(i,  (Integer) token);
			} else if (token instanceof Float) {
				query.bindDouble(i,  (Float) token);
			} else if (token instanceof String) {
				query.bindString(i, (String) token);
			}
		}
		return query.toString();
	}

    /**
     * An empty field array prints a stack trace and returns null instead of querying.
     */
    public RecordSet find(String[] fields, String conditions, String order, Integer limit, Integer offset) {
    	String sql;
    	RecordSet out = null;
    	if (fields.length > 0) {
    		sql = buildSelect(fields);
    		out = find(sql, conditions, order, limit, offset);
    	} else {
    		try {
    			throw new Exception("No fields specified in for the find.");
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	return out;
    }

    /**
     * E.g. fields "`title`", conditions "5", null order and limit 1 give "SELECT `title` FROM `t`
     * WHERE `id` = 5 ORDER BY `id` DESC LIMIT 1"; the result is stored into the model through set
     * and returned.
     */
    public RecordSet find(String fields, String conditions, String order, Integer limit, Integer offset) {
    	String sql;
		sql = "SELECT " + fields;
		sql += " FROM `" + mTable.getName() + "`" + buildConditions(conditions) + buildOrderBy(order) + buildLimit(limit, offset);
		RecordSet out = set(query(sql));
		return out;
    }

    public RecordSet find(String[] fields) {
    	return find(fields, null, null, null, null);
    }

    public RecordSet find(String[] fields, String conditions) {
    	return find(fields, conditions, null, null, null);
    }

    /**
     * Returns a record only when exactly one row comes back, otherwise null.
     */
    public Record read(String[] fields, String conditions) {
    	RecordSet result = find(fields, conditions, null, 1, null);
    	Record out = null;
    	if (result != null && result.size() == 1) {
    		out = result.get(0);
    	}
    	return out;
    }

    public Record read(String[] fields, Integer id) {
    	// The id becomes an all-digit string, which buildConditions rewrites into an id match.
    	RecordSet result = find(fields, id + "", null, 1, null);
    	Record out = null;
    	if (result != null && result.size() == 1) {
    		out = result.get(0);
    	}
    	return out;
    }

    /**
     * Values are read as strings; when getString throws SQLiteException the raw bytes are stored
     * instead. Any other failure is logged and the rows collected so far are returned.
     */
    protected RecordSet extract(Cursor cr) {
	    RecordSet out = new RecordSet();
	    try {
		    if (cr.moveToFirst()) {
			    do {
				    Record rec = new Record();
				    int i;
				    for (i = 0; i < cr.getColumnCount(); i++) {
				    	String name = cr.getColumnName(i);
				    	try {
				    		rec.put(name, cr.getString(i));
				    	} catch (SQLiteException e) {
				    		rec.put(name, cr.getBlob(i));
				    	}
				    }
				    out.add(rec);
			    } while(cr.moveToNext());
		    }
	    } catch (Exception e) {
			Global.debug("Error while extracting from query. " + e.toString() + ": " + e.getMessage(), Global.ERROR);
			e.printStackTrace();
		}
	    return out;
 	}

 	/**
 	 * Counts one level per call, and only after a successful open; each call must be matched by
 	 * closeHandle.
 	 */
 	public static void openHandle() {
 		try {
	 		if (handle == null || !handle.isOpen()) {
				handle = helper.getWritableDatabase();
			} 
			handleLevel++;
		} catch (Exception e) {
			Global.debug(e.toString() + ": " + e.getMessage(), Global.ERROR);
			e.printStackTrace();
		}
 	}
 	
 	/**
 	 * The connection closes only when the count returns to zero, so nested query calls inside save
 	 * or saveAll leave it open.
 	 */
 	public static void closeHandle() {
 		handleLevel--;
 		if (handleLevel == 0) {
 			if(handle.isOpen()) {
 				handle.close();
 			} else {
 				Global.debug("Attempted to close unopened handle.", Global.ERROR);
 			}
 		}
 	}
 	
 	protected String getLocale() {
		return Polyglot.getLocale(mContext);
	}
	

 	/**
 	 * Override to return true so the helper copies the database from assets/db when none exists.
 	 */
 	protected boolean buildFromAssets() {
 		return false;
 	}
 	
 	/**
 	 * A field with a column for the current locale is selected under its plain name, e.g. "title"
 	 * with locale "fr" gives "`title__fr` AS `title`"; unknown fields are logged and left out, and
 	 * "*" expands the column map and stops processing later fields.
 	 */
 	protected String buildSelect(String[] fields) {
 		String query;
 		String lang = getLocale();
 		StringBuilder out = new StringBuilder("");
 		String fieldLocale;
 		for (String field: fields) {
 			if (lang != null && hasColumn(field + "__" + lang)) {
 				fieldLocale = field + "__" + lang;
 				out.append("`").append(fieldLocale).append("` AS `").append(field).append("`, ");
 			} else if (mColumnsDefinition.containsKey(field)) {
 				out.append("`").append(field).append("`, ");
 			} else if (field.equals("*")) { // Only if dev specifically asks for all fields
 				int i = 0;
 				for (String col : mColumnsDefinition.keySet()) {
 					// In the "*" expansion, locale columns for other languages are left out and
 					// the current one is aliased to its base name.
 					if (col.contains("__")) {
 						if (col.contains("__" + lang)) {
 							out.append("`").append(col).append("` AS `");
 							out.append(col.replace("__" + lang, ""));
 							out.append("`");
 							if (mColumnsDefinition.keySet().size() > i) out.append(", ");
 						}
 					} else {
 						out.append("`").append(col).append("`");
 						if (mColumnsDefinition.keySet().size() > i) out.append(", ");
 					}
 					i++;
 				}
 				break;
 			} else {
 				query = (lang != null ? " nor field `" + field + "__" + lang + "`" : "");
 				Global.debug("Table `" + mTable.getName() + "` does not have field `" + field + "`" + query + ".", Global.ERROR);
 				new Throwable().printStackTrace();
 			}
 		}
	 	query = out.toString();
		out = new StringBuilder();
	 	// Drops the trailing ", "; when no field matched the result is the empty string.
	 	if (query.length() > 2) {
	 		out.append(query.substring(0, query.length() - 2));
	 		query = out.toString();
	 	} else {
	 		query = "";
	 	}
		return query;
 	}
 	
 	protected String buildConditions(String conditions) {
 		String lang = getLocale();
 		// An all-digit condition is read as an id, e.g. "12" becomes "`id` = 12".
 		if (conditions != null && conditions.matches("^[0-9]+$")) {  // If passing an INT as the condition, assume id
 			conditions = "`id` = " + conditions;
 		}
 		// With an is_translated column for the locale, only translated rows match, e.g.
 		// "`is_translated__fr` = 1 AND (`id` = 12)".
 		if (lang != null && hasColumn("is_translated__" + lang)) {
 			String langSpecific = "`is_translated__" + lang + "` = 1";
 			if (conditions != null) {
 				conditions = langSpecific + " AND (" + conditions + ")";
 			} else {
 				conditions = langSpecific;
 			}
 		}
 		if (conditions != null && !conditions.equals("")) {
 			conditions = " WHERE " + conditions;
 		} else {
 			conditions = "";
 		}
 		return conditions;
 	}
 	
 	protected String buildOrderBy(String order) {
 		String out = "";
 		
 		// A null order falls back to the table's default order.
 		if (order == null) {
 			order = this.mTable.getOrder();
 		}
 		
 		if (order != null && order != "") {
 			out += " ORDER BY " + order;
 		}
 		return out;
 	}
 	
 	/**
 	 * Uses SQLite's "LIMIT offset,count" form, e.g. limit 10 with offset 20 gives " LIMIT 20,10";
 	 * an offset without a limit is ignored.
 	 */
 	protected String buildLimit(Integer limit, Integer offset) {
 		String limitstr = "";
 		if (limit != null) {
 			String offsetstr = (offset != null ? offset + "," : "");
 			limitstr = " LIMIT " + offsetstr + limit;
 		}
 		return limitstr;
 	}
 	
 	protected String buildLimit(Integer limit) {
 		return buildLimit(limit, null);
 	}
	
    
}
