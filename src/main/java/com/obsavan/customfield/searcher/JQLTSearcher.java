/*
 * Custom field searcher that indexes through JQLTFieldIndexer and treats JQL clauses on the field
 * as numbers. The constructor only stores services. init builds the indexer, renderer, input
 * transformer and clause handler for one field and keeps them in volatile fields that the getters
 * hand out. Calling any getter before init throws IllegalStateException. Clause literals go
 * through JQLTValueConverter, which keeps the literal's text unchanged for the query.
 */
package com.obsavan.customfield.searcher;

import com.atlassian.annotations.PublicApi;
import com.atlassian.annotations.PublicSpi;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.SingleValueCustomFieldValueProvider;
import com.atlassian.jira.issue.customfields.SortableCustomFieldSearcher;
import com.atlassian.jira.issue.customfields.converters.DoubleConverter;
import com.atlassian.jira.issue.customfields.searchers.AbstractInitializationCustomFieldSearcher;
import com.atlassian.jira.issue.customfields.searchers.CustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.SimpleCustomFieldSearcherClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.information.CustomFieldSearcherInformation;
import com.atlassian.jira.issue.customfields.searchers.renderer.CustomFieldRenderer;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.customfields.searchers.transformer.ExactNumberCustomFieldSearchInputTransformer;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.link.RemoteIssueLinkManager;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.LuceneFieldSorter;
import com.atlassian.jira.issue.search.searchers.information.SearcherInformation;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.issue.statistics.NumericFieldStatisticsMapper;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.jira.jql.query.ActualValueCustomFieldClauseQueryFactory;
import com.atlassian.jira.jql.validator.NumberCustomFieldValidator;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.dbc.Assertions;
import com.atlassian.jira.web.FieldVisibilityManager;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

@PublicSpi
@PublicApi
public class JQLTSearcher extends AbstractInitializationCustomFieldSearcher implements CustomFieldSearcher, SortableCustomFieldSearcher {
    private final FieldVisibilityManager fieldVisibilityManager;
    private final JqlOperandResolver operandResolver;
    private final DoubleConverter numberConverter;
    private final I18nHelper.BeanFactory beanFactory;
    private final CustomFieldInputHelper customFieldInputHelper;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final IssueLinkManager issueLinkManager;
    private final CustomFieldManager customFieldManager;
    /**
     * These four are written only by init and read by the getters; volatile makes what init wrote
     * visible to other threads.
     */
    private volatile CustomFieldSearcherInformation searcherInformation;
    private volatile SearchInputTransformer searchInputTransformer;
    private volatile SearchRenderer searchRenderer;
    private volatile CustomFieldSearcherClauseHandler clauseHandler;
    private final RemoteIssueLinkManager remoteIssueLinkManager;

    /**
     * Creates a new CustomFieldSearcher. It needs a bunch of services that are internal to JIRA.
     */
    public JQLTSearcher(FieldVisibilityManager fieldVisibilityManager, JqlOperandResolver operandResolver, DoubleConverter numberConverter,
                       CustomFieldInputHelper customFieldInputHelper, I18nHelper.BeanFactory beanFactory,
                       IssueLinkTypeManager issueLinkTypeManager, IssueLinkManager issueLinkManager,
                       CustomFieldManager customFieldManager, RemoteIssueLinkManager remoteIssueLinkManager) {
        this.fieldVisibilityManager = fieldVisibilityManager;
        this.operandResolver = operandResolver;
        this.numberConverter = numberConverter;
        this.beanFactory = beanFactory;
        // Only the input helper is null-checked; the other services are stored as given.
        this.customFieldInputHelper = Assertions.notNull("customFieldInputHelper", customFieldInputHelper);
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.issueLinkManager = issueLinkManager;
        this.customFieldManager = customFieldManager;
        this.remoteIssueLinkManager = remoteIssueLinkManager;
    }

    /**
     * We are initialising this searcher for the first time. Lets take this opportunity to construct each of the
     * various bits and pieces that are required for a fully functioning CustomFieldSearcher.
     * <p/>
     * We need to do this here because we need access to the field itself in order to build all these pieces.
     *
     * @param field the field we are initialising with
     */
    @Override
    public void init(final CustomField field) {
        final ClauseNames clauseNames = field.getClauseNames();
        // One converter instance is shared by the clause validator and the query factory, so both
        // turn literals into the same index text.
        final JQLTValueConverter valueConverter = new JQLTValueConverter(numberConverter);

        // The indexer gets the same link, custom field and remote link managers, and it produces
        // the tokens that this searcher's queries match.
        final JQLTFieldIndexer indexer = new JQLTFieldIndexer(fieldVisibilityManager, field, numberConverter,
                issueLinkTypeManager, issueLinkManager, customFieldManager, remoteIssueLinkManager);
        final SingleValueCustomFieldValueProvider customFieldValueProvider = new SingleValueCustomFieldValueProvider();
        // The indexer is the only one registered for the field; searcherInformation must be set
        // here before the transformer below reads its id.
        this.searcherInformation = new CustomFieldSearcherInformation(field.getId(), field.getNameKey(), Collections.singletonList(indexer), new AtomicReference<CustomField>(field));
        this.searchRenderer = new CustomFieldRenderer(clauseNames, getDescriptor(), field, customFieldValueProvider, fieldVisibilityManager);
        this.searchInputTransformer = new ExactNumberCustomFieldSearchInputTransformer(field, clauseNames, searcherInformation.getId(), customFieldInputHelper);
        // Clauses accept equality, relational and EMPTY operators and are typed as NUMBER.
        this.clauseHandler = new SimpleCustomFieldSearcherClauseHandler(new NumberCustomFieldValidator(operandResolver, valueConverter, beanFactory),
                new ActualValueCustomFieldClauseQueryFactory(field.getId(), operandResolver, valueConverter, true),
                OperatorClasses.EQUALITY_AND_RELATIONAL_WITH_EMPTY,
                JiraDataTypes.NUMBER);
    }

    /**
     * Each getter fails fast with IllegalStateException until init has run for a field.
     */
    @Override
    public SearcherInformation getSearchInformation() {
        if (searcherInformation == null) {
            throw new IllegalStateException("Attempt to retrieve SearcherInformation off uninitialised custom field searcher.");
        }
        return searcherInformation;
    }

    @Override
    public SearchInputTransformer getSearchInputTransformer() {
        if (searchInputTransformer == null) {
            throw new IllegalStateException("Attempt to retrieve searchInputTransformer off uninitialised custom field searcher.");
        }
        return searchInputTransformer;
    }

    @Override
    public SearchRenderer getSearchRenderer() {
        if (searchRenderer == null) {
            throw new IllegalStateException("Attempt to retrieve searchRenderer off uninitialised custom field searcher.");
        }
        return searchRenderer;
    }

    @Override
    public CustomFieldSearcherClauseHandler getCustomFieldSearcherClauseHandler() {
        if (clauseHandler == null) {
            throw new IllegalStateException("Attempt to retrieve customFieldSearcherClauseHandler off uninitialised custom field searcher.");
        }
        return clauseHandler;
    }

    public LuceneFieldSorter getSorter(CustomField field) {
        // Builds a new sorter on each call, keyed by the field id, the same id the indexer writes
        // its tokens under.
        return new NumericFieldStatisticsMapper(field.getId());
    }
}
