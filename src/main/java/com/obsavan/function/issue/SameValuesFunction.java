/*
 * Implements a JQL function that returns the issues in which two or more named fields hold the
 * same value, optionally narrowed by a JQL query given as the last argument. validate and
 * getValues both rebuild the per-instance field lists from fixed system field names and the
 * current custom fields, then check that every named field falls into one value group. On a cache
 * miss, getValues reads the distinct stored values of the first field straight from the database
 * with SQL and builds one JQL query that ORs a clause per value, each requiring every field to
 * equal that value. It runs that search as the calling user, turns each issue id into a
 * QueryLiteral and caches the list. Both entry points are synchronized because they share the
 * mutable field lists.
 */
package com.obsavan.function.issue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.obsavan.bean.JQLCacheKey;
import com.obsavan.cache.JQLCacheManagerImpl;
import com.obsavan.licence.LicenseUtils;
import com.obsavan.util.Helper;
import com.obsavan.util.JQLConstants;
import com.obsavan.util.PropertyUtil;
import com.opensymphony.util.TextUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.config.DatasourceInfo;

/**
 * Reports ISSUE as its data type and asks for at least two arguments; the field lists below are
 * instance state that initFieldLists replaces on each validate or getValues call.
 */
public class SameValuesFunction extends AbstractJqlFunction {
    /**
     * Compared with the datasource's field type name; only for that type is a schema name put
     * before the table names in the SQL below.
     */
    private static final String MSSQL_TYPE = "mssql";
    private static final Logger LOG = Logger.getLogger(SameValuesFunction.class);

    private final CustomFieldManager customFieldManager;
    private final SearchService searchService;
    /**
     * Built by the constructor rather than injected; getValues keys it by user, operand and
     * security-override flag.
     */
    private final JQLCacheManagerImpl cacheManager;
    private final ActiveObjects activeObjects;

    /**
     * Field names grouped by how their values are read and compared. Fixed system names go in
     * first, then each custom field by name according to its type; numberFields and otherFields
     * start empty, so they only ever hold custom fields.
     */
    private List textFields;
    private List versionFields;
    private List userFields;
    private List dateFields;
    private List numberFields;
    private List timeFields;
    private List otherFields;

    public SameValuesFunction(CustomFieldManager customFieldManager, SearchService searchService,
                              ActiveObjects activeObjects) {
        this.customFieldManager = customFieldManager;
        this.searchService = searchService;
        this.activeObjects = activeObjects;
        cacheManager = new JQLCacheManagerImpl();
    }

    /**
     * Creates fresh lists on every call rather than appending, so repeated validate or getValues
     * calls do not pile up duplicates, and custom fields created since the previous call are
     * picked up.
     */
    private void initFieldLists() {
        textFields = new ArrayList();
        textFields.add("summary");
        textFields.add("description");

        versionFields = new ArrayList();
        versionFields.add("affectedVersion");
        versionFields.add("fixVersion");

        userFields = new ArrayList();
        userFields.add("assignee");
        userFields.add("reporter");

        dateFields = new ArrayList();
        dateFields.add("created");
        dateFields.add("updated");
        dateFields.add("duedate");
        dateFields.add("resolutiondate");

        numberFields = new ArrayList();

        timeFields = new ArrayList();
        timeFields.add("timeoriginalestimate");
        timeFields.add("timeestimate");
        timeFields.add("timespent");

        otherFields = new ArrayList();

        this.loadCustomFields();
    }

    /**
     * The instanceof tests run in order and the first match wins, so a type that is an instance of
     * several of these classes lands in the earliest list. A type matching none goes to
     * otherFields, where isComparable later requires equal types. Two custom fields with the same
     * name are both added.
     */
    private void loadCustomFields() {
        Iterator fieldIterator = customFieldManager.getCustomFieldObjects().iterator();

        while (fieldIterator.hasNext()) {
            CustomField field = (CustomField) fieldIterator.next();
            CustomFieldType customFieldType = field.getCustomFieldType();
            if (customFieldType instanceof UserCFType) {
                this.userFields.add(field.getName());
            } else if (customFieldType instanceof VersionCFType) {
                this.versionFields.add(field.getName());
            } else if (customFieldType instanceof DateCFType) {
                this.dateFields.add(field.getName());
            } else if (customFieldType instanceof NumberCFType) {
                this.numberFields.add(field.getName());
            } else if (customFieldType instanceof GenericTextCFType) {
                this.textFields.add(field.getName());
            } else {
                this.otherFields.add(field.getName());
            }
        }

    }

    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return 2;
    }

    /**
     * Returns an empty list without searching when the license check fails. Otherwise the result
     * comes from the cache, or from a fresh run that is cached only when the fields proved
     * comparable; a non-comparable argument list gives an empty list that is not cached.
     */
    @Override
    public synchronized List getValues(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause) {
        LOG.debug("Running the function..");
        List args = functionOperand.getArgs();
        List literals = new LinkedList();
        if (LicenseUtils.isValid()) {
            User user = queryCreationContext.getUser();
            // The security-override flag is part of the key, so results computed with and without
            // permission checks are cached apart.
            JQLCacheKey key = new JQLCacheKey(user, functionOperand, queryCreationContext.isSecurityOverriden());
            List cachedList = (List) this.cacheManager.getElementFromCache(key, this.getFunctionName(), this.activeObjects);
            // The cached entry is used only when Helper.lookInCache also agrees; otherwise the
            // result is recomputed and stored again.
            if (Helper.lookInCache(this.getFunctionName(), this.activeObjects) && cachedList != null) {
                LOG.debug("Loading from Cache");
                literals.addAll(cachedList);
            } else {
                LOG.debug("Not in cache");
                // Project ids the function is restricted to; joinIds turns them into a comma list
                // for a SQL IN clause, and null is passed instead when the list is empty so that
                // no project filter is applied.
                List mappedProjectIds = PropertyUtil.getMappedProjectIds(this.getFunctionName(), this.activeObjects);
                String projectids = this.joinIds(mappedProjectIds);
                // Must run before isComparable and runQueryForField, which both read the lists.
                this.initFieldLists();
                List fields;
                String lastQuery;

                // A valid JQL query as last argument narrows the search
                if (args.size() > 2 && this.isValidQuery((String) args.get(args.size() - 1), user)) {
                    // Every argument but the last is a field name. With exactly two arguments this
                    // branch is skipped, so the second argument is taken as a field even if it
                    // would parse as JQL.
                    fields = new ArrayList();

                    for (int i = 0; i < args.size() - 1; ++i) {
                        fields.add(args.get(i));
                    }
                    boolean comparable = this.isComparable(fields);
                    if (comparable) {
                        // Only its where part: an ORDER BY would not parse inside the parentheses
                        // it is put in.
                        lastQuery = Helper.getWhereJql(searchService, user, (String) args.get(args.size() - 1));
                        // The where part of the filter query is appended as AND (filter) to the
                        // generated query.
                        this.runQueryForField(fields, literals, functionOperand, user,
                                mappedProjectIds.size() > 0 ? projectids : null, lastQuery);
                        LOG.debug("Adding to Cache");
                        this.cacheManager.addToCache(key, literals, this.getFunctionName(), this.activeObjects);
                    }
                } else {
                    // Here every argument is a field name and no extra filter is applied.
                    boolean comparable = this.isComparable(args);
                    if (comparable) {
                        runQueryForField(args, literals, functionOperand, user,
                                mappedProjectIds.size() > 0 ? projectids : null, null);
                        LOG.debug("Adding to Cache");
                        this.cacheManager.addToCache(key, literals, this.getFunctionName(), this.activeObjects);
                    }
                }
            }
        }

        return literals;
    }

    /**
     * Joins ids with commas; for example, [10, 20, 30] gives "10,20,30". last counts the
     * separators written so that none follows the final id, and an empty list gives "".
     */
    private String joinIds(List ids) {
        int last = 0;
        StringBuffer mappedProjectIds = new StringBuffer("");
        Iterator idIterator = ids.iterator();

        while (idIterator.hasNext()) {
            Long id = (Long) idIterator.next();
            mappedProjectIds.append(id);
            if (last < ids.size() - 1) {
                mappedProjectIds.append(",");
                ++last;
            }
        }

        return mappedProjectIds.toString();
    }

    /**
     * Returns every matching issue, since the pager is unlimited. A query that fails to parse
     * gives an empty list, and a search that throws is passed on.
     */
    private List searchIssues(User user, StringBuffer jqlQuery) {
        // Parsing and searching are done as the given user.
        SearchService.ParseResult parseResult = this.searchService.parseQuery(user, jqlQuery.toString());
        if (parseResult.isValid()) {
            try {
                SearchResults results = this.searchService.search(user, parseResult.getQuery(), PagerFilter.getUnlimitedFilter());
                return results.getIssues();
            } catch (SearchException e) {
                LOG.error("Error running search", e);
                throw new RuntimeException(e);
            }
        } else {
            LOG.warn("Error parsing jqlQuery: " + parseResult.getErrors());
        }

        return Collections.EMPTY_LIST;
    }

    // Doubles single quotes so a value can sit inside a SQL string literal
    private String escapeSql(String value) {
        // For example, a field named it's becomes it''s, so the quote does not end the literal in
        // the cfname comparisons.
        return value.replace("'", "''");
    }

    // Backslash-escapes backslashes and single quotes so a value can sit inside a JQL string literal
    private String escapeJql(String value) {
        // For example, a\b's becomes a\\b\'s; backslashes are escaped first so the backslash added
        // before the quote is not doubled again.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Picks the SQL source from the group holding the first field only, since getValues calls this
     * only after isComparable put all fields in one group. projectsFilterQuery, when non-null,
     * narrows only the queries on the jiraissue table; custom field and version queries are not
     * narrowed by project. The collected values then go to the string, long or date query builder.
     */
    private void runQueryForField(List fields, List literals, FunctionOperand operand, User user,
                                  String projectsFilterQuery, String enclosingQuery) {
        DatasourceInfo datasourceInfo = new DefaultOfBizConnectionFactory().getDatasourceInfo();
        String schemaName = "";
        // On that database type table names become schema-qualified; for example, a schema dbo
        // gives dbo.jiraissue. Elsewhere the prefix stays empty.
        if (MSSQL_TYPE.equals(datasourceInfo.getFieldTypeName())) {
            schemaName = datasourceInfo.getSchemaName() + ".";
        }
        String firstName = (String) fields.get(0);

        String projectFilter;

        // User values come from the jiraissue assignee or reporter column or, for a user custom
        // field, from customfieldvalue.stringvalue of the field with that name.
        if (this.userFields.contains(firstName)) {
            String sql = "";
            projectFilter = projectsFilterQuery == null ? "" : " where PROJECT IN (" + projectsFilterQuery + ")";
            Set distinctVals = new HashSet();
            if (firstName.equals("assignee")) {
                sql = "select distinct assignee from " + schemaName + "jiraissue" + projectFilter;
            } else if (firstName.equals("reporter")) {
                sql = "select distinct reporter from " + schemaName + "jiraissue" + projectFilter;
            } else {
                sql = "select distinct stringvalue from " + schemaName + "customfieldvalue where customfield = (select id from " + schemaName + "customfield where cfname ='" + escapeSql(firstName) + "')";
            }

            if (!sql.equals("")) {
                // queryFirstColumn drops SQL NULLs, so issues with the field unset do not match
                // one another through a null value.
                List distinctNames = this.queryFirstColumn(sql);

                String name;
                for (Iterator nameIterator = distinctNames.iterator(); nameIterator.hasNext(); distinctVals.add(name)) {
                    name = (String) nameIterator.next();
                }
            }

            // Users are matched as plain strings, with one 'field' = 'value' test for every field.
            this.runStringValuesQuery(fields, literals, operand, distinctVals, user, enclosingQuery);
        } else {
            // Version ids come from node associations for the two system fields, or from
            // customfieldvalue for a version custom field, and are matched as numeric ids.
            if (this.versionFields.contains(firstName)) {
                String sql = "";
                if (firstName.equals("fixVersion")) {
                    sql = "select sink_node_id from " + schemaName + "nodeassociation where sink_node_entity = 'Version' " +
                            "and source_node_entity = 'Issue' and association_type = 'IssueFixVersion'";
                } else if (firstName.equals("affectedVersion")) {
                    sql = "select sink_node_id from " + schemaName + "nodeassociation where sink_node_entity = 'Version' " +
                            "and source_node_entity = 'Issue' and association_type = 'IssueVersion'";
                } else {
                    sql = "select stringvalue from " + schemaName + "customfieldvalue where customfield = (select id from " + schemaName + "customfield where cfname ='" + escapeSql(firstName) + "')";
                }

                if (!sql.equals("")) {
                    // queryLongColumn returns a set, which removes the repeats that these queries,
                    // unlike the others, do not drop with distinct.
                    Set distinctVersionIds = this.queryLongColumn(sql);
                    this.runLongValuesQuery(fields, literals, operand, distinctVersionIds, user, enclosingQuery);
                }
            } else if (this.dateFields.contains(firstName)) {
                String sql = "";
                projectFilter = projectsFilterQuery == null ? "" : " where PROJECT IN (" + projectsFilterQuery + ")";
                Set distinctDates = new HashSet();
                if (firstName.equals("created")) {
                    sql = "select distinct created from " + schemaName + "jiraissue" + projectFilter;
                } else if (firstName.equals("updated")) {
                    sql = "select distinct updated from " + schemaName + "jiraissue" + projectFilter;
                } else if (firstName.equals("duedate")) {
                    sql = "select distinct duedate from " + schemaName + "jiraissue" + projectFilter;
                } else if (firstName.equals("resolutiondate")) {
                    sql = "select distinct resolutiondate from " + schemaName + "jiraissue" + projectFilter;
                } else {
                    sql = "select distinct datevalue from " + schemaName + "customfieldvalue where customfield = (select id from " + schemaName + "customfield where cfname ='" + escapeSql(firstName) + "')";
                }

                if (!sql.equals("")) {
                    List timestamps = this.queryFirstColumn(sql);

                    Timestamp timestamp;
                    // Converts each java.sql.Timestamp to a plain Date with the same millisecond
                    // value; two timestamps on the same day stay separate set entries and produce
                    // identical ranges.
                    for (Iterator timestampIterator = timestamps.iterator(); timestampIterator.hasNext(); distinctDates.add(new Date(timestamp.getTime()))) {
                        timestamp = (Timestamp) timestampIterator.next();
                    }
                }

                this.runDateRangeQuery(fields, literals, operand, distinctDates, user, enclosingQuery);
            } else if (this.timeFields.contains(firstName)) {
                String sql = "";
                projectFilter = projectsFilterQuery == null ? "" : " where PROJECT IN (" + projectsFilterQuery + ")";
                Set distinctMinutes = new HashSet();
                if (firstName.equals("timeoriginalestimate")) {
                    sql = "select distinct timeoriginalestimate from " + schemaName + "jiraissue" + projectFilter;
                } else if (firstName.equals("timeestimate")) {
                    sql = "select distinct timeestimate from " + schemaName + "jiraissue" + projectFilter;
                } else if (firstName.equals("timespent")) {
                    sql = "select distinct timespent from " + schemaName + "jiraissue" + projectFilter;
                }

                if (!sql.equals("")) {
                    List seconds = this.queryFirstColumn(sql);

                    // stored in seconds, compared in minutes
                    Long value;
                    // Integer division truncates; for example, 5400 seconds gives "90" and 5430
                    // also gives "90". The value is kept as a string so runStringValuesQuery can
                    // quote it.
                    for (Iterator secondsIterator = seconds.iterator(); secondsIterator.hasNext(); distinctMinutes.add(Long.valueOf(value.longValue() / 60L).toString())) {
                        value = (Long) secondsIterator.next();
                    }
                }

                this.runStringValuesQuery(fields, literals, operand, distinctMinutes, user, enclosingQuery);
            } else if (this.numberFields.contains(firstName)) {
                String sql = "";
                Set distinctNums = new HashSet();
                sql = "select distinct numbervalue from " + schemaName + "customfieldvalue where customfield = (select id from " + schemaName + "customfield where cfname ='" + escapeSql(firstName) + "')";
                if (!sql.equals("")) {
                    List numbers = this.queryFirstColumn(sql);
                    Iterator numberIterator = numbers.iterator();

                    while (numberIterator.hasNext()) {
                        Object number = numberIterator.next();
                        distinctNums.add(number.toString());
                    }
                }

                this.runStringValuesQuery(fields, literals, operand, distinctNums, user, enclosingQuery);
            } else if (!this.textFields.contains(firstName)) {
                String sql = "";
                Set distinctStrings = new HashSet();
                sql = "select distinct stringvalue from " + schemaName + "customfieldvalue where customfield = (select id from " + schemaName + "customfield where cfname ='" + escapeSql(firstName) + "')";
                if (!sql.equals("")) {
                    List strings = this.queryFirstColumn(sql);

                    String str;
                    for (Iterator stringIterator = strings.iterator(); stringIterator.hasNext(); distinctStrings.add(str)) {
                        str = (String) stringIterator.next();
                    }
                }

                this.runStringValuesQuery(fields, literals, operand, distinctStrings, user, enclosingQuery);
            }
        }

    }

    /**
     * Builds one JQL query of the form ((f1 = 'v' AND f2 = 'v') OR (...)) with one group per
     * distinct value, so an issue matches when all fields equal the same value. With an empty set
     * the query is just "() " plus any filter. The query passes through Helper.getModifiedQuery
     * before the search.
     */
    private void runLongValuesQuery(List fields, List literals, FunctionOperand operand, Set distinctValues, User user, String filter) {
        StringBuffer jqlQuery = new StringBuffer("(");
        int iCount = 0;

        for (Iterator valueIterator = distinctValues.iterator(); valueIterator.hasNext(); ) {
            Long matchingValue = (Long) valueIterator.next();
            int fCount = 0;
            jqlQuery.append("(");

            for (Iterator fieldIterator = fields.iterator(); fieldIterator.hasNext(); ) {
                String fieldName = (String) fieldIterator.next();
                // Field names are quoted so custom field names with spaces still parse; the id is
                // digits only and is quoted without escaping. For example, fixVersion,
                // affectedVersion and id 10001 give ('fixVersion' = '10001' AND 'affectedVersion'
                // = '10001').
                jqlQuery.append("\'" + escapeJql(fieldName) + "\'" + " " + "=" + " " + "\'" + matchingValue.toString() + "\'");
                ++fCount;
                // fCount closes the group after the last field instead of adding AND; iCount below
                // likewise puts OR only between groups.
                if (fCount < fields.size()) {
                    jqlQuery.append(" AND ");
                } else {
                    jqlQuery.append(")");
                }
            }

            ++iCount;
            if (iCount < distinctValues.size()) {
                jqlQuery.append(" OR ");
            }
        }

        jqlQuery.append(") ");
        if (filter != null) {
            jqlQuery.append("AND (" + filter + ") ");
        }

        jqlQuery = Helper.getModifiedQuery(jqlQuery, this.getFunctionName(), this.activeObjects);
        List issues = this.searchIssues(user, jqlQuery);
        this.addIssueLiterals(literals, issues, operand);
    }

    /**
     * Same shape as runLongValuesQuery, but both the field and the value are escaped. For example,
     * fields assignee and reporter with the single value u1 build "(( 'assignee' = 'u1' AND
     * 'reporter' = 'u1' ) ) ".
     */
    private void runStringValuesQuery(List fields, List literals, FunctionOperand operand, Set distinctValues, User user, String filter) {
        StringBuffer jqlQuery = new StringBuffer("(");
        int iCount = 0;

        for (Iterator valueIterator = distinctValues.iterator(); valueIterator.hasNext(); ) {
            String matchingValue = (String) valueIterator.next();
            jqlQuery.append("( ");
            int fCount = 0;

            for (Iterator fieldIterator = fields.iterator(); fieldIterator.hasNext(); ) {
                String fieldName = (String) fieldIterator.next();
                jqlQuery.append("\'" + escapeJql(fieldName) + "\'" + " " + "=" + " " + "\'" + escapeJql(matchingValue) + "\'");
                ++fCount;
                if (fCount < fields.size()) {
                    jqlQuery.append(" AND ");
                } else {
                    jqlQuery.append(" ) ");
                }
            }

            ++iCount;
            if (iCount < distinctValues.size()) {
                jqlQuery.append(" OR ");
            }
        }

        jqlQuery.append(") ");
        // The filter is ANDed outside the OR groups, so it narrows every group alike.
        if (filter != null) {
            jqlQuery.append("AND (" + filter + ") ");
        }

        jqlQuery = Helper.getModifiedQuery(jqlQuery, this.getFunctionName(), this.activeObjects);
        List issues = this.searchIssues(user, jqlQuery);
        this.addIssueLiterals(literals, issues, operand);
    }

    /**
     * Replaces equality with a range per stored date: each field must satisfy field >= the date
     * AND field < the next date, both formatted with the JQLConstants.YYYY_MM_DD pattern, and all
     * fields of a group must fall in the same range.
     */
    private void runDateRangeQuery(List fields, List literals, FunctionOperand operand, Set distinctDates, User user, String filter) {
        SimpleDateFormat sdf = new SimpleDateFormat(JQLConstants.YYYY_MM_DD);
        StringBuffer jqlQuery = new StringBuffer("(");
        int iCount = 0;

        for (Iterator dateIterator = distinctDates.iterator(); dateIterator.hasNext(); ) {
            Date matchingDate = (Date) dateIterator.next();
            // One calendar day later; this serves as the exclusive upper bound of the range.
            Date nextDate = DateUtils.addDays(matchingDate, 1);
            jqlQuery.append("( ");
            int fCount = 0;

            for (Iterator fieldIterator = fields.iterator(); fieldIterator.hasNext(); ) {
                String fieldName = (String) fieldIterator.next();
                jqlQuery.append("(\'" + escapeJql(fieldName) + "\' >= \'" + sdf.format(matchingDate) + "\' " + "AND " + "\'" + escapeJql(fieldName) + "\' < \'" + sdf.format(nextDate) + "\'" + ")");
                ++fCount;
                if (fCount < fields.size()) {
                    jqlQuery.append(" AND ");
                } else {
                    jqlQuery.append(" ) ");
                }
            }

            ++iCount;
            if (iCount < distinctDates.size()) {
                jqlQuery.append(" OR ");
            }
        }

        jqlQuery.append(") ");
        if (filter != null) {
            jqlQuery.append("AND (" + filter + ") ");
        }

        jqlQuery = Helper.getModifiedQuery(jqlQuery, this.getFunctionName(), this.activeObjects);
        List issues = this.searchIssues(user, jqlQuery);
        this.addIssueLiterals(literals, issues, operand);
    }

    /**
     * Wraps each issue id in a QueryLiteral tied to the operand and appends it to the caller's
     * list; the add sits in the loop's update clause, so it runs after each next() assignment.
     */
    private void addIssueLiterals(List result, List issues, FunctionOperand op) {
        Object issue;
        for (Iterator issueIterator = issues.iterator(); issueIterator.hasNext(); result.add(new QueryLiteral(op, ((Issue) issue).getId()))) {
            issue = issueIterator.next();
        }

    }

    @Override
    public synchronized MessageSet validate(User user, FunctionOperand operand, TerminalClause terminalClause) {
        LOG.debug("Validating the arguments..");
        List args = operand.getArgs();
        MessageSet messageSet = new MessageSetImpl();
        if (!LicenseUtils.isValid()) {
            LOG.debug("No Valid license!");
            messageSet.addErrorMessage("No Valid license installed for JQL Tricks plugin");
        } else if (!Helper.isValidUser(user, this.getFunctionName(), this.activeObjects)) {
            LOG.debug("No Permission for the user!");
            messageSet.addErrorMessage("You do not have the permission to execute this function. Please contact the Administrator for details");
            return messageSet;
        } else if (args != null && args.size() < 2) {
            messageSet.addErrorMessage("No of arguments cannot be less than two for " + this.getFunctionName());
        } else {
            this.initFieldLists();
            List fields;
            // When the trailing query parses, the search service validates it in full and that
            // result replaces the empty message set, so field errors and query errors are not
            // reported together.
            if (args.size() > 2 && this.isValidQuery((String) args.get(args.size() - 1), user)) {
                fields = new ArrayList();

                for (int i = 0; i < args.size() - 1; ++i) {
                    fields.add(args.get(i));
                }
                boolean comparable = this.isComparable(fields);
                if (!comparable) {
                    LOG.debug("Not comparable!");
                    messageSet.addErrorMessage("The arguments either do not match or not Searchable in " + this.getFunctionName());
                } else {
                    SearchService.ParseResult parseResult = this.searchService.parseQuery(user, (String) args.get(args.size() - 1));
                    messageSet = this.searchService.validateQuery(user, parseResult.getQuery());
                }
            } else {
                boolean comparable = this.isComparable(args);
                if (!comparable) {
                    LOG.debug("Not comparable!");
                    messageSet.addErrorMessage("The arguments either do not match or not Searchable in " + this.getFunctionName());
                }
            }
        }

        // Added to any outcome that reaches here, errors included, when warnings are not disabled
        // and the function is restricted to some projects.
        if (PropertyUtil.getDisableWarnings().equals("No") && PropertyUtil.getMappedProjectIds(this.getFunctionName(), this.activeObjects).size() > 0) {
            messageSet.addWarningMessage("This function is restricted to selected projects. Please check with the administrators if you don't see the issues from desired projects");
        }

        return messageSet;
    }

    /**
     * True when all names sit in one of the version, date, user, number or time lists, or all sit
     * in otherFields and each has the same CustomFieldType as the first. A list of names found
     * only in textFields returns false, as does a name in no list. Because containsAll is used, a
     * list whose names fit different groups also gives false.
     */
    private boolean isComparable(List fields) {
        LOG.debug("Comparing Fields!");
        if (!this.versionFields.containsAll(fields) && !this.dateFields.containsAll(fields) && !this.userFields.containsAll(fields) && !this.numberFields.containsAll(fields) && !this.timeFields.containsAll(fields)) {
            if (this.otherFields.containsAll(fields)) {
                CustomFieldType matchingType;
                String firstName = (String) fields.get(0);
                if (TextUtils.stringSet(firstName)) {
                    matchingType = this.getFieldType(firstName);
                    if (matchingType == null) {
                        return false;
                    } else {
                        Iterator fieldIterator = fields.iterator();

                        while (fieldIterator.hasNext()) {
                            String fieldName = (String) fieldIterator.next();
                            // getFieldType returns null for a name with no custom field, which
                            // fails this equals test.
                            if (!matchingType.equals(this.getFieldType(fieldName))) {
                                LOG.debug("Field " + fieldName + " has a different type, not matching with " + firstName);
                                return false;
                            }
                        }

                        return true;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Only parsing is checked here, as the calling user; validate runs the full query validation.
     */
    private boolean isValidQuery(String query, User user) {
        LOG.debug("Validating query:" + query);
        SearchService.ParseResult parseResult = this.searchService.parseQuery(user, query);
        return parseResult.isValid();
    }

    /**
     * Returns null when no custom field has that name.
     */
    private CustomFieldType getFieldType(String name) {
        CustomField customField = this.customFieldManager.getCustomFieldObjectByName(name);
        if (customField != null) {
            return customField.getCustomFieldType();
        } else {
            return null;
        }
    }

    /**
     * Returns column 1 of every row, skipping SQL NULLs. A scroll-insensitive statement is needed
     * because rs.first() is called. On any exception the error is printed and passed on, so no
     * partial list is returned. Result set, statement and connection are closed in that order.
     */
    private List queryFirstColumn(String sql) {
        ArrayList resultList = new ArrayList();
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            con = new DefaultOfBizConnectionFactory().getConnection();
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmt.execute(sql);
            rs = stmt.getResultSet();

            // rs.first() returns false for an empty result, so an empty table gives an empty list.
            for (boolean hasRow = rs.first(); hasRow; hasRow = rs.next()) {
                Object object = rs.getObject(1);
                if (object != null) {
                    resultList.add(object);
                }
            }

            return resultList;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Like queryFirstColumn, but reads column 1 with getLong into a set. A SQL NULL reads as 0, so
     * it adds 0L rather than being skipped. Exceptions are printed and rethrown, and the resources
     * are closed in the same order.
     */
    private Set queryLongColumn(String sql) {
        HashSet values = new HashSet();
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;

        try {
            con = new DefaultOfBizConnectionFactory().getConnection();
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            stmt.execute(sql);
            rs = stmt.getResultSet();

            for (boolean hasRow = rs.first(); hasRow; hasRow = rs.next()) {
                values.add(Long.valueOf(rs.getLong(1)));
            }

            return values;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
