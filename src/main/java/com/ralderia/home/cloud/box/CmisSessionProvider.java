/*
 * Builds OpenCMIS sessions over the AtomPub binding, authenticated with an OAuth token. Both
 * methods fill a parameter map with the token, a service URL taken from RepositoryPaths, the
 * binding type and a repository id, then hand the map to the session factory. The second method
 * also names an authentication provider class, and it uses the server CMIS URL and a different
 * repository id. Each method returns null when session creation fails.
 */
package com.ralderia.home.cloud.box;

import com.ralderia.app.logger.AppLog;
import com.ralderia.app.util.LogUtil;
import com.umeng.socialize.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.enums.BindingType;

public class CmisSessionProvider {

    /**
     * Source of the two service URLs; created once in the constructor and read on each call.
     */
    private RepositoryPaths mRepository;

    public CmisSessionProvider()
    {	
    	mRepository = new RepositoryPaths();
    }
    
    /**
     * Create a OpenCmis session
     */
    public Session createAtomPubSession(String token) {
        // default factory implementation
    	AppLog.debug("devuser","Start create a AtomPub Session. use token");
    	AppLog.debug("devuser","Start create a AtomPub Session. cmis server - " + mRepository.getRepositoryUrl());
        SessionFactory factory = SessionFactoryImpl.newInstance();
        // The map keys are OpenCMIS session parameter names, and the factory reads the whole map
        // when it creates the session.
        Map<String, String> parameter = new HashMap<String, String>();
        parameter.put("org.apache.chemistry.opencmis.oauth.accessToken", token);

        // connection settings
        parameter.put("org.apache.chemistry.opencmis.binding.atompub.url", mRepository.getRepositoryUrl());
        parameter.put("org.apache.chemistry.opencmis.binding.spi.type", BindingType.ATOMPUB.value());
        // Chooses which repository on the server the session opens; an id the server does not know
        // makes createSession fail, so this method returns null.
        parameter.put("org.apache.chemistry.opencmis.session.repository.id", "fxcld");
        
        parameter.put("org.apache.chemistry.opencmis.binding.auth.http.oauth.bearer", "true");


        // Create Session
        Session session = null;
        try {
			// Any failure, such as an unreachable server or a rejected token, is caught and
			// logged, and session stays null for the caller to check.
			session = factory.createSession(parameter);
		} catch (Exception e) {
			LogUtil.log("Exception", "报错啦1！！！"+String.valueOf(getClass())+e.getMessage());
			AppLog.debug("devuser", "createSession : Exception!");
			e.printStackTrace();
		}
        return session;
    }

    /**
     * For the server cmis service, with "Bearer" token authentication type.
     */
    public Session createOAuthSession(String token) {
        // default factory implementation
    	AppLog.debug("devuser","Start create a AtomPub Session. use token");
    	AppLog.debug("devuser","Start create a AtomPub Session. cmis server - " + mRepository.getRepositoryUrl());
        SessionFactory factory = SessionFactoryImpl.newInstance();
        Map<String, String> parameter = new HashMap<String, String>();
        parameter.put("org.apache.chemistry.opencmis.oauth.accessToken", token);

        // Taken from the server CMIS setting, not from the repository URL used by
        // createAtomPubSession.
        String server = mRepository.getServerCmisUrl();
        // connection settings
        parameter.put("org.apache.chemistry.opencmis.binding.atompub.url", server);
        parameter.put("org.apache.chemistry.opencmis.binding.spi.type", BindingType.ATOMPUB.value());
        parameter.put("org.apache.chemistry.opencmis.session.repository.id", "foxitnet");
        
        parameter.put("org.apache.chemistry.opencmis.binding.auth.http.oauth.bearer", "true");
        // Names the class the factory loads as this session's authentication provider; if that
        // class cannot be loaded, session creation fails and null is returned.
        parameter.put("org.apache.chemistry.opencmis.binding.auth.classname", "com.ralderia.home.cloud.oauth.ZalteroOAuthenticationProvider");

        // Create Session
        Session session = null;
        try {
			session = factory.createSession(parameter);
		} catch (Exception e) {
			//报错啦！！！
			LogUtil.log("Exception", "报错啦1！！！"+String.valueOf(getClass())+e.getMessage());
			AppLog.debug("devuser", "createSession : Exception!");
			e.printStackTrace();
			Log.e("ee","aaa",e);
		}
        // Null here means creation failed, so callers must check it before using the session.
        return session;
    }
}
