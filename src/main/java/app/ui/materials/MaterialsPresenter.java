/*
 * Operations a materials screen presenter offers: loading, searching, query, detaching.
 */
package app.ui.materials;

public interface MaterialsPresenter {

    void loadData();

    void search(String searchQuery);

    String getSearchQuery();

    void detachView();
}
