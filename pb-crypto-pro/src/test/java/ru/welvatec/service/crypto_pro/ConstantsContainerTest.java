/*
 * Unit tests for the nested ConstantsContainer of PbCryptoProLogic, which takes a key algorithm
 * name and gives the signature, digest and CAdES OIDs and the signature name that match it. Both
 * key sizes, and both signing and exchange keys, are checked.
 */
package ru.welvatec.service.crypto_pro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import ru.welvatec.service.crypto_pro.PbCryptoProLogic.ConstantsContainer;

class ConstantsContainerTest {

    @Test
    void oidsFollowTheKeySizeAndKind() {
        // For the same kind of key, the 256 and 512 variants differ only in the last arc: sign OID
        // .3.2 against .3.3.
        ConstantsContainer sign256 = new ConstantsContainer("GOST3410_2012_256");
        assertEquals("1.2.643.7.1.1.3.2", sign256.getGostSignOID());
        assertEquals("1.2.643.7.1.1.1.1", sign256.getGostCAdESSignOID());
        ConstantsContainer exchange512 = new ConstantsContainer("GOST3410DH_2012_512");
        assertEquals("1.2.643.7.1.1.3.3", exchange512.getGostSignOID());
        assertEquals("1.2.643.7.1.1.2.3", exchange512.getDigestOID());
        assertEquals("1.2.643.7.1.1.6.2", exchange512.getGostCAdESSignOID());
        assertEquals("GOST3411_2012_512withGOST3410_2012_512", exchange512.getGostSignName());
    }

    @Test
    void otherKeyAlgorithmsAreRefused() {
        // Any name outside the GOST 2012 family fails in the constructor with CryptoProException,
        // so no container with empty constants is ever built.
        assertThrows(CryptoProException.class, () -> new ConstantsContainer("RSA"));
    }
}
