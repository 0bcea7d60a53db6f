/* Stand-in for Tink's EngineWrapper: the engine (Cipher, Mac, ...) for an algorithm from a provider. */
package crypto

import java.security.GeneralSecurityException
import java.security.Provider

interface EngineFactory {
    @Throws(GeneralSecurityException::class)
    fun getCipherOrMac(algorithm: String, provider: Provider?): Any
}
