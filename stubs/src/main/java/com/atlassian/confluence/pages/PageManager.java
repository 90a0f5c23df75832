// Stand-in for Confluence's PageManager: pages and blog posts held in memory, with ids given in
// order.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.search.ConfluenceIndexManager;
import com.atlassian.spring.container.ContainerManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PageManager {
    private final List<AbstractPage> content = new ArrayList<AbstractPage>();
    private long lastId;

    /**
     * Stores new content under the next id and queues it for the index; saving marks it modified.
     * A new page needs a valid title that no page of its space has.
     */
    public void saveContentEntity(AbstractPage page) {
        if (page.getId() == 0) {
            if (!AbstractPage.isValidPageTitle(page.getTitle())
                    || (page instanceof Page && getPage(page.getSpaceKey(), page.getTitle()) != null)) {
                throw new IllegalArgumentException("A page can't be created with the title " + page.getTitle());
            }
            page.setId(++lastId);
            content.add(page);
        }
        ((ConfluenceIndexManager) ContainerManager.getComponent("indexManager")).queue(page);
        page.setLastModificationDate(new java.util.Date());
    }

    /** Content that is not in the trash. */
    public List<AbstractPage> getLiveContent() {
        List<AbstractPage> live = new ArrayList<AbstractPage>();
        for (AbstractPage page : content) {
            if (!page.isTrashed()) live.add(page);
        }
        return live;
    }

    public AbstractPage getAbstractPage(long id) {
        for (AbstractPage page : content) {
            if (page.getId() == id) return page;
        }
        return null;
    }

    public Page getPage(String spaceKey, String title) {
        for (AbstractPage page : getLiveContent()) {
            if (page instanceof Page && page.getSpaceKey().equals(spaceKey) && page.getTitle().equals(title)) {
                return (Page) page;
            }
        }
        return null;
    }

    /** The post of that title created on the day of the given calendar. */
    public BlogPost getBlogPost(String spaceKey, String title, Calendar day) {
        for (BlogPost post : getBlogPosts(spaceKey)) {
            Calendar created = (Calendar) day.clone();
            created.setTime(post.getCreationDate());
            if (post.getTitle().equals(title) && created.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                    && created.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                return post;
            }
        }
        return null;
    }

    public List<BlogPost> getBlogPosts(String spaceKey) {
        List<BlogPost> posts = new ArrayList<BlogPost>();
        for (AbstractPage page : getLiveContent()) {
            if (page instanceof BlogPost && page.getSpaceKey().equals(spaceKey)) posts.add((BlogPost) page);
        }
        return posts;
    }

    public void trashPage(AbstractPage page) {
        page.setTrashed(true);
    }
}
