/*
 * Gives the app a prebuilt SQLite database, copied from the assets, that holds three lists of
 * saved media: radios, top songs and on-demand tracks. prepareDatabase must run first so the file
 * exists. openDatabase must run before any get or exists query, since those read through the
 * read-only connection it stores in the database field. Deletes write through this helper, inserts
 * through the helper in NavigationDrawer.database, and each closes its connection when done.
 */
package it.welrodex.hiwifi.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import it.welrodex.hiwifi.activities.NavigationDrawer;
import it.welrodex.hiwifi.browse.MediaEntry;
import it.welrodex.hiwifi.fragments.TrackItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper{
	/**
	 * Static, so each construction overwrites it for every instance; it ends with a slash so the
	 * file name can be appended directly.
	 */
	private static String databasePath = null;
	private static String databaseName = "Hi-Wi-Fi.db";
	private SQLiteDatabase database; 
	private final Context context; 
	private static int refCount = 0;

	
	public DatabaseHelper(Context context) {
		// Version 1 with empty onCreate and onUpgrade: the tables come from the copied asset, not
		// from code here.
		super(context, databaseName, null, 1); // 1 is the database version
		// From API 17 the data directory comes from ApplicationInfo; older builds build the
		// conventional /data/data/<package> path by hand.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
			databasePath = context.getApplicationInfo().dataDir + "/databases/"; 
	     } else {
	    	 databasePath = "/data/data/" + context.getPackageName() + "/databases/"; 
	     }
		this.context = context;
	}
		
	
	@Override
	public void onCreate(SQLiteDatabase db) { }
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	
	private boolean databaseExists() {
	    // Checks only that the file is present, not that it holds the expected tables.
	    File dbFile = new File(databasePath + databaseName);
	    return dbFile.exists();
	}
	
	/**
	 * Copies the asset byte for byte into databasePath + databaseName, replacing any file already
	 * there. Both streams are closed, and a failed copy leaves no file behind.
	 */
	private void copyDatabaseFromAssets() throws IOException {
		String outFileName = databasePath + databaseName;
		try (InputStream input = context.getAssets().open(databaseName);
				OutputStream output = new FileOutputStream(outFileName)) {
		byte[] buffer = new byte[1024];
		int length;
		while ((length = input.read(buffer))>0){
			output.write(buffer, 0, length);
		}
		
		output.flush();
		} catch (IOException e) {
			new File(outFileName).delete();
			throw e;
		}
	}
	
	public void prepareDatabase() throws IOException {
		boolean dbExist = databaseExists();
	    if (!dbExist) {
	    // Opening and closing through the helper makes SQLite create its databases directory and
	    // an empty file, so the copy has a directory to write into; the copy then overwrites that
	    // empty file.
	    this.getReadableDatabase();
	    this.close();
	    try {
	    copyDatabaseFromAssets();
	    } catch (IOException e) {
	    // A failed copy surfaces as an unchecked Error, so the IOException in this method's
	    // signature is not thrown from here.
	    throw new Error("Errore durante la copia del database.");
	    }
	    }
	}
	
	public void deleteRadio(String nome){  
	    SQLiteDatabase db = this.getWritableDatabase();  
	    try {
	        // Removes every row with that exact name, so duplicates go together and an unknown
	        // name deletes nothing; errors are printed and swallowed, and the connection is closed
	        // either way.
	        db.delete("RADIO", "name_radio = ?", new String[] {nome});  
	    } catch(Exception ex) {  
	        ex.printStackTrace();  
	    } finally {  
	        db.close();  
	    }  
	} 

	public void insertRadio(String nome, String url, String cover){  
	    // Writes through the helper held in NavigationDrawer.database rather than this instance,
	    // and closes that connection afterwards.
	    SQLiteDatabase db = NavigationDrawer.database.getWritableDatabase();
	    try { 
	    	// a null url or cover is stored as the text "null"
	    	db.execSQL("INSERT INTO RADIO (name_radio, url_radio, cover_radio) VALUES(?, ?, ?)",
					new Object[] {nome, String.valueOf(url), String.valueOf(cover)});
	    } catch(Exception ex) {  
	        Log.d("DATABASE", ex.toString());  
	    } finally {  
	        db.close(); 
	    }  
	} 
	
	public void openDatabase() {
		// Read-only connection used by all get and exists queries; calling this again replaces the
		// field without closing the earlier connection.
		database = SQLiteDatabase.openDatabase(databasePath + databaseName, null, 
				SQLiteDatabase.OPEN_READONLY |
				SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}
	
	public void deleteTopSong(String nome){  
	    SQLiteDatabase db = this.getWritableDatabase();  
	    try {
	        db.delete("TOPASCOLTI", "name_top = ?", new String[] {nome});  
	    } catch(Exception ex) {  
	        ex.printStackTrace();  
	    } finally {  
	        db.close();  
	    }  
	} 

	public void insertTopSong(String nome, String id, String cover){  
	    SQLiteDatabase db = NavigationDrawer.database.getWritableDatabase();  
	    try {
	        // a null id or cover is stored as the text "null"
	        db.execSQL("INSERT INTO TOPASCOLTI (name_top, id_top, cover_top) VALUES(?, ?, ?)",
				new Object[] {nome, String.valueOf(id), String.valueOf(cover)});
	    } catch(Exception ex) {  
	        Log.d("DATABASE", ex.toString());  
	    } finally {  
	        db.close(); 
	    }
	} 

	public ArrayList getRadios() {
		String nome, url, cover;
		URI c;
		ArrayList results = new ArrayList();
		
		
		// Each row becomes a MediaEntry of name, url and cover URI; a row whose cover text fails
		// URI parsing is printed and skipped, while the stored text "null" parses as a relative
		// URI and is kept.
		Cursor cursor = database.rawQuery("SELECT * FROM RADIO",null);
		while (cursor.moveToNext()) 
		{
			nome = cursor.getString(cursor.getColumnIndex("name_radio"));
			url = cursor.getString(cursor.getColumnIndex("url_radio"));
			cover = cursor.getString(cursor.getColumnIndex("cover_radio"));
			try {
				c = new URI(cover);
				results.add(new MediaEntry(nome, url, c));

			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		} 
		cursor.close();
		return results;
	}       

	public void deleteOnDemand(String nome){  
	    SQLiteDatabase db = this.getWritableDatabase();  
	    try {
	        db.delete("ONDEMAND", "name_demand = ?", new String[] {nome});  
	    } catch(Exception ex) {  
	        ex.printStackTrace();  
	    } finally {  
	        db.close();  
	    }  
	} 

	public void insertOnDemand(String nome, String id, String cover) {
		SQLiteDatabase db = NavigationDrawer.database.getWritableDatabase();
		
		try {
	        // a null id or cover is stored as the text "null"
	        db.execSQL("INSERT INTO ONDEMAND (name_demand, id_demand, cover_demand) VALUES(?, ?, ?)",
				new Object[] {nome, String.valueOf(id), String.valueOf(cover)});
	    } catch(Exception ex) {  
	        Log.d("DATABASE", ex.toString());  
	    } finally {  
	        db.close(); 
	    }  
	}

	@Override
	public synchronized void close() {
		// The read-only field is null if openDatabase was never called; super.close then releases
		// the helper's own connection.
		if (database != null) {
			database.close();
		}
		super.close();
	}
	
	public ArrayList getTopSongs(){
		String nome, id, cover;
		URI c;
		
		ArrayList results = new ArrayList();
		
		
		// Same walk as getRadios, with id_top in the url slot of MediaEntry.
		Cursor cursor = database.rawQuery("SELECT * FROM TOPASCOLTI",null);
		while (cursor.moveToNext()) 
		{
			nome = cursor.getString(cursor.getColumnIndex("name_top")); 
			id = cursor.getString(cursor.getColumnIndex("id_top"));
			cover = cursor.getString(cursor.getColumnIndex("cover_top"));
			try {
				c = new URI(cover);
				results.add(new MediaEntry(nome, id, c));

			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			
		}
		cursor.close();
		return results;
	}
	
	public boolean radioExists(String nome){
		boolean ret = false;
		String query = "Select * from RADIO where name_radio = ?";
		// String.valueOf turns a null name into the text "null", which matches rows inserted with
		// that text; any count above zero gives true.
		Cursor cursor = database.rawQuery(query, new String[] {String.valueOf(nome)}); 
	    if(cursor.getCount() <= 0){  
	    	ret = false;
	    	cursor.close();  
	    }else{
	    	ret = true;
	    	cursor.close();
	    }
	    return ret;
		
	}
	
	public ArrayList getOnDemand() {
		String id, nome, cover;
		URI c;
		
		ArrayList results = new ArrayList();
		
		
		Cursor cursor = database.rawQuery("SELECT * FROM ONDEMAND",null);
		while (cursor.moveToNext()) 
		{
			nome = cursor.getString(cursor.getColumnIndex("name_demand")); 
			id = cursor.getString(cursor.getColumnIndex("id_demand"));
			cover = cursor.getString(cursor.getColumnIndex("cover_demand"));
			try {
				c = new URI(cover);
				// Builds TrackItem rather than MediaEntry, so this list holds a different element
				// type than the other two.
				results.add(new TrackItem(nome, id, c));

			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

		}
		cursor.close();
		return results;
	}
	
	public boolean topSongExists(String id){
		boolean ret = false;
		// Matches on id, not name, unlike radioExists.
		String query = "Select * from TOPASCOLTI where id_top = ?";
		Cursor cursor = database.rawQuery(query, new String[] {String.valueOf(id)}); 
	    if(cursor.getCount() <= 0){  
	    	ret = false;
	    	cursor.close();  
	    }else{
	    	ret = true;
	    	cursor.close();
	    }
	    return ret;
		
	}
	
	public boolean onDemandExists(String id){
		boolean ret = false;
		String query = "Select * from ONDEMAND where id_demand = ?";
		// Keyed on id_demand, as topSongExists is on id_top.
		Cursor cursor = database.rawQuery(query, new String[] {String.valueOf(id)}); 
	    if(cursor.getCount() <= 0){  
	    	ret = false;
	    	cursor.close();  
	    }else{
	    	ret = true;
	    	cursor.close();
	    }
	    return ret;
		
	}
}
