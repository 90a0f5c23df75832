package com.alvolor.events;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.spring.container.ContainerManager;
import host.ConfluenceRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Drives the plugin through one runner per JVM, as a user would. */
public class Host {
  private static ConfluenceRunner runner;

  /** Runs the command lines and returns what they print. */
  public static synchronized String run(String... lines) {
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      if (runner == null) {
        runner = new ConfluenceRunner();
        runner.loadPlugins();
        runner.command("user admin \"Ada Admin\" ada@example.com confluence-administrators");
        runner.command("user olga \"Olga Organizer\" olga@example.com staff");
        runner.command("user bob \"Bob Guest\" bob@example.com");
        runner.command("user carol \"Carol Creator\" carol@example.com");
      }
      System.setOut(new PrintStream(out, true, "UTF-8"));
      for (String line : lines) runner.command(line);
      return out.toString("UTF-8");
    } catch (Exception ex) {
      throw new IllegalStateException(ex);
    } finally {
      System.setOut(stdout);
    }
  }

  /** As the user, a space KEY with calendars of those labels, each named in capitals. */
  public static void space(String user, String key, String... labels) {
    run("as " + user, "space " + key + " " + key);
    for (String label : labels) {
      run("action save-calendar key=" + key + " entry=" + label + " displayString=" + label.toUpperCase());
    }
  }

  /** Creates an event as the current user on the day (yyyyMMdd) from start to end (HHmm). */
  public static String event(String key, String title, String day, String start, String end, String more) {
    return run("action create-event eventSpaceKey=" + key + " title=\"" + title + "\" startDate=" + day
        + " startTime=" + start + " endDate=" + day + " endTime=" + end + " " + more);
  }

  public static Page page(String key, String title) {
    return ((PageManager) ContainerManager.getComponent("pageManager")).getPage(key, title);
  }

  public static long id(String key, String title) {
    return page(key, title).getId();
  }

  public static String macro(String name, String... parameters) {
    StringBuilder storage = new StringBuilder("<ac:structured-macro ac:name=\"" + name + "\">");
    for (int i = 0; i < parameters.length; i += 2) {
      storage.append("<ac:parameter ac:name=\"" + parameters[i] + "\">" + parameters[i + 1] + "</ac:parameter>");
    }
    return storage + "</ac:structured-macro>";
  }

  public static String fmt(Calendar when, String pattern) {
    return new SimpleDateFormat(pattern).format(when.getTime());
  }

  public static Calendar hoursFromNow(int hours) {
    Calendar when = Calendar.getInstance();
    when.add(Calendar.HOUR_OF_DAY, hours);
    return when;
  }

  /** The day (yyyyMMdd) so many days after the Sunday that starts this week. */
  public static String weekDay(int days) {
    Calendar day = Calendar.getInstance();
    day.add(Calendar.DAY_OF_MONTH, days + 1 - day.get(Calendar.DAY_OF_WEEK));
    return fmt(day, "yyyyMMdd");
  }

  public static int count(String text, String part) {
    return text.split(Pattern.quote(part), -1).length - 1;
  }

  /** The linked titles in order, "/" for each table row and "|" for each cell. */
  public static String names(String html) {
    StringBuilder names = new StringBuilder();
    Matcher m = Pattern.compile("<tr>|<td>|>(\\w+)</a>").matcher(html);
    while (m.find()) names.append(m.group(1) != null ? m.group(1) + " " : m.group().equals("<tr>") ? "/" : "|");
    return names.toString().trim();
  }
}
