package com.dalmeria.ekapija.bih.articles;

public class ArticlesOtherFragment extends ArticlesListFragment {
	
	@Override
	public void onFirstResume() {
		// Init
		mContext.mArticleGroup = 2;
		display(Article.getSpectypes(mContext));
	}
}
