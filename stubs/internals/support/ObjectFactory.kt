/* Stand-in for dagger.internal.Factory: a Provider. */
package support

interface ObjectFactory : inject.InstanceProvider
