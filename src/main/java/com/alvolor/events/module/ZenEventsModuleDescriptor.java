package com.alvolor.events.module;

import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.alvolor.core.Zen;

/**
 * Module type for ZenEventsPlugin modules; the module is made once from its class.
 */
public class ZenEventsModuleDescriptor extends AbstractModuleDescriptor<ZenEventsPlugin> {

  private ZenEventsPlugin module;

  public ZenEventsPlugin getModule() {
    try {
      if (module == null) module = (ZenEventsPlugin) getModuleClass().newInstance();
    } catch (Exception ex) {
      Zen.logError("Failed to create Zen Events plugin module " + getKey(), ex);
    }
    return module;
  }
}
