/*
 * Sets the activity's article group to news and displays the news categories on first resume.
 */
package com.dalmeria.ekapija.bih.articles;

public class ArticlesNewsFragment extends ArticlesListFragment {	
	
	@Override
	public void onFirstResume() {
		// Init
		mContext.mArticleGroup = Article.GROUP_NEWS;
		display(Article.getCategories(mContext));
	}
}
