package com.dalmeria.studio.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CalendarDialog extends Dialog {
	private final Context context;
	/**
	 * Indexed by month - 1, so month must stay within 1-12 or the header lookups throw.
	 */
	private final String[] months = new String[]{ "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };
	private final SimpleDateFormat outputFormat;
	private final String cellBorderColor 	= "#BBBBBB";
	private final String backgroundColor 	= "#FFFFFF";
	private final String foregroundColor 	= "#111111";
	private final String headerBackground 	= "#B83D38";
	private final String headerTextColor 	= "#FFFFFF";
	private final GridView grid;
	private int year, month;
	private final RadioGroup.LayoutParams layoutParams;
	private ImageView icLeft, icRight;
	private Calendar selected; //is the selected calendar instance
	private TextView txtMonth, txtYear;
	private final LinearLayout layout;
	
	
	
	
	/** Creates and shows a Studio Calendar Dialog.
	 * @param context the activity into which the calendar will be added to.
	 * @param format the output format for calendar selections
	 * @param month the month (1-12) that the calendar will headline first, or 0 for the current month
	 * @param year the year the calendar will headline first, or 0 for the current year */
	public CalendarDialog( Context context, String format, int year, int month ){
		super( context ); requestWindowFeature( Window.FEATURE_NO_TITLE );
		this.context = context;
		// Locale.US fixes the digits and month names in the formatted output no matter what locale
		// the device uses.
		this.outputFormat = new SimpleDateFormat( format, Locale.US );
		grid = new GridView( context );
		grid.setSelector( new ColorDrawable( Color.TRANSPARENT ) );
		
		//set default year and month values as the current date values
		if( year == 0 ) year = new GregorianCalendar().get( Calendar.YEAR );
		// Calendar.MONTH is 0-based, hence the +1 to match this class's 1-12 convention.
		if( month == 0 ) month = new GregorianCalendar().get( Calendar.MONTH ) + 1;
		
		this.year = year; this.month = month; //assign changeable and reusable values
		
		//create the Android layout parameter instance
		layoutParams = new RadioGroup.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,
										    		LinearLayout.LayoutParams.WRAP_CONTENT );
		
		//construct the container layout
		layout = new LinearLayout( context );
		layout.setOrientation( LinearLayout.VERTICAL );
		layout.setLayoutParams( new RadioGroup.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,
														     LinearLayout.LayoutParams.WRAP_CONTENT ) );
		layout.setBackgroundColor( Color.parseColor( backgroundColor ) );
		
		//add the calendar header and configure its main grid
		layout.addView( getHeader() );
		
		grid.setLayoutParams( layoutParams );
		grid.setBackgroundColor( Color.parseColor( cellBorderColor ) );
		grid.setNumColumns( 7 );
		grid.setVerticalSpacing( 1 ); grid.setHorizontalSpacing( 1 );
		grid.setPadding( 1, 1, 1, 1 );
		layout.addView( grid );
		
		//inherit its views from the layout, and add the touch listener to grid
		setContentView( layout );
		// Both swipes and taps are read on the grid; a day cell only records its date on
		// ACTION_DOWN and returns false, so the grid still receives the gesture.
		grid.setOnTouchListener( new CalendarGestureDetector() );
		update(); show();
	}
	public CalendarDialog( Context context ){ this( context, "dd.MM.yyyy.", 0, 0 ); }
	
	
	
	
	/** Callback method invoked when a date becomes selected.<br>
	 * <br>
	 * If this method returns true, the dialog is dismissed.
	 * @param selected the Java calendar instance that has been selected.
	 * @return true if the calendar dialog has been mandated to close, otherwise false*/
	public boolean onDateSelected( Calendar selected ){
		Toast.makeText( context, this.outputFormat.format( selected.getTime() ), Toast.LENGTH_SHORT ).show();
		return true;
	}
	
	
	private void update(){
		// Clearing the selection stops a date recorded in the previous month from firing after a
		// page change.
		this.selected = null;
		txtYear.setText( Integer.toString( year ) );
		txtMonth.setText( months[ month - 1 ] );
		grid.setAdapter( new DaysAdapter( context, year, month ) );
	}
	private LinearLayout getHeader(){
		LinearLayout layout = new LinearLayout( context ); layout.setLayoutParams( new RadioGroup.LayoutParams( RadioGroup.LayoutParams.FILL_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT ) );
		layout.setBackgroundColor( Color.parseColor( headerBackground ) );
		layout.setPadding( 5, 5, 5, 5 );
		
		RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams( RadioGroup.LayoutParams.WRAP_CONTENT,
																   			RadioGroup.LayoutParams.WRAP_CONTENT );
		layoutParams.gravity = Gravity.CENTER_VERTICAL; layoutParams.weight = 1;
		
		icLeft = new ImageView( context ); icLeft.setImageResource( android.R.drawable.ic_media_previous );
		
		txtMonth = new TextView( context ); txtMonth.setTextSize( 19 ); txtMonth.setTypeface( null, Typeface.BOLD );
		txtMonth.setText( months[ month - 1 ] ); txtMonth.setGravity( Gravity.CENTER_HORIZONTAL );
		txtMonth.setLayoutParams( layoutParams ); txtMonth.setTextColor( Color.parseColor( headerTextColor ) );
		
		txtYear = new TextView( context ); txtYear.setTextSize( 19 );
		txtYear.setText( Integer.toString( year ) ); txtYear.setGravity( Gravity.CENTER_HORIZONTAL );
		txtYear.setLayoutParams( layoutParams ); txtYear.setTextColor( Color.parseColor( headerTextColor ) );
		
		icRight = new ImageView( context ); icRight.setImageResource( android.R.drawable.ic_media_next );
		
		//add the menu handler for the pop-up menu items for month selection
		txtMonth.setOnClickListener( new View.OnClickListener() {
			private final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( context );
			private Dialog dialog;
			@Override
			public void onClick( View v ){
				ScrollView scrollMonths = new ScrollView( context );
				scrollMonths.setLayoutParams( new RadioGroup.LayoutParams( RadioGroup.LayoutParams.FILL_PARENT, RadioGroup.LayoutParams.FILL_PARENT ) );
				
				LinearLayout layout = new LinearLayout( context );
				layout.setOrientation( LinearLayout.VERTICAL );
				layout.setLayoutParams( new RadioGroup.LayoutParams( RadioGroup.LayoutParams.FILL_PARENT, RadioGroup.LayoutParams.FILL_PARENT ) );
				layout.setBackgroundColor( Color.parseColor( backgroundColor ) );
				layout.setDrawingCacheBackgroundColor( Color.TRANSPARENT );
				
				for( int i = 0; i < months.length; i++ ){
					final int monthId = i;
					TextView item = new TextView( context );
					item.setTextSize( 17 );
					item.setPadding( 10, 10, 10, 10 );
					item.setText( months[i] );
					
					//the options listener
					item.setOnClickListener( new View.OnClickListener() {
						@Override public void onClick( View v ){
							month = monthId + 1; update();
							dialog.dismiss();
						}
					});
					
					//add child to parent category
					layout.addView( item );
				}
				
				scrollMonths.addView( layout );
				dialogBuilder.setView( scrollMonths );
				dialog = dialogBuilder.create();
				dialog.show();
			}
		});
		
		//add the menu handler for the pop-up menu items for year selection
		txtYear.setOnClickListener( new View.OnClickListener() {
			private final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( context );
			private Dialog dialog;
			@Override
			public void onClick( View v ) {
				ScrollView scroll = new ScrollView( context );
				scroll.setLayoutParams( new RadioGroup.LayoutParams( RadioGroup.LayoutParams.FILL_PARENT, RadioGroup.LayoutParams.FILL_PARENT ) );
				
				LinearLayout layout = new LinearLayout( context );
				layout.setLayoutParams( new RadioGroup.LayoutParams( RadioGroup.LayoutParams.FILL_PARENT, RadioGroup.LayoutParams.FILL_PARENT ) );
				layout.setBackgroundColor( Color.parseColor( backgroundColor ) );
				layout.setDrawingCacheBackgroundColor( Color.TRANSPARENT );
				layout.setOrientation( LinearLayout.VERTICAL );
				// Offers 20 years, from ten before to nine after the shown year; for 2020 that is
				// 2010 through 2029.
				for( int i = year - 10; i < year + 10; i++ ){
					final int yearId = i; TextView item = new TextView( context );
					item.setText( Integer.toString( i ) );
					item.setPadding( 10, 10, 10, 10 );
					item.setTextSize( 17 );
					item.setOnClickListener( new View.OnClickListener() {
						@Override
						public void onClick( View v ) {
							year = yearId;
							update(); dialog.dismiss();
						}
					});
					layout.addView( item );
				}
				
				scroll.addView( layout );
				dialogBuilder.setView( scroll );
				dialog = dialogBuilder.create();
				dialog.show();
			}
		});
		
		icRight.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v ){
				goNext(); update();
			}
		});
		icLeft.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				goPrev(); update();
			}
		});
		
		layout.addView( icLeft );
		layout.addView( txtMonth );
		layout.addView( txtYear );
		layout.addView( icRight );
		
		return layout;
	}
	
	
	
	
	private void goPrev(){
		// Wraps January back to December of the year before; goNext does the reverse.
		if( --month < 1 ){ month = 12; year--; }
	}
	private void goNext(){
		if( ++month > 12 ){ month = 1; year++; }
	}
	
	
	
	
	public class CalendarGestureDetector implements View.OnTouchListener {
		final int MIN_DISTANCE = 100; float down, up;
		@Override
		public boolean onTouch( View v, MotionEvent event ){
		    switch( event.getAction() ){
		    case MotionEvent.ACTION_DOWN:
		        down = event.getX();
		        return true;
		    case MotionEvent.ACTION_UP:
		        up = event.getX();
		        
		        //handle the gesture whether left to right or right to left
		        float deltaX = down - up;
		        // Moving the finger left by more than 100 pixels (down greater than up) goes to
		        // the next month; moving it right goes to the previous month.
		        if( deltaX > MIN_DISTANCE ){
		        	goNext(); update();
		        } else if( -deltaX > MIN_DISTANCE ){
		        	goPrev(); update();
		        } else {
		        	//no swipe: treat it as a tap on the touched day
		        	if( selected != null && onDateSelected( selected ) ) dismiss();
		        	return false;
		        } return true;
		    }
		    return false;
		}
	}
	
	public class DaysAdapter extends BaseAdapter {
		
		private final Calendar today = new GregorianCalendar();
		private final int year,month,start,total,count;
		
		
		
		
		public DaysAdapter( Context context, int year, int month ){
			this.year=year; this.month=month;
			
			Calendar cal = new GregorianCalendar();
	        cal.set( year, month-1, 1 );
	        // DAY_OF_WEEK is 1 for Sunday, so the offset puts Monday in the first column; for a
	        // month starting on Monday, start is 0 and position 0 shows day 1, a Sunday start gives 6.
	        start = ( cal.get( Calendar.DAY_OF_WEEK ) + 5 ) % 7; //offset for this month boundary
	        total = cal.getActualMaximum( Calendar.DATE );
	        // whole Monday-first weeks covering the offset and every day
	        count = ( start + total + 6 ) / 7 * 7;
		}
		@Override public int getCount(){ return count; }
		@Override public Object getItem( int position ){ return null; }
		@Override public long getItemId( int position ){ return position; }
		@Override
		public View getView( int position, View convertView, ViewGroup parent ){
			
			//the day of the cell
			int days = position - start + 1;
			
			// create a TextView for a specific day as in the calendar
			TextView tv = new TextView( context );
			tv.setText( (days>0 && days<=total)? Integer.toString( days ):"" );
			tv.setGravity( Gravity.CENTER );
			tv.setPadding( 0, 10, 0, 10 );
			tv.setTextColor( Color.parseColor( foregroundColor ) );

			tv.setBackgroundColor( Color.parseColor( backgroundColor ) );
			tv.setOnTouchListener( new View.OnTouchListener() {
				@Override public boolean onTouch( View v, MotionEvent event ) {
					if( event.getAction() == MotionEvent.ACTION_DOWN ) try{
						// Blank cells hold "", so parseInt throws and the catch clears the selection.
						selected = new GregorianCalendar( year, (month - 1), Integer.parseInt( ((TextView)v).getText().toString() ) );
					} catch( Exception e ){ selected = null; /* empty cells hold no day number */ }
					return false;
				}
			});
			
			//if it is this day
			if( year == today.get( Calendar.YEAR ) && month == ( today.get( Calendar.MONTH ) + 1 ) && days == today.get( Calendar.DAY_OF_MONTH ) ){
				tv.setBackgroundColor( Color.parseColor( headerBackground ) );
				tv.setTextColor( Color.WHITE );
			} return tv;
		}
	}
}
