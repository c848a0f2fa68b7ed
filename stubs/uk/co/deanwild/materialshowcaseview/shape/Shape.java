// Stand-in for MaterialShowcaseView's Shape (UI library, not served): the size of the
// highlighted area around the target.
package uk.co.deanwild.materialshowcaseview.shape;

public interface Shape {
    // size in px; 0 or less means "use the target's size"
    int getWidth();

    int getHeight();
}
