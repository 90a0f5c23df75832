// Stand-in for Atlassian's BandanaManager: values kept in memory per context and key. A value is
// kept as the object itself, not a copy.
package com.atlassian.bandana;

import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import java.util.HashMap;
import java.util.Map;

public class BandanaManager {
    private final Map<String, Object> values = new HashMap<String, Object>();

    public Object getValue(ConfluenceBandanaContext context, String key) {
        return values.get(context.getSpaceKey() + "/" + key);
    }

    public void setValue(ConfluenceBandanaContext context, String key, Object value) {
        values.put(context.getSpaceKey() + "/" + key, value);
    }
}
