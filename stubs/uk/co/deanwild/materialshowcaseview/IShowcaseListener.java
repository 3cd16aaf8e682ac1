// Stand-in for the showcase-view library (uk.co.deanwild:materialshowcaseview, an AAR): hears when
// a showcase shows and when it is dismissed.
package uk.co.deanwild.materialshowcaseview;

public interface IShowcaseListener {
    void onShowcaseDisplayed(MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(MaterialShowcaseView showcaseView);
}
