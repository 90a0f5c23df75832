// Stand-in for Confluence's AbstractJob: a quartz Job that hands on to doExecute.
package com.atlassian.quartz.jobs;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public abstract class AbstractJob implements Job {
    public void execute(JobExecutionContext context) throws JobExecutionException {
        doExecute(context);
    }

    public abstract void doExecute(JobExecutionContext context) throws JobExecutionException;
}
