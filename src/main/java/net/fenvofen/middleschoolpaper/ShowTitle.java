/*
 * Shows the titles of one subject, chosen through the static DBHelper.SubjectID, ten per page with
 * the newest ContentID first. onCreate loads every ContentID and title into the parallel arrays
 * ids and list, then reopens the page stored for that subject in the choiceIndex table. Each
 * ShowPage call draws the current slice and writes the page number back to choiceIndex, so the
 * reader returns to the same page next time. Tapping a row opens ShowContent through its static
 * ContentID field.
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
import android.widget.TextView;
import android.widget.Toast;

import com.guohead.sdk.GHView;

public class ShowTitle extends Activity {
	
	TextView lblPager= null;
	TextView lblTitle = null;
	int page = 1;
	int recordCount = 0;
	ListView lv = null;
	
	int pageCount =1;
	int[] ids = null;
	String[] list= null;
	 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.showtitle);
        
        lblPager = (TextView)findViewById(R.id.lblPager);
        lblTitle = (TextView)findViewById(R.id.lblTitle);
        lv = (ListView)findViewById(R.id.lvList);
  		lv.setOnItemClickListener(new ItemClickListener());  
  		
        recordCount = DBHelper.helper.getCountSubject(DBHelper.SubjectID);
        // Rounds up to whole pages, e.g. 35 titles give 3+1 = 4 pages.
        pageCount = recordCount%10==0?recordCount/10:recordCount/10+1;
        
        SQLiteDatabase db = DBHelper.helper.getReadableDatabase();
    	
    	String sql = "select ContentID,Title from Content where SubjectID="+DBHelper.SubjectID +" order by ContentID desc";
    	
		Cursor result = db.rawQuery(sql, null);
		
		// From here on the row count of this query sets the array sizes and the paging limit in
		// ShowPage.
		recordCount = result.getCount();
		
		if(recordCount>0){
			list = new String[recordCount];
			ids = new int[recordCount];
			for (int i = 0; i < recordCount; i++){
				result.moveToNext();
				ids[i]=result.getInt(0);
				list[i]=result.getString(1);
			}
			
			result.close();
			db.close();
			//显示上一次的浏览位置
			SQLiteDatabase db1 = DBHelper.helper.getWritableDatabase();
	    	
	    	String sql1 = "select qid from choiceIndex where SubjectID="+DBHelper.SubjectID;
	    	
			Cursor result1 = db1.rawQuery(sql1, null);

			// Reads the first row's qid, the page last shown for this subject, and uses it only
			// when above 0.
			result1.moveToFirst();
			int qid = result1.getInt(0);		
			
			result1.close();
			db1.close();
			if(qid>0)page = qid;

			lblTitle.setText(DBHelper.helper.getSubjectName(DBHelper.SubjectID));
			
			ShowPage();
			
			GHView ghView_1 = (GHView)findViewById(R.id.mGHView_1);  ghView_1.setAdUnitId(DBHelper.FirstPageAD); ghView_1.startLoadAd();
			
			// The paging buttons and the ad are only set up when there are titles to show.
			LinearLayout btnNext = (LinearLayout)findViewById(R.id.btnNext);
	        btnNext.setOnClickListener(new LinearLayout.OnClickListener(){
	
				public void onClick(View v) {
					if(page==pageCount){
						Toast.makeText(ShowTitle.this, "已是最后一页！", Toast.LENGTH_SHORT).show();
					}else{
						page++;
						ShowPage();
					}
				}
	        	
	        });
	        
	        LinearLayout btnPrevious = (LinearLayout)findViewById(R.id.btnPrevious);
	        btnPrevious.setOnClickListener(new LinearLayout.OnClickListener(){
	
				public void onClick(View v) {				
					if(page<=1){
						Toast.makeText(ShowTitle.this, "已是第一页！", Toast.LENGTH_SHORT).show();
					}else{
						page --;
						ShowPage();
					}
				}
	        	
	        });
		}
		else{
			result.close();
			db.close();
			Toast.makeText(this, "尚无数据", Toast.LENGTH_SHORT).show();
		}
	}
    
    private void ShowPage(){
    	int start = (page-1)*10;
    	int end = page*10;
    	int length = 10; 
    	// Only the last page can be short, e.g. page 4 of 35 titles has 35 - 30 = 5 rows.
    	if (page==pageCount) length = recordCount - start;
    	String[ ] temp= new String[length];
    	// The bound check stops the short last page from reading past list; numbering runs on
    	// across pages.
    	for (int i = start,k=0; i < end; i++,k++){
    		if(i<=recordCount-1) 
    		temp[k] = ((page-1)*10+k+1) + ". "+list[i];
    	}
       
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(ShowTitle.this, R.layout.listview_item, temp);
        lv.setAdapter(adapter);
        
        lblPager.setText("第"+page+"/"+pageCount+"页\n共 "+recordCount+" 条");
        
        SQLiteDatabase db = DBHelper.helper.getWritableDatabase();
        // Saves the page on every redraw, including the first one in onCreate, so leaving the
        // screen keeps the position.
        db.execSQL("update choiceIndex set qid="+page+" where SubjectID="+DBHelper.SubjectID);
    }
    
    public class ItemClickListener implements AdapterView.OnItemClickListener   
    {  
    	  
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)   
        {           	
        	// Maps the row back to its overall index, e.g. row 0 on page 3 is entry 20 of ids.
        	int index =(page-1)*10 + position;
        	
        	int ContentID = ids[index];
        	
        	ShowContent.ContentID =ContentID;
        	Intent intent = new Intent();  
        	intent.setClass(ShowTitle.this, ShowContent.class);  
        	startActivity(intent);
        } 
    } 
}
