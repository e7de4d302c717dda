// Test support: Apache Chemistry's InMemory CMIS server (AtomPub binding) under an embedded Jetty
// on loopback, standing in for the app's CMIS repositories (settings url_cmis and fcp_repository).
package server.cmis;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.DocumentTypeDefinitionImpl;
import org.apache.chemistry.opencmis.inmemory.server.InMemoryServiceFactoryImpl;
import org.apache.chemistry.opencmis.server.impl.atompub.CmisAtomPubServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * One repository per context path, at http://127.0.0.1:PORT/CONTEXT/atom ({@link #atomUrl}); the
 * files are kept in memory for the server's life. Like the app's servers, cmis:document is
 * versionable (the app creates documents as major versions) and a path with a trailing "/" finds
 * its folder. Bearer tokens are taken as given.
 */
public class CmisTestServer {
    /**
     * The embedded Jetty server that holds every repository context; stop() shuts it down.
     */
    private final Server jetty;

    private CmisTestServer(Server jetty) {
        this.jetty = jetty;
    }

    /**
     * Starts on 127.0.0.1:port (0 takes a free one) with the given pairs of context path and
     * repository id, e.g. start(18086, "/cmis", "foxitnet", "/fcp", "fxcld").
     */
    public static CmisTestServer start(int port, String... contextsAndRepositories) throws Exception {
        // Paired with Loopback.give() in stop(), so a server that is started but never stopped
        // never gives it back.
        server.Loopback.take();
        Server jetty = new Server(new InetSocketAddress("127.0.0.1", port));
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        // Arguments are read two at a time as path and repository id, so ("/cmis", "foxitnet",
        // "/fcp", "fxcld") gives two contexts. An odd count throws ArrayIndexOutOfBoundsException
        // at the last path.
        for (int i = 0; i < contextsAndRepositories.length; i += 2) {
            contexts.addHandler(context(contextsAndRepositories[i], contextsAndRepositories[i + 1]));
        }
        jetty.setHandler(contexts);
        // Jetty opens its connector here, so atomUrl can be used as soon as start returns.
        jetty.start();
        return new CmisTestServer(jetty);
    }

    private static ServletContextHandler context(String path, String repositoryId) {
        // Each context gets its own InMemory factory and store, so files put into one repository
        // are never seen from another.
        Map<String, String> config = new HashMap<String, String>();
        config.put("InMemoryServer.RepositoryId", repositoryId);
        config.put("InMemoryServer.TypesCreatorClass", "org.apache.chemistry.opencmis.inmemory.types.DefaultTypeSystemCreator");
        config.put("InMemoryServer.Class", "org.apache.chemistry.opencmis.inmemory.storedobj.impl.StoreManagerImpl");
        InMemoryServiceFactoryImpl factory = new InMemoryServiceFactoryImpl();
        // init has to come first, because it builds the store manager and the type manager that
        // the next statement edits in place.
        factory.init(config);
        ((DocumentTypeDefinitionImpl) factory.getStoreManger().getTypeManager(repositoryId)
                .getTypeById("cmis:document").getTypeDefinition()).setIsVersionable(true);

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath(path);
        // CmisAtomPubServlet looks up its services factory under this context attribute, which is
        // how each context serves its own repository.
        context.setAttribute("org.apache.chemistry.opencmis.servicesfactory", factory);
        ServletHolder atom = new ServletHolder(new CmisAtomPubServlet());
        atom.setInitParameter("callContextHandler", "org.apache.chemistry.opencmis.server.shared.BasicAuthCallContextHandler");
        atom.setInitParameter("cmisVersion", "1.1");
        context.addServlet(atom, "/atom/*");
        // Mapped to every path for REQUEST dispatches only, so the query is rewritten before the
        // AtomPub servlet sees it, and forwards and includes are not rewritten a second time.
        context.addFilter(new FilterHolder(new TrailingSlashFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        return context;
    }

    public int port() {
        // The first connector is the one built from the address given in start. getLocalPort gives
        // the real port even when start was passed 0.
        return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    /** The AtomPub address of the repository at this context path (a value for url_cmis). */
    public String atomUrl(String contextPath) {
        return "http://127.0.0.1:" + port() + contextPath + "/atom";
    }

    public void stop() throws Exception {
        jetty.stop();
        // The loopback is given back only after Jetty has stopped, so it is held for the whole
        // time the server listens.
        server.Loopback.give();
    }

    /** A session on the repository, for a test to put or check files. */
    public Session session(String contextPath, String repositoryId) {
        Map<String, String> parameter = new HashMap<String, String>();
        parameter.put(SessionParameter.ATOMPUB_URL, atomUrl(contextPath));
        parameter.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());
        parameter.put(SessionParameter.REPOSITORY_ID, repositoryId);
        // Each call builds a new session and sets no user or password.
        return SessionFactoryImpl.newInstance().createSession(parameter);
    }

    /** Makes the folders of the path that are missing (the user's home: RepositoryPaths). */
    public Folder makeFolders(String contextPath, String repositoryId, String path) {
        Session session = session(contextPath, repositoryId);
        Folder folder = session.getRootFolder();
        // Empty parts from leading, doubled or trailing slashes are skipped, so "/Users/bo/" and
        // "Users/bo" make the same folders.
        for (String name : path.split("/")) {
            if (name.length() == 0) {
                continue;
            }
            // The root's path is "/", and appending "/" + name to it would give "//Users", so the
            // root contributes "" instead. This gives "/Users", then "/Users/bo".
            String next = ("/".equals(folder.getPath()) ? "" : folder.getPath()) + "/" + name;
            try {
                // An existing object at that path is reused. If that object is a document, the
                // cast throws ClassCastException.
                folder = (Folder) session.getObjectByPath(next);
            } catch (CmisObjectNotFoundException e) {
                Map<String, String> properties = new HashMap<String, String>();
                properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:folder");
                properties.put(PropertyIds.NAME, name);
                // Only the missing levels are created, each inside the folder found or made just
                // before it, so calling again with the same path creates nothing.
                folder = folder.createFolder(properties);
            }
        }
        // Returns the deepest folder. For "" or "/" the loop does nothing and the root folder is
        // returned.
        return folder;
    }

    /** getObjectByPath with "/A/B/" finds "/A/B". */
    static class TrailingSlashFilter implements Filter {
        @Override
        public void init(FilterConfig config) {
        }

        @Override
        public void destroy() {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            // contains is only a quick test. A parameter that merely contains "path=" still goes
            // through the loop but is copied unchanged, because only parts starting with "path="
            // are edited.
            String query = ((HttpServletRequest) request).getQueryString();
            if (query == null || !query.contains("path=")) {
                chain.doFilter(request, response);
                return;
            }
            final StringBuilder fixed = new StringBuilder();
            for (String part : query.split("&")) {
                if (part.startsWith("path=")) {
                    // Decoding happens before trimming, so path=%2FA%2FB%2F becomes "/A/B/".
                    String path = URLDecoder.decode(part.substring(5), "UTF-8");
                    // The length check keeps a bare "/" for the root. "/A/B//" loses both trailing
                    // slashes and becomes "/A/B".
                    while (path.length() > 1 && path.endsWith("/")) {
                        path = path.substring(0, path.length() - 1);
                    }
                    // URLEncoder writes spaces as "+", and those are turned into %20, so "/My
                    // Docs" goes out as path=%2FMy%20Docs.
                    part = "path=" + URLEncoder.encode(path, "UTF-8").replace("+", "%20");
                }
                // Parts keep their order and the "&" separators are put back; every other
                // parameter is copied unchanged.
                fixed.append(fixed.length() == 0 ? "" : "&").append(part);
            }
            // Only getQueryString is overridden. getParameter and the other accessors of the
            // wrapper still answer from the original request.
            chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) request) {
                @Override
                public String getQueryString() {
                    return fixed.toString();
                }
            }, response);
        }
    }
}
