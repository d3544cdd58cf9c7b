package com.dalmeria.ekapija.bih.articles;

public class ArticlesNewsFragment extends ArticlesListFragment {	
	
	@Override
	public void onFirstResume() {
		// Init
		mContext.mArticleGroup = 1;
		display(Article.getCategories(mContext));
	}
}
