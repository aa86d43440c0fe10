/*
 * Stand-in for the host (Jira): the host program. It creates the stand-in's database, fills the
 * registry with the stand-in's components, loads the plug-in through its descriptor and serves on
 * localhost what Jira does with the plug-in: GET /jql?user=NAME&q=CLAUSE runs a clause's function,
 * and /secure/admin/ACTION!COMMAND.jspa runs a web action of the plug-in and shows its view.
 *
 * java jirahost.JiraHost [--data FILE] [--port N]
 */
package jirahost;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.properties.PropertiesManager;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.link.RemoteIssueLinkManager;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.util.JqlIssueSupport;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.ofbiz.StandInDatabase;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.UserProjectHistoryManager;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.RawEntity;
import net.sf.ehcache.CacheManager;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import webwork.action.ActionSupport;
import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;
import webwork.util.BeanUtil;

public class JiraHost {

    private static final Map<String, AbstractJqlFunction> functions = new TreeMap<String, AbstractJqlFunction>(String.CASE_INSENSITIVE_ORDER);
    private static final Map<String, Element> actions = new TreeMap<String, Element>();
    private static final VelocityEngine velocity = new VelocityEngine();

    static {
        velocity.setProperty("resource.loader", "class");
        velocity.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
        velocity.setProperty("runtime.log.logsystem.class", NullLogChute.class.getName());
        velocity.init();
    }

    public static void main(String[] args) throws Exception {
        String dataFile = null;
        int port = 8080;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--data")) {
                dataFile = args[i + 1];
            } else if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            }
        }
        start(dataFile);
        Server server = serve(port);
        System.out.println("Serving on http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/");
        server.join();
    }

    /**
     * Serves the host's pages on localhost: /jql and the plug-in's web actions under
     * /secure/admin/ (port 0 picks a free port).
     */
    public static Server serve(int port) throws Exception {
        Server server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.setContentType("text/plain; charset=UTF-8");
                response.getWriter().print(jql(request.getParameter("user"), request.getParameter("q")));
            }
        }), "/jql");
        // Jira lets only administrators reach /secure/admin/ paths, but this servlet runs the
        // action for any request, with no login or permission check.
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                action(request, response);
            }
        }), "/secure/admin/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    /**
     * Creates the database from jira-schema.sql and then the data file, if one is given, fills the
     * registry and loads the plug-in. Settings and caches start empty.
     */
    public static void start(String dataFile) throws Exception {
        Reader schema = new InputStreamReader(JiraHost.class.getResourceAsStream("/jira-schema.sql"), StandardCharsets.UTF_8);
        StandInDatabase.create(dataFile == null ? new Reader[] {schema} : new Reader[] {schema, new FileReader(dataFile)});
        PropertiesManager propertiesManager = new PropertiesManager();
        propertiesManager.getPropertySet().init(null, null);
        CacheManager.create().removalAll();
        ComponentManager.register(propertiesManager, new GroupManager(), new JiraLicenseManager(), new ActiveObjects(),
                new OfBizDelegator(), new ProjectManager(), new ProjectRoleManager(), new PermissionManager(),
                new LoginService(), new UserProjectHistoryManager(), new ApplicationProperties(), new VersionManager(),
                new ProjectComponentManager(), new CustomFieldManager(), new IssueManager(), new IssueLinkManager(),
                new IssueLinkTypeManager(), new RemoteIssueLinkManager(), new ConstantsManager(), new JqlIssueSupport(),
                new SearchService(), new JqlQueryParser(), new FieldVisibilityManager(), new JqlOperandResolver(),
                new DoubleConverter(), new CustomFieldInputHelper(), new I18nHelper.BeanFactory(), new I18nHelper(),
                new SearchRequestService(), new WorklogService(), new AttachmentManager());
        loadPlugin();
    }

    /**
     * Creates each module of atlassian-plugin.xml, its constructor's arguments taken from the
     * registry: the components, which join the registry, the JQL functions, each told its name,
     * and the custom field types and searchers, which the custom field manager keeps by their keys.
     * The Active Objects entities get their tables; the web actions are kept by their aliases and
     * created for each request.
     */
    private static void loadPlugin() throws Exception {
        functions.clear();
        actions.clear();
        Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(JiraHost.class.getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
        CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
        NodeList modules = plugin.getChildNodes();
        for (int i = 0; i < modules.getLength(); i++) {
            if (!(modules.item(i) instanceof Element)) {
                continue;
            }
            Element module = (Element) modules.item(i);
            NodeList entities = module.getTagName().equals("ao") ? module.getElementsByTagName("entity") : null;
            for (int j = 0; entities != null && j < entities.getLength(); j++) {
                ComponentManager.getComponent(ActiveObjects.class).migrate(
                        (Class<? extends RawEntity<?>>) Class.forName(entities.item(j).getTextContent().trim()));
            }
            if (!module.hasAttribute("class")) {
                continue;
            }
            // Jira reads action elements only inside webwork1 modules, but here every module with
            // a class attribute is searched for them, and a later alias replaces an earlier one.
            NodeList webActions = module.getElementsByTagName("action");
            for (int j = 0; j < webActions.getLength(); j++) {
                actions.put(((Element) webActions.item(j)).getAttribute("alias"), (Element) webActions.item(j));
            }
            Class<?> type;
            try {
                type = Class.forName(module.getAttribute("class"));
            } catch (ClassNotFoundException e) {
                System.out.println("Skipped " + module.getTagName() + " " + module.getAttribute("key") + ": "
                        + module.getAttribute("class") + " is not in this build");
                continue;
            }
            if (module.getTagName().equals("component")) {
                ComponentManager.add(ComponentManager.create(type));
            } else if (module.getTagName().equals("jql-function")) {
                AbstractJqlFunction function = (AbstractJqlFunction) ComponentManager.create(type);
                function.init(module.getElementsByTagName("fname").item(0).getTextContent().trim());
                functions.put(function.getFunctionName(), function);
            } else if (module.getTagName().equals("customfield-type")) {
                customFieldManager.addCustomFieldType(plugin.getAttribute("key") + ":" + module.getAttribute("key"),
                        (CustomFieldType) ComponentManager.create(type));
            } else if (module.getTagName().equals("customfield-searcher")) {
                customFieldManager.addCustomFieldSearcher(new CustomFieldSearcherModuleDescriptor(
                        plugin.getAttribute("key") + ":" + module.getAttribute("key"), type.asSubclass(CustomFieldSearcher.class)));
            }
        }
    }

    /**
     * Runs the function of a clause such as {@code issue in hasLinks("blocks")} as the named user, or
     * anonymously: its errors and warnings from validate, then, if there is no error, its values,
     * a line each, issues by their keys.
     */
    public static String jql(String userName, String clause) {
        StringBuilder out = new StringBuilder();
        try {
            User user = userName == null ? null : UserUtils.getUser(userName);
            Clause where = new JqlQueryParser().parseQuery(clause == null ? "" : clause).getWhereClause();
            if (!(where instanceof TerminalClause) || !(((TerminalClause) where).getOperand() instanceof FunctionOperand)) {
                return "ERROR: Give one clause with a function, such as issue in hasLinks(\"blocks\").\n";
            }
            TerminalClause terminal = (TerminalClause) where;
            FunctionOperand operand = (FunctionOperand) terminal.getOperand();
            AbstractJqlFunction function = functions.get(operand.getName());
            if (function == null) {
                return "ERROR: Unable to find JQL function '" + operand.getName() + "'.\n";
            }
            MessageSet messages = function.validate(user, operand, terminal);
            for (String error : messages.getErrorMessages()) {
                out.append("ERROR: ").append(error).append('\n');
            }
            for (String warning : messages.getWarningMessages()) {
                out.append("WARNING: ").append(warning).append('\n');
            }
            if (!messages.hasAnyErrors()) {
                for (QueryLiteral literal : function.getValues(new QueryCreationContext(user), operand, terminal)) {
                    out.append(function.getDataType() == JiraDataTypes.ISSUE ? new IssueManager().getIssueObject(literal.getLongValue()) : literal)
                            .append('\n');
                }
            }
        } catch (RuntimeException e) {
            out.append("ERROR: ").append(e.getMessage() == null ? e.toString() : e.getMessage()).append('\n');
        }
        return out.toString();
    }

    /**
     * Runs a web action as Jira does for /secure/admin/ACTION!COMMAND.jspa: creates the action,
     * sets the request's parameters through its setters (a multipart request read by webwork's
     * wrapper, which ServletActionContext hands the action), runs the command and renders the view
     * that the descriptor gives its result, with Velocity ($action).
     */
    private static void action(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Matcher path = Pattern.compile("/([^/!]+)(?:!(\\w+))?\\.jspa").matcher(String.valueOf(request.getPathInfo()));
        if (!path.matches() || !actions.containsKey(path.group(1))) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        Element descriptor = actions.get(path.group(1));
        try {
            HttpServletRequest actionRequest = String.valueOf(request.getContentType()).startsWith("multipart/form-data")
                    ? new MultiPartRequestWrapper(request, System.getProperty("java.io.tmpdir"), Integer.MAX_VALUE) : request;
            ServletActionContext.setRequest(actionRequest);
            ServletActionContext.setResponse(response);
            ActionSupport action = (ActionSupport) ComponentManager.create(Class.forName(descriptor.getAttribute("name")));
            BeanUtil.setProperties(actionRequest.getParameterMap(), action);
            action.setCommand(path.group(2));
            String result = action.execute();
            NodeList views = descriptor.getElementsByTagName("view");
            for (int i = 0; i < views.getLength(); i++) {
                if (((Element) views.item(i)).getAttribute("name").equals(result)) {
                    VelocityContext context = new VelocityContext();
                    context.put("action", action);
                    response.setContentType("text/html; charset=UTF-8");
                    // Jira renders a JSP view through the servlet container and a Velocity view
                    // through Velocity, but here every view is loaded as a Velocity template from
                    // the classpath, with its first character (the leading slash) dropped.
                    velocity.getTemplate(views.item(i).getTextContent().trim().substring(1)).merge(context, response.getWriter());
                    return;
                }
            }
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No view for the result " + result);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
