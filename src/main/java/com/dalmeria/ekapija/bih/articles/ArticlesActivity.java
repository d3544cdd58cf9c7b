/*
 * Switches the shown fragment through its __ methods. The news and other lists first set the
 * article group, and details hands the id, eKapija+ flag and comment line to a new details
 * fragment.
 */
package com.dalmeria.ekapija.bih.articles;

import android.widget.ImageView;

import com.dalmeria.ekapija.bih.AppActivity;
import com.dalmeria.ekapija.bih.R;

public class ArticlesActivity extends AppActivity {
	
	public void __News(){
		mArticleGroup = Article.GROUP_NEWS;
		useFragment(new ArticlesNewsFragment());
		
		if(requestExitConfirmation(R.string.touch_again_to_exit))
			((ImageView) findViewById(R.id.logo)).setImageResource(R.drawable.logo_none);
	}
	
	public void __Other(){
		mArticleGroup = Article.GROUP_OTHER;
		useFragment(new ArticlesOtherFragment());
	}
	
	public void __Details(Integer id, Boolean ekapijaPlus, String line){
		useFragment(new ArticlesDetailsFragment().setData(id, ekapijaPlus, line));
	}
	
}
