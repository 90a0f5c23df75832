// Stand-in for Confluence's XhtmlContent: reads and writes the macros of storage format
// (<ac:structured-macro ac:name="..."> with <ac:parameter ac:name="..."> and an optional
// <ac:rich-text-body>, nested macros included) and renders storage to view by running each
// registered macro. Editor format is the storage text itself; wiki markup passes through as text.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.macro.Macro;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XhtmlContent {
    private static final String OPEN = "<ac:structured-macro";
    private static final String CLOSE = "</ac:structured-macro>";
    private static final String BODY_OPEN = "<ac:rich-text-body>";
    private static final String BODY_CLOSE = "</ac:rich-text-body>";
    private static final Pattern NAME = Pattern.compile("ac:name=\"([^\"]*)\"");
    private static final Pattern PARAMETER = Pattern.compile("<ac:parameter ac:name=\"([^\"]*)\">(.*?)</ac:parameter>", Pattern.DOTALL);

    private final Map<String, Macro> macros = new HashMap<String, Macro>();

    public void registerMacro(String name, Macro macro) {
        macros.put(name, macro);
    }

    /** Each macro, outermost first, is replaced with what the replacer gives for it. */
    public String replaceMacroDefinitionsWithString(String storage, ConversionContext context, MacroDefinitionReplacer replacer) throws XhtmlException {
        StringBuilder result = new StringBuilder();
        int from = 0;
        int start;
        // Storage is scanned as plain text for macro tags rather than parsed as XML as in
        // Confluence; each tag ends at its first '>', and text outside macros is copied unchanged.
        while ((start = storage.indexOf(OPEN, from)) != -1) {
            int tagEnd = storage.indexOf('>', start);
            if (tagEnd == -1) throw new XhtmlException("Unclosed macro tag at " + start);
            String tag = storage.substring(start, tagEnd + 1);
            int end = tagEnd + 1;
            String inner = "";
            if (!tag.endsWith("/>")) {
                int depth = 1;
                int at = end;
                while (depth > 0) {
                    int open = storage.indexOf(OPEN, at);
                    int close = storage.indexOf(CLOSE, at);
                    if (close == -1) throw new XhtmlException("Macro without its end tag at " + start);
                    if (open != -1 && open < close) {
                        int openEnd = storage.indexOf('>', open);
                        if (storage.charAt(openEnd - 1) != '/') depth++;
                        at = openEnd + 1;
                    } else {
                        depth--;
                        at = close + CLOSE.length();
                        if (depth == 0) inner = storage.substring(end, close);
                    }
                }
                end = at;
            }
            result.append(storage, from, start).append(replacer.replace(read(tag, inner)));
            from = end;
        }
        return result.append(storage.substring(from)).toString();
    }

    private MacroDefinition read(String tag, String inner) {
        Matcher name = NAME.matcher(tag);
        name.find();
        int bodyStart = inner.indexOf(BODY_OPEN);
        RichTextMacroBody body = bodyStart == -1 ? null
                : new RichTextMacroBody(inner.substring(bodyStart + BODY_OPEN.length(), inner.lastIndexOf(BODY_CLOSE)));
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        String defaultParameter = null;
        Matcher parameter = PARAMETER.matcher(bodyStart == -1 ? inner : inner.substring(0, bodyStart));
        while (parameter.find()) {
            String value = unescape(parameter.group(2));
            if (parameter.group(1).isEmpty()) defaultParameter = value;
            else parameters.put(parameter.group(1), value);
        }
        return new MacroDefinition(name.group(1), body, defaultParameter, parameters);
    }

    public String convertMacroDefinitionToStorage(MacroDefinition macro, ConversionContext context) {
        StringBuilder storage = new StringBuilder(OPEN).append(" ac:name=\"").append(macro.getName()).append("\">");
        if (macro.getDefaultParameterValue() != null) {
            storage.append("<ac:parameter ac:name=\"\">").append(escape(macro.getDefaultParameterValue())).append("</ac:parameter>");
        }
        for (Map.Entry<String, String> parameter : macro.getParameters().entrySet()) {
            storage.append("<ac:parameter ac:name=\"").append(parameter.getKey()).append("\">")
                   .append(escape(parameter.getValue())).append("</ac:parameter>");
        }
        if (macro.getBody() != null) storage.append(BODY_OPEN).append(macro.getBodyText()).append(BODY_CLOSE);
        return storage.append(CLOSE).toString();
    }

    /** Runs each macro; a macro that fails or is unknown shows an error in its place. */
    public String convertStorageToView(String storage, final ConversionContext context) throws XhtmlException {
        // Only macros are rendered here; links, images and other ac: and ri: elements that
        // Confluence converts for view stay in the output as storage markup.
        return replaceMacroDefinitionsWithString(storage, context, new MacroDefinitionReplacer() {
            public String replace(MacroDefinition definition) throws XhtmlException {
                Macro macro = macros.get(definition.getName());
                if (macro == null) return "<div class=\"error\">Unknown macro: " + definition.getName() + "</div>";
                String body = macro.getBodyType() == Macro.BodyType.RICH_TEXT
                        ? convertStorageToView(definition.getBodyText(), context) : definition.getBodyText();
                Map<String, String> parameters = new HashMap<String, String>(definition.getParameters());
                if (definition.getDefaultParameterValue() != null) parameters.put("0", definition.getDefaultParameterValue());
                try {
                    return macro.execute(parameters, body, context);
                } catch (Exception ex) {
                    return "<div class=\"error\">Error rendering macro '" + definition.getName() + "': " + ex.getMessage() + "</div>";
                }
            }
        });
    }

    /** Editor text is storage text here: its macros are read and written back. */
    public String convertEditorToStorage(String editor, final ConversionContext context) throws XhtmlException {
        if (editor == null) return null;
        return replaceMacroDefinitionsWithString(editor, context, new MacroDefinitionReplacer() {
            public String replace(MacroDefinition definition) {
                return convertMacroDefinitionToStorage(definition, context);
            }
        });
    }

    public String convertStorageToEditor(String storage, ConversionContext context) throws XhtmlException {
        return convertEditorToStorage(storage, context);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
