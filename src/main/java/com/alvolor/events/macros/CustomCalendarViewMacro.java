/*
 * Builds a table from the custom-events-column macros on the page: a header row where each column
 * is rendered with header set to true, then one row per period returned by nextWeeks for the show
 * count. For each period and column it rewrites the column macro's parameters, namely date format,
 * matching event page ids, start, end and preferred calendars, renders it, and collects the HTML
 * into rows for the template. Any failure is wrapped in a MacroExecutionException naming the page.
 */
package com.alvolor.events.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.renderer.v2.RenderMode;
import com.alvolor.core.MacroParser;
import com.alvolor.core.Zen;
import com.alvolor.events.model.CalendarRange;
import com.alvolor.events.model.CalendarUtils;
import com.alvolor.util.ZenString;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class CustomCalendarViewMacro extends EventCalendarMacro {

    protected static final String TEMPLATE_NAME = "zen-events/templates/custom-events-view.vm";
    public static final String CUSTOM_COLUMN_MACRO_NAME = "custom-events-column";

    public synchronized String execute(Map parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // The parent's execute fills the Velocity context with its calendar entries; its own
        // render call dispatches to the override below, which returns an empty string, so that
        // output is discarded.
        super.execute(parameters, body, conversionContext);

        // Each entry is one pre-rendered HTML row; the first is the header row.
        List<String> rows = new ArrayList<String>();

        String dateFormat = stringValue("date-format");

        try {
            StringBuilder headerRow = new StringBuilder();

            for (MacroDefinition column : Zen.extractMacros(getPage(), CUSTOM_COLUMN_MACRO_NAME)) {
                // date-format is copied into each column only when this macro has one; otherwise
                // the column keeps its own.
                if (dateFormat != null) {
                    MacroParser.setParameter(column, "date-format", dateFormat, getPage());
                }
                MacroParser.setParameter(column, "header", "true", getPage());


                headerRow.append(Zen.render(column, getPage()));
            }

            rows.add(headerRow.toString());


            // show defaults to 1, giving a single period.
            List<CalendarRange> periods = CalendarUtils.nextWeeks(integerValue("show", 1));


            String calendarsString = stringValue("calendars");
            // The raw text is kept as well, because it is passed on unchanged to each column as
            // preferred-calendars.
            List<String> labels = ZenString.split(calendarsString);


            for (CalendarRange period : periods) {
                StringBuilder row = new StringBuilder();

                for (MacroDefinition column : Zen.extractMacros(getPage(), CUSTOM_COLUMN_MACRO_NAME)) {

                    if (dateFormat != null) {
                        MacroParser.setParameter(column, "date-format", dateFormat, getPage());
                    }


                    // This requests 7 day steps over the period. The lookup does not depend on the
                    // column, so it is repeated for each column.
                    List<AbstractPage> eventPages = CalendarUtils.getEventPages(getSpace(), period, Calendar.DATE, 7, labels);
                    String pageIds = CalendarUtils.getPageIdsAsString(eventPages);
                    MacroParser.setParameter(column, "page-ids", pageIds, getPage());


                    // Clones keep the period itself unchanged while the shown dates move one day
                    // inward, e.g. a period from the 1st to the 8th is passed as start 2nd and end
                    // 7th.
                    Calendar start = (Calendar) period.getStart().clone();
                    start.add(Calendar.DATE, 1);
                    Calendar end = (Calendar) period.getEnd().clone();
                    end.add(Calendar.DATE, -1);

                    MacroParser.setParameter(column, "start", format(start.getTime()), getPage());
                    MacroParser.setParameter(column, "end", format(end.getTime()), getPage());
                    MacroParser.setParameter(column, "preferred-calendars", calendarsString, getPage());


                    // The column renders with the parameters just set for this period.
                    row.append(Zen.render(column, getPage()));
                }
                rows.add(row.toString());
            }

            velocityContextAdd("rows", rows);

            // Goes to the inherited renderTemplate, since this class overrides its own to return
            // an empty string.
            return super.renderTemplate(getTemplate());

        } catch (Exception e) {
            throw new MacroExecutionException("Failed to read " + CUSTOM_COLUMN_MACRO_NAME + " macros from " + getPage(), e);
        }
    }


    /**
     * The body is rich text left unrendered; only the column macros taken from the page are
     * rendered.
     */
    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.RICH_TEXT;
    }

    @Override
    public boolean hasBody() {
        return true;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }


    public String getTemplate() {
        return TEMPLATE_NAME;
    }

    @Override
    public String renderTemplate(String template) {
        return "";
    }
}
