package app;

/**
 * Touch input is reported per finger index, and transforms carry rotation and scale as floats.
 */
public interface SceneController {

	void applyTransform(float rotateDegreesX, float rotateDegreesY, float scale);

	void reset();

	void setHandler(Motion onAddPoint);

	void selectItem(int direction);

	void addPoint(int finger, float x, float y);

	void movePoint(int finger, float x, float y);

	void removePoint(int finger);

	void scalePoint(int finger, float x, float y);

	boolean isActive();

	void start();

	void stop();

	int getCount();

	void pause();

	void setListener(Motion onPointChanged);
}
