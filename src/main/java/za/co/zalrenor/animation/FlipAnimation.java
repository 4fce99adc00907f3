package za.co.zalrenor.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates a view about its Y axis through (centerX, centerY), from fromDegrees to toDegrees, while
 * scaling it: SCALE_DOWN shrinks from 1 to scale, SCALE_UP grows from scale to 1. Two halves (0 to
 * 90 with SCALE_DOWN, then -90 to 0 with SCALE_UP) make a card flip.
 */
public class FlipAnimation extends Animation {

	public enum FlipDirection { SCALE_UP, SCALE_DOWN }

	private final float fromDegrees;
	private final float toDegrees;
	private final float centerX;
	private final float centerY;
	private final float scale;
	private final FlipDirection direction;
	private Camera camera;

	public FlipAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float scale, FlipDirection direction) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
		this.scale = scale;
		this.direction = direction;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
		float currentScale = direction == FlipDirection.SCALE_DOWN
				? 1.0f + (scale - 1.0f) * interpolatedTime
				: scale + (1.0f - scale) * interpolatedTime;

		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();

		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
		matrix.preScale(currentScale, currentScale, centerX, centerY);
	}
}
