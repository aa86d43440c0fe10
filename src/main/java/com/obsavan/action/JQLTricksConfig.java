/*
 * Backs a Jira admin page for license and global settings. Each do* command reads the form values
 * bound through the setters and stores them through the license manager or PropertyUtil. Most
 * commands then call loadLicenseState so the page re-renders with stored values. The
 * licenseContent field holds the license last read or installed, and getLicenseExpiring,
 * isValidServerId and isValidNoOfUsers all read it. Getters such as getGroups, getFunctions and
 * getFnGroups supply the page's choices and each function's saved settings.
 */
package com.obsavan.action;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.obsavan.cache.JQLCacheManager;
import com.obsavan.licence.ObsaVanLicenseManager;
import com.obsavan.util.JQLConstants;
import com.obsavan.util.PropertyUtil;

import de.schlichtherle.license.LicenseContent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

public class JQLTricksConfig extends JiraWebActionSupport
{

    /**
     * Filled lazily by getMultiPartRequest and stays null when the current request is not a
     * multipart upload.
     */
    private MultiPartRequestWrapper multiPartRequest;

    /**
     * Built here rather than injected; it handles install, uninstall and reading the current
     * license.
     */
    private final ObsaVanLicenseManager licenseManager = new ObsaVanLicenseManager();

    private final JQLCacheManager cacheManager;

    private final JiraLicenseManager         jiraLicenseManager;

    private final GroupManager               groupManager;

    private final ActiveObjects              activeObjects;

    private final ProjectManager             projectManager;

    private final CustomFieldManager         customFieldManager;

    /**
     * Null when no license is installed, after doUnInstall, or when installLicense returns null;
     * every license check below then takes its no-license branch.
     */
    private LicenseContent                   licenseContent;

    /**
     * 24*60*60*1000 = 86,400,000, which is below Integer.MAX_VALUE, so the int multiplication
     * cannot overflow before it is widened to long.
     */
    private final static long                millisPerDay = 24 * 60 * 60 * 1000;

    /**
     * Separates group names inside the single stored groups property; JQLTricksFnConfig uses the
     * same separator.
     */
    private final static String              groupDelimiter = "#&&#";

    private String                           upload;

    private String                           unInstall;

    private String                           title;

    private String                           validFrom;

    private String                           validTill;

    private String                           issuer;

    private String                           holder;

    private String                           cacheDelay;

    private String                           delay;
    
    private String                           disableWarnings;

    /**
     * Bound from the form; null or empty means no group was picked, and doMapGroup then stores
     * "JQLT_ALL".
     */
    private String[]                         selectedGroups;

    /**
     * Set only on successful saves and exposed through isConfigSaved, so the page can tell a save
     * happened.
     */
    private boolean                          configSaved;

    public JQLTricksConfig(JQLCacheManager cacheManager, JiraLicenseManager jiraLicenseManager, GroupManager groupManager, ActiveObjects activeObjects, ProjectManager projectManager, CustomFieldManager customFieldManager)
    {
        super();
        this.cacheManager = cacheManager;
        this.jiraLicenseManager = jiraLicenseManager;
        this.groupManager = groupManager;
        this.activeObjects = activeObjects;
        this.projectManager = projectManager;
        this.customFieldManager = customFieldManager;

    }

    @Override
    public String doDefault()
    {
        // Without this load the page would render with empty license fields and no cache delay.
        loadLicenseState();
        return super.doDefault();
    }

    public String doInstall()
    {
        // The uploaded file comes from the multipart request's "licenseFile" field.
        File licenseFile = (File) getMultiPartRequest().getFile("licenseFile");
        if (licenseFile == null)
        {
            addErrorMessage("License file Required!");
            loadLicenseState();
            return "error";
        }
        // A null result leaves licenseContent null and the display fields unset, yet the command
        // still returns "success".
        licenseContent = licenseManager.installLicense(licenseFile);
        if (licenseContent != null)
        {
            loadLicenseState();
        }
        configSaved = true;
        return "success";
    }

    public String doUnInstall()
    {
        licenseManager.unInstallLicense();
        // Clears the license-bound fields but keeps the cache delay, which does not depend on the
        // license.
        clearLicenseState();
        return "success";
    }

    public String doDelay()
    {
        try
        {
            // Parsing and then printing normalises the input, e.g. "007" is stored as "7"; null or
            // non-numeric text throws NumberFormatException and takes the error path.
            PropertyUtil.setCacheDelay(new Long(getCacheDelay()).toString());
            // Runs only after the delay is stored, so a rebuild that reads the property sees the
            // new value.
            cacheManager.reCreateCache(null, null);
            loadLicenseState();
            configSaved = true;
            return "success";
        }
        catch (NumberFormatException ne)
        {
            addErrorMessage(" Ivalid delay specified ");
            loadLicenseState();
            return "error";
        }
    }
    
    public String doToggleWarning(){
        // An unchecked checkbox sends no parameter, so the field stays null and "No" is stored;
        // any submitted value stores "Yes".
        PropertyUtil.setDisableWarnings(disableWarnings==null?"No":"Yes");
        loadLicenseState();
        configSaved = true;
        return "success";
    }
    

    public String doCreateField()
    {
        // The field is created only if none with this name exists, so repeating the command does
        // not add duplicates.
        if (customFieldManager.getCustomFieldObjectByName("jqltField") == null)
        {
            List options = new ArrayList();
            options.add(null);
            List fieldContexts = new ArrayList();
            // A global context makes the field apply to all projects and issue types.
            fieldContexts.add(GlobalIssueContext.getInstance());
            customFieldManager.createCustomField("jqltField", "Read Only field for JQL Tricks Plugin - DO NOT DELETE", customFieldManager.getCustomFieldType("com.j-tricks.jql-plugin:jqlt-field"), customFieldManager
                    .getCustomFieldSearcher("com.j-tricks.jql-plugin:jqlt-searcher"), fieldContexts, options);
        }
        loadLicenseState();
        return "success";
    }

    public String doMapGroup()
    {
        String[] groupNames = getSelectedGroups();
        if ((groupNames != null) && (groupNames.length > 0))
        {
            StringBuffer buff = new StringBuffer("");
            int cntr = 0;
            // For {"a","b","c"} this builds "a#&&#b#&&#c"; the counter check puts the separator
            // only between names, never after the last.
            for (String groupName : groupNames)
            {
                buff.append(groupName);
                if (cntr < groupNames.length - 1)
                    buff.append(groupDelimiter);
                cntr++;
            }
            PropertyUtil.setGroups(buff.toString());
        }
        else
        {
            // An empty selection is stored as "JQLT_ALL" rather than as an empty string.
            PropertyUtil.setGroups("JQLT_ALL");
        }
        loadLicenseState();
        configSaved = true;
        return "success";

    }

    public int getLicenseExpiring()
    {
        // Whole days left until notAfter, truncated toward zero: 36 hours left gives 1, and 12
        // hours past expiry gives 0.
        if ((licenseContent != null) && (licenseContent.getNotAfter() != null))
        {
            long issued = System.currentTimeMillis();
            long duration = licenseContent.getNotAfter().getTime() - issued;
            return (int) (duration / millisPerDay);
        }
        else
        {
            // With no license or no end date, the result compares as far in the future.
            return Integer.MAX_VALUE;
        }
    }

    public boolean isValidServerId()
    {
        // The license's info string must exactly equal Jira's server id; with no license the
        // result is false.
        if (licenseContent != null)
        {
            String jhrisServerId = licenseContent.getInfo();
            if (jiraLicenseManager.getServerId().equals(jhrisServerId))
            {
                return true;
            }
        }
        return false;
    }
    
    public boolean isCustomFieldConfigured(){
        return customFieldManager.getCustomFieldObjectByName("jqltField")!=null; 
    }

    public boolean isValidNoOfUsers()
    {
        if (licenseContent != null)
        {
            int noOfUsers = licenseContent.getConsumerAmount() ;
            LicenseDetails licenseDetails = jiraLicenseManager.getLicense();
            // An unlimited Jira or a license amount of exactly 1000 passes; otherwise Jira's user
            // limit must not exceed the licensed amount, e.g. license 500 with Jira 250 passes,
            // Jira 2000 fails.
            if (licenseDetails.isUnlimitedNumberOfUsers() || noOfUsers ==1000)
                return true;
            if (licenseDetails.getMaximumNumberOfUsers() <=noOfUsers )
                return true;
        }
        return false;
    }

    protected final MultiPartRequestWrapper getMultiPartRequest()
    {
        // Casts and caches on the first call; a non-multipart request leaves the field null and
        // null is returned.
        if (multiPartRequest == null && ServletActionContext.getRequest() instanceof MultiPartRequestWrapper)
        {
            multiPartRequest = (MultiPartRequestWrapper) ServletActionContext.getRequest();
        }

        return multiPartRequest;
    }

    private void loadLicenseState()
    {
        // The license is re-read on every call, so the page shows what is stored, not what this
        // instance last held.
        licenseContent = licenseManager.getLicenseContent();
        if (licenseContent != null)
        {
            setTitle(licenseContent.getSubject());
            // The display strings are the toString forms of the dates, issuer and holder.
            setValidFrom(licenseContent.getNotBefore().toString());
            setValidTill(licenseContent.getNotAfter().toString());
            setIssuer(licenseContent.getIssuer().toString());
            setHolder(licenseContent.getHolder().toString());
        }
        // Cache delay and warning settings load whether or not a license is present.
        setCacheDelay(PropertyUtil.getCacheDelay());
        setDisableWarnings(PropertyUtil.getDisableWarnings());
    }

    private void clearLicenseState()
    {
        licenseContent = null;
        setTitle(null);
        setValidFrom(null);
        setValidTill(null);
        setIssuer(null);
        setHolder(null);
        setCacheDelay(PropertyUtil.getCacheDelay());
    }

    public Collection getGroups()
    {
        return groupManager.getAllGroups();
    }

    public List getProjects()
    {
        return projectManager.getProjectObjects();
    }
    
    public String [] getFunctions(){
        // Returns the constant array itself, sorted in place into natural String order.
        String [] funcs = JQLConstants.FUNCTIONS;
        Arrays.sort(funcs);
        return funcs;
    }

    public List getMappedProjectIds(String functionName)
    {
        // The page calls this once per function name; the mapping is read through ActiveObjects.
        return PropertyUtil.getMappedProjectIds(functionName, activeObjects);
    }
    
    public List getFnGroups(String functionName)
    {
        return PropertyUtil.getFnGroups(functionName, activeObjects);
    }
    
    public String getFnDelay(String functionName){
        // Shown as text so the page can put it straight into a form field.
        return PropertyUtil.getFnDelay(functionName, activeObjects).toString();
    }
    
    public List getMappedGroups()
    {
        // Reads the global group mapping written by doMapGroup.
        return PropertyUtil.getMappedGroups();
    }

    public void setUpload(String upload)
    {
        this.upload = upload;
    }

    public String getUpload()
    {
        return upload;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getValidFrom()
    {
        return validFrom;
    }

    public void setValidFrom(String validFrom)
    {
        this.validFrom = validFrom;
    }

    public String getValidTill()
    {
        return validTill;
    }

    public void setValidTill(String validTill)
    {
        this.validTill = validTill;
    }

    public String getIssuer()
    {
        return issuer;
    }

    public void setIssuer(String issuer)
    {
        this.issuer = issuer;
    }

    public String getHolder()
    {
        return holder;
    }

    public void setHolder(String holder)
    {
        this.holder = holder;
    }

    public LicenseContent getLicenseContent()
    {
        return licenseContent;
    }

    public void setUnInstall(String unInstall)
    {
        this.unInstall = unInstall;
    }

    public String getUnInstall()
    {
        return unInstall;
    }

    public void setCacheDelay(String cacheDelay)
    {
        this.cacheDelay = cacheDelay;
    }

    public String getCacheDelay()
    {
        return cacheDelay;
    }

    public void setDelay(String delay)
    {
        this.delay = delay;
    }

    public String getDelay()
    {
        return delay;
    }

    public void setSelectedGroups(String[] selectedGroups)
    {
        this.selectedGroups = selectedGroups;
    }

    public String[] getSelectedGroups()
    {
        return selectedGroups;
    }

    public boolean isConfigSaved()
    {
        return configSaved;
    }

    public void setConfigSaved(boolean configSaved)
    {
        this.configSaved = configSaved;
    }

    public String getDisableWarnings()
    {
        return disableWarnings;
    }

    public void setDisableWarnings(String disableWarnings)
    {
        this.disableWarnings = disableWarnings;
    }
}
