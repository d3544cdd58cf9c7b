/*
 * Sets the activity's article group to other and displays the spectypes as categories on first
 * resume.
 */
package com.dalmeria.ekapija.bih.articles;

public class ArticlesOtherFragment extends ArticlesListFragment {
	
	@Override
	public void onFirstResume() {
		// Init
		mContext.mArticleGroup = Article.GROUP_OTHER;
		display(Article.getSpectypes(mContext));
	}
}
