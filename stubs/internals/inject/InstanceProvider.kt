/* Stand-in for javax.inject.Provider. */
package inject

interface InstanceProvider { fun get(): Any? }
