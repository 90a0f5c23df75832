/*
 * Quartz job that makes a member of the administrators group the current user through Zen.setUser,
 * then has CalendarUtils send automated event reminders; with no such member it logs and returns
 * before sending, and a failure while sending is logged, not rethrown.
 */
package com.alvolor.events.jobs;

import com.atlassian.quartz.jobs.AbstractJob;
import com.atlassian.user.User;
import com.alvolor.core.Zen;
import com.alvolor.events.model.CalendarUtils;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SendEventReminders extends AbstractJob{

  public static final String ADMIN_GROUP = "confluence-administrators";

  public void doExecute(JobExecutionContext jobExecutionContext) throws JobExecutionException
  {

    try{
      User u = Zen.getFirstMemberInGroup(ADMIN_GROUP);
      if(u==null){
        // Throwing here sends the null case down the same log-and-return path as a lookup failure.
        throw new Exception();
      }
      Zen.setUser(u);
    }catch (Exception e){
      Zen.logError("Failed to find any members of " + ADMIN_GROUP + " group to use for Zen Events auto-reminder job.");
      return;
    }

    try {
      CalendarUtils.sendAutomatedEventReminders();
    } catch (Exception e) {
      Zen.logError("Failed to send automated reminders for Zen events.", e);
    }
  }
}
