/* Stand-in for the interface named io.sentry.hints.i_2 (an R8-merged name); only used as a type. */
package io.sentry.hints

interface i_2
