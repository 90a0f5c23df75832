/*
 * Gives stateless, static access to host services. Each helper fetches its manager from the
 * container by bean name on every call. Helpers that depend on the user read the current user from
 * a thread-local, which the host or setUser binds. Page helpers create, look up and save content
 * through the page manager, while label and permission helpers change a page's collections.
 * Storage-format helpers walk macros with a replacer callback that recurses into macro bodies, so
 * extraction and replacement both reach nested macros. replaceMacro finds a macro by name and id
 * and writes the result to the body or to the draft.
 */
package com.alvolor.core;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.WikiRenderException;
import com.atlassian.confluence.search.ConfluenceIndexManager;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.Search;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.filter.SubsetResultFilter;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.LabelQuery;
import com.atlassian.confluence.search.v2.searchfilter.SiteSearchPermissionsSearchFilter;
import com.atlassian.confluence.search.v2.sort.ModifiedSort;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.alvolor.util.ZenDate;
import com.alvolor.util.ZenString;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.velocity.context.Context;

/**
 * Static access to the host's users, spaces, pages, labels, properties, rendering and settings.
 */
public class Zen {

  private static final Logger LOGGER = Logger.getLogger(Zen.class);
  private static final String SECTION_MACRO_NAME = "zen-section";
  /**
   * These are the characters isValidLabelName rejects, together with any whitespace.
   */
  private static final String INVALID_LABEL_CHARACTERS = ":;,.?&[]()#^*@!<>";

  // ---- general

  public static boolean isSet(String text) {
    // Trims before measuring, so null, "" and "   " all count as unset, while " a " counts as set.
    return text != null && text.trim().length() > 0;
  }

  public static void logError(String message) {
    LOGGER.error(message);
  }

  public static void logError(String message, Throwable t) {
    LOGGER.error(message, t);
  }

  /**
   * A random UUID string; ZenSection uses it as the id of a new section.
   */
  public static String safeId() {
    return UUID.randomUUID().toString();
  }

  // ---- host components

  public static PageManager getPageManager() {
    // Each component getter looks its bean up by name and casts it on every call, so nothing is
    // cached between calls.
    return (PageManager) ContainerManager.getComponent("pageManager");
  }

  public static LabelManager getLabelManager() {
    return (LabelManager) ContainerManager.getComponent("labelManager");
  }

  public static SearchManager getSearchManager() {
    return (SearchManager) ContainerManager.getComponent("searchManager");
  }

  public static PluginAccessor getPluginAccessor() {
    return (PluginAccessor) ContainerManager.getComponent("pluginAccessor");
  }

  public static XhtmlContent getXhtmlContent() {
    return (XhtmlContent) ContainerManager.getComponent("xhtmlContent");
  }

  public static SMTPMailServer getSmtpMailServer() {
    return ((MailServerManager) ContainerManager.getComponent("mailServerManager")).getDefaultSMTPMailServer();
  }

  private static UserAccessor getUserAccessor() {
    return (UserAccessor) ContainerManager.getComponent("userAccessor");
  }

  private static PermissionManager getPermissionManager() {
    return (PermissionManager) ContainerManager.getComponent("permissionManager");
  }

  private static SpaceManager getSpaceManager() {
    return (SpaceManager) ContainerManager.getComponent("spaceManager");
  }

  private static ContentPropertyManager getContentPropertyManager() {
    return (ContentPropertyManager) ContainerManager.getComponent("contentPropertyManager");
  }

  public static String getBaseUrl() {
    return ((SettingsManager) ContainerManager.getComponent("settingsManager")).getBaseUrl();
  }

  /**
   * The folder where an administrator may put the events/default-event-*.txt overrides.
   */
  public static File getZenConfigLocation() {
    // Resolves to a folder named zen directly under the host's home directory; this call does not
    // create it.
    return new File(((BootstrapManager) ContainerManager.getComponent("bootstrapManager")).getConfluenceHome(), "zen");
  }

  /**
   * Makes content saved so far visible to searches.
   */
  public static void flushIndexQueue() {
    ((ConfluenceIndexManager) ContainerManager.getComponent("indexManager")).flushQueue();
  }

  /**
   * A parameter of the request being served, or null outside a request.
   */
  public static String getHttpRequestParameter(String name) {
    // Reads the thread's request twice and gives null when the call runs outside request handling.
    return ServletContextThreadLocal.getRequest() == null ? null : ServletContextThreadLocal.getRequest().getParameter(name);
  }

  // ---- users and groups

  public static User getUser() {
    // The user bound to this thread; null means anonymous, which isAnonymousUser and fillAndSave
    // rely on.
    return AuthenticatedUserThreadLocal.getUser();
  }

  public static User getUser(String name) {
    return getUserAccessor().getUser(name);
  }

  public static void setUser(User user) {
    // Rebinds the thread's current user, which changes the identity that every later group,
    // permission and creator check on this thread sees.
    AuthenticatedUserThreadLocal.setUser(user);
  }

  public static boolean isAnonymousUser() {
    return getUser() == null;
  }

  /**
   * The first member of the group, or null when it has none.
   */
  public static User getFirstMemberInGroup(String group) {
    List<String> members = getUserAccessor().getMemberNames(group);
    // Which member counts as first follows the order in which the accessor lists member names.
    return members.isEmpty() ? null : getUser(members.get(0));
  }

  public static boolean isGroupMember(String group) {
    // Checks for anonymity first, so getName is never called on a null user; an anonymous user
    // belongs to no group.
    return !isAnonymousUser() && getUserAccessor().hasMembership(group, getUser().getName());
  }

  /**
   * True when the current user is in any of the groups.
   */
  public static boolean isGroupMember(List<String> groups) {
    // Stops at the first group that matches; an empty list gives false.
    for (String group : groups) {
      if (isGroupMember(group)) return true;
    }
    return false;
  }

  public static void ensureGroupExists(String group) {
    // Creates the group only when it is absent, so repeated calls leave a single group.
    if (!getUserAccessor().hasGroup(group)) getUserAccessor().createGroup(group);
  }

  public static void addUserToGroup(String group) {
    // Acts on the current user, who must be logged in; with no user, getName is called on null and
    // throws NullPointerException.
    getUserAccessor().addMembership(group, getUser().getName());
  }

  public static void removeUserFromGroup(String group) {
    // The same precondition applies: removal needs a logged-in current user.
    getUserAccessor().removeMembership(group, getUser().getName());
  }

  public static boolean isConfluenceAdministrator() {
    return getPermissionManager().isConfluenceAdministrator(getUser());
  }

  public static boolean canAdministerSpace(Space aSpace) {
    // Permission checks pass the current user, which is null when anonymous.
    return getPermissionManager().canAdministerSpace(getUser(), aSpace);
  }

  public static boolean canCreate(String spaceKey, User aUser) {
    // Resolves the key to a space first, and the permission check runs against whatever getSpace
    // returns for that key.
    return getPermissionManager().canCreate(aUser, getSpace(spaceKey));
  }

  public static boolean canBlog(String spaceKey, User aUser) {
    return getPermissionManager().canCreate(aUser, getSpace(spaceKey));
  }

  // ---- time zones and dates

  public static TimeZone getUserTimeZone() {
    return getUserTimeZone(getUser());
  }

  public static TimeZone getUserTimeZone(User aUser) {
    return getUserAccessor().getUserTimeZone(aUser);
  }

  public static TimeZone getSystemTimeZone() {
    return TimeZone.getDefault();
  }

  public static DateFormatter getSystemDateFormatter() {
    return getDateFormatter(getSystemTimeZone());
  }

  public static DateFormatter getUserDateFormatter() {
    return getDateFormatter(getUserTimeZone());
  }

  public static DateFormatter getUTCDateFormatter() {
    return getDateFormatter(TimeZone.getInstance("UTC"));
  }

  public static DateFormatter getDateFormatter(TimeZone timeZone) {
    // Builds a new formatter bound to the given zone on each call.
    return new DateFormatter(timeZone);
  }

  // ---- spaces and pages

  public static Space getSpace(String spaceKey) {
    return getSpaceManager().getSpace(spaceKey);
  }

  public static Space getSpace(AbstractPage abstractPage) {
    return abstractPage.getSpace();
  }

  public static List<Space> getAllSpaces() {
    return getSpaceManager().getAllSpaces();
  }

  public static Page getSpaceHomePage(String spaceKey) {
    return getSpaceHomePage(getSpace(spaceKey));
  }

  public static Page getSpaceHomePage(Space aSpace) {
    return aSpace.getHomePage();
  }

  public static Page getPage(String spaceKey, String title) {
    return getPageManager().getPage(spaceKey, title);
  }

  public static AbstractPage getPageOrBlogPost(String id) {
    // The id must be a decimal number string; anything else makes Long.parseLong throw
    // NumberFormatException.
    return getPageManager().getAbstractPage(Long.parseLong(id));
  }

  public static BlogPost getBlogPost(String spaceKey, String title, Date day) {
    return getPageManager().getBlogPost(spaceKey, title, ZenDate.toCalendar(day));
  }

  /**
   * The page's parent, its parent's parent and so on up to the root.
   */
  public static List<Page> getAncestors(AbstractPage abstractPage) {
    List<Page> ancestors = new ArrayList<Page>();
    // Only pages have parents, so a blog post or other content yields an empty list.
    Page parent = abstractPage instanceof Page ? ((Page) abstractPage).getParent() : null;
    // Walks up until a page has no parent, so the nearest parent comes first and the root last; a
    // top-level page gives an empty list.
    for (; parent != null; parent = parent.getParent()) {
      ancestors.add(parent);
    }
    return ancestors;
  }

  public static String getBodyAsString(AbstractPage abstractPage) {
    return abstractPage.getBodyAsString();
  }

  /**
   * A page of the current user under the parent, created on the given date.
   */
  public static Page createPage(Space aSpace, String title, String storageFormat, boolean notify, Page parent, Calendar created) {
    // The parent is set before fillAndSave, so the first and only save already places the page
    // under it.
    Page page = new Page();
    page.setParent(parent);
    fillAndSave(page, aSpace, title, storageFormat, created);
    return page;
  }

  public static Page getOrCreatePage(Space aSpace, String title, String storageFormat, boolean notify, Page parent, Calendar created, Calendar modified) {
    // Looks the page up by title in the space. An existing page is returned unchanged, so the
    // storage text, parent, created and modified arguments apply only to a new page.
    Page page = getPage(aSpace.getKey(), title);
    if (page == null) {
      page = createPage(aSpace, title, storageFormat, notify, parent, created);
      page.setLastModificationDate(modified.getTime());
    }
    return page;
  }

  /**
   * Wiki markup is stored as it is.
   */
  public static Page getOrCreatePageWithWikiMarkup(Space aSpace, String title, String wikiMarkup, boolean notify) throws WikiRenderException {
    return getOrCreatePageWithWikiMarkup(aSpace, title, wikiMarkup, notify, getSpaceHomePage(aSpace));
  }

  public static Page getOrCreatePageWithWikiMarkup(Space aSpace, String title, String wikiMarkup, boolean notify, Page parent) throws WikiRenderException {
    // One instant serves as both the creation time and the modification time of a new page.
    Calendar now = Calendar.getInstance();
    return getOrCreatePage(aSpace, title, wikiMarkup, notify, parent, now, now);
  }

  public static BlogPost createBlogPost(Space aSpace, String title, String storageFormat, Calendar created, Calendar modified) {
    BlogPost post = new BlogPost();
    fillAndSave(post, aSpace, title, storageFormat, created);
    post.setLastModificationDate(modified.getTime());
    return post;
  }

  /**
   * Page and blog creation both use this method. It sets space, title, body, creator and creation
   * date before a single save, and leaves the creator null for an anonymous user.
   */
  private static void fillAndSave(AbstractPage page, Space aSpace, String title, String storageFormat, Calendar created) {
    page.setSpace(aSpace);
    page.setTitle(title);
    page.setBodyAsString(storageFormat);
    page.setCreatorName(isAnonymousUser() ? null : getUser().getName());
    page.setCreationDate(created.getTime());
    getPageManager().saveContentEntity(page);
  }

  /**
   * Blog posts created from the start up to one step of the calendar field later.
   */
  public static List findBlogPostsInPeriod(String spaceKey, Calendar start, int field) {
    // Clones the start so that moving the end leaves the caller's calendar untouched; field is a
    // Calendar field constant.
    Calendar end = (Calendar) start.clone();
    // Steps one unit of that field; for example, a start of 1 March 00:00 with Calendar.MONTH
    // gives an end of 1 April 00:00.
    end.add(field, 1);
    List<BlogPost> posts = new ArrayList<BlogPost>();
    // Loads every blog post of the space and filters them in memory.
    for (BlogPost post : getPageManager().getBlogPosts(spaceKey)) {
      // The range is half-open: a post created exactly at the start is kept and one created
      // exactly at the end is not, so consecutive periods never share a post.
      if (!post.getCreationDate().before(start.getTime()) && post.getCreationDate().before(end.getTime())) posts.add(post);
    }
    return posts;
  }

  public static boolean hasDraft(AbstractPage abstractPage) {
    // Only a null draft body counts as no draft; an empty draft body still counts as a draft.
    return abstractPage.getDraftBody() != null;
  }

  /**
   * Saves the page; a draft being edited is kept.
   */
  public static void saveTitlePreservingDraft(AbstractPage abstractPage, String title) {
    abstractPage.setTitle(title);
    getPageManager().saveContentEntity(abstractPage);
  }

  public static void saveCreationDatePreservingDraft(AbstractPage abstractPage, Date creationDate) {
    abstractPage.setCreationDate(creationDate);
    getPageManager().saveContentEntity(abstractPage);
  }

  // ---- properties, labels and restrictions

  public static String getRawData(String key, ContentEntityObject content) {
    return getContentPropertyManager().getTextProperty(content, key);
  }

  /**
   * A null value removes the property.
   */
  public static void saveRawData(String key, String value, ContentEntityObject content) {
    getContentPropertyManager().setTextProperty(content, key, value);
  }

  public static List<String> getLabelNames(AbstractPage abstractPage) {
    List<String> names = new ArrayList<String>();
    // The names come in the order in which the page returns its labels.
    for (Label label : abstractPage.getLabels()) names.add(label.getName());
    return names;
  }

  public static boolean hasAnyLabel(AbstractPage abstractPage, List<String> labelNames) {
    for (String name : labelNames) {
      // Matches by equality with a new Label built from each name and stops at the first hit; an
      // empty name list gives false, so hasNoLabels then gives true.
      if (abstractPage.getLabels().contains(new Label(name))) return true;
    }
    return false;
  }

  public static boolean hasNoLabels(AbstractPage abstractPage, List<String> labelNames) {
    return !hasAnyLabel(abstractPage, labelNames);
  }

  /**
   * The pages that carry any of the labels, in their order.
   */
  public static List<AbstractPage> filterByLabels(List<AbstractPage> pages, List<String> labelNames) {
    List<AbstractPage> filtered = new ArrayList<AbstractPage>();
    for (AbstractPage page : pages) {
      // An empty label list keeps no page, and the kept pages stay in their input order.
      if (hasAnyLabel(page, labelNames)) filtered.add(page);
    }
    return filtered;
  }

  /**
   * The page's labels become exactly the space-separated names.
   */
  public static void syncLabels(AbstractPage abstractPage, String labelNames) {
    Set<Label> wanted = new HashSet<Label>();
    // Duplicate names collapse in the set, so each label is handled once.
    for (String name : ZenString.splitCommaOrSpaceSeparated(labelNames)) wanted.add(new Label(name));
    // Iterates over a copy because removing labels may change the page's own label collection
    // during the loop.
    for (Label label : new ArrayList<Label>(abstractPage.getLabels())) {
      if (!wanted.contains(label)) getLabelManager().removeLabel(abstractPage, label);
    }
    // Adds every wanted label, including ones the page already has; for example, page labels a and
    // b with wanted b and c remove a and add b and c.
    for (Label label : wanted) getLabelManager().addLabel(abstractPage, label);
  }

  public static boolean isValidLabelName(String name) {
    // Rejects blank names and names longer than 255 characters before scanning the characters.
    if (!isSet(name) || name.length() > 255) return false;
    for (char c : name.toCharArray()) {
      // Any whitespace or listed character fails the name: "team-notes" passes, while "team notes"
      // and "team:notes" fail.
      if (Character.isWhitespace(c) || INVALID_LABEL_CHARACTERS.indexOf(c) != -1) return false;
    }
    return true;
  }

  public static List<String> getEditPermissionsGroups(AbstractPage abstractPage) {
    // Returns a new list, so the caller can change it without touching the page's group
    // collection.
    return new ArrayList<String>(abstractPage.getEditGroups());
  }

  public static List<String> getViewPermissionsGroups(AbstractPage abstractPage) {
    return new ArrayList<String>(abstractPage.getViewGroups());
  }

  public static void syncEditPermissionsGroups(AbstractPage abstractPage, List<String> groups) throws GroupNotFoundException {
    // Checks every group before setting any, so an unknown group throws and leaves the page's
    // groups as they were.
    ensureGroupsKnown(groups);
    abstractPage.setEditGroups(groups);
  }

  public static void syncViewPermissionsGroups(AbstractPage abstractPage, List<String> groups) throws GroupNotFoundException {
    ensureGroupsKnown(groups);
    abstractPage.setViewGroups(groups);
  }

  private static void ensureGroupsKnown(List<String> groups) throws GroupNotFoundException {
    for (String group : groups) {
      // Throws on the first group name the accessor does not know.
      if (!getUserAccessor().hasGroup(group)) throw new GroupNotFoundException(group);
    }
  }

  /**
   * Content of the space that carries any of the labels and is of any of the types, as the
   * current user may see it.
   */
  public static List<SearchResult> searchContentByLabelString(String spaceKey, List<String> labels, List<ContentTypeEnum> types) {
    // The label queries are ORed together and then ANDed with the space and type conditions, so a
    // result must be in the space, have at least one of the labels and match one of the types.
    Set<SearchQuery> labelQueries = new HashSet<SearchQuery>();
    for (String label : labels) labelQueries.add(new LabelQuery(label));
    Set<SearchQuery> queries = new HashSet<SearchQuery>();
    queries.add(new InSpaceQuery(spaceKey));
    queries.add(BooleanQuery.composeOrQuery(labelQueries));
    queries.add(new ContentTypeQuery(types));
    // Sorts by newest modification first and filters results by what the current user may see; a
    // subset limit of Integer.MAX_VALUE sets no practical cap on the count.
    Search search = new Search(BooleanQuery.composeAndQuery(queries), new ModifiedSort(ModifiedSort.Order.DESCENDING),
        SiteSearchPermissionsSearchFilter.getInstance(), new SubsetResultFilter(Integer.MAX_VALUE));
    try {
      return getSearchManager().search(search).getAll();
    } catch (InvalidSearchException ex) {
      // A rejected query is logged and gives an empty list, so callers cannot tell a failure from
      // a search with no matches.
      logError("Failed to search content by labels " + labels, ex);
      return new ArrayList<SearchResult>();
    }
  }

  // ---- storage format and rendering

  public static ConversionContext getConversionContext(AbstractPage abstractPage) {
    // Builds a new conversion context on each call; every conversion below goes through one made
    // for the given page.
    return new ConversionContext(abstractPage);
  }

  public static String macroAsStorage(AbstractPage abstractPage, MacroDefinition macro) {
    // Turns a single macro definition back into storage text; replacement and single-macro
    // rendering both rely on this.
    return getXhtmlContent().convertMacroDefinitionToStorage(macro, getConversionContext(abstractPage));
  }

  public static List<MacroDefinition> extractMacros(AbstractPage abstractPage, String macroName) throws XhtmlException {
    // Reads the saved body, not the draft.
    return extractMacrosFromStorageFormat(abstractPage, abstractPage.getBodyAsString(), macroName);
  }

  /**
   * The macros of that name in the storage text, nested ones included, outermost first.
   */
  public static List<MacroDefinition> extractMacrosFromStorageFormat(final AbstractPage abstractPage, String storageFormat, final String macroName) throws XhtmlException {
    final List<MacroDefinition> found = new ArrayList<MacroDefinition>();
    // The replacer is used only to visit macros: each call records a match and recurses, and
    // because it returns "", the rewritten string is thrown away.
    getXhtmlContent().replaceMacroDefinitionsWithString(storageFormat, getConversionContext(abstractPage), new MacroDefinitionReplacer() {
      public String replace(MacroDefinition macro) throws XhtmlException {
        if (macro.getName().equals(macroName)) found.add(macro);
        // Recursion runs for every macro, whether or not it matches, so a match nested in a macro
        // of another name is still found; a match is added before the matches nested inside it.
        found.addAll(extractMacrosFromStorageFormat(abstractPage, macro.getBodyText(), macroName));
        return "";
      }
    });
    return found;
  }

  public static MacroDefinition firstMacro(AbstractPage abstractPage, String macroName) throws XhtmlException {
    List<MacroDefinition> macros = extractMacros(abstractPage, macroName);
    // Gives null when the body has no macro of that name.
    return macros.isEmpty() ? null : macros.get(0);
  }

  /**
   * Replaces the page's macro that oldMacro was read from, found by its name and id parameter,
   * and saves the page, or its draft when useDraft is set.
   */
  public static void replaceMacro(AbstractPage abstractPage, MacroDefinition oldMacro, MacroDefinition newMacro, String versionComment, boolean notify, boolean useDraft) throws XhtmlException {
    // One flag picks both the text read here and the target saveBody writes, so a draft edit stays
    // a draft edit.
    String storage = useDraft ? abstractPage.getDraftBody() : abstractPage.getBodyAsString();
    // Serializes the new macro once, up front, and pastes that same text at each match.
    String replaced = replaceMacroIn(abstractPage, storage, oldMacro, macroAsStorage(abstractPage, newMacro));
    saveBody(abstractPage, replaced, useDraft);
  }

  private static String replaceMacroIn(final AbstractPage abstractPage, String storage, final MacroDefinition oldMacro, final String newStorage) throws XhtmlException {
    return getXhtmlContent().replaceMacroDefinitionsWithString(storage, getConversionContext(abstractPage), new MacroDefinitionReplacer() {
      public String replace(MacroDefinition macro) throws XhtmlException {
        // When oldMacro has no id parameter, no macro matches and every macro is written back as
        // re-serialized storage.
        String id = oldMacro.getParameters().get("id");
        // Every macro with the same name and id is replaced, at any depth.
        if (macro.getName().equals(oldMacro.getName()) && id != null && id.equals(macro.getParameters().get("id"))) {
          return newStorage;
        }
        // A non-matching macro with a body is rebuilt with the replacement applied inside its
        // body, keeping its name, default parameter and parameters, so nested matches are reached.
        if (macro.getBody() != null) {
          macro = new MacroDefinition(macro.getName(), new RichTextMacroBody(replaceMacroIn(abstractPage, macro.getBodyText(), oldMacro, newStorage)),
              macro.getDefaultParameterValue(), macro.getParameters());
        }
        // The replacer must return text for each macro, so non-matching macros are re-serialized
        // rather than kept as their original text.
        return macroAsStorage(abstractPage, macro);
      }
    });
  }

  /**
   * Saves the body to the page, or to its draft when useDraft is set.
   */
  public static void saveBody(AbstractPage abstractPage, String storageFormat, boolean useDraft) {
    // The draft branch only sets the draft body on the object; the page manager save runs only for
    // the saved body.
    if (useDraft) {
      abstractPage.setDraftBody(storageFormat);
    } else {
      abstractPage.setBodyAsString(storageFormat);
      getPageManager().saveContentEntity(abstractPage);
    }
  }

  /**
   * The page as viewed, with its macros run.
   */
  public static String render(AbstractPage abstractPage) {
    return render(abstractPage.getBodyAsString(), abstractPage);
  }

  public static String render(MacroDefinition macro, AbstractPage abstractPage) {
    return render(macroAsStorage(abstractPage, macro), abstractPage);
  }

  /**
   * Storage text as viewed on the page. Text that can't be read is shown as an error.
   */
  public static String render(String storageFormat, AbstractPage abstractPage) {
    try {
      return getXhtmlContent().convertStorageToView(storageFormat, getConversionContext(abstractPage));
    } catch (XhtmlException ex) {
      logError("Failed to render content of " + abstractPage, ex);
      // A failure is logged, and a div with class error holding the exception message takes the
      // place of the content, so callers always receive a string.
      return "<div class=\"error\">" + ex.getMessage() + "</div>";
    }
  }

  public static String convertToStorageFormat(String editorFormat, AbstractPage abstractPage) throws XhtmlException {
    // Unlike render, this lets conversion failures propagate as XhtmlException.
    return getXhtmlContent().convertEditorToStorage(editorFormat, getConversionContext(abstractPage));
  }

  public static String convertToEditorContent(String storageFormat, AbstractPage abstractPage) throws XhtmlException {
    return getXhtmlContent().convertStorageToEditor(storageFormat, getConversionContext(abstractPage));
  }

  public static String renderPluginResourceWithVelocityContext(String template, Context context) {
    Map<String, Object> values = new HashMap<String, Object>();
    // Copies each context key into a plain map for VelocityUtils; keys are cast to String, so a
    // non-String key throws ClassCastException.
    for (Object key : context.getKeys()) values.put((String) key, context.get((String) key));
    return VelocityUtils.getRenderedTemplate(template, values);
  }
}
