/*
 * Contract for a scene driven by rotation and scale transforms, item selection, per-finger point
 * add, move, scale and remove calls, and start, pause, resume and suspend lifecycle calls.
 */
package app;

public interface SceneController {

	void applyTransform(float rotateDegreesX, float rotateDegreesY, float scale);

	void resume();

	void setHandler(GlContext onAddPoint);

	void selectItem(int direction);

	void addPoint(int finger, float x, float y);

	void movePoint(int finger, float x, float y);

	void removePoint(int finger);

	void scalePoint(int finger, float x, float y);

	boolean isActive();

	void start();

	void suspend();

	int getCount();

	void pause();

	void setListener(GlContext onPointChanged);
}
