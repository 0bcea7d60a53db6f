/* Stand-in for Sentry's LazyEvaluator, for its Evaluator (evaluate gives the value). */
package io.sentry.util

class LazyEvaluator {
    interface Evaluator { fun evaluate(): Any? }
}
