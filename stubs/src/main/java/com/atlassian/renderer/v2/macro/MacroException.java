// Stand-in for the renderer's MacroException.
package com.atlassian.renderer.v2.macro;

public class MacroException extends Exception {
    public MacroException(String message) {
        super(message);
    }
}
