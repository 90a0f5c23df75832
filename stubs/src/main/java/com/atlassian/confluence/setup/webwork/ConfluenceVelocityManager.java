// Stand-in for Confluence's ConfluenceVelocityManager: a Velocity context filled with the defaults.
package com.atlassian.confluence.setup.webwork;

import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.Context;

public class ConfluenceVelocityManager {
    public static Context getConfluenceVelocityContext() {
        return new VelocityContext(MacroUtils.defaultVelocityContext());
    }
}
