/*
 * Active Objects entity for settings tied to a function name: project and group text of unlimited
 * length, an integer delay and a disable-warnings string. @Preload loads every column when a row
 * is fetched.
 */
package com.obsavan.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

@Preload
public interface ProjectMappings extends Entity
{
    public String getFunc();

    public void setFunc(String func);

    @StringLength(StringLength.UNLIMITED)
    public String getProjects();

    @StringLength(StringLength.UNLIMITED)
    public void setProjects(String projects);

    @StringLength(StringLength.UNLIMITED)
    public String getGroups();

    @StringLength(StringLength.UNLIMITED)
    public void setGroups(String groups);

    public Integer getDelay();

    public void setDelay(Integer delay);

    public String getDisableWarnings();

    public void setDisableWarnings(String disableWarnings);
}
