package net.fenvofen.middleschoolpaper;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: papers in Content, favourites in Favor, the last page shown per subject in
 * choiceIndex, the subjects' names in Subject and the font size in Setting.
 */
public class DBHelper extends SQLiteOpenHelper {
	/** The one helper every activity uses, created by FirstPage. */
	public static DBHelper helper = null;
	/** The subject whose titles ShowTitle lists. */
	public static int SubjectID = 0;
	/** Ad unit id the pages hand to GHView (a placeholder). */
	public static String FirstPageAD = "FirstPageAD";

	/**
	 * A subject's ID is its index here plus one, so 英语 at index 2 is subject 3; reordering this
	 * array renumbers subjects on new installs.
	 */
	static final String[] SUBJECTS = { "语文", "数学", "英语", "物理", "化学", "政治", "历史", "地理", "生物" };

	public DBHelper(Context context) {
		// onCreate runs only when the database file does not exist yet, and onUpgrade is empty, so
		// changes to the tables below reach new installs only.
		super(context, "middleschoolpaper.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table Content (ContentID integer primary key, SubjectID integer, Title text, Remark text)");
		db.execSQL("create table Favor (ContentID integer, Title text)");
		db.execSQL("create table choiceIndex (SubjectID integer, qid integer)");
		db.execSQL("create table Subject (SubjectID integer primary key, SubjectName text)");
		db.execSQL("create table Setting (FontSize integer)");
		// Setting holds exactly one row: getFontSize reads it and setFontSize updates every row,
		// so a second row would make the two disagree.
		db.execSQL("insert into Setting (FontSize) values (16)");
		for (int i = 0; i < SUBJECTS.length; i++) {
			db.execSQL("insert into Subject (SubjectID,SubjectName) values (?,?)", new Object[] { i + 1, SUBJECTS[i] });
			// Each subject gets one choiceIndex row, starting at 0.
			db.execSQL("insert into choiceIndex (SubjectID,qid) values (?,0)", new Object[] { i + 1 });
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private int getInt(String sql, String... args) {
		// longForQuery reads the first column of the first row and throws SQLiteDoneException when
		// there is no row; the cast drops the high bits of a long.
		return (int) DatabaseUtils.longForQuery(getReadableDatabase(), sql, args);
	}

	public int getFontSize() {
		return getInt("select FontSize from Setting");
	}

	public void setFontSize(int fontSize) {
		getWritableDatabase().execSQL("update Setting set FontSize=?", new Object[] { fontSize });
	}

	public int getCountFavor() {
		return getInt("select count(*) from Favor");
	}

	public int getCountSubject(int subjectID) {
		return getInt("select count(*) from Content where SubjectID=?", String.valueOf(subjectID));
	}

	public String getSubjectName(int subjectID) {
		Cursor result = getReadableDatabase().rawQuery("select SubjectName from Subject where SubjectID=?",
				new String[] { String.valueOf(subjectID) });
		// An unknown subject ID gives "" instead of null.
		String name = result.moveToFirst() ? result.getString(0) : "";
		result.close();
		return name;
	}
}
