/* Stand-in for an unidentified flag-set type, only a return type in BasePlayerController. */
package flags

class FlagSet
