// Stand-in for Confluence's VelocityUtils: renders through the real Velocity, templates from the
// classpath.
package com.atlassian.confluence.util.velocity;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;

import java.io.StringWriter;
import java.util.Map;

public class VelocityUtils {
    private static final VelocityEngine ENGINE = new VelocityEngine();

    static {
        ENGINE.setProperty("resource.loader", "class");
        ENGINE.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        // Velocity's own log messages are thrown away here, where Confluence sends them to its
        // log.
        ENGINE.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        ENGINE.init();
    }

    public static String getRenderedTemplate(String templateName, Map context) {
        StringWriter writer = new StringWriter();
        ENGINE.mergeTemplate(templateName, "UTF-8", new VelocityContext(context), writer);
        return writer.toString();
    }

    public static String getRenderedContent(String templateText, Context context) {
        StringWriter writer = new StringWriter();
        ENGINE.evaluate(context, writer, "content", templateText);
        return writer.toString();
    }
}
