/*
 * Stand-in for the host (Jira): parses, validates and runs JQL over the issues of the stand-in
 * database that the searcher may browse, in the order of their ids. It knows the fields project,
 * issue (key, id), issuetype (type), status, component, fixVersion, affectedVersion, assignee,
 * reporter, summary, description, created, updated, duedate, resolutiondate, timeoriginalestimate,
 * timeestimate, timespent (in minutes), "Epic Link" and the custom fields by name, and the function
 * linkedIssues(key[, link description...]). A clause on a custom field with a searcher is answered
 * as Jira does: the searcher's indexers write the issue's index values into a Lucene document, and
 * its clause query factory looks the clause's values up there.
 */
package com.atlassian.jira.bc.issue.search;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.indexers.impl.AbstractCustomFieldIndexer;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.link.LinkCollection;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.ofbiz.StandInDatabase;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;

public class SearchService {

    private static final List<String> SYSTEM_FIELDS = Arrays.asList("project", "issue", "key", "id", "issuetype", "type", "status",
            "component", "fixversion", "affectedversion", "assignee", "reporter", "summary", "description", "created", "updated",
            "duedate", "resolutiondate", "timeoriginalestimate", "timeestimate", "timespent", "epic link");
    private static final List<String> DATE_FORMATS = Arrays.asList("yyyy/MM/dd HH:mm", "yyyy-MM-dd HH:mm", "yyyy/MM/dd", "yyyy-MM-dd");

    public static final class ParseResult {
        private final Query query;
        private final MessageSet errors;

        ParseResult(Query query, MessageSet errors) {
            this.query = query;
            this.errors = errors;
        }

        public Query getQuery() {
            return query;
        }

        public MessageSet getErrors() {
            return errors;
        }

        public boolean isValid() {
            return !errors.hasAnyErrors();
        }
    }

    public ParseResult parseQuery(User searcher, String query) {
        MessageSet errors = new MessageSetImpl();
        try {
            return new ParseResult(new JqlQueryParser().parseQuery(query), errors);
        } catch (JqlParseException e) {
            errors.addErrorMessage(e.getMessage());
            return new ParseResult(null, errors);
        }
    }

    public String getJqlString(Query query) {
        return query.toString();
    }

    /**
     * Errors for unknown fields, functions and values, and for values a custom field's searcher
     * refuses.
     */
    public MessageSet validateQuery(User searcher, Query query) {
        MessageSet messages = new MessageSetImpl();
        validate(query.getWhereClause(), messages);
        return messages;
    }

    /**
     * The pager is ignored and every match comes back in IssueManager's order, whereas Jira
     * returns only the page the PagerFilter asks for and applies the query's ORDER BY.
     */
    public SearchResults search(User searcher, Query query, PagerFilter pager) throws SearchException {
        Map<Clause, List<Object>> literals = new IdentityHashMap<Clause, List<Object>>();
        List<Issue> found = new ArrayList<Issue>();
        PermissionManager permissionManager = new PermissionManager();
        for (Issue issue : new IssueManager().getIssueObjects()) {
            if (permissionManager.hasPermission(Permissions.BROWSE, issue.getProjectObject(), searcher)
                    && (query.getWhereClause() == null || matches(query.getWhereClause(), issue, literals))) {
                found.add(issue);
            }
        }
        return new SearchResults(found);
    }

    private void validate(Clause clause, MessageSet messages) {
        if (clause == null) {
            return;
        }
        if (!(clause instanceof TerminalClause)) {
            for (Clause child : clause.getClauses()) {
                validate(child, messages);
            }
            return;
        }
        TerminalClause terminal = (TerminalClause) clause;
        String field = terminal.getName();
        CustomField customField = customField(field);
        if (customField == null && !SYSTEM_FIELDS.contains(field.toLowerCase())) {
            messages.addErrorMessage(noSuchField(field));
            return;
        }
        try {
            List<Object> literals = literals(terminal.getOperand());
            CustomFieldSearcherClauseHandler handler = clauseHandler(customField);
            if (handler != null && !handler.getSupportedOperators().contains(terminal.getOperator())) {
                messages.addErrorMessage("The operator '" + terminal.getOperator() + "' is not supported by the '" + field + "' field.");
            } else if (handler != null) {
                for (String error : handler.getClauseValidator().validate(terminal, texts(literals)).getErrorMessages()) {
                    messages.addErrorMessage(error);
                }
            } else if (!(terminal.getOperand() instanceof FunctionOperand)) {
                Collection<?> known = knownValues(field);
                for (Object literal : known == null ? Collections.emptyList() : literals) {
                    if (!contains(known, literal)) {
                        messages.addErrorMessage("The value '" + literal + "' does not exist for the field '" + field + "'.");
                    }
                }
            }
        } catch (SearchException e) {
            messages.addErrorMessage(e.getMessage());
        }
    }

    private boolean matches(Clause clause, Issue issue, Map<Clause, List<Object>> literals) {
        if (!(clause instanceof TerminalClause)) {
            boolean and = clause.getName().equals("AND");
            for (Clause child : clause.getClauses()) {
                boolean childMatches = matches(child, issue, literals);
                if (clause.getName().equals("NOT")) {
                    return !childMatches;
                } else if (childMatches != and) {
                    return childMatches;
                }
            }
            return and;
        }
        TerminalClause terminal = (TerminalClause) clause;
        String operator = terminal.getOperator();
        CustomField customField = customField(terminal.getName());
        if (customField == null && !SYSTEM_FIELDS.contains(terminal.getName().toLowerCase())) {
            throw new SearchException(noSuchField(terminal.getName()));
        }
        if (!literals.containsKey(clause)) {
            literals.put(clause, literals(terminal.getOperand()));
        }
        CustomFieldSearcherClauseHandler handler = clauseHandler(customField);
        if (handler != null) {
            Document document = new Document();
            for (AbstractCustomFieldIndexer indexer : customField.getCustomFieldSearcher().getSearchInformation().getRelatedIndexers()) {
                indexer.addIndex(document, issue);
            }
            return handler.getClauseQueryFactory().matches(document, terminal, texts(literals.get(clause)));
        }
        List<List<Object>> values = values(terminal.getName(), customField, issue);
        if (operator.startsWith("is")) {
            return values.isEmpty() == operator.equals("is");
        }
        boolean negative = operator.equals("!=") || operator.equals("not in") || operator.equals("!~");
        String test = operator.equals("in") || operator.equals("!=") || operator.equals("not in") ? "=" : operator.replace("!", "");
        boolean found = false;
        for (List<Object> value : values) {
            for (Object literal : literals.get(clause)) {
                found |= compare(value, literal.toString(), test);
            }
        }
        return negative ? !values.isEmpty() && !found : found;
    }

    /**
     * The issue's values of a field, each as the forms a JQL value may name it by (id, key, name).
     */
    private static List<List<Object>> values(String field, CustomField customField, Issue issue) {
        switch (field.toLowerCase()) {
            case "project":
                return forms(issue.getProjectObject());
            case "issue":
            case "key":
            case "id":
                return forms(issue);
            case "issuetype":
            case "type":
                return forms(issue.getIssueTypeObject());
            case "status":
                return forms(issue.getStatusObject());
            case "component":
                return forms(issue.getComponentObjects());
            case "fixversion":
                return forms(issue.getFixVersions());
            case "affectedversion":
                return forms(issue.getAffectedVersions());
            case "epic link":
                return forms(new IssueManager().getIssueObject(StandInDatabase.<Long>column("SELECT l.source FROM issuelink l"
                        + " JOIN issuelinktype t ON t.id = l.linktype WHERE t.pstyle = 'jira_gh_epic_story' AND l.destination = ?",
                        issue.getId()).stream().findFirst().orElse(null)));
            case "timeoriginalestimate":
            case "timeestimate":
            case "timespent":
                Long seconds = (Long) issue.getValue(field.toLowerCase());
                // Only plain numbers of minutes compare here; a literal such as 2h fails to parse
                // and matches nothing, whereas Jira's time-tracking clauses also take durations
                // like 2h.
                return forms(seconds == null ? null : seconds / 60);
            default:
                return forms(customField == null ? issue.getValue(field.toLowerCase()) : issue.getCustomFieldValue(customField));
        }
    }

    private static List<List<Object>> forms(Object value) {
        List<List<Object>> values = new ArrayList<List<Object>>();
        for (Object each : value == null ? Collections.emptyList() : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value)) {
            if (each instanceof Project) {
                values.add(Arrays.<Object>asList(((Project) each).getId(), ((Project) each).getKey(), ((Project) each).getName()));
            } else if (each instanceof Issue) {
                values.add(Arrays.<Object>asList(((Issue) each).getId(), ((Issue) each).getKey()));
            } else if (each instanceof IssueType) {
                values.add(Arrays.<Object>asList(((IssueType) each).getId(), ((IssueType) each).getName()));
            } else if (each instanceof Status) {
                values.add(Arrays.<Object>asList(((Status) each).getId(), ((Status) each).getName()));
            } else if (each instanceof Version) {
                values.add(Arrays.<Object>asList(((Version) each).getId(), ((Version) each).getName()));
            } else if (each instanceof ProjectComponent) {
                values.add(Arrays.<Object>asList(((ProjectComponent) each).getId(), ((ProjectComponent) each).getName()));
            } else if (each instanceof User) {
                values.add(Collections.<Object>singletonList(((User) each).getName()));
            } else {
                values.add(Collections.singletonList(each));
            }
        }
        return values;
    }

    /**
     * Compares the first form of a value with a JQL value (=, <, <=, >, >=, ~); = also tries the
     * other forms.
     */
    private static boolean compare(List<Object> forms, String literal, String operator) {
        if (operator.equals("~")) {
            // ~ here is a case-insensitive substring test on the first form, whereas Jira's ~ is a
            // word-based text search, so results can differ, for example on part of a word.
            return forms.get(0).toString().toLowerCase().contains(literal.toLowerCase());
        }
        for (Object form : operator.equals("=") ? forms : forms.subList(0, 1)) {
            Integer order = order(form, literal);
            if (order != null && (operator.equals("=") ? order == 0 : operator.equals("<") ? order < 0 : operator.equals("<=") ? order <= 0
                    : operator.equals(">") ? order > 0 : operator.equals(">=") && order >= 0)) {
                return true;
            }
        }
        return false;
    }

    private static Integer order(Object form, String literal) {
        if (form instanceof Date) {
            Date date = parseDate(literal);
            return date == null ? null : Long.compare(((Date) form).getTime(), date.getTime());
        }
        if (form instanceof Number) {
            try {
                return Double.compare(((Number) form).doubleValue(), Double.parseDouble(literal));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return form.toString().compareToIgnoreCase(literal);
    }

    private static Date parseDate(String literal) {
        // Only these four absolute formats are read; a relative literal such as -1d gives null and
        // matches nothing, whereas Jira's date clauses also take relative dates.
        for (String format : DATE_FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format);
            parser.setLenient(false);
            try {
                return parser.parse(literal);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    /**
     * The values of an operand: a value, a list of values, none for EMPTY, or a function's issue ids.
     */
    private static List<Object> literals(Object operand) {
        if (operand instanceof FunctionOperand) {
            return linkedIssues((FunctionOperand) operand);
        }
        return operand == null ? Collections.emptyList() : operand instanceof List ? new ArrayList<Object>((List<?>) operand)
                : Collections.singletonList(operand);
    }

    private static List<Object> linkedIssues(FunctionOperand function) {
        List<String> args = function.getArgs();
        // Only linkedIssues is known here. Any other function, a plug-in's included, gives a
        // SearchException, which validateQuery also reports, whereas Jira runs every registered
        // JQL function.
        if (!function.getName().equalsIgnoreCase("linkedIssues")) {
            throw new SearchException("Unable to find JQL function '" + function.getName() + "'.");
        }
        Issue issue = args.isEmpty() ? null : new IssueManager().getIssueObject(args.get(0));
        if (issue == null) {
            throw new SearchException("Issue '" + (args.isEmpty() ? "" : args.get(0)) + "' could not be found in function 'linkedIssues'.");
        }
        LinkCollection links = new IssueLinkManager().getLinkCollectionOverrideSecurity(issue);
        Collection<Issue> linked = new LinkedHashSet<Issue>(args.size() == 1 ? links.getAllIssues() : Collections.<Issue>emptyList());
        IssueLinkTypeManager linkTypeManager = new IssueLinkTypeManager();
        for (String description : args.subList(1, args.size())) {
            List<IssueLinkType> inward = linkTypeManager.getIssueLinkTypesByInwardDescription(description);
            List<IssueLinkType> outward = linkTypeManager.getIssueLinkTypesByOutwardDescription(description);
            if (inward.isEmpty() && outward.isEmpty()) {
                throw new SearchException("Issue link type '" + description + "' could not be found in function 'linkedIssues'.");
            }
            for (IssueLinkType type : inward) {
                linked.addAll(links.getInwardIssues(type.getName()) == null ? Collections.<Issue>emptyList() : links.getInwardIssues(type.getName()));
            }
            for (IssueLinkType type : outward) {
                linked.addAll(links.getOutwardIssues(type.getName()) == null ? Collections.<Issue>emptyList() : links.getOutwardIssues(type.getName()));
            }
        }
        List<Object> ids = new ArrayList<Object>();
        for (Issue each : linked) {
            ids.add(each.getId());
        }
        return ids;
    }

    private static List<String> texts(List<Object> literals) {
        List<String> texts = new ArrayList<String>();
        for (Object literal : literals) {
            texts.add(literal.toString());
        }
        return texts;
    }

    /**
     * All values a field may name, for the fields whose values Jira checks.
     */
    private static Collection<?> knownValues(String field) {
        switch (field.toLowerCase()) {
            case "project":
                return new ProjectManager().getProjectObjects();
            case "issuetype":
            case "type":
                return new ConstantsManager().getAllIssueTypeObjects();
            case "status":
                return new ConstantsManager().getStatusObjects();
            case "component":
                return new ProjectComponentManager().findAll();
            case "fixversion":
            case "affectedversion":
                return new VersionManager().getAllVersions();
            // Values of other fields go unchecked here, whereas Jira also reports, for example, an
            // assignee or reporter that names no user.
            default:
                return null;
        }
    }

    private static boolean contains(Collection<?> known, Object literal) {
        for (List<Object> value : forms(known)) {
            if (compare(value, literal.toString(), "=")) {
                return true;
            }
        }
        return false;
    }

    private static CustomField customField(String field) {
        return SYSTEM_FIELDS.contains(field.toLowerCase()) ? null : ComponentAccessor.getCustomFieldManager().getCustomFieldObjectByName(field);
    }

    private static CustomFieldSearcherClauseHandler clauseHandler(CustomField customField) {
        CustomFieldSearcher searcher = customField == null ? null : customField.getCustomFieldSearcher();
        return searcher == null ? null : searcher.getCustomFieldSearcherClauseHandler();
    }

    private static String noSuchField(String field) {
        return "Field '" + field + "' does not exist or you do not have permission to view it.";
    }
}
