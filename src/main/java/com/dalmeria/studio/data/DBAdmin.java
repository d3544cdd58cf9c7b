/*
 * Browses and edits an SQLite database through an AppModel with three screens built in code: a
 * list of tables with row counts, a grid of one table's rows with a delete button per row, and an
 * editor for a single cell. Screens switch by passing an action name ("Show", "FieldDetails") and
 * records to triggerAction; these names match the __Show and __FieldDetails methods here. Each
 * screen method first puts a fresh model into mModel. mTableRecord keeps the edited table's name
 * so BACK and the back key can reopen its grid. The options menu adds a text search that
 * highlights matching TextViews, and a command that empties the listed tables.
 */
package com.dalmeria.studio.data;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeria.ekapija.bih.AppModel;
import com.dalmeria.studio.DalmeriaActivity;

import java.util.ArrayList;

@SuppressLint("Registered")
public class DBAdmin extends DalmeriaActivity {
	
	/**
	 * Maximum number of characters of a cell shown in the grid. A 25-character value shows its
	 * first 19 characters followed by "... ".
	 */
	private static final int TRIM = 19;

	private static final int DEFAULT_THEME_COLOR = Color.WHITE;

	/**
	 * Used by every query. The helpers getCount, getTables and getTableColumn read it, so a screen
	 * method must have set it through getModel() first.
	 */
	private SQLModel mModel;
	
	/**
	 * Holds only the edited table's name under "name", in the same shape as a sqlite_master row,
	 * so it can be handed straight to "Show".
	 */
	private Record mTableRecord = new Record();
	
	/**
	 * Lists the tables, each as "name (rows)". Tapping one passes its sqlite_master record to
	 * "Show".
	 */
	public void __DBAdmin() {

		mModel = getModel();
		
		ScrollView scroll = new ScrollView(this);
		scroll.setBackgroundColor( DEFAULT_THEME_COLOR );
		scroll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		LinearLayout main = new LinearLayout(this);
		main.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		main.setOrientation(LinearLayout.VERTICAL);
		main.setGravity(Gravity.CENTER);
		
		TextView title = new TextView(this);
		title.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		title.setTextColor(Color.MAGENTA);
		title.setGravity(Gravity.CENTER);
		title.setText("TABLES");
		title.setTextSize(20);
		main.addView(title);
		
		RecordSet tables = getTables();
		
		for (final Record record : tables) {
			TextView field = new TextView(this);
			field.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			field.setGravity(Gravity.CENTER);
			// Runs a separate COUNT(id) query for each table, so the count relies on each table
			// having an id column.
			field.setText(record.get("name") + " (" + getCount( record.get("name") ) + ")");
			field.setTextColor(Color.GRAY);
			field.setTextSize(24);
			field.setPadding(2, 2, 2, 2);
			// Only the pressed state has a drawable, so the entry flashes cyan while it is touched
			// and has no background otherwise.
			StateListDrawable sld = new StateListDrawable();
			sld.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.CYAN));
			field.setBackgroundDrawable(sld);
			
			field.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					triggerAction(DBAdmin.class, "Show", record);
				}
			});
			
			main.addView(field);
		}
			
		scroll.addView(main);
		setContentView(scroll);
	}

	private SQLModel getModel() {
		// setTable returns null, so this model is tied to no table and is used only for the raw
		// SQL passed to query().
		return new AppModel(this) {
			private static final long serialVersionUID = 1L;

			protected Table setTable() {
				return null;
			}
		};
	}
	
	private String getCount( String table_name ) {
		// Returns the "count" column of the first result row as a string.
		return mModel.query( "SELECT COUNT(id) AS count FROM " + table_name ).get( 0 ).get( "count" );
	}
	
	private RecordSet getTables() {

		RecordSet results = mModel.query( "SELECT name FROM sqlite_master WHERE type='table'" );
		
		// the first table in sqlite_master is skipped
		RecordSet finalresult = new RecordSet();
		// The loop starts at index 1, so with zero or one rows in sqlite_master the result is
		// empty.
		for( int i=1; i < results.size(); i++ ) {
			finalresult.add( results.get( i ) );
		}
		return finalresult;
	}
	
	/**
	 * Shows every row of the table named by table's "name". The horizontal scroll sits inside the
	 * vertical one so a wide table scrolls both ways.
	 */
	public void __Show( final Record table  ) {
		mModel = getModel();
		ScrollView scroll = new ScrollView(this);
		scroll.setBackgroundColor( DEFAULT_THEME_COLOR );
		scroll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		HorizontalScrollView horizontalScroll = new HorizontalScrollView(this);
		horizontalScroll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		LinearLayout main = new LinearLayout(this);
		main.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		RecordSet values = mModel.query("SELECT * FROM " + table.get( "name" ));
		if(!values.equals("")) { 
			createTable(getTableColumn( table.get( "name" ) ), main, values, table.get( "name" ) );
		}
		
		horizontalScroll.addView(main);
		scroll.addView(horizontalScroll);
		setContentView(scroll);
	}

	/**
	 * Builds a header row of "del" plus the column names, then one row per record. Cells follow
	 * tableColumn's order, so they line up with the headers.
	 */
	private void createTable(ArrayList<String> tableColumn, LinearLayout main, RecordSet values, final String table_name) {
		
		TableLayout table = new TableLayout(this);
		TableRow row = new TableRow(this);
		
		TextView empty = new TextView(this);
		empty.setGravity(Gravity.CENTER);
		empty.setTextColor(Color.BLACK);
		empty.setTextSize(9);
		empty.setTypeface(null, Typeface.BOLD);
		empty.setText( "del" );
		row.addView(empty);
		
		for( int i=0; i < tableColumn.size(); i++ ) {
			TextView text = new TextView(this);
			text.setTextSize(9);
			text.setTextColor(Color.BLACK);
			text.setTypeface(null, Typeface.BOLD);
			text.setText( tableColumn.get( i ) + "    ");
			row.addView(text);
		}
		
		TableLayout.LayoutParams tl = new TableLayout.LayoutParams();
		
		table.addView(row, tl);

		for (final Record record : values) {
			TextView delete_btn = new TextView(this);
			delete_btn.setId(55);
			delete_btn.setText(" X ");
			delete_btn.setTextColor(Color.RED);
			delete_btn.setPadding(5, 5, 5, 5);
			delete_btn.setTextSize(25);
			delete_btn.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletes by the row's id, then calls refresh() and shows a toast.
					mModel.query( "DELETE FROM `" + table_name + "` WHERE `id` = " + record.get("id") );
					refresh();
					Toast.makeText(DBAdmin.this, "Successuful deleted!", Toast.LENGTH_LONG).show();
				}
			});
			
			TableRow newRow = new TableRow(this);
			newRow.addView( delete_btn );
			
			for( final String key : tableColumn ) {
				String entry = record.get( key );
				TextView text = new TextView(this);
				StateListDrawable sld = new StateListDrawable();
				sld.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.CYAN));
				text.setBackgroundDrawable(sld);
				text.setTextSize(15);
				text.setPadding(2, 4, 2, 4);
				text.setTextColor(Color.BLACK);
				text.setTypeface(null, Typeface.BOLD);
				// A null value skips trimming, and string concatenation then shows it as "null".
				if( entry != null && entry.length() > TRIM ) {
					entry = entry.substring(0, TRIM);
					entry += "... ";
				}
				text.setText( entry + "        " );
				text.setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The table name travels inside the record under "table_name" because
						// __FieldDetails reads it from there. finish() closes this grid.
						record.put("table_name", table_name);
						triggerAction(DBAdmin.class, "FieldDetails", record, key);
						finish();
					}
					
				});

				newRow.addView(text);
			}
			table.addView( newRow, new TableLayout.LayoutParams() );
			
		}
		
		main.addView(table);
		
	}
	
	@SuppressWarnings("unchecked")
	public void __FieldDetails(final Record record, final String key){
		mModel = getModel();
		// Drops every other field of the record, keeping only the table name needed to reopen its
		// grid.
		mTableRecord = new Record("name", record.get( "table_name" ));
		
		final LinearLayout main = new LinearLayout(this);
		main.setBackgroundColor(Color.WHITE);
		main.setOrientation(LinearLayout.VERTICAL);
		main.setGravity(Gravity.CENTER_HORIZONTAL);
		main.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		TextView text_value = new TextView(this);
		text_value.setText(key);
		text_value.setTextColor( Color.BLACK );
		text_value.setGravity(Gravity.CENTER);
		
		final EditText edit = new EditText(this);
		edit.setText( record.get( key ) );
		edit.setLayoutParams(lp);
		edit.setGravity(Gravity.CENTER);
		
		LinearLayout button_container = new LinearLayout(this);
		button_container.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams lpbc = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lpbc.setMargins(0, 15, 0, 0);
		button_container.setLayoutParams(lpbc);
		
		Button save = new Button(this);
		save.setId(100);
		save.setHint("SAVE");
		save.setLayoutParams(lp);
		save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Child index 1 is the EditText, because main gets text_value, edit and
				// button_container in that order. Changing that order breaks SAVE and CLEAR.
				EditText editText = (EditText) main.getChildAt( 1 );
				String text = editText.getText().toString().trim();
				// escape single quotes so the value stays inside the SQL literal
				String update = "UPDATE "  + mTableRecord.get( "name" )+  " SET '" + key + "'='" + text.replace( "'", "''" ) + "' WHERE id=" + record.get( "id" );
				mModel.query( update );
			}
		});
		
		Button delete = new Button(this);
		delete.setId(101);
		delete.setLayoutParams(lp);
		delete.setHint("CLEAR");
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText editText = (EditText) main.getChildAt( 1 );
				editText.setText( "");
			}
		});
		
		Button back = new Button(this);
		back.setId(102);
		back.setLayoutParams(lp);
		back.setHint("BACK");
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reopens the grid of the table this cell came from and closes the editor.
				triggerAction(DBAdmin.class, "Show", mTableRecord);
				finish();
			}
		});
		
		main.addView(text_value);
		main.addView(edit);
		button_container.addView(save);
		button_container.addView(delete);
		button_container.addView(back);
		main.addView(button_container);
		
		setContentView(main);
		
	}
	
	public  ArrayList<String> getTableColumn( String table ){
		ArrayList<String> fields = new ArrayList<String>();
		
		RecordSet results = mModel.query( "PRAGMA table_info(" + table + ")" );
		
		for( int i=0; i < results.size(); i++ ){
			String field = results.get( i ).get( "name" );
			fields.add( field );
		}
		return fields;
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// The items are matched by their title text in onOptionsItemSelected, so a renamed title
		// must be changed in both places.
		menu.addSubMenu( "Find" );
		menu.addSubMenu( "New" );
		menu.addSubMenu( "Clear all tables" );
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if( item.getTitle().equals( "Find" ) ) {


			// Opens a small dialog with a text field and a FIND button. Pressing the button runs
			// the search and closes the dialog.
			final Dialog dialog = new Dialog( this );
			LinearLayout findLayout = new LinearLayout(this);
			findLayout.setOrientation(LinearLayout.VERTICAL);
			findLayout.setGravity(Gravity.CENTER);
			findLayout.setLayoutParams( new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) );
			findLayout.setPadding(20, 0, 20, 20);
			final EditText edit = new EditText(this);
			edit.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			edit.setMinWidth(100);
			findLayout.addView(edit);
			Button findButton = new Button(this);
			findButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			findButton.setText( "FIND" );
			findButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty term still matches, because contains("") is true for any text, so
					// every TextView gets highlighted.
					findAndSelect( edit.getText().toString().trim() );
					dialog.dismiss();
				}
			});

			findLayout.addView(findButton);
			dialog.setContentView(findLayout);
			dialog.show();
		}
		else if( item.getTitle().equals( "New" ) ) {
			// no action for "New"
		}
		else if( item.getTitle().equals( "Clear all tables" )) {
			// Uses getTables, so the first sqlite_master entry it skips is not emptied. Rows are
			// deleted but the tables remain, then the activity closes.
			RecordSet tables = getTables();
			for (Record table : tables) {
				mModel.query( "DELETE FROM '" + table.get( "name" ) + "'");
			}
			finish();
			return true;
		}
		return true;
	}
	
	@SuppressLint("InlinedApi")
	protected void findAndSelect(String term) {
	    // Starts the search at the decor view's first child, which holds the current screen's
	    // content.
	    ViewGroup view = (ViewGroup)((ViewGroup) getWindow().getDecorView()).getChildAt(0);  
	    highlightMatches(view, term);
	}


	private void highlightMatches(ViewGroup viewGroup, String term) {
		 // Recurses into nested groups. Buttons and EditTexts are TextViews too, so their text can
		 // match as well.
		 for (int i = 0; i < viewGroup.getChildCount(); ++i) {
		        if (viewGroup.getChildAt(i) instanceof ViewGroup) {

		    		highlightMatches((ViewGroup) viewGroup.getChildAt(i), term);
		        }
		        else if( viewGroup.getChildAt(i) instanceof TextView ) {
		        	TextView text = (TextView) viewGroup.getChildAt(i);
		        	if( text.getText().toString().contains( term ) ) {
		        		// Replaces any pressed-state drawable on the matched view with a solid
		        		// colour until the screen is rebuilt.
		        		text.setBackgroundColor(Color.parseColor("#FFB280"));
		        	}
		        }
		    }
	}
	
	/**
	 * Empty hooks required by DalmeriaActivity. This screen needs no extra work around actions.
	 */
	@Override
	protected String[] triggerOnResume() {
		return null;
	}

	@Override
	protected void beforeAction() {}

	@Override
	protected void afterAction() {}

	@Override
	protected void onAlways() {}

	@Override
	protected void startApplication() {}
	
	/**
	 * On the cell editor, back reopens the table grid instead of the default behaviour. Either way
	 * this activity then finishes.
	 */
	@Override
	public void onBackPressed() {
		if( mAction.equals( "FieldDetails" ) && mTableRecord != null ) {
			triggerAction(DBAdmin.class, "Show", mTableRecord);
		}
		else {
			super.onBackPressed();
		}
		finish();
	}

}
