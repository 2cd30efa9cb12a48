// Stand-in for the host platform: an open page, as the host registers it in SessionManager.
package kd.bos.form;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    /**
     * The page's services, e.g. its IPageCache.
     */
    <T> T getService(Class<T> serviceType);
}
