/*
 * Stand-in for the breadcrumbs queue's converter, the anonymous ObjectQueue.Converter inside
 * Sentry's PersistingScopeObserver.
 */
package io.sentry.cache

class BreadcrumbsConverter(@JvmField val observer: PersistingScopeObserver)
