/*
 * Shows one company's details. onFirstResume loads the company by id in the background, and show
 * fills the layout, drops the news or finances panel when that data is missing, builds the info
 * list and finance charts, and sets up tab navigation. With news, reaching the last panel loads
 * the company's related articles once into a ListPanel. A failed company load offers a retry that
 * repeats the request.
 */
package com.dalmeria.ekapija.bih.companies;

import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.ekapija.bih.AppFragment;
import com.dalmeria.ekapija.bih.ListPanel;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.StandardTabNavigator;
import com.dalmeria.ekapija.bih.TryAgainListener;
import com.dalmeria.ekapija.bih.articles.Article;
import com.dalmeria.ekapija.bih.articles.ArticlesActivity;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.view.LockingHorizontalScrollView;

import java.nio.channels.NoConnectionPendingException;

@SuppressLint("SetJavaScriptEnabled")
public class CompaniesDetailsFragment extends AppFragment {
	/**
	 * Company id; 0 means none was given, and nothing is loaded.
	 */
	private int mId;
	/**
	 * Set on the first showArticles call so that later swipes to the last panel do not rebuild the
	 * list.
	 */
	private boolean relatedArticlesLoaded = false;
	
	/**
	 * Stores the id that onFirstResume later loads.
	 */
	public void getData(Integer data) {
		mId = data;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.companies__details_frag,
				null
				);
	}
	
	@Override
	public void onFirstResume() {
		super.onResume();
		if (mId != 0) {
			showOnline(mId);
		}
	}
	
	/**
	 * To be called after company has been clicked
	 * and company id has been acquired
	 */
	public void showOnline(final int id) {
		new AsyncTask<Object, Integer, Record>() {
			// Starts as a plain Exception, so clearPreloader gets a non-null error even when
			// onlineItem returns null without throwing.
			Exception mException = new Exception();
			
			@Override
			protected Record doInBackground(Object...objects ) {
				Record product = null;
				
				try {
					product = new Company(mContext).onlineItem(id);
				} catch (Exception exception) {
					exception.printStackTrace();
					mException = exception;
				}
				
				return product;
			}
			
			@Override
			protected void onPostExecute(final Record company) {
				// A null company shows the error state with a retry that runs showOnline again for
				// the same id.
				if (company != null) {
					show(company);
				} else {
					mContext.clearPreloader(
							mException,
							null,
							new TryAgainListener() {
								
								@Override
								public void tryAgain() {
									showOnline(id);
								}
							});
				}
			}
		}.execute();
	}
	
	/**
	 * Called from onPostExecute on the UI thread; it prepares the record, clears the postloader
	 * and applies the record to the whole view before the tab-specific steps.
	 */
	public void show(Record company) {
		// Prepare
		new Company(mContext).prepare(company, true);
		
		// Clear loaders
		mContext.clearPreloader(R.id.postloader, getView());
		
		// Populate info
		mContext.applyRecordOnLayout(company, getView());
		
		// Without news, the panel at index 3 is removed and no page listener is installed, so
		// related articles are never loaded.
		final boolean news = company.getBool("news");
		
		if (!news) {
			mContext.removePanel(3);
		}
		
		populateFinancesTab(company);
		populateInfoTab(company);
		
		// Prepare trigger on swipe for articles tab
		StandardTabNavigator tabNavigator = new StandardTabNavigator(
				mContext,
				getView(),
				R.id.panelsController,
				R.id.tabs
				);
		
		if (news) {
			/* News */
			
			// Pager
			tabNavigator.setOTabChangeListener(
					new LockingHorizontalScrollView.OnChangeListener() {
	
						@Override
						public void onChange(
								LockingHorizontalScrollView wrapper,
								Integer page,
								Integer move
								) {
							
							// The last page index is the panel count minus one: with four panels,
							// page 3 triggers the articles load.
							int pagerLastId = 
									((ViewGroup)wrapper.getChildAt(0)).getChildCount() - 1;
							if (page == pagerLastId) {
								// Show articles if the last panel is picked
								showArticles(company.getInt("id"));
							}			
						}
					}
					);
		}
	}
	
	private void populateInfoTab(Record company) {
		if (getView() != null) {
			ViewGroup vgHolder = (ViewGroup) getView().findViewById(R.id.info_list);
			
			mContext.appendInfoItem(
					vgHolder,
					R.string.belex,
					company.get("belex"),
					true);
			mContext.appendInfoItem(
					vgHolder,
					R.string.address,
					company.get("address"),
					true);
			mContext.appendInfoItem(vgHolder,
					R.string.location,
					company.get("post") + " " + company.get("city"),
					true);
			mContext.appendInfoItem(vgHolder,
					R.string.website,
					company.get("website"),
					true);
			mContext.appendInfoItem(vgHolder,
					R.string.responsible_person,
					company.parseHTML("person").toString(),
					true);
			mContext.appendInfoItem(vgHolder,
					R.string.phone,
					company.parseHTML("phone").toString(),
					true);
			mContext.appendInfoItem(vgHolder,
					R.string.fax,
					company.get("fax"),
					true);
			mContext.appendInfoItem(vgHolder,
					R.string.email,
					company.get("email"),
					true);
			mContext.appendInfoItem(vgHolder,
					R.string.mb,
					company.get("mb"),
					true);
			mContext.appendInfoItem(vgHolder,
					R.string.pib,
					company.get("pib"),
					true);
			mContext.appendInfoItem(vgHolder,
					R.string.main_activity,
					company.get("main_activity"),
					true);
			
			// Credit rating
			try {
				// A credit_rating that is not an integer throws here and is logged as a warning;
				// an icon of 0 also leaves the rating hidden.
				int icon = Company.getCreditRatingIcon(
						Integer.parseInt(company.get("credit_rating")));
				
				TextView vToDrawOn = (TextView) getView().findViewById(R.id.txt_rating);
				
				if (icon != 0) {
					getView().findViewById(R.id.rating_wrapper).setVisibility(View.VISIBLE);
					vToDrawOn.setCompoundDrawablesWithIntrinsicBounds(
							0,
							0,
							icon,
							0);
					vToDrawOn.setVisibility(View.VISIBLE);
				}
			} catch(Exception exception) {
				// If icon id cant be found, icon will not be shown
				mContext.debug("Credit rating cound not have been casted: '"
						+ company.get("credit_rating") + "'", Global.WARNING);
			}
			
			// Show credit rating reference
			if (!company.isEmpty("credit_source")) {
				// The source line is shown only when credit_source is non-empty.
				TextView textView = (TextView) getView().findViewById(R.id.txt_rating_info);
				textView.setVisibility(View.VISIBLE);
				textView.setText(
						getAppActivity().getString(R.string.credit_rating_taken_from_)
						+ " " + company.get("credit_source"));
			}
			
			// Show description tab if company has description
			if (!company.isEmpty("description")) {
				getView().findViewById(R.id.description_wrapper).setVisibility(View.VISIBLE);
			} else {
				mContext.v("Company does not have description");
			}
			
			// Show finance charts if company has financial data
			if (!company.get("finances").equals("")) {
				mContext.showView(R.id.web_financeCharts);
			}
		}
	}
	
	/**
	 * With no finances, the panel at index 2 is removed; otherwise the chart page is loaded and,
	 * once it finishes, the finances script runs in it.
	 */
	private void populateFinancesTab(Record company) {
		if (getView() != null) {
			// If company does not have financial data
			if (company.isEmpty("finances")) {
				mContext.removePanel(2);		
			} else {
				// Hide PIB if it is unknow
				if (company.isEmpty("pib")) {
					findViewById(R.id.pib).setVisibility(View.GONE);
				}
				
				// Show agregated financial data in chart form
				
				// Finance charts
					// JavaScript
					String javascript = company.get("finances");
					
					// Populate WebView
					WebView webview = (WebView) getView().findViewById(R.id.web_financeCharts);
					webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

					// JavaScript is required for the injected script; file access is turned off,
					// which on Android still permits the android_asset page.
					webview.getSettings().setJavaScriptEnabled(true);
					webview.getSettings().setAllowFileAccess(false);
					
					webview.getSettings().setSupportZoom(false);
					
					webview.loadUrl("file:///android_asset/finance_charts.html");
					
					// Chart size in dp is taken from the screen width minus 40 px: a 1080 px
					// screen at density 3 gives (1080 - 40) / 3 = 346 wide and round(346 * 1.1) =
					// 381 high.
					final int width = (int) ((mContext.getWindowManager().getDefaultDisplay().getWidth() - 40) / mContext.getResources().getDisplayMetrics().density);	// In dp
					final int height = Math.round(width * 1.1f);
					
					webview.setWebChromeClient(new WebChromeClient() {
						
						@Override
						public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
							String tDebugMessage = consoleMessage.messageLevel().name() + "\t"
									+ consoleMessage.message() + "\t"
									+ consoleMessage.sourceId() + " ("
									+ consoleMessage.lineNumber() + ")\n";
							
							// Page console output goes to the app log, with ERROR logged as error
							// and every other level as info; returning true marks the message
							// handled.
							if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
								Global.debug(tDebugMessage, Global.ERROR);
							} else {
								Global.debug(tDebugMessage, Global.INFO);
							}
							
							return true;
						}
					});
					
					webview.setWebViewClient(new WebViewClient() {
						
						@Override
						public void onPageFinished(WebView webview, String url) {
							
							// Width and height are set as globals before the finances script so
							// the script can read them; each semicolon gets a newline before the
							// text is run as a javascript: URL.
							webview.loadUrl("javascript: chartWidth = " + width);
							
							webview.loadUrl("javascript: chartHeight = " + height);
							
							webview.loadUrl("javascript: " + javascript.replaceAll(";", ";\n"));
						}
						
					});
			}
		}
	}
	
	/**
	 * Populate tab with articles that are listed for certain company
	 * @param companyId
	 */
	public void showArticles(int companyId) {
		// Loads once per fragment instance: the flag is set before loading starts, so a failed
		// load is not retried by swiping again.
		if (!relatedArticlesLoaded) {
			relatedArticlesLoaded = true;
			Record searchParams = new Record("id", companyId);
			
			ListPanel listPanel = (ListPanel) getView().findViewById(R.id.list_articles);
			
			listPanel.setResources(mContext,
					R.layout.z_inc_list,
					R.layout.articles__index_list_item,
					R.layout.z_inc_preloader,
					R.layout.z_inc_list_footer
					);
			
			listPanel.setListPanelAdapter(new ListPanel.ListPanelAdapter() {

				@Override
				public RecordSet getData(Record searchParams, int offset)
						throws NoConnectionPendingException,
						NetworkErrorException {
					Article articleModel = new Article(mContext);
					// The offset goes to companyArticles unchanged, and the rows are shown as
					// prepared, with no feature header.
					return articleModel.prepare(
							articleModel.companyArticles(searchParams, offset));
				}

				@Override
				public RecordSet prepare(RecordSet articles,
						ListView listView) {
					return articles;
				}

				@Override
				public void onClick(Record record, Integer position, View item, View loader) {
					// Related articles always open Details with the flag false and an empty line
					// value.
					mContext.triggerAction(
							ArticlesActivity.class,
							"Details",
							record.getInt("id"),
							false,
							""
							);
				}

				@Override
				public View each(Record record, Integer position, View item, View loader) {
					mContext.setLineColor(item.findViewById(R.id.image));
					return item;
				}
				
			});
			
			// Empty results show the no related documents text.
			listPanel.setEmptyView(
					getActivity().getString(R.string.companies_no_related_documents),
					null,
					false);
			
			// Load related articles
			listPanel.loadList(searchParams);
		}
	}
}
