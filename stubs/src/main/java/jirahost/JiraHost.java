/*
 * Stand-in for the host (Jira): the host program. It creates the stand-in's database, fills the
 * registry with the stand-in's components, loads the plug-in through its descriptor and serves on
 * localhost what Jira does with the plug-in: GET /jql?user=NAME&q=CLAUSE runs a clause's function.
 *
 * java jirahost.JiraHost [--data FILE] [--port N]
 */
package jirahost;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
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

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.ehcache.CacheManager;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JiraHost {

    private static final Map<String, AbstractJqlFunction> functions = new TreeMap<String, AbstractJqlFunction>(String.CASE_INSENSITIVE_ORDER);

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
        Server server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.setContentType("text/plain; charset=UTF-8");
                response.getWriter().print(jql(request.getParameter("user"), request.getParameter("q")));
            }
        }), "/jql");
        server.setHandler(context);
        server.start();
        System.out.println("Serving on http://localhost:" + port + "/");
        server.join();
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
                new DoubleConverter(), new CustomFieldInputHelper(), new I18nHelper.BeanFactory(), new AttachmentManager());
        loadPlugin();
    }

    /**
     * Creates each module of atlassian-plugin.xml, its constructor's arguments taken from the
     * registry: the components, which join the registry, the JQL functions, each told its name,
     * and the custom field types and searchers, which the custom field manager keeps by their keys.
     */
    private static void loadPlugin() throws Exception {
        functions.clear();
        Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(JiraHost.class.getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
        CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
        NodeList modules = plugin.getChildNodes();
        for (int i = 0; i < modules.getLength(); i++) {
            if (!(modules.item(i) instanceof Element) || !((Element) modules.item(i)).hasAttribute("class")) {
                continue;
            }
            Element module = (Element) modules.item(i);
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
            out.append("ERROR: ").append(e.getMessage()).append('\n');
        }
        return out.toString();
    }
}
