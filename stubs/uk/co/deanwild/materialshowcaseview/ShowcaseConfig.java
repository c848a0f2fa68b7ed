// Stand-in for MaterialShowcaseView's ShowcaseConfig (UI library, not served): the delay
// before each item of a sequence is shown.
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    private long delay;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public long getDelay() {
        return delay;
    }
}
