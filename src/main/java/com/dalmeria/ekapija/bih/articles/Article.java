package com.dalmeria.ekapija.bih.articles;

import android.accounts.NetworkErrorException;
import android.content.Context;

import com.dalmeria.ekapija.bih.AppActivity;
import com.dalmeria.ekapija.bih.AppModel;
import com.dalmeria.ekapija.bih.Category;
import com.dalmeria.ekapija.bih.FeedReader;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.SharedStorage;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.SQLModel;

import java.io.NotActiveException;
import java.nio.channels.NoConnectionPendingException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Article model backed by the local articles table, with online list and detail loading that falls
 * back to stored rows.
 */
public class Article extends AppModel{

	public static final int GROUP_NEWS = 1;
	public static final int GROUP_OTHER = 2;
    
    /**
     * Shared static lists; any change is seen by every user of the class.
     */
    public static final ArrayList<Category> mSpectypesList = new ArrayList<Category>();
    /**
     * An empty spectype marks a plain news article.
     */
    public static final String SPECTYPE_NEWS = "";
   	public static final String SPECTYPE_INTW = "INTW";
   	public static final String SPECTYPE_KJK1 = "KJK1";
   	public static final String SPECTYPE_KJK2 = "KJK2";
   	public static final String SPECTYPE_PPOS = "PPOS";
   	public static final String SPECTYPE_IFCS = "IFCS";
   	public static final String SPECTYPE_PSFN = "PSFN";
    
    public static final ArrayList<Category> mCategoriesList = new ArrayList<Category>();
	
    private static final long serialVersionUID = 1L;
    
	public Article(Context context) {
		super(context);
	}

	@Override
	protected SQLModel.Table setTable() {
		String[] columns = {
			"id INT(11)", "sgid_is INT(11)", "spectype_s VARCHAR(8)", "title VARCHAR(300)", "line TINYINT(80)",
			"published DATETIME", "source VARCHAR(80)", "image VARCHAR(80)", "image_author VARCHAR(80)",
			"image_quality CHAR", "text TEXT"
		};
		// Local rows are returned newest first by published date.
		return new SQLModel.Table("articles", columns, "published DESC");
	}

	/**
	 * Get articles of related company.
	 * @param params
	 * @param offset
	 * @return RecordSet
	 * @throws NoConnectionPendingException 
	 * @throws NetworkErrorException 
	 */
	public RecordSet companyArticles(Record params, int offset) throws NoConnectionPendingException, NetworkErrorException{
		// Mutates the caller's params with the paging offset.
		params.put("offset", offset);

		Record data = new Record(FeedReader.readJSON("singleCompanyRelatedDocuments.php", params));
		RecordSet result = data.getRecordSet("documents");
		
		return result;
	}
	
	/**
	 * List data from the WEB server.
	 * @param params
	 * @param offset
	 * @return RecordSet
	 * @throws NoConnectionPendingException 
	 * @throws NetworkErrorException 
	 */
	public RecordSet onlineList(Record params, int offset) throws NoConnectionPendingException, NetworkErrorException{
		RecordSet result;
		
		// With a connection, a failed request falls back to stored rows for the same params at any
		// offset.
		if(Global.hasNetworkConnection()){
			params.put("offset", offset);
			try {
				Record data = new Record(FeedReader.readJSON("documentList.php", params));
				result = data.getRecordSet("documents");
				// Adverts from the response are mixed into the document list.
				insertAdverts(result, data.getRecordSet("adverts"));
			} catch (NetworkErrorException e) {
				result = getOffLineList(params);
			}
		} else {
			// offline
			if(offset == 0){
				result = getOffLineList(params);
				
				// eKapija+ list needs its own sorting
				if(params.get("spectype_s").equals("*"))
					result = sortEkapijaPlus(result);
				
			} else {
				result = new RecordSet();
			}
		}
		
		return result;
	}

	/**
	 * Do the eKapija+ sorting in the separate blocks.<br>
	 * Number of the blocks and sorting order is given by the definition below.<br>
	 * 
	 * @param articles long list of articles
	 * @return RecordSet sorted list of articles
	 */
	private RecordSet sortEkapijaPlus(RecordSet articles) {
		// for each category add the number of articles we need to get
		Record definition = new Record(
				SPECTYPE_PPOS, new ArticleCategory(SPECTYPE_PPOS, 2, 5),
				SPECTYPE_IFCS, new ArticleCategory(SPECTYPE_IFCS, 1, 3),
				SPECTYPE_INTW, new ArticleCategory(SPECTYPE_INTW, 1, 3),
				SPECTYPE_KJK1, new ArticleCategory(SPECTYPE_KJK1, 1, 3),
				SPECTYPE_KJK2, new ArticleCategory(SPECTYPE_KJK2, 1, 3),
				SPECTYPE_PSFN, new ArticleCategory(SPECTYPE_PSFN, 1, 3)
		);
		
		// define blocks wit number of each row type inside 
		Record order = new Record();
		// One empty group per defined category, in the definition's iteration order, which sets
		// the block order of the result.
		for (Map.Entry<String, Object> entry : definition.entrySet()){
			order.put(entry.getKey(), new RecordSet());
		}
		
		// sort 
		for (Record article : articles){
			String spectype = article.get("spectype_s");
			ArticleCategory articleDefinition = (ArticleCategory) definition.getObject(spectype);
			
			// Articles of other spectypes are dropped.
			if(articleDefinition != null){
				// remove image from articles that exceed the "with image limit"
				int itemCount = order.getRecordSet(spectype).size();
				// Keeps at most getTotalItems articles per category; only the first getWithImage
				// keep their image. For PPOS (2, 5) the first two keep images, the next three lose
				// them, the rest are dropped.
				if(itemCount < articleDefinition.getTotalItems()){
					if(itemCount >= articleDefinition.getWithImage()){
						article.put("image", null);
					}
					// add record to the group
					order.getRecordSet(article.get("spectype_s")).add(article);
				}
			}
		}
		
		// result
		RecordSet orderedArticles = new RecordSet();
		// Groups are joined one after another, so each category forms one block.
		for (Map.Entry<String, Object> set : order.entrySet()){
			orderedArticles.merge((RecordSet) set.getValue());
		}
		
		return orderedArticles;
	}


	/**
	 * Item details from the WEB server.
	 * @param id
	 * @return Record
	 * @throws NoConnectionPendingException 
	 * @throws NotOwnerException 
	 * @throws NetworkErrorException 
	 * @throws NotActiveException 
	 * @throws IllegalArgumentException 
	 */
	public Record onlineItem(int id) throws NoConnectionPendingException, NotOwnerException, NetworkErrorException, IllegalArgumentException, NotActiveException{
		Record result;
		
		if(Global.hasNetworkConnection()){
			Record data = new Record(FeedReader.readJSON("singleDocument.php", new Record("id", id)));
			
			// A non-empty meta error aborts the load: "404" gives NotActiveException, "401"
			// NotOwnerException, anything else NetworkErrorException.
			String metaError = data.getRecord("meta").get("error");
			if(!metaError.equals("")){
				if(metaError.equals("404"))
					throw new NotActiveException();
				else if(metaError.equals("401"))
					throw new NotOwnerException();
				else 
					throw new NetworkErrorException();
			}
			result = set(data.getRecord("document"));
		} else
			result = getOffLineItem(id);
		
		return result;
	}

	/**
	 * Prepare one row for the view.
	 * Call to prepare(RecordSet articles) for the whole <b>RecordSet</b>.
	 * @param article to be processed, beware of the reference
	 * @param details if true it will suit for details - no image resize and scaling, ...
	 * @return Record
	 */
	public Record prepare(Record article, boolean details){
		// The context must be an AppActivity or the cast fails.
		final AppActivity activity = (AppActivity) getContext();
		// Advert rows are returned unchanged.
		if(article.getObject("advert") == null){
			article.formatDate("published", "dd. MM. yyyy. | HH:mm");
			
			// image preparation 
			if(!details){
				if(!article.isEmpty("image")){
					// List thumbnails are 90 by 65 and reuse the image key, so the string URL is
					// replaced by an ImageRecord.
					ImageRecord image = new ImageRecord(activity, article.get("image"), AppActivity.LIST_ITEM_WIDTH, AppActivity.LIST_ITEM_HEIGHT, true, "match");
					image.setAnimation(R.anim.image_list_from_right);
					article.put("image", image);
				}
				// eKapija+ comment
				if(!article.isEmpty("line"))
					article.remove("published");
				else
					article.put("line", "");
			} else {
				// details
				int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
				
				// High quality images fill the screen width at a 1024:768 ratio; a 1080 px screen
				// gives 1080 * 768 / 1024 = 810 px height.
				if (article.get("image_quality").equals("H")){
					// high
					ImageRecord image = new ImageRecord(
							getContext(), article.get("image"), screenWidth, screenWidth * 768 / 1024, false, "match");
					image.setAnimation(R.anim.image_details);
					article.put("image", image);
				} else {
					// standard
					activity.inlineImage(article, "text");
				}
				
				// article text layout
				article.setStyle("text", "body { "
						+ "background: #000000; "
						+ "text-align: left; "
						+ "color: #cccccc; "
						+ "padding: 0 5px 0 0; "
						+ "margin: 0; "
					+ "} "
					+ "a { color: #ffffff; text-decoration: underline; -webkit-tap-highlight-color: rgba(0,0,0,0); }"
				);
				// strip alignment attributes from the text
				String text = article.get("text").replaceAll("(?i)(?<![\\w-])align(?=\\s*=)", "");
				article.put("text", text);
				
				// published date - AD Source
				if(!article.get("source").equals(""))
					article.put("published", article.get("published") + " | " + article.get("source"));
			}
			
		}
		return article;
	}
	
	/**
	 * Prepare Record for standard view.
	 * @param articles
	 * @return RecordSet with prepared articles
	 */
	public RecordSet prepare(RecordSet articles){
		// Prepares each row in place and returns the same set.
		for (Record row : articles){
			prepare(row, false);
		}
		
		return articles;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getWhere(Record params){
		Record new_params = prepareParams(params);
		
		String where = null;
		if(new_params.containsKey("spectype_s")){
			// "*" means any spectype; the column must then be non-null.
			if(new_params.get("spectype_s").equals("*")){
				new_params.remove("spectype_s");
				where = (new_params.isEmpty() ? "" : " AND ") + "`spectype_s` NOT NULL";
			} else {
				// A specific spectype stays in the params and is matched by toQueryDB; an empty
				// where adds nothing.
				if(new_params.isEmpty())
					where = null;
				else
					where = "";
			}
		} else {
			where = (new_params.isEmpty() ? "" : " AND ") + "`spectype_s` IS NULL";
		}
		
		// Null means no filter at all; otherwise the where part is appended to the param
		// conditions, with " AND " only when conditions precede it.
		return (new_params.isEmpty() && where == null
				? null
				: new_params.toQueryDB() + where);
	}
	
    public static ArrayList<Category> getCategories(AppActivity context){
        ArrayList<Category> output = new ArrayList<Category>();
        
        output.add(new Category(0, "", context.getString(R.string.category_all_short), 0, SharedStorage.getPreferences(context)));
        output.add(new Category(1, "", context.getString(R.string.category_agro), 1, SharedStorage.getPreferences(context)));
        output.add(new Category(2, "", context.getString(R.string.category_energy), 2, SharedStorage.getPreferences(context)));
        output.add(new Category(3, "", context.getString(R.string.category_industry), 3, SharedStorage.getPreferences(context)));
        output.add(new Category(4, "", context.getString(R.string.category_construction), 4, SharedStorage.getPreferences(context)));
        output.add(new Category(5, "", context.getString(R.string.category_traffic), 5, SharedStorage.getPreferences(context)));
        output.add(new Category(6, "", context.getString(R.string.category_finance), 6, SharedStorage.getPreferences(context)));
        output.add(new Category(7, "", context.getString(R.string.category_it_telecomunications), 7, SharedStorage.getPreferences(context)));
        output.add(new Category(8, "", context.getString(R.string.category_tourism_sport_culture), 8, SharedStorage.getPreferences(context)));
        output.add(new Category(9, "", context.getString(R.string.category_healthcare), 9, SharedStorage.getPreferences(context)));


        
        return output;
    }

    /**
     * 
     * @param context
     * @return news spectype categories list
     */
    public static ArrayList<Category> getSpectypes(AppActivity context){
    	ArrayList<Category> output = new ArrayList<Category>();
    	int index = 0;
    	// index gives consecutive positions even when language or territory rules skip entries.
    	output.add(new Category(100, "*", context.getString(R.string.category_all_short), index++, SharedStorage.getPreferences(context)));
    	output.add(new Category(101, SPECTYPE_INTW, context.getString(R.string.spectype_interview), index++, SharedStorage.getPreferences(context)));
    	if(Preferences.isLanguage(Preferences.LANGUAGE_SR))
    		output.add(new Category(102, SPECTYPE_PSFN, context.getString(R.string.spectype_personal_finances), index++, SharedStorage.getPreferences(context)));
    	output.add(new Category(103, SPECTYPE_KJK1, context.getString(R.string.spectype_who_is_who_politics_industry), index++, SharedStorage.getPreferences(context)));
    	if(Preferences.isLanguage(Preferences.LANGUAGE_SR))
    		output.add(new Category(104, SPECTYPE_KJK2, context.getString(R.string.spectype_who_is_who_culture_sport), index++, SharedStorage.getPreferences(context)));
    	output.add(new Category(105, SPECTYPE_PPOS, context.getString(R.string.spectype_after_work), index++, SharedStorage.getPreferences(context)));
    	// In focus appears only for language 0 and territory 1.
    	if(Preferences.isLanguage(Preferences.LANGUAGE_SR) && Preferences.getTerritory() == AppActivity.TERRITORY_SRB) // in focus just for territory 1
    		output.add(new Category(106, SPECTYPE_IFCS, context.getString(R.string.spectype_in_focus), index++, SharedStorage.getPreferences(context)));
    	
        return output;
    }
    
    /**
     * Representation of one row in the list that consist of a limited number of articles with image and a limited total number of articles.
     * Each group has the category id, number of records with image, number of records without image (total number).
     */
    private class ArticleCategory{
    	public String mId;
    	public int mTotalItems;
    	public int mWithImage;
    	
    	public ArticleCategory(String id, int withImage, int totalItems){
    		mId = id;
    		mWithImage = withImage;
    		mTotalItems = totalItems;
    	}
    	
    	public String getId(){
    		return mId;
    	}
    	
    	public int getTotalItems(){
    		return mTotalItems;
    	}
    	
    	public int getWithImage(){
    		return mWithImage;
    	}
    }
}
