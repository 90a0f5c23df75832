// Stand-in for the renderer's RenderMode: how a macro body is rendered.
package com.atlassian.renderer.v2;

public class RenderMode {
    /** The body is passed on as it is. */
    public static final RenderMode NO_RENDER = new RenderMode();
}
