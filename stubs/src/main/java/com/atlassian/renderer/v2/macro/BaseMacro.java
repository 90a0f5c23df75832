// Stand-in for the renderer's BaseMacro: a macro says whether it has a body and how that body is
// rendered.
package com.atlassian.renderer.v2.macro;

import com.atlassian.renderer.v2.RenderMode;

public abstract class BaseMacro {
    public abstract boolean hasBody();

    public abstract RenderMode getBodyRenderMode();
}
