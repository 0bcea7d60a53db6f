/* Stand-in for Sentry's LazyEvaluator.Evaluator (obfuscated io.sentry.util.b_2). */
package io.sentry.util

interface b_2 { fun f(): Any? }
