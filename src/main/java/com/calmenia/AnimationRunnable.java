package com.calmenia;

/**
 * One step of the widget's animation: type 51 slides the window to the screen's left edge in
 * steps steps, this being step step.
 */
final class AnimationRunnable implements Runnable {
	private final InAppService service;
	private final int steps, step;

	AnimationRunnable(InAppService service, int steps, int step) {
		this.service = service;
		this.steps = steps;
		this.step = step;
	}

	@Override
	public void run() {
		if (service.animationType != 51 || service.floatingView.getParent() == null) {
			return;
		}
		int edge = service.leftEdge();
		service.windowParams.x = edge + (service.windowParams.x - edge) * (steps - step - 1) / (steps - step);
		service.windowManager.updateViewLayout(service.floatingView, service.windowParams);
		if (step + 1 < steps) {
			service.currentAnimation = new AnimationRunnable(service, steps, step + 1);
			service.handler.postDelayed(service.currentAnimation, 40);
		} else {
			service.currentAnimation = null;
			service.released = true;
		}
	}
}
