/*
 * Holds the connected-PDF service configuration: a map from config keys to endpoint URLs, a
 * numeric service type and a CWS page URL, all filled by one blocking HTTP fetch of a JSON
 * document. loadConfigAsync, reload and the lazy paths in getUrlInternal and getUrlAsync all end
 * in parseConfig, which builds a fresh map and swaps it in whole. The service type starts at -1
 * and decides how a lookup behaves: it reads the cache, returns an empty string, or triggers a
 * reload first. After each parse that got a response, the type is posted to the event manager on
 * the main thread.
 */
package com.ralderia.module.connectpdf;

import android.app.Activity;
import android.os.Looper;

import com.ralderia.app.AppCore;
import com.ralderia.app.common.TaggedResultListener;
import com.ralderia.app.logger.FileLogger;
import com.ralderia.app.util.AppResource;
import com.ralderia.app.util.AppUtil;
import com.ralderia.app.util.HttpRequestUtil;
import com.ralderia.app.util.LogUtil;
import com.ralderia.config.AppConfig;
import com.readdle.PDFExpert5.R;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ServiceConfig
{
    /**
     * Eager singleton; every caller shares this one cache and service type.
     */
    private static ServiceConfig instance = new ServiceConfig();
    
    public interface ServiceCallback
    {
        public void onResult(int type, String url);
    }
    
    private ServiceConfig()
    {
        
    }
    
    public static ServiceConfig getInstance()
    {
        return instance;
    }
    
    /**
     * Replaced only by parseConfig, with a map it fills first, so readers during a reload see the
     * old map until the new one is complete.
     */
    private volatile HashMap<String, String> urlCache = new HashMap<String, String>();
    
    /**
     * Sets the user agent on the calling thread, then runs the fetch on a background thread;
     * observer is called from that thread, and only when the server returned a non-empty body.
     */
    public void loadConfigAsync(final String baseUrl, TaggedResultListener<Void, Void, Void> observer)
    {
        ConnectPdfConfig.initUserAgent();
        
        final TaggedResultListener<Void, Void, Void> ob = observer;

        AppCore.getInstance().getThreadManager().executeAsync(new Runnable()
        {
            @Override
            public void run()
            {
                parseConfig(baseUrl, ob);
            }
        });
    }
    
    public String getUrl(String configKey)
    {
        return getUrlInternal(configKey, false, true);
    }
    
    public String getUrl(String configKey, boolean openCwsPage)
    {
        return getUrlInternal(configKey, openCwsPage, true);
    }
    
    /**
     * Types 0 and 1 read the cache, 2 and -2 return an empty string, and -1 reloads first. On the
     * main thread that reload only starts in the background, so the URL returned is what the cache
     * held before it; off the main thread the reload, wrapped in the fetch hooks when
     * hasFetchHooks is set, finishes before the lookup. Types 1 and 2 may also open the CWS page
     * when openCwsPage is true.
     */
    public String getUrlInternal(final String configKey, boolean openCwsPage, boolean hasFetchHooks)
    {
        switch(serviceType)
        {
            case 0:
                return urlCache.get(configKey);
                
            case 1:
                if(openCwsPage) openCwsPage();
                return urlCache.get(configKey);
                
            case 2:
                if(openCwsPage) openCwsPage();
                return "";
                
            case -2:
                return "";
                
            case -1:
                prepareConfig(hasFetchHooks);
                
                String url = urlCache.get(configKey);
                
                if (isMainThread()) 
                {
                    if (AppUtil.isEmpty(url)) 
                    {
                        int type = serviceType;
                    }
                } 
                else
                {
                    if (AppUtil.isEmpty(url)) 
                    {
                        int type = serviceType;
                    }

                    // serviceType is read again because the reload just above may have changed it
                    // from -1.
                    if (openCwsPage && (serviceType == 1 || serviceType == 2))
                    {
                        openCwsPage();
                    }
                }
                return url;
                
            default:
                return "";
        }
    }
    
    /**
     * Same type rules as getUrlInternal, but the result goes to callback; with type -1 the reload
     * runs in the background and callback is then posted to the main thread. A null callback makes
     * the call do nothing, not even a reload.
     */
    public void getUrlAsync(final String configKey, final ServiceCallback callback, final boolean openCwsPage)
    {
        if(callback == null) return;
        
        switch(serviceType)
        {
            case 0:
                callback.onResult(serviceType, urlCache.get(configKey));
                break;
                
            case 1:
                callback.onResult(serviceType, urlCache.get(configKey));
                if(openCwsPage) openCwsPage();
                break;
                
            case 2:
                callback.onResult(serviceType, "");
                if(openCwsPage) openCwsPage();
                break;
                
            case -2:
                callback.onResult(serviceType, "");
                break;
                
            case -1:
                AppCore.getInstance().getThreadManager().runAsync(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        reload(null);
                        
                        final String url = urlCache.get(configKey);
                        
                        // still not loaded after reloading
                        if(AppUtil.isEmpty(url) && serviceType == -1)
                        {
                            AppCore.getInstance().getToast().showToast(AppResource.getAppStringRes("cpdf_internet_connection_err", R.string.cpdf_internet_connection_err));
                        }
                        
                        // url is captured after the reload, while serviceType is read again only
                        // when the posted runnable runs.
                        AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable()
                        {
                            public void run()
                            {
                                callback.onResult(serviceType, url);
                            }
                        });
                        
                        if(openCwsPage && (serviceType == 1 || serviceType == 2))
                        {
                            openCwsPage();
                        }
                    }
                });
                break;
                
            default:
                callback.onResult(serviceType, "");
                break;
        }
    }
    
    /**
     * Always reloads from AppConfig.getCpdfBaseUrl(), ignoring any base URL given to loadConfigAsync.
     */
    void reload(TaggedResultListener<Void, Void, Void> observer)
    {
        parseConfig(AppConfig.getCpdfBaseUrl(), observer);
    }
    
    /**
     * Blocking network call; run off the main thread. A failed request keeps the old cache and
     * serviceType.
     */
    void parseConfig(String baseUrl, TaggedResultListener<Void, Void, Void> observer)
    {
        // A null or empty baseUrl falls back to the configured connected-PDF base URL.
        final String finalBaseUrl = AppUtil.isEmpty(baseUrl) ? AppConfig.getCpdfBaseUrl() : baseUrl;
        HashMap<String, String> cache = new HashMap<String, String>();
        
        // The request URL is the base URL with ConnectPdfConfig's API path appended directly, with
        // no separator added.
        String url = finalBaseUrl + ConnectPdfConfig.getApiUrl();
        
        String value = HttpRequestUtil.get(null, url, null);
        
        if(AppUtil.isEmpty(value)) return;
        
        try
        {
            JSONObject job = (JSONObject)(new JSONTokener(value).nextValue());
            // A missing or null cwsConfig leaves cwsUrl and serviceType as they were.
            if(!job.isNull("cwsConfig"))
            {
                JSONObject cwsConfigObj = job.getJSONObject("cwsConfig");
                cwsUrl = cwsConfigObj.getString("url");
                serviceType = cwsConfigObj.getInt("type");
            }
            
            if(!job.isNull("url"))
            {
                urlJson = job.getJSONObject("url");
                Iterator<String> iterator = urlJson.keys();
                while (iterator.hasNext()) 
                {
                    String key = String.valueOf(iterator.next());
                    String val = (String)urlJson.get(key);

                    // Query strings are cut from every cached URL, so a value x?a=1 is stored as
                    // x; callers append their own parameters, as DocumentVersionRequest does with
                    // the access token.
                    if (!AppUtil.isEmpty(val) && val.contains("?")) 
                    {
                        val = val.substring(0, val.indexOf("?"));
                    }

                    cache.put(key, val);
                }
            }
        }
        catch (Exception e)
        {
            // A parse error is only logged; keys read before it still replace the cache below, and
            // the observer and type report still run.
            LogUtil.log("Exception","报错啦1！！！" + getClass() + e.getMessage());
            e.printStackTrace();
            if(e.getMessage() != null) FileLogger.writeLog("getServiceList_Err:", e.getMessage());
        } 
        urlCache = cache;
        
        if(observer != null) observer.onResult(true, null, null, null);
        
        // Reported even when the response had no cwsConfig, so the event manager receives the
        // current type, possibly still -1.
        reportType(serviceType);
    }
    
    static public boolean isMainThread()
    {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * From the main thread it only schedules a reload and returns at once; from any other thread
     * it blocks until the reload is done.
     */
    private void prepareConfig(boolean hasFetchHooks) 
    {
        if (isMainThread()) 
        {
            AppCore.getInstance().getThreadManager().runAsync(new Runnable()
            {
                @Override
                public void run()
                {
                    reload(null);
                }
            });
        }
        else
        {
            if(hasFetchHooks) onBeforeFetch();
            reload(null);
            if(hasFetchHooks) onAfterFetch();
        }
    }

    private void onBeforeFetch()
    {
    }

    private void onAfterFetch()
    {
    }
    
    /**
     * Only ever cleared, so the CWS page opens at most once for the life of this singleton.
     */
    private boolean canOpenCws = true;
    
    /**
     * Returns early while cwsUrl is empty, leaving canOpenCws set so a later call can still open
     * the page once the config supplies a URL. The page opens on the main thread in the reader's
     * current activity, or the home module's when the reader has none.
     */
    private void openCwsPage()
    {
        if(!canOpenCws || AppUtil.isEmpty(cwsUrl)) return;
        
        canOpenCws = false;

        AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                Activity activity = AppCore.getInstance().getReadModule().getDocumentManager().getCurrentActivity();
                AppUtil.openUrl(
                        activity == null ? AppCore.getInstance().getHomeModule().getCurrentActivity() : activity,
                        cwsUrl);
            }
        });

    }
    
    private void reportType(final int type)
    {
        AppCore.getInstance().getThreadManager().getMainHandler().post(new Runnable() {

            @Override
            public void run()
            {
                AppCore.getInstance().getEventManager().updateServiceType(type);
            }
            
        });
    }

    private String cwsUrl = "";
    private JSONObject urlJson;
    
    // -1 until the config is loaded, afterwards the "type" value of cwsConfig
    private int serviceType = -1;
}
