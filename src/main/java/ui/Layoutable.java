/*
 * Contract for layout nodes with a parent, form children and layout.
 */
package ui;

public interface Layoutable {
	Layoutable getParent();

	void addChild(MenuForm form);

	void layout();


}
