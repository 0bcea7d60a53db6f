/*
 * Stand-in for the unidentified type a measurement service host hands out from getHintSource()
 * (R8 had put it in Sentry's hints package); only used as a type.
 */
package hints

interface HintSource
