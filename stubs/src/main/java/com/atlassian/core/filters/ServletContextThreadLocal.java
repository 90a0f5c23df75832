// Stand-in for Atlassian's ServletContextThreadLocal: the request being served, null outside one.
package com.atlassian.core.filters;

import javax.servlet.http.HttpServletRequest;

public class ServletContextThreadLocal {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static void setRequest(HttpServletRequest request) {
        REQUEST.set(request);
    }
}
