// Plays Confluence's part for the plugin: reads each atlassian-plugin.xml on the classpath,
// registers its modules with the in-memory stand-in as Confluence would, then takes one command a
// line from standard input (see the README).
package host;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.descriptor.VelocityContextItemModuleDescriptor;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.search.ConfluenceIndexManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.ActionSupport;
import com.opensymphony.xwork.util.LocalizedTextUtil;
import com.opensymphony.xwork.util.OgnlValueStack;
import com.opensymphony.xwork.util.TextParseUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfluenceRunner {
    public static final String BASE_URL = "http://localhost:8090";

    private final Map<String, Class<?>> moduleTypes = new HashMap<String, Class<?>>();
    private final Map<String, Class<?>> jobs = new HashMap<String, Class<?>>();
    private final Map<String, Element> actions = new HashMap<String, Element>();
    private Space space;

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.ERROR);
        ConfluenceRunner runner = new ConfluenceRunner();
        runner.loadPlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            runner.command(line);
        }
    }

    private static <T> T component(String name) {
        return (T) ContainerManager.getComponent(name);
    }

    /** Registers every module of every atlassian-plugin.xml, module types first. */
    public void loadPlugins() throws Exception {
        ((MailServerManager) component("mailServerManager")).setDefaultSMTPMailServer(new SMTPMailServer());
        ((SettingsManager) component("settingsManager")).setBaseUrl(BASE_URL);
        List<Element> plugins = new ArrayList<Element>();
        // All plugins are read through this one class loader; Confluence loads each OSGi plugin
        // through its own.
        for (Enumeration<URL> urls = getClass().getClassLoader().getResources("atlassian-plugin.xml"); urls.hasMoreElements(); ) {
            plugins.add(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(urls.nextElement().openStream()).getDocumentElement());
        }
        for (Element plugin : plugins) {
            for (Element module : children(plugin, "module-type")) moduleTypes.put(module.getAttribute("key"), Class.forName(module.getAttribute("class")));
        }
        for (Element plugin : plugins) {
            for (Element module : children(plugin, null)) register(module);
        }
    }

    private void register(Element module) throws Exception {
        String type = module.getTagName();
        if (type.equals("resource") && module.getAttribute("type").equals("i18n")) {
            LocalizedTextUtil.addDefaultResourceBundle(module.getAttribute("location").replace('/', '.'));
        } else if (type.equals("xhtml-macro")) {
            XhtmlContent xhtml = component("xhtmlContent");
            // The macro is made through its no-argument constructor with nothing injected, where
            // Confluence would autowire its constructor's dependencies.
            xhtml.registerMacro(module.getAttribute("name"), (Macro) Class.forName(module.getAttribute("class")).newInstance());
        } else if (type.equals("velocity-context-item")) {
            addDescriptor(new VelocityContextItemModuleDescriptor(), module);
        } else if (moduleTypes.containsKey(type)) {
            addDescriptor((AbstractModuleDescriptor) moduleTypes.get(type).newInstance(), module);
        } else if (type.equals("job")) {
            jobs.put(module.getAttribute("key"), Class.forName(module.getAttribute("class")));
        } else if (type.equals("xwork")) {
            for (Element pack : children(module, "package")) {
                for (Element action : children(pack, "action")) actions.put(action.getAttribute("name"), action);
            }
        }
    }

    private void addDescriptor(AbstractModuleDescriptor descriptor, Element module) {
        Map<String, String> attributes = new HashMap<String, String>();
        for (int i = 0; i < module.getAttributes().getLength(); i++) {
            Node attribute = module.getAttributes().item(i);
            attributes.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        descriptor.init(module.getAttribute("key"), attributes);
        ((PluginAccessor) component("pluginAccessor")).addModuleDescriptor(descriptor);
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> found = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && (tag == null || tag.equals(((Element) nodes.item(i)).getTagName()))) {
                found.add((Element) nodes.item(i));
            }
        }
        return found;
    }

    /** Runs one command line; an error is printed and the next line goes on. */
    public void command(String line) {
        List<String> words = words(line);
        if (words.isEmpty()) return;
        try {
            run(words.get(0), words, line);
        } catch (InvocationTargetException ex) {
            System.out.println("error: " + ex.getCause());
        } catch (Exception ex) {
            System.out.println("error: " + ex);
        } finally {
            ActionContext.setContext(new ActionContext(new HashMap()));
            ServletContextThreadLocal.setRequest(null);
            // The host's index queue is flushed between requests.
            ((ConfluenceIndexManager) component("indexManager")).flushQueue();
        }
    }

    private void run(String command, List<String> words, String line) throws Exception {
        UserAccessor users = component("userAccessor");
        PageManager pages = component("pageManager");
        if (command.equals("space")) {
            User user = AuthenticatedUserThreadLocal.getUser();
            space = ((SpaceManager) component("spaceManager")).createSpace(words.get(1), words.get(2), user == null ? null : user.getName());
            System.out.println("space " + space.getKey() + " home " + space.getHomePage().getId());
        } else if (command.equals("user")) {
            users.addUser(new User(words.get(1), words.get(2), words.get(3)));
            for (String group : words.subList(4, words.size())) {
                users.createGroup(group);
                users.addMembership(group, words.get(1));
            }
        } else if (command.equals("as")) {
            AuthenticatedUserThreadLocal.setUser(users.getUser(words.get(1)));
        } else if (command.equals("page")) {
            Page page = new Page();
            page.setSpace(space);
            page.setParent(space.getHomePage());
            page.setTitle(words.get(1));
            page.setCreatorName(AuthenticatedUserThreadLocal.getUser() == null ? null : AuthenticatedUserThreadLocal.getUser().getName());
            page.setBodyAsString(restAfter(line, 2));
            pages.saveContentEntity(page);
            System.out.println("page " + page.getId());
        } else if (command.equals("view") || command.equals("export")) {
            Page page = pages.getPage(space.getKey(), words.get(1));
            if (page == null) throw new IllegalArgumentException("No page " + words.get(1) + " in " + space.getKey());
            enterRequest(command.equals("view") ? "viewpage" : "exportpagepdf", parameters(words));
            XhtmlContent xhtml = component("xhtmlContent");
            System.out.println(xhtml.convertStorageToView(page.getBodyAsString(), new ConversionContext(page)));
        } else if (command.equals("action")) {
            runAction(words.get(1), parameters(words));
        } else if (command.equals("job")) {
            ((org.quartz.Job) jobs.get(words.get(1)).newInstance()).execute(null);
            System.out.println("job " + words.get(1) + " done");
        } else {
            throw new IllegalArgumentException("Unknown command " + command);
        }
    }

    /** Sets the parameters through the setters, validates, calls the method and shows its result. */
    private void runAction(String name, Map<String, List<String>> parameters) throws Exception {
        Element config = actions.get(name);
        if (config == null) throw new IllegalArgumentException("No action " + name);
        ActionSupport action = (ActionSupport) Class.forName(config.getAttribute("class")).newInstance();
        enterRequest(name, parameters).getValueStack().push(action);
        for (Map.Entry<String, List<String>> parameter : parameters.entrySet()) set(action, parameter.getKey(), parameter.getValue());
        // No interceptor stack runs: only the setters, validate and the action method take part,
        // so checks that Confluence's interceptors add are absent.
        action.validate();
        String method = config.getAttribute("method").isEmpty() ? "execute" : config.getAttribute("method");
        String result = action.hasActionErrors() ? ActionSupport.INPUT : (String) action.getClass().getMethod(method).invoke(action);
        System.out.println("result: " + result);
        for (Object error : action.getActionErrors()) System.out.println("action error: " + error);
        for (Element resultConfig : children(config, "result")) {
            if (!resultConfig.getAttribute("name").equals(result)) continue;
            String location = resultConfig.getTextContent().trim();
            if (resultConfig.getAttribute("type").equals("redirect")) {
                location = TextParseUtil.translateVariables(location, ActionContext.getContext().getValueStack());
                System.out.println("redirect: " + location);
                if (location.startsWith("/download/temp/")) download(location);
            } else {
                Map<String, Object> context = new HashMap<String, Object>(MacroUtils.defaultVelocityContext());
                context.put("action", action);
                // Other results render as a Velocity template from the classpath whatever their
                // type, without Confluence's page decoration.
                System.out.println(VelocityUtils.getRenderedTemplate(location.substring(1), context));
            }
        }
    }

    /** Serves a readable file of the temp folder. */
    private void download(String location) throws Exception {
        String name = location.substring("/download/temp/".length()).split("\\?")[0];
        File file = new File(((BootstrapManager) component("bootstrapManager")).getTempDirectory(), name);
        if (!file.canRead()) throw new IllegalStateException("Download not allowed: " + name);
        System.out.println("download: " + name);
        System.out.println(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static void set(Object action, String name, List<String> values) throws Exception {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : action.getClass().getMethods()) {
            if (!method.getName().equals(setter) || method.getParameterTypes().length != 1) continue;
            Class<?> type = method.getParameterTypes()[0];
            // Only List, long, int, boolean and String setters get a value; XWork converts
            // parameters to many more types, and a name with no setter is skipped.
            Object value = type == List.class ? values : type == long.class ? Long.parseLong(values.get(0))
                    : type == int.class ? Integer.parseInt(values.get(0)) : type == boolean.class ? Boolean.parseBoolean(values.get(0)) : values.get(0);
            method.invoke(action, value);
            return;
        }
    }

    private ActionContext enterRequest(String actionName, final Map<String, List<String>> parameters) {
        Map<String, String[]> arrays = new HashMap<String, String[]>();
        for (Map.Entry<String, List<String>> parameter : parameters.entrySet()) arrays.put(parameter.getKey(), parameter.getValue().toArray(new String[0]));
        ActionContext context = new ActionContext(new HashMap());
        context.setName(actionName);
        context.setParameters(arrays);
        context.setLocale(Locale.getDefault());
        context.setValueStack(new OgnlValueStack());
        ActionContext.setContext(context);
        // This request answers getParameter only, with the first value of a name; any other method
        // throws UnsupportedOperationException, unlike a servlet container's request.
        ServletContextThreadLocal.setRequest((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{HttpServletRequest.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("getParameter")) throw new UnsupportedOperationException(method.getName());
                    List<String> values = parameters.get(args[0]);
                    return values == null ? null : values.get(0);
                }));
        return context;
    }

    /** NAME=VALUE words from the third on; a name given again adds a value. */
    private static Map<String, List<String>> parameters(List<String> words) {
        Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
        for (String word : words.subList(2, words.size())) {
            int equals = word.indexOf('=');
            String name = word.substring(0, equals);
            if (!parameters.containsKey(name)) parameters.put(name, new ArrayList<String>());
            parameters.get(name).add(word.substring(equals + 1));
        }
        return parameters;
    }

    /** Words split at spaces; double quotes group a value with spaces; # starts a comment. */
    private static List<String> words(String line) {
        List<String> words = new ArrayList<String>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '#' && !quoted && word == null) break;
            if (c == '"') {
                quoted = !quoted;
                if (word == null) word = new StringBuilder();
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word != null) words.add(word.toString());
                word = null;
            } else {
                if (word == null) word = new StringBuilder();
                word.append(c);
            }
        }
        if (word != null) words.add(word.toString());
        return words;
    }

    /** The raw text of the line after its first count words. */
    private static String restAfter(String line, int count) {
        String rest = line.trim();
        for (int i = 0; i < count; i++) {
            int end = rest.startsWith("\"") ? rest.indexOf('"', 1) + 1 : rest.indexOf(' ');
            rest = end <= 0 ? "" : rest.substring(end).trim();
        }
        return rest;
    }
}
