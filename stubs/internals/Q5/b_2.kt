/* Stand-in for the breadcrumb converter of Sentry's PersistingScopeObserver (obfuscated Q5.b_2). */
package Q5

class b_2(@JvmField val observer: io.sentry.cache.f_2)
