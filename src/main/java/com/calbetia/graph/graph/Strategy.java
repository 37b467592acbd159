/*
 * TinkerPop vendor optimization strategy that, for non-computer traversals whose first step is a
 * GraphStep, swaps in a WGraphStep and folds the run of has-filter steps right after it into that
 * step.
 */
package com.calbetia.graph.graph;

import org.apache.tinkerpop.gremlin.process.traversal.Step;
import org.apache.tinkerpop.gremlin.process.traversal.Traversal;
import org.apache.tinkerpop.gremlin.process.traversal.TraversalStrategy;
import org.apache.tinkerpop.gremlin.process.traversal.step.HasContainerHolder;
import org.apache.tinkerpop.gremlin.process.traversal.step.sideEffect.GraphStep;
import org.apache.tinkerpop.gremlin.process.traversal.strategy.AbstractTraversalStrategy;
import org.apache.tinkerpop.gremlin.process.traversal.util.TraversalHelper;

public class Strategy
	extends AbstractTraversalStrategy<TraversalStrategy.VendorOptimizationStrategy>
	implements TraversalStrategy.VendorOptimizationStrategy {

	/**
	 * Shared instance returned by instance(); the public constructor still allows others.
	 */
	private static final Strategy INSTANCE = new Strategy();

	public Strategy() {
		super();
	}

	@Override
	public void apply(final Traversal.Admin<?, ?> traversal) {
		// Traversals run on a graph computer are left as they are.
		if (traversal.getEngine().isComputer()) {
			return;
		}

		final Step<?, ?> startStep = traversal.getStartStep();
		if (!(startStep instanceof GraphStep)) {
			return;
		}
		final GraphStep<?> gStep = (GraphStep<?>) startStep;

		final WGraphStep<?> wStep = new WGraphStep<>(gStep);
		TraversalHelper.replaceStep((Step) startStep, (Step) wStep, traversal);

		Step<?, ?> currentStep = wStep.getNextStep();
		// Stops at the first step that holds no has containers, so later filters stay where they
		// are. Each folded step's labels move to wStep so names given to it still resolve, and the
		// loop continues from the step that followed the removed one.
		while (currentStep instanceof HasContainerHolder) {
			((HasContainerHolder) currentStep).getHasContainers().forEach(wStep::addHasContainer);
			currentStep.getLabels().forEach(wStep::addLabel);
			traversal.removeStep(currentStep);

			currentStep = currentStep.getNextStep();
		}
	}

	public static Strategy instance() {
		return INSTANCE;
	}
}
