package com.dalmeria.studio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DalmeriaFragment;

/** A container layout that instantiates the fragment class named by its tag<br>
 * and inflates that fragment into itself.
 * @see DalmeriaFragment */
public class FragmentLayout extends FrameLayout {
	DalmeriaFragment< ? > mAttachedFragment; Object[] mData = null;
	
	
	public FragmentLayout( Context context ){ super( context ); }
	public FragmentLayout( Context context, AttributeSet attrs ){ super( context, attrs ); }
	public FragmentLayout( Context context, AttributeSet attrs, int defStyle ){ super( context, attrs, defStyle ); }
	
	
	
	
	@Override
	protected void onFinishInflate(){
		// The parent's onFinishInflate must run first; the context cast below throws
		// ClassCastException if this layout is inflated outside an DalmeriaActivity.
		super.onFinishInflate();
		
		//register this layout with the activity
		((DalmeriaActivity)getContext()).addFragmentLayout( this );
	}
	
	
	
	
	/** Callback method that instantiates the fragment named by this layout's tag, if none is attached yet,
	 * and inflates it into this layout.
	 * @param context the ready DalmeriaActivity instance. */
	@SuppressWarnings( "unchecked" )
	public void onReady( DalmeriaActivity context ){
		
		//detect if any fragment has been attached yet
		if( mAttachedFragment == null ){
			
			//the tag holds the fragment classname
			try{
				// The view tag must hold a fully qualified class name that has a public
				// no-argument constructor; a missing tag throws, and the exception is only
				// printed.
				Class< DalmeriaFragment< ? > > theClass = (Class< DalmeriaFragment< ? > >) Class.forName( getTag().toString() );
				mAttachedFragment = theClass.newInstance(); //instance the attached fragment
				
				//send data to the fragment
				if( mData != null ) mAttachedFragment.setData( mData );
				
				//inflate the objects of the fragment into this container
				((DalmeriaActivity)getContext()).inflateFragment( mAttachedFragment, this.getId() );
			} catch( Exception e ){ e.printStackTrace(); }
		}
	}
	public DalmeriaFragment< ? > getFragment(){ return mAttachedFragment; }
	public void setData( Object... data ){ mData = data; }
}
