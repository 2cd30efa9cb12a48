// Stand-in for the host platform: the pages the current user has open, by page id. The host
// registers each page it opens with addView.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class SessionManager {

    private static final Map<String, SessionManager> SESSIONS = new ConcurrentHashMap<>();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    /**
     * The session of the current account and user.
     */
    public static SessionManager getCurrent() {
        RequestContext ctx = RequestContext.get();
        return SESSIONS.computeIfAbsent(ctx.getAccountId() + "_" + ctx.getCurrUserId(), k -> new SessionManager());
    }

    public void addView(String pageId, IFormView view) {
        views.put(pageId, view);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public FormShowParameter getFormShowParameter(String pageId) {
        IFormView view = getViewNoPlugin(pageId);
        return view == null ? null : view.getFormShowParameter();
    }
}
