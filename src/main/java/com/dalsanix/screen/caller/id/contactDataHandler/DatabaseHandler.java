/*
 * Application subclass that opens the greenDAO SQLite database on startup and keeps the DAO
 * objects in static fields. It offers per-number theme rows: insert, update, delete, theme-id
 * lookup and video-flag lookup. Because the fields are static, receivers that create their own
 * DatabaseHandler with new reach the DAO opened in the running application's onCreate. onCreate
 * must run before any query method. It also configures the shared Universal Image Loader instance
 * for the whole app.
 */
package com.dalsanix.screen.caller.id.contactDataHandler;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.android.example.database.ContactTheme;
import com.android.example.database.ContactThemeDao;
import com.android.example.database.DaoMaster;
import com.android.example.database.DaoSession;

import java.util.ArrayList;
import java.util.Iterator;

public class DatabaseHandler extends Application {
  private static DaoSession daoSession;
  private static DaoMaster daoMaster;
  private static SQLiteDatabase database;
  private static ContactThemeDao contactThemeDao;


  @Override
  public void onCreate()
  {
  	super.onCreate();


    DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this,"popedope-db",null);
    database = helper.getWritableDatabase();
    daoMaster = new DaoMaster(database);
    daoSession = daoMaster.newSession();
    contactThemeDao = daoSession.getContactThemeDao();

    // The application context is used so the loader does not hold onto a shorter-lived context.
    initImageLoader(getApplicationContext());
  }

  public void insertTheme(long id, String number, byte themeId,boolean ifVideo)
  {
  	ContactTheme theme = new ContactTheme(id,number,themeId,ifVideo);
    contactThemeDao.insert(theme);
  }

  public boolean updateTheme(String number, byte themeId,boolean ifVideo)
  {

    // A row for the number must already exist, for example from insertTheme, because the unique()
    // result is used directly.
    ContactTheme theme = contactThemeDao.queryBuilder().where(ContactThemeDao.Properties.Contact_number.eq(number)).unique();
    theme.setTheme_id(themeId);
    theme.setIs_video_available(ifVideo);
    contactThemeDao.update(theme);
    
    // Returns true whenever the update completes.
    return true;
  }

  public boolean deleteTheme(String number)
  {
    // Stays false when no row has the number.
    boolean success = false;
    Iterator iterator = contactThemeDao.queryBuilder().
    where(ContactThemeDao.Properties.Contact_number.eq(number)).list().iterator();
    // only the first matching entry is deleted
    if(iterator.hasNext())
    {
    	contactThemeDao.delete((ContactTheme) iterator.next());
      success = true;
    }

    return success;
  }

  /**
   * Returns the stored theme id, or -2 when no row matches or the stored id is negative. Callers
   * narrow the result to a byte, treat 100 as "suppress" and anything at or below 0 as "use
   * default". For example, rows 3 then 7 for one number give 7.
   */
  public synchronized short getThemeId(String number)
  {
  	ContactTheme ct = null;
  	WhereCondition whereCondition = ContactThemeDao.Properties.Contact_number.eq(number);
    if(whereCondition==null)
    	return -2;
    	
    	QueryBuilder where = contactThemeDao.queryBuilder().where(whereCondition);
    	if(where==null)
    		return -2;
    	ArrayList list = (ArrayList) where.list();
    	if(list!=null)
    	{
    		// the last matching entry is used
    		for(Object ob:list)
    		{
    			ct = (ContactTheme)ob;
    		}
   
    	}
    else
    {
    	return -2;
    }
    	
    
    if(ct==null)
    	return -2;
    
    
    // A negative stored id is reported as -2, the same as a missing row.
    if(ct.getTheme_id()<0)
    	return -2;
    
   
    	
    return ct.getTheme_id();
  }


  

  public synchronized boolean hasVideoAvailable(String number)
  {
  	ContactTheme ct = null;
  	WhereCondition whereCondition = ContactThemeDao.Properties.Contact_number.eq(number);
  	QueryBuilder where = contactThemeDao.queryBuilder().where(whereCondition);
  	ArrayList list = (ArrayList) where.list();
  	// only the first matching entry is used
  	for(Object ob:list)
  	{
  		ct = (ContactTheme)ob;
  		break;
  	}
  	
  	if(ct==null)
  		return false;
  	// The Boolean column may be null, which counts as no video, so the unboxing below never sees
  	// null.
  	if(ct.getIs_video_available()==null)
  		return false;
  	 return ct.getIs_video_available();
  	
  }
  
  
  public static void initImageLoader(Context context) 
  {
  	     // Use 1/8th of the available memory for this memory cache.
  	 int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);

  	     MemoryCache cache;
  	     // Below API level 9, UsingFreqLimitedMemoryCache is used instead. Both get the same size.
  	     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
  	         cache = new LruMemoryCache(cacheSize);
  	     } else {
  	         cache = new UsingFreqLimitedMemoryCache(cacheSize);
  	     }
  				
  			
  	 // With LIFO, the most recently queued image task runs first.
  	 ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
  	.threadPriority(3)
  	.memoryCache(cache)
  	.denyCacheImageMultipleSizesInMemory()
  	.discCacheFileNameGenerator(new Md5FileNameGenerator())
  	.tasksProcessingOrder(QueueProcessingType.LIFO)
  	.writeDebugLogs()
  	.build();
  	// Initialize the image loader with this configuration.
  	ImageLoader.getInstance().init(config);
  }

}
