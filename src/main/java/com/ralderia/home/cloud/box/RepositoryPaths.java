package com.ralderia.home.cloud.box;

import com.ralderia.config.AppConfig;
import com.ralderia.module.connectpdf.ServiceConfig;
import com.sohu.snsbridge.StringUtil;

public class RepositoryPaths {
	
	public String getRepositoryUrl() {
	      return ServiceConfig.getInstance().getUrlInternal("fcp_repository", false, false);
	 }

    /**
     * Keeps only letters, lowercases them and pads with "aaaa", so there are always 4 characters.
     * For example "7Xy" gives "xyaaaa", and the result is "/User_Homes/xy/aa/7xy/Reading".
     */
    public String getReadingPath(String id){
        if (StringUtil.isNotEmpty(id)){
            final String replace = id.replaceAll("[^a-zA-Z]", "").toLowerCase() + "aaaa";
            String folder = replace.substring(0, 2) + "/" + replace.substring(2, 4) + "/";
            return "/User_Homes/" + folder + id.toLowerCase() + "/Reading";
        }
        // An empty or null id gives "".
        return "";
    }
    
    /**
     * 服务器的cmis服务地址
     * @return
     */
    public String getServerCmisUrl()
    {
   		return AppConfig.getCmisUrlCn(); 
    }
    
    /**
     * Pads on the left with "aaaaa" and uses the last six characters as two folders of three. For
     * example "12345" gives "aaaaa12345", and the result is "/User_Homes/a12/345/12345/Reading".
     */
    public static String getReadingPathStatic(String id){
        if (StringUtil.isNotEmpty(id)){
        	final String replace = "aaaaa" + id;
        	int count1 = replace.length();
        	int count2 = count1 - 3;
        	String folder = replace.substring(count1 - 6, count2) + "/" + replace.substring(count2, count1) +  "/";
            return "/User_Homes/" + folder + id + "/Reading";
        }
        return "";
    }

}
