/*
 * Lists the saved favourites from the Favor table ten titles per page, with next and previous
 * buttons and a toggle that switches taps between opening an article and deleting it. Init loads
 * every ContentID and title into the parallel arrays ids and list, works out the page count, and
 * calls ShowPage, which turns the current page's slice of list into the ListView rows. The item
 * listener maps a tapped row back through page and position to ids, so ids, list, page, pageCount
 * and recordCount must stay in step with what ShowPage last drew.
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

public class ShowFavor extends Activity {
	TextView lblPager= null;
	TextView lblDelete = null;
	int page = 1;
	int recordCount = 0;
	ListView lv = null;
	/**
	 * When true, the next row tap deletes that favourite instead of opening it; a single delete
	 * turns it back off.
	 */
	boolean isDelete = false;
	int pageCount =1;
	/**
	 * Holds the ContentID at each index, parallel to the titles in list.
	 */
	int[] ids = null;
	String[] list= null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showfavor);
        
        LinearLayout btnHome = (LinearLayout)findViewById(R.id.btnHome);
        btnHome.setOnClickListener(new LinearLayout.OnClickListener(){

			public void onClick(View v) {
		    	finish();
			}
        	
        });
        
        lblPager = (TextView)findViewById(R.id.lblPager);
        lblDelete = (TextView)findViewById(R.id.lblDelete);
        lv = (ListView)findViewById(R.id.lvList);
  		lv.setOnItemClickListener(new ItemClickListener());  
  		
  		// Runs before the paging buttons are wired, so pageCount and the first page are set before
  		// any click can read them.
  		Init();
  		
  		GHView ghView_1 = (GHView)findViewById(R.id.mGHView_1);  ghView_1.setAdUnitId(DBHelper.FirstPageAD); ghView_1.startLoadAd();
        
        LinearLayout btnNext = (LinearLayout)findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new LinearLayout.OnClickListener(){

			public void onClick(View v) {
				// Equality is enough because page is only ever moved one step at a time and is
				// clamped to pageCount in Init.
				if(page==pageCount){
					Toast.makeText(ShowFavor.this, "已是最后一页！", Toast.LENGTH_SHORT).show();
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
					Toast.makeText(ShowFavor.this, "已是第一页！", Toast.LENGTH_SHORT).show();
				}else{
					page --;
					ShowPage();
				}
			}
        	
        });
        
        LinearLayout btnDelete = (LinearLayout)findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new LinearLayout.OnClickListener(){

			public void onClick(View v) {				
				// The mode is read back from the label text, so the texts set below and after a
				// delete must match this string exactly.
				if(lblDelete.getText().toString().equals("删除收藏")){
					isDelete = true;
					Toast.makeText(ShowFavor.this, "请点击您要删除的文章\n每次只会删除一篇文章", Toast.LENGTH_SHORT).show();
					lblDelete.setText("结束删除");
				}
				else{
					isDelete = false;
					Toast.makeText(ShowFavor.this, "已结束删除", Toast.LENGTH_SHORT).show();
					lblDelete.setText("删除收藏");
				}
			}
        	
        });
    }
    
    
    private void Init(){
        recordCount = DBHelper.helper.getCountFavor();
        // Rounds up to whole pages, e.g. 23 favourites give 2+1 = 3 pages and 20 give exactly 2.
        pageCount = recordCount%10==0?recordCount/10:recordCount/10+1;
        
        // Keeps the page in range after a delete shrinks the list, e.g. from page 3 of 21 records
        // to page 2 of 20; with no records page becomes 0, but ShowPage is then skipped.
        if(pageCount<=page) page=pageCount; 

        SQLiteDatabase db = DBHelper.helper.getReadableDatabase();
    	
    	String sql = "select ContentID,Title from Favor";
    	
		Cursor result = db.rawQuery(sql, null);
		
		// From here on the row count of this query, not the helper's count, sets the array sizes
		// and the paging limit in ShowPage.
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
			
			ShowPage();
		}
		else{
			result.close();
			db.close();
			// Clears the rows left from before the last favourite was deleted.
			lv.setAdapter(null);
			lblPager.setText("");
			Toast.makeText(this, "尚无数据", Toast.LENGTH_SHORT).show();
		}
    }
    
    private void ShowPage(){
    	// For page 3 of 23 records: start 20, end 30, and length 23 - 20 = 3, since only the last
    	// page can be short.
    	int start = (page-1)*10;
    	int end = page*10;
    	int length = 10; 
    	if (page==pageCount) length = recordCount - start;
    	String[ ] temp= new String[length];
    	// The bound check keeps the short last page from reading past list; rows are numbered
    	// across pages, so page 3 shows 21, 22, 23.
    	for (int i = start,k=0; i < end; i++,k++){
    		if(i<=recordCount-1) 
    		temp[k] = ((page-1)*10+k+1) + ". "+list[i];
    	}
       
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(ShowFavor.this, R.layout.listview_item, temp);
        lv.setAdapter(adapter);
        
        // Shows the page, the page count and the total count.
        lblPager.setText(page+"/"+pageCount+"|"+recordCount);
    }
    
    public class ItemClickListener implements AdapterView.OnItemClickListener   
    {  
    	  
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)   
        {           	
        	// Converts the row back to an overall index, e.g. row 3 on page 2 is entry 13 of ids.
        	int index =(page-1)*10 + position;
        	
        	int ContentID = ids[index];
        	
        	if(!isDelete){
        		// The article to open is handed over through a static field, so it must be set
        		// before startActivity.
        		ShowContent.ContentID =ContentID;
            	Intent intent = new Intent();  
            	intent.setClass(ShowFavor.this, ShowContent.class);  
            	startActivity(intent);
        	}
        	else{
        		SQLiteDatabase db = DBHelper.helper.getWritableDatabase();
        		
    			// The ContentID is joined straight into the SQL text as a number.
    			String sql = "delete from Favor where ContentID="+ContentID;
    			
    			db.execSQL(sql);
    			
    			isDelete = false;
    			
    			Toast.makeText(ShowFavor.this, "删除成功", Toast.LENGTH_SHORT).show();
    			
    			// Restores the text the delete button compares against, so its next click starts
    			// delete mode again.
    			lblDelete.setText("删除收藏");
    			
    			// Reloads the arrays and counts from the table so the removed row disappears and
    			// the page is reclamped.
    			Init();
        	}
        } 
    } 
}
