/*
 * Starts the app and must run before any other screen, since it creates the shared DBHelper that
 * the rest of the app reads through a static field. It reads the subjects in SubjectID order into
 * two parallel arrays, names for the list and ids for lookups. A tapped row stores its id in
 * DBHelper.SubjectID before ShowTitle starts. The favourites button opens ShowFavor.
 */
package net.fenvofen.middleschoolpaper;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * The start: opens the database, lists the subjects and opens their titles or the favourites.
 */
public class FirstPage extends Activity {
	/**
	 * Subject ids by list position, so the same index as the displayed name.
	 */
	int[] ids = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the static helper each time this activity is created; ShowTitle, ShowFavor and
		// ShowContent rely on it being set.
		DBHelper.helper = new DBHelper(this);
		setContentView(R.layout.firstpage);

		SQLiteDatabase db = DBHelper.helper.getReadableDatabase();
		Cursor result = db.rawQuery("select SubjectID,SubjectName from Subject order by SubjectID", null);
		// getCount sizes both arrays; moveToNext then steps from before the first row through each
		// row, so position 2 holds SubjectID 3 when the seeded ids run 1 to 9.
		ids = new int[result.getCount()];
		String[] list = new String[result.getCount()];
		for (int i = 0; i < ids.length; i++) {
			result.moveToNext();
			ids[i] = result.getInt(0);
			list[i] = result.getString(1);
		}
		result.close();

		ListView lv = (ListView) findViewById(R.id.lvList);
		lv.setAdapter(new ArrayAdapter<String>(this, R.layout.listview_item, list));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The next activity reads this static, so it has to be set before startActivity.
				DBHelper.SubjectID = ids[position];
				startActivity(new Intent(FirstPage.this, ShowTitle.class));
			}
		});

		LinearLayout btnFavor = (LinearLayout) findViewById(R.id.btnFavor);
		btnFavor.setOnClickListener(new LinearLayout.OnClickListener() {

			public void onClick(View v) {
				startActivity(new Intent(FirstPage.this, ShowFavor.class));
			}
		});
	}
}
